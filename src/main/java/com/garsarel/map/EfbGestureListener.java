package com.garsarel.map;

/**
 * Each callback returns true when it consumed the event, which stops the listeners after it.
 */
public interface EfbGestureListener
{
    boolean onItemSingleTapUp(EfbLayer layer, EfbMarker marker);

    boolean onItemLongPress(EfbLayer layer, EfbMarker marker);

    /**
     * layer is the marker layer hit by the gesture, or null; gesture is null for gestures that
     * EfbGesture does not name.
     */
    boolean onGesture(EfbLayer layer, EfbGesture gesture, EfbMotionEvent event);
}
