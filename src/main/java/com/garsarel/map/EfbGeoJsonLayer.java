/*
 * An EfbLayer subclass that declares no members of its own.
 */
package com.garsarel.map;

public abstract class EfbGeoJsonLayer extends EfbLayer
{
}
