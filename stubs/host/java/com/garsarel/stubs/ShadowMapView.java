/*
 * Stand-in for VTM's native library on this host (a Robolectric shadow): MapView loads no
 * libvtm-jni, which is built for Android devices only.
 */
package com.garsarel.stubs;

import org.oscim.android.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapView.class)
public class ShadowMapView extends ShadowGLSurfaceViewHost {
    @Implementation
    protected static void init() {
    }
}
