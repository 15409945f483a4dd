/*
 * A polyline through its points in list order, with a line width and colour.
 */
package com.garsarel.map;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class EfbLine extends EfbVector
{
    public List<EfbLatLngPoint> points = new ArrayList<>();

    public float lineWidth = 2;
    public int lineColor = Color.RED;
}
