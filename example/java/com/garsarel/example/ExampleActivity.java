/*
 * Shows a map view as the activity's whole content and sets it up with a folder and a key. It then
 * adds a marker layer holding two airports, and a vector layer holding a 10 km circle around one
 * airport and a line joining the two. A gesture listener logs taps, long presses and other
 * gestures and never consumes them. The map view gets the activity's resume, pause and destroy
 * calls.
 */
package com.garsarel.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbGesture;
import com.garsarel.map.EfbGestureListener;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMotionEvent;
import com.garsarel.map.vtm.VtmEfbMap;
import com.garsarel.map.vtm.VtmEfbMapView;
import com.garsarel.map.vtm.VtmEfbMarkerLayer;
import com.garsarel.map.vtm.VtmEfbVectorLayer;

import java.io.File;

/**
 * An app's use of the map control: two airports, a circle and the line between them.
 */
public class ExampleActivity extends Activity {
    private static final String TAG = "EfbExample";

    /**
     * Package-private so that ExampleLauncher, in the same package, can read the map and its
     * markers.
     */
    VtmEfbMapView mapView;
    VtmEfbMarkerLayer markerLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new VtmEfbMapView(this);
        setContentView(mapView);
        // The map is fetched only after setupView. The first argument is a folder named efb under
        // the app's private files directory.
        mapView.setupView(new File(getFilesDir(), "efb").getAbsolutePath(), "example-key");
        // getMap returns an EfbMap, and the cast is needed because the marker and vector layer
        // constructors take a VtmEfbMap.
        VtmEfbMap map = (VtmEfbMap) mapView.getMap();

        // Latitude comes first, then longitude, both in degrees, in the order the EfbLatLngPoint
        // constructor takes them.
        EfbLatLngPoint zbaa = new EfbLatLngPoint(40.0801, 116.5846);
        EfbLatLngPoint zbad = new EfbLatLngPoint(39.5092, 116.4106);
        markerLayer = new VtmEfbMarkerLayer(map);
        markerLayer.add(marker("ZBAA", "#Beijing Capital", zbaa));
        markerLayer.add(marker("ZBAD", "#Beijing Daxing", zbad));
        // Each layer is built and filled first, then added to the map.
        map.addLayer(markerLayer);

        VtmEfbVectorLayer vectorLayer = new VtmEfbVectorLayer(map);
        EfbCircle circle = new EfbCircle();
        circle.center = zbad;
        // The radius is in metres, so this is 10 km. Line width 2 and the transparent fill stay at
        // EfbCircle's defaults.
        circle.radius = 10000;
        circle.lineColor = Color.BLUE;
        vectorLayer.add(circle);
        EfbLine line = new EfbLine();
        // The line reuses the same point objects as the markers and the circle rather than copies.
        line.points.add(zbaa);
        line.points.add(zbad);
        vectorLayer.add(line);
        map.addLayer(vectorLayer);

        map.gestureListeners.add(new EfbGestureListener() {
            @Override
            public boolean onItemSingleTapUp(EfbLayer layer, EfbMarker marker) {
                Log.i(TAG, "tap on " + marker.title);
                // Returning false leaves the event unconsumed, so any later listener still
                // receives it.
                return false;
            }

            @Override
            public boolean onItemLongPress(EfbLayer layer, EfbMarker marker) {
                Log.i(TAG, "long press on " + marker.title);
                return false;
            }

            @Override
            public boolean onGesture(EfbLayer layer, EfbGesture gesture, EfbMotionEvent event) {
                // gesture is null for gestures that EfbGesture does not name, and then prints as
                // "null".
                Log.i(TAG, gesture + " at " + event.latLngPoint.lat + ", " + event.latLngPoint.lng);
                return false;
            }
        });
    }

    private static EfbMarker marker(String title, String description, EfbLatLngPoint point) {
        EfbMarker marker = new EfbMarker();
        marker.title = title;
        marker.description = description;
        marker.point = point;
        return marker;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the map view before the activity's own handling, which is the
        // reverse of the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
