/*
 * A layer of vector items. Subclasses add, remove, update and list single items, or clear them
 * all.
 */
package com.garsarel.map;

import java.util.List;

public abstract class EfbVectorLayer extends EfbLayer
{
    public abstract void add(EfbVector vector);

    public abstract void remove(EfbVector vector);

    public abstract void update(EfbVector vector);

    public abstract void clear();

    public abstract List<EfbVector> getItemList();
}
