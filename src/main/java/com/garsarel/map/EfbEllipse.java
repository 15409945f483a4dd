package com.garsarel.map;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The ellipse fills the box whose opposite corners are points 0 and 1.
 */
public class EfbEllipse extends EfbVector
{
    public List<EfbLatLngPoint> points = new ArrayList<>();

    public float lineWidth = 2;
    public int lineColor = Color.RED;
    public int fillColor = Color.TRANSPARENT;
    public int textColor = Color.TRANSPARENT;
    public float fillAlpha = 1f;
}
