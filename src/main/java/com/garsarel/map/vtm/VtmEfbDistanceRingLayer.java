package com.garsarel.map.vtm;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbLatLngPoint;

/**
 * One ring of a given radius around a centre: an EfbCircle with the default outline and no fill.
 */
public class VtmEfbDistanceRingLayer extends VtmEfbVectorLayer {
    private double mDistance;

    public VtmEfbDistanceRingLayer(VtmEfbMap map) {
        super(map);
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
        EfbCircle ring = new EfbCircle();
        ring.center = center;
        ring.radius = mDistance;
        add(ring);
        update();
    }
}
