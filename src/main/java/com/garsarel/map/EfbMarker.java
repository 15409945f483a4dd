/*
 * Holds one map point's display data: position, label texts, type code, colors, text size,
 * rotation, optional icon and height.
 */
package com.garsarel.map;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class EfbMarker
{
    public String id = "";
    public EfbLatLngPoint point;

    public String title = "";
    public String description = "";
    public String time = "";
    public int type = 0;

    public int textColor = Color.parseColor("#0056EF");
    public int symbolColor = Color.RED;
    public float textSize = 40;
    public float rotate = 0;
    public Drawable icon;
    public float height = 0;


    public int TypeRoute = 9999;
    /**
     * EfbMarkerItem builds the route-info symbol only for this type code.
     */
    public final int TypeRouteInfo = 9998;
}
