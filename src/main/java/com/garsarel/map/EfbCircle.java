/*
 * A circle item for a vector layer: its centre, a radius in metres, and outline and fill styling.
 */
package com.garsarel.map;

import android.graphics.Color;

public class EfbCircle extends EfbVector
{
    public EfbLatLngPoint center;

    /**
     * Radius in metres.
     */
    public double radius = 0;
    public int quadrantSegments = 32;

    public float lineWidth = 2;
    public int lineColor = Color.RED;
    public int fillColor = Color.TRANSPARENT;
    public float fillAlpha = 1f;
}
