/*
 * Connects the GPS provider to the map. The constructor adds a hidden location layer whose
 * renderer takes its rotation from the Compass, then asks for GPS updates and GNSS status. Each
 * fix is stored and drawn unless the mode is OFF, may move the map centre, and goes to the app's
 * listeners before the map redraws. Satellite counts come from the GNSS status callback. A new
 * interval config registers the updates again.
 */
package com.garsarel.org.oscim.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.garsarel.map.EfbMap;
import com.garsarel.map.vtm.VtmEfbMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.core.MapPosition;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.map.Map;

/**
 * Takes GPS fixes from Android's LocationManager to the map's location layer and to the app's
 * listeners, and counts the satellites.
 */
public class LocationHandler implements LocationListener {

    public enum Mode {
        OFF, SHOW, SNAP
    }

    private final Map mMap;
    private final Compass mCompass;
    private final LocationManager mLocationManager;
    private final LocationTextureLayer mLocationLayer;
    /**
     * A copy-on-write list lets listeners be added or removed, even from inside a callback, while
     * onLocationChanged iterates without a ConcurrentModificationException.
     */
    private final List<LocationListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * The getter returns this same object. Changing its fields does not re-request updates; only
     * setLocationIntervalConfig does.
     */
    private EfbMap.LocationIntervalConfig mConfig = new EfbMap.LocationIntervalConfig();
    private Mode mMode = Mode.OFF;
    /**
     * A one-shot flag that the next fix clears.
     */
    private boolean mCenterOnFirstFix;
    /**
     * Stays null until the first fix. setMode keeps the layer hidden while it is null.
     */
    private Location mLocation;
    private int mSatellitesUsed;
    private int mSatellitesInView;

    private final GnssStatus.Callback mGnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            // Counts the satellites used in the fix. For example, 12 in view with 7 used in the
            // fix gives used 7 and in view 12.
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            mSatellitesUsed = used;
            mSatellitesInView = status.getSatelliteCount();
        }
    };

    public LocationHandler(VtmEfbMap map, Compass compass) {
        mMap = map.getVtmMap();
        mCompass = compass;
        // The location manager comes from the map view's context.
        mLocationManager = (LocationManager) map.getVtmMapView().getContext().getSystemService(Context.LOCATION_SERVICE);

        // Hidden until the first fix.
        mLocationLayer = new LocationTextureLayer(mMap);
        // The compass reports hasRotation as true and supplies the angle that turns the location
        // marker.
        mLocationLayer.locationRenderer.setCallback(compass);
        mLocationLayer.setEnabled(false);
        mMap.layers().add(mLocationLayer);

        // Updates are requested last, so the layer already exists when the first fix arrives.
        requestUpdates();
    }

    private void requestUpdates() {
        try {
            // Without the location permission this throws SecurityException. The exception is
            // caught and printed, and nothing asks again until setLocationIntervalConfig.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mConfig.minTime, mConfig.minDistance, this);
            mLocationManager.registerGnssStatusCallback(mGnssCallback);
        } catch (SecurityException e) {
            // Without the location permission the map works without fixes.
            e.printStackTrace();
        }
    }

    public void setMode(Mode mode) {
        mMode = mode;
        // The layer shows only when the mode is not OFF and a fix exists. Switching to OFF hides
        // it at once.
        mLocationLayer.setEnabled(mode != Mode.OFF && mLocation != null);
        mMap.updateMap(true);
    }

    /**
     * The next fix centres the map once.
     */
    public void setCenterOnFirstFix() {
        mCenterOnFirstFix = true;
    }

    public LocationTextureLayer getLocationTextureLayer() {
        return mLocationLayer;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        // In OFF mode the fix is still stored and passed to the listeners; it is only not drawn.
        if (mMode != Mode.OFF) {
            mLocationLayer.setEnabled(true);
            mLocationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
        // SNAP recentres on every fix, while the flag recentres only on the next one. The current
        // position keeps its zoom, rotation and tilt, and only latitude and longitude change.
        if (mCenterOnFirstFix || mMode == Mode.SNAP) {
            mCenterOnFirstFix = false;
            MapPosition position = mMap.getMapPosition();
            position.setPosition(location.getLatitude(), location.getLongitude());
            mMap.setMapPosition(position);
        }
        // Listeners run after the map has moved, and the map redraws after them.
        for (LocationListener listener : mListeners) {
            listener.onLocationChanged(location);
        }
        mMap.updateMap(true);
    }

    public Location getLocation() {
        return mLocation;
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    public void addLocationListener(LocationListener listener) {
        mListeners.add(listener);
    }

    public void removeLocationListener(LocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Satellites used in the last fix.
     */
    public int getSatelliteNum() {
        return mSatellitesUsed;
    }

    /**
     * {used in the last fix, in view}.
     */
    public int[] getSatelliteNums() {
        // Returns a new array on each call, in the order used then in view.
        return new int[]{mSatellitesUsed, mSatellitesInView};
    }

    public float getLastCompassAngle() {
        // The heading comes from the compass sensor, not from the GPS fix.
        return mCompass.getRotation();
    }

    public EfbMap.LocationIntervalConfig getLocationIntervalConfig() {
        return mConfig;
    }

    /**
     * Asks for updates again with the new interval.
     */
    public void setLocationIntervalConfig(EfbMap.LocationIntervalConfig config) {
        mConfig = config;
        // The old request is removed before the new one is made with the new minTime and
        // minDistance.
        mLocationManager.removeUpdates(this);
        requestUpdates();
    }
}
