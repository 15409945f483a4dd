/*
 * A VTM layer on the engine map that passes each gesture and motion event to VtmEfbMap.onGesture.
 * It returns that method's answer as whether the event was consumed.
 */
package com.garsarel.map.vtm;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;

/**
 * Hands every gesture on the map to VtmEfbMap.onGesture.
 */
public class VtmEfbGestureLayer extends Layer implements GestureListener {
    private final VtmEfbMap mVtmEfbMap;

    public VtmEfbGestureLayer(VtmEfbMap map) {
        super(map.getVtmMap());
        mVtmEfbMap = map;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        return mVtmEfbMap.onGesture(g, e);
    }
}
