/*
 * Describes a circle sector around a center: radius, start and end angles in degrees (default full
 * circle), styling, and the step count SectorDrawable uses along the arc.
 */
package com.garsarel.map;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class EfbSector extends EfbVector
{
    public EfbLatLngPoint center;

    public double radiusKm = 0;
    public double startAngle = 0;
    public double endAngle = 360;

    public float lineWidth = 2;
    public int lineColor = Color.RED;
    public int fillColor = Color.TRANSPARENT;
    public int textColor = Color.TRANSPARENT;
    public float fillAlpha = 1f;
    public List<EfbLatLngPoint> points = new ArrayList<>();

    public int quadrantSegments = 32;
}
