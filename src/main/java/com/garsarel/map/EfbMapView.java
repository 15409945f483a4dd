/*
 * Gives access to the EfbMap behind a view.
 */
package com.garsarel.map;

public interface EfbMapView
{
    EfbMap getMap();
}
