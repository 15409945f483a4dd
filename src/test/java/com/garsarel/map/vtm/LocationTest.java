/*
 * Robolectric tests that simulated GPS fixes, GNSS status and rotation-vector readings reach
 * VtmEfbMap. They check its last location, its listeners, the map centre, the location texture
 * layer, the satellite counts, the location request settings, and how Navigation and Roaming modes
 * follow the compass and the fixes. Fixes go in through the shadow LocationManager, and the main
 * looper is advanced with MapTestSupport.idle so queued callbacks run before each assertion.
 */
package com.garsarel.map.vtm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;

import com.garsarel.map.EfbMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.layers.LocationTextureLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The fix has 10 m accuracy, and its elapsed-realtime stamp is taken after the 1 s wait so it
     * is current when delivered. The 50 ms idle afterwards lets the delivery run.
     */
    private static void fix(VtmEfbMap map, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        // Fixes come no faster than the interval asked for (1 s).
        MapTestSupport.idle(1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(map.getLocationManager()).simulateLocation(location);
        MapTestSupport.idle(50);
    }

    private static MapPosition position(VtmEfbMap map) {
        // The position is read again on each call, so every assertion sees the map as it is at
        // that moment.
        return map.getVtmMap().getMapPosition();
    }

    @Test
    public void fixesReachTheMapAndItsListeners() {
        VtmEfbMap map = MapTestSupport.newMap(folder.getRoot());
        assertNull(map.getLocation());
        List<Location> got = new ArrayList<>();
        // This listener fails the test if it is ever called. It is added and then removed, which
        // shows that removal works.
        LocationListener removed = location -> fail();
        map.addLocationListener(got::add);
        map.addLocationListener(removed);
        map.removeLocationListener(removed);

        fix(map, 40.08, 116.58);
        assertEquals(40.08, map.getLocation().getLatitude(), 0);
        // Only the remaining listener is left, and it gets exactly one call.
        assertEquals(1, got.size());
        assertEquals(40.08, position(map).getLatitude(), 1e-6);
        assertEquals(116.58, position(map).getLongitude(), 1e-6);
        // The cast asserts that the location layer is second to last in the VTM layer list.
        LocationTextureLayer layer = (LocationTextureLayer) map.getVtmMap().layers().get(map.getVtmMap().layers().size() - 2);
        assertTrue(layer.isEnabled());
        // The renderer keeps the shown position in its private mLocation field, with y as the
        // Mercator-projected latitude.
        Point shown = MapTestSupport.field(layer.locationRenderer, "mLocation");
        assertEquals(MercatorProjection.latitudeToY(40.08), shown.y, 1e-9);

        GnssStatus.Builder status = new GnssStatus.Builder();
        // There are seven GPS satellites, and the eighth argument, usedInFix, is true for the
        // first five only. That makes the used count 5 and the pair {used, total} equal {5, 7}.
        for (int i = 0; i < 7; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < 5, false, 0, false, 0);
        }
        shadowOf(map.getLocationManager()).simulateGnssStatus(status.build());
        MapTestSupport.idle(50);
        assertEquals(5, map.getSatelliteNum());
        assertArrayEquals(new int[]{5, 7}, map.getSatelliteNums());

        EfbMap.LocationIntervalConfig config = new EfbMap.LocationIntervalConfig();
        config.minTime = 5000;
        config.minDistance = 25;
        map.setLocationIntervalConfig(config);
        assertSame(config, map.getLocationIntervalConfig());
        // Earlier requests from setup stay in the list, so only the last one has to carry 5000 ms
        // and 25 m.
        List<LocationRequest> requests = shadowOf(map.getLocationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(5000, requests.get(requests.size() - 1).getIntervalMillis());
        assertEquals(25, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void mapModesFollowTheCompassAndTheFixes() {
        // The rotation sensor is added to the shadow SensorManager before newMap, so it already
        // exists when the map is set up.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        VtmEfbMap map = MapTestSupport.newMap(folder.getRoot());
        // A turn of -30 degrees about the vertical axis: the device heads 30 degrees east of north.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) Math.sin(Math.toRadians(-15)), (float) Math.cos(Math.toRadians(-15))}).build());
        // A quaternion with z = sin(-15°) and w = cos(-15°) is a -30 degree turn about the
        // vertical, which reads as a compass angle of 30.
        assertEquals(30, map.getLastCompassAngle(), 0.01);
        fix(map, 40, 116);

        map.setMapMode(EfbMap.MapMode.Navigation);
        assertTrue(map.rotationEnabled());
        // Navigation turns the map against the heading, so a compass angle of 30 gives a bearing
        // of -30. The next fix recentres the map.
        assertEquals(-30, position(map).bearing, 0.01);
        fix(map, 40.5, 116.5);
        assertEquals(40.5, position(map).getLatitude(), 1e-6);

        map.setMapMode(EfbMap.MapMode.Roaming);
        assertFalse(map.rotationEnabled());
        // Roaming turns rotation off and resets the bearing to 0. The fix at 41 then leaves the
        // centre at 40.5.
        assertEquals(0, position(map).bearing, 0);
        fix(map, 41, 117);
        assertEquals(40.5, position(map).getLatitude(), 1e-6);
    }
}
