package com.garsarel.org.oscim.layers;

import org.oscim.layers.TileGridLayer;
import org.oscim.map.Map;

/**
 * The grid that VtmEfbMap.enableKmGrid shows over the map.
 */
public class KmTileGridLayer extends TileGridLayer {
    public KmTileGridLayer(Map map) {
        super(map);
    }
}
