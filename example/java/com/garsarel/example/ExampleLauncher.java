/*
 * Runs the nested Host test through JUnit from a plain main method and prints each failure's trace
 * to standard error. It exits with 0 on success and 1 otherwise. Host grants fine location, starts
 * ExampleActivity and lets the main looper run. It then prints the map centre, the zoom, the
 * engine's layer classes and the markers, and closes the activity down.
 */
package com.garsarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.garsarel.map.EfbMarker;
import com.garsarel.map.vtm.VtmEfbMap;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity under Robolectric, the Android host here, and prints what its map holds.
 */
public class ExampleLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() {
            // Sends android.util.Log output, including the activity's gesture logs, to standard
            // output.
            ShadowLog.stream = System.out;
            // The user's answer to the app's location permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // Robolectric's setup() drives the activity through create, start and resume, so
            // onCreate has built the map before anything is read.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            // Lets main-thread work posted during startup run for 100 ms of simulated time before
            // the state is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            ExampleActivity activity = controller.get();
            VtmEfbMap map = (VtmEfbMap) activity.mapView.getMap();
            MapPosition position = map.getVtmMap().getMapPosition();
            System.out.println("position: " + position.getLatitude() + ", " + position.getLongitude());
            System.out.println("zoom: " + map.getZoomLevel());
            System.out.println("layers:");
            for (Layer layer : map.getVtmMap().layers()) {
                // An anonymous class has an empty simple name, so the superclass's name is printed
                // for it instead.
                Class<?> type = layer.getClass().isAnonymousClass() ? layer.getClass().getSuperclass() : layer.getClass();
                System.out.println("  " + type.getSimpleName());
            }
            System.out.println("markers:");
            for (EfbMarker marker : activity.markerLayer.getItemList()) {
                System.out.println("  " + marker.title + " at " + marker.point.lat + ", " + marker.point.lng);
            }
            // Runs the rest of the lifecycle, which makes the activity forward pause and destroy
            // to its map view.
            controller.pause().stop().destroy();
        }
    }
}
