/*
 * Part of the host stand-in for drawing (a Robolectric shadow of VTM's AndroidCanvas).
 * Robolectric's legacy canvas keeps every drawing as text in the target bitmap, and a bitmap drawn
 * onto itself (as VTM's scale bar does on every redraw) doubles that text each time until it
 * overflows. That self-draw changes no pixel, so here it is skipped; every other draw goes on.
 */
package com.garsarel.stubs;

import org.oscim.android.canvas.AndroidCanvas;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AndroidCanvas.class)
public class ShadowAndroidCanvas {
    @RealObject
    private AndroidCanvas realCanvas;
    private Bitmap target;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        target = bitmap;
        realCanvas.canvas.setBitmap(AndroidGraphics.getBitmap(bitmap));
    }

    @Implementation
    protected void drawBitmap(Bitmap bitmap, float x, float y) {
        if (bitmap != target) {
            realCanvas.canvas.drawBitmap(AndroidGraphics.getBitmap(bitmap), x, y, null);
        }
    }
}
