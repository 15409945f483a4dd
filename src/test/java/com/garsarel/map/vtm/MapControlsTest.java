/*
 * Robolectric tests of the controls on VtmEfbMap: theme switching on the vector base layer,
 * positioning, zoom and reset, the move, zoom, rotation and tilt flags, the km grid layer, the
 * distance ring, and the routing of taps, long presses and gestures to EfbGestureListeners.
 * Touches go to the map view as real MotionEvents, and the main looper is advanced so VTM's
 * gesture detection and zoom animations run before each assertion.
 */
package com.garsarel.map.vtm;

import static com.garsarel.map.vtm.MapTestSupport.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garsarel.map.EfbGesture;
import com.garsarel.map.EfbGestureListener;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbMap.MapThemes;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMotionEvent;
import com.garsarel.org.oscim.layers.KmTileGridLayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.event.Gesture;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.utils.SpatialIndex;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyThemeLoadsAndTronRenderIsDark() throws Exception {
        // A vector map file is written first, so layer 1 is a VectorTileLayer whose theme can be
        // read.
        OfflineMapsTest.writeVectorMap(folder.getRoot());
        VtmEfbMap map = MapTestSupport.newMap(folder.getRoot());
        VectorTileLayer base = (VectorTileLayer) map.getVtmMap().layers().get(1);
        // Each theme is loaded in turn. The last one in enum order stays active, and its dark
        // background is asserted next.
        for (MapThemes theme : MapThemes.values()) {
            map.setTheme(theme);
        }
        assertEquals(0xff1e2229, base.getTheme().getMapBackground());
        map.setTheme(MapThemes.DEFAULT);
        assertEquals(0xffd8dbcb, base.getTheme().getMapBackground());
    }

    @Test
    public void viewControlGridAndDistanceRing() {
        VtmEfbMap map = MapTestSupport.newMap(folder.getRoot());
        // VTM scale is 2^zoom, so 1 << 10 = 1024 is zoom level 10. setPostion then moves the
        // centre and keeps that scale.
        map.setScale(39.9, 116.4, 1 << 10);
        map.setPostion(p(40, 117));
        assertEquals(40, map.getVtmMap().getMapPosition().getLatitude(), 1e-6);
        assertEquals(10, map.getZoomLevel(), 1e-9);
        MapTestSupport.idle(50);
        // The zoom is animated, so the 500 ms idle lets it finish. zoomIn doubles the scale from
        // 1024 to 2048 (zoom 11), and zoomOut halves it back.
        map.zoomIn();
        MapTestSupport.idle(500);
        assertEquals(2048, map.getVtmMap().getMapPosition().scale, 0.1);
        assertEquals(11, map.getZoomLevel(), 1e-6);
        map.zoomOut();
        MapTestSupport.idle(500);
        assertEquals(1024, map.getVtmMap().getMapPosition().scale, 0.1);
        assertEquals(10, map.getZoomLevel(), 1e-6);

        map.getVtmMap().viewport().setRotation(45);
        map.getVtmMap().viewport().setTilt(30);
        // With no fix yet, reset clears bearing and tilt and leaves the centre where it is.
        map.reset();
        assertEquals(0, map.getVtmMap().getMapPosition().bearing, 0);
        assertEquals(0, map.getVtmMap().getMapPosition().tilt, 0);
        assertEquals(40, map.getVtmMap().getMapPosition().getLatitude(), 1e-6);
        // Only latitude 39.5 is set, and longitude stays 0. After this fix, reset recentres on it
        // and keeps the scale of 1024.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.5);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(map.getLocationManager()).simulateLocation(fix);
        MapTestSupport.idle(50);
        map.setPostion(p(41, 118));
        map.reset();
        assertEquals(39.5, map.getVtmMap().getMapPosition().getLatitude(), 1e-6);
        assertEquals(1024, map.getVtmMap().getMapPosition().scale, 0.1);

        map.enableMove(false);
        map.enableZoom(false);
        map.enableRotation(true);
        map.enableTilt(true);
        assertFalse(map.moveEnabled() || map.zoomEnabled());
        assertTrue(map.rotationEnabled() && map.tiltEnabled());

        // Enabling the grid twice must still leave only one KmTileGridLayer in the list.
        map.enableKmGrid(true);
        map.enableKmGrid(true);
        assertTrue(map.kmGridEnabled());
        int grids = 0;
        for (Layer layer : map.getVtmMap().layers()) {
            grids += layer instanceof KmTileGridLayer ? 1 : 0;
        }
        assertEquals(1, grids);
        map.enableKmGrid(false);
        assertFalse(map.kmGridEnabled());
        // Disabling the grid takes the layer out of the list, which is checked by looking for the
        // class name in the list's string.
        assertFalse(map.getVtmMap().layers().toString().contains("KmTileGridLayer"));

        // The distance ring layer comes first in getLayers(). The private spatial index of its
        // first real layer counts the drawables it holds.
        VtmEfbDistanceRingLayer rings = (VtmEfbDistanceRingLayer) map.getLayers().get(0);
        SpatialIndex<?> index = MapTestSupport.field(rings.getRealLayers()[0], "mDrawables");
        map.setDistanceRing(true);
        // One ring is drawn 5000 m around the point, and each of its vertices must lie within 10 m
        // of that distance.
        map.setDistance(5000, p(39.9, 116.4));
        assertEquals(1, index.size());
        JtsDrawable ring = (JtsDrawable) rings.drawableHash.values().iterator().next();
        for (Coordinate c : ring.getGeometry().getCoordinates()) {
            assertEquals(5000, map.distance(p(39.9, 116.4), p(c.y, c.x)), 10);
        }
        map.setDistanceRing(false);
        // Turning the ring off empties the index and disables the layer.
        assertEquals(0, index.size());
        assertFalse(rings.isEnabled());
    }

    /**
     * Writes down every call and answers with consumes.
     */
    private static class Recorder implements EfbGestureListener {
        /**
         * Holds the calls in the order they came, as "tap <title>", "long <title>" or "gesture
         * TAP".
         */
        final List<String> calls = new ArrayList<>();
        final boolean consumes;
        /**
         * Set only by onItemSingleTapUp, so it stays null for a listener that never received a
         * marker tap.
         */
        EfbLayer layer;
        /**
         * Set only when the gesture is TAP.
         */
        EfbMotionEvent event;

        Recorder(boolean consumes) {
            this.consumes = consumes;
        }

        public boolean onItemSingleTapUp(EfbLayer layer, EfbMarker marker) {
            this.layer = layer;
            calls.add("tap " + marker.title);
            return consumes;
        }

        public boolean onItemLongPress(EfbLayer layer, EfbMarker marker) {
            calls.add("long " + marker.title);
            return consumes;
        }

        public boolean onGesture(EfbLayer layer, EfbGesture gesture, EfbMotionEvent event) {
            if (gesture == EfbGesture.TAP) {
                this.event = event;
                calls.add("gesture TAP");
            }
            // Gestures are never consumed here, so a TAP reaches every listener in turn.
            return false;
        }
    }

    /**
     * Both events share one down time. A short hold reads as a tap and a hold of 1000 ms as a long
     * press, and the 500 ms idle lets the gesture detector settle.
     */
    private static void touch(VtmEfbMap map, PointF at, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        map.getVtmMapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        MapTestSupport.idle(holdMillis);
        map.getVtmMapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        MapTestSupport.idle(500);
    }

    @Test
    public void gesturesReachTheListeners() {
        VtmEfbMap map = MapTestSupport.newMap(folder.getRoot());
        MotionEvent raw = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // With no gesture listeners, a TAP is not handled and gives false.
        assertFalse(map.onGesture(Gesture.TAP, new AndroidMotionEvent().wrap(raw)));

        VtmEfbMarkerLayer markers = new VtmEfbMarkerLayer(map);
        EfbMarker marker = new EfbMarker();
        marker.title = "ZBAA";
        marker.point = p(39.52, 116.39);
        markers.add(marker);
        map.addLayer(markers);
        // first consumes marker events and second does not. Because first comes first in the list,
        // second should never see the marker tap or long press.
        Recorder first = new Recorder(true);
        Recorder second = new Recorder(false);
        map.gestureListeners.add(first);
        map.gestureListeners.add(second);

        touch(map, map.toScreenPoint(marker.point), 50);
        touch(map, map.toScreenPoint(marker.point), 1000);
        assertEquals("[tap ZBAA, long ZBAA]", first.calls.toString());
        assertSame(markers, first.layer);
        // second got no calls, so marker events stop at the first listener that consumes them.
        assertTrue(second.calls.isEmpty());

        map.getVtmMap().viewport().setMapPosition(map.getVtmMap().getMapPosition());
        PointF away = new PointF(20, 30);
        EfbLatLngPoint under = map.fromScreenPoint(away);
        touch(map, away, 50);
        // A tap away from the marker misses it and arrives as a plain TAP gesture, the third entry
        // after the tap and long press.
        assertEquals("gesture TAP", first.calls.get(2));
        // The gesture event carries the map point under the touch, which must match
        // fromScreenPoint for the same pixel.
        assertEquals(under.lat, first.event.latLngPoint.lat, 1e-6);
        assertEquals(under.lng, first.event.latLngPoint.lng, 1e-6);
        assertEquals("[gesture TAP]", second.calls.toString());
        // second received only the gesture, never a marker tap.
        assertNull(second.layer);
    }
}
