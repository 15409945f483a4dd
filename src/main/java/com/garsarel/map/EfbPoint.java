/*
 * A vector item that holds a single location.
 */
package com.garsarel.map;

public class EfbPoint extends EfbVector
{
    public EfbLatLngPoint point;
}
