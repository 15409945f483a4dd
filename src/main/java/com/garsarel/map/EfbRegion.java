/*
 * A polygon whose vertices are its points in list order, with outline width and colour, fill
 * colour and fill alpha.
 */
package com.garsarel.map;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class EfbRegion extends EfbVector
{
    public List<EfbLatLngPoint> points = new ArrayList<>();

    public float lineWidth = 2;
    public int lineColor = Color.RED;
    public int fillColor = Color.TRANSPARENT;
    public float fillAlpha = 1f;
}
