/*
 * Base of the map's vector items: a title, a description and a symbol colour.
 */
package com.garsarel.map;

import android.graphics.Color;

public class EfbVector
{
    public String title = "";
    public String description = "";
    public int symbolColor = Color.RED;
}
