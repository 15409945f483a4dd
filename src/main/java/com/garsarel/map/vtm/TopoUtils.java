package com.garsarel.map.vtm;

import com.garsarel.map.EfbLatLngPoint;

import java.util.List;

/**
 * Geometry on the sphere: distances in metres, angles in degrees clockwise from north.
 */
public class TopoUtils {
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Ray casting over the vertices; a closing vertex equal to the first one changes nothing.
     */
    public static boolean contains(List<EfbLatLngPoint> polygon, EfbLatLngPoint p) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            EfbLatLngPoint a = polygon.get(i);
            EfbLatLngPoint b = polygon.get(j);
            if ((a.lat > p.lat) != (b.lat > p.lat)
                    && p.lng < (b.lng - a.lng) * (p.lat - a.lat) / (b.lat - a.lat) + a.lng) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Great-circle distance (haversine).
     */
    public static double distance(EfbLatLngPoint start, EfbLatLngPoint end) {
        double dLat = Math.toRadians(end.lat - start.lat);
        double dLng = Math.toRadians(end.lng - start.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(start.lat))
                * Math.cos(Math.toRadians(end.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Cross-track distance from P to the great circle through A and B.
     */
    public static double distance(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p) {
        return Math.abs(Math.asin(Math.sin(distance(a, p) / EARTH_RADIUS) * Math.sin(turn(a, b, p)))) * EARTH_RADIUS;
    }

    /**
     * Shortest distance from P to the polyline's segments; closed joins the last vertex to the
     * first.
     */
    public static double distance(List<EfbLatLngPoint> polyline, boolean closed, EfbLatLngPoint p) {
        double min = Double.MAX_VALUE;
        int n = polyline.size();
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            EfbLatLngPoint a = polyline.get(i);
            EfbLatLngPoint b = polyline.get((i + 1) % n);
            double d13 = distance(a, p) / EARTH_RADIUS;
            double turn = turn(a, b, p);
            double xt = Math.asin(Math.sin(d13) * Math.sin(turn));
            double along = Math.acos(Math.max(-1, Math.min(1, Math.cos(d13) / Math.cos(xt)))) * Math.signum(Math.cos(turn));
            double d;
            if (along <= 0) {
                d = d13 * EARTH_RADIUS;
            } else if (along * EARTH_RADIUS >= distance(a, b)) {
                d = distance(b, p);
            } else {
                d = Math.abs(xt) * EARTH_RADIUS;
            }
            min = Math.min(min, d);
        }
        return min;
    }

    /**
     * Facing from A to B: greater than 0 when P is on the left, 0 on the line, less than 0 on
     * the right.
     */
    public static double leftSideOfLineSegment(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p) {
        return (b.lng - a.lng) * (p.lat - a.lat) - (b.lat - a.lat) * (p.lng - a.lng);
    }

    /**
     * The angle ABC between the lines BA and BC, from 0 to 180.
     */
    public static double angleOfLineSegment(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint c) {
        double angle = Math.abs(angleOfNorth(b, a) - angleOfNorth(b, c));
        return angle > 180 ? 360 - angle : angle;
    }

    /**
     * Initial bearing from A to B, -180 to +180.
     */
    public static double angleOfNorth(EfbLatLngPoint a, EfbLatLngPoint b) {
        double lat1 = Math.toRadians(a.lat);
        double lat2 = Math.toRadians(b.lat);
        double dLng = Math.toRadians(b.lng - a.lng);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return Math.toDegrees(Math.atan2(y, x));
    }

    public static EfbLatLngPoint destinationPoint(EfbLatLngPoint start, double distance, float angle) {
        double d = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(angle);
        double lat1 = Math.toRadians(start.lat);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
        double lng2 = Math.toRadians(start.lng) + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new EfbLatLngPoint(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    /**
     * The angle at A from the direction of B to the direction of P, in radians.
     */
    private static double turn(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p) {
        return Math.toRadians(angleOfNorth(a, p) - angleOfNorth(a, b));
    }
}
