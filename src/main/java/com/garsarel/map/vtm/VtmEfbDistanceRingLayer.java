package com.garsarel.map.vtm;

import android.graphics.Color;

import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.Style;

/**
 * One ring of a given radius around a centre, drawn as an outline.
 */
public class VtmEfbDistanceRingLayer extends EfbLayer {
    private final VectorLayer mVectorLayer;
    private final Style mStyle = Style.builder()
            .strokeColor(Color.RED)
            .strokeWidth(2)
            .fillAlpha(0)
            .build();
    private double mDistance;
    private Drawable mRing;

    public VtmEfbDistanceRingLayer(VtmEfbMap map) {
        mVectorLayer = new VectorLayer(map.getVtmMap());
    }

    /**
     * Radius in metres, used by the next update.
     */
    public void setDistance(double distance) {
        mDistance = distance;
    }

    /**
     * Replaces the ring with one around center.
     */
    public void update(EfbLatLngPoint center) {
        clear();
        mRing = new CircleDrawable(new GeoPoint(center.lat, center.lng), mDistance / 1000.0, mStyle);
        mVectorLayer.add(mRing);
        update();
    }

    public void clear() {
        if (mRing != null) {
            mVectorLayer.remove(mRing);
            mRing = null;
        }
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        mVectorLayer.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return mVectorLayer.isEnabled();
    }

    @Override
    public void update() {
        mVectorLayer.update();
    }

    @Override
    public Object[] getRealLayers() {
        return new Object[]{mVectorLayer};
    }
}
