package com.garsarel.map.vtm;

import com.garsarel.map.EfbLatLngPoint;

import org.oscim.core.GeoPoint;

public class Utils {
    /**
     * The point distanceKm from start along bearing, given in radians clockwise from north.
     */
    public static GeoPoint findGeoPointWithGivenDistance(GeoPoint start, double bearing, double distanceKm) {
        EfbLatLngPoint p = TopoUtils.destinationPoint(new EfbLatLngPoint(start.getLatitude(), start.getLongitude()),
                distanceKm * 1000, (float) Math.toDegrees(bearing));
        return new GeoPoint(p.lat, p.lng);
    }
}
