/*
 * Where a gesture happened, both as a lat/lng point and as screen coordinates.
 */
package com.garsarel.map;

import android.graphics.PointF;

public class EfbMotionEvent
{
    public EfbLatLngPoint latLngPoint;
    public PointF screenPoint;
}
