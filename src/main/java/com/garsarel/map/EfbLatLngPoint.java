/*
 * A mutable latitude and longitude pair in degrees, with latitude first.
 */
package com.garsarel.map;

public class EfbLatLngPoint
{
    public double lat;
    public double lng;

    public EfbLatLngPoint(double lat, double lng)
    {
        this.lat = lat;
        this.lng = lng;
    }
}
