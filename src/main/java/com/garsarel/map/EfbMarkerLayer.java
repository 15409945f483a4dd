/*
 * A layer of markers. Subclasses add, remove, update and list single markers, or clear them all.
 */
package com.garsarel.map;

import java.util.List;

public abstract class EfbMarkerLayer extends EfbLayer
{
    public abstract void add(EfbMarker marker);

    public abstract void remove(EfbMarker marker);

    public abstract void update(EfbMarker marker);

    public abstract void clear();

    public abstract List<EfbMarker> getItemList();
}
