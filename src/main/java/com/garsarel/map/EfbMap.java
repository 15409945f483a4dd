/*
 * Abstract map interface that apps program against. It covers map type, mode and theme, view
 * movement and zoom, a km grid and distance ring, and the layer list. It also covers geometry
 * helpers on lat/lng points, switches for rotation, tilt, move and zoom, and GPS location,
 * satellites and compass angle. Only the type and mode setters and the gesture listener list are
 * implemented here. Everything else is left abstract for subclasses.
 */
package com.garsarel.map;

import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app sees of the map: layers, view control, geometry tools and location.
 */
public abstract class EfbMap
{
    public enum MapType
    {
        Vector, Terrain, Satellite, T_Vector, T_Terrain, T_Satellite
    }

    public enum MapMode
    {
        Navigation, Roaming
    }

    public enum MapThemes
    {
        DEFAULT, MAPZEN, NEWTRON, OPENMAPTILES, OSMAGRAY, OSMARENDER, TRONRENDER
    }

    /**
     * The least time (ms) and distance (m) between two location updates.
     */
    public static class LocationIntervalConfig
    {
        /**
         * With these defaults a fix is asked for at most about every 1000 ms, with no distance
         * threshold. LocationHandler passes both values directly to
         * LocationManager.requestLocationUpdates.
         */
        public long minTime = 1000;
        public float minDistance = 0;
    }

    /**
     * Called in order on every gesture until one of them consumes it.
     */
    public List<EfbGestureListener> gestureListeners = new ArrayList<>();

    /**
     * Defaults are Vector and Roaming until the setters below change them.
     */
    protected MapType mapType = MapType.Vector;
    protected MapMode mapMode = MapMode.Roaming;

    /**
     * Only records the value. Whether the map visibly changes depends on the subclass.
     */
    public void setMapType(MapType mapType)
    {
        this.mapType = mapType;
    }

    /**
     * getMapType is abstract, so whether it returns the stored field is up to the subclass.
     */
    public abstract MapType getMapType();

    /**
     * Stores the mode only. This class has no getter for it, so only subclasses read it.
     */
    public void setMapMode(MapMode mapMode)
    {
        this.mapMode = mapMode;
    }

    public abstract void setTheme(MapThemes mapThemes);

    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void setPostion(EfbLatLngPoint loc);

    public abstract void reset();

    public abstract void enableKmGrid(boolean enable);

    public abstract boolean kmGridEnabled();

    public abstract void setDistanceRing(boolean enabled);

    public abstract void setDistance(double distance, EfbLatLngPoint centerPoint);

    public abstract List<EfbLayer> getLayers();

    public abstract void addLayer(EfbLayer efbLayer);

    public abstract void removeLayer(EfbLayer efbLayer);

    public abstract List<EfbLatLngPoint> getPolygon(EfbVector efbVector);

    public abstract boolean contains(List<EfbLatLngPoint> polygon, EfbLatLngPoint efbLatLngPoint);

    public abstract boolean intersect(List<EfbLatLngPoint> polygon, EfbLatLngPoint start, EfbLatLngPoint end);

    public abstract EfbLatLngPoint fromScreenPoint(PointF point);

    public abstract PointF toScreenPoint(EfbLatLngPoint point);

    public abstract double distance(EfbLatLngPoint start, EfbLatLngPoint end);

    public abstract double distance(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p);

    public abstract double distance(List<EfbLatLngPoint> polyline, boolean closed, EfbLatLngPoint p);

    public abstract double leftSideOfLineSegment(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p);

    public abstract double angleOfLineSegment(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint c);

    public abstract double angleOfNorth(EfbLatLngPoint a, EfbLatLngPoint b);

    public abstract EfbLatLngPoint destinationPoint(EfbLatLngPoint start, double distance, float angle);

    public abstract void enableRotation(boolean enabled);

    public abstract boolean rotationEnabled();

    public abstract void enableTilt(boolean enabled);

    public abstract boolean tiltEnabled();

    public abstract void enableMove(boolean enabled);

    public abstract boolean moveEnabled();

    public abstract void enableZoom(boolean enabled);

    public abstract boolean zoomEnabled();

    public abstract Location getLocation();

    public abstract LocationManager getLocationManager();

    public abstract void addLocationListener(LocationListener locationListener);

    public abstract void removeLocationListener(LocationListener locationListener);

    public abstract LocationIntervalConfig getLocationIntervalConfig();

    public abstract void setLocationIntervalConfig(LocationIntervalConfig config);

    public abstract int getSatelliteNum();

    public abstract int[] getSatelliteNums();

    public abstract float getLastCompassAngle();
}
