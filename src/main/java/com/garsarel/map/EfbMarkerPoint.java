/*
 * Carries the texts and style of a route-segment info label, compared by value across all eight
 * fields.
 */
package com.garsarel.map;

import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Objects;

public class EfbMarkerPoint
{
    public int textColor = Color.BLUE;
    public float textSize = 30;

    public String elevation;
    public EfbLatLngPoint centerLngPoint;
    public String distance;
    public String unit;
    public String advance;
    /**
     * Rotation passed to ConvertUtils.rotateBitmap when nonzero.
     */
    public float angle;

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EfbMarkerPoint that = (EfbMarkerPoint) o;
        // Float.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, matching the
        // boxed Float hashing in hashCode, so equal objects hash alike.
        return textColor == that.textColor && Float.compare(that.textSize, textSize) == 0 && Float.compare(that.angle, angle) == 0 && Objects.equals(elevation, that.elevation) && Objects.equals(centerLngPoint, that.centerLngPoint) && Objects.equals(distance, that.distance) && Objects.equals(unit, that.unit) && Objects.equals(advance, that.advance);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode()
    {
        return Objects.hash(textColor, textSize, elevation, centerLngPoint, distance, unit, advance, angle);
    }
}
