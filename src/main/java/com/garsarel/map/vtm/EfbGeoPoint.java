/*
 * Wraps a VTM GeoPoint built from latitude and longitude; the getters report 0 if the public field
 * is set to null.
 */
package com.garsarel.map.vtm;

import org.oscim.core.GeoPoint;

public class EfbGeoPoint
{
    public GeoPoint geoPoint;

    public EfbGeoPoint(double lat, double lng)
    {
        this.geoPoint = new GeoPoint(lat, lng);
    }

    public double getLatitude()
    {
        return geoPoint == null ? 0 : geoPoint.getLatitude();
    }

    public double getLongitude()
    {
        return geoPoint == null ? 0 : geoPoint.getLongitude();
    }
}
