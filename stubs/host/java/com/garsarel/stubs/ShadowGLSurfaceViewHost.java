/*
 * Stand-in for the GL thread of android.opengl.GLSurfaceView (a Robolectric shadow that replaces
 * Robolectric's own). No renderer runs on this host: a requested frame is posted 16 ms later
 * (as a display's refresh would be) and finishes the way VTM's renderer finishes one, so the map
 * keeps sending its events and animations run on Robolectric's clock.
 */
package com.garsarel.stubs;

import android.opengl.GLSurfaceView;

import org.oscim.android.MapView;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystem;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewHost extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView realView;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void requestRender() {
        if (!(realView instanceof MapView)) {
            return;
        }
        final Map map = ((MapView) realView).map();
        realView.postDelayed(new Runnable() {
            @Override
            public void run() {
                MapRenderer.frametime = ShadowSystem.currentTimeMillis();
                map.doneFrame(map.animator().isActive());
            }
        }, 16);
    }
}
