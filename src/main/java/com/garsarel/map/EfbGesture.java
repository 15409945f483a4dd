/*
 * Gesture kinds passed to EfbGestureListener.onGesture. Any other gesture arrives as null.
 */
package com.garsarel.map;

public enum EfbGesture
{
    PRESS, LONG_PRESS, TAP, DOUBLE_TAP, TRIPLE_TAP, TWO_FINGER_TAP
}
