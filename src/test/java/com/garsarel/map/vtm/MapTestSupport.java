package com.garsarel.map.vtm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts a VtmEfbMapView in an Activity and sets it up on a folder, as an app does.
 */
class MapTestSupport {
    static VtmEfbMapView newMapView(File folder) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VtmEfbMapView view = new VtmEfbMapView(activity);
        activity.setContentView(view);
        view.setupView(folder.getAbsolutePath(), "test-key");
        idle(50);
        return view;
    }

    static VtmEfbMap newMap(File folder) {
        return (VtmEfbMap) newMapView(folder).getMap();
    }

    /**
     * A field of owner that no accessor shows, looked up in its class and superclasses.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Runs the main looper for that many milliseconds of Robolectric's clock.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
