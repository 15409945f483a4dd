/*
 * Extends a marker with route-info label data and a slot for its map item.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMarkerPoint;

public class EfbMarkerEx extends EfbMarker
{
    public EfbMarkerPoint efbMarkerPoint;
    public EfbMarkerItem markerItem;
}
