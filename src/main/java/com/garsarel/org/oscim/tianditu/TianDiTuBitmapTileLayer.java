/*
 * Wraps a list of tile sources as bitmap tile layers on one map: the constructor builds and
 * inserts one layer per source, map events are passed on to each layer, and removeAllLayer takes
 * them off the map again.
 */
package com.garsarel.org.oscim.tianditu;

import java.util.ArrayList;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

public class TianDiTuBitmapTileLayer {
    private ArrayList<BitmapTileLayer> bitmapTileLayers;
    private Map mMap;

    public TianDiTuBitmapTileLayer(Map map, ArrayList<TileSource> tileSourceList) {
        bitmapTileLayers = new ArrayList<>();
        this.mMap = map;
        if (tileSourceList != null && tileSourceList.size() > 0) {
            for (int i = 0; i < tileSourceList.size(); i++) {
                TileSource tileSource = tileSourceList.get(i);
                BitmapTileLayer bitmapTileLayer = new BitmapTileLayer(map, tileSource);
                // Inserting at i + 2 keeps the sources in list order after the map's first two
                // layer entries, so the first source lands at position 2.
                map.layers().add(i + 2, bitmapTileLayer);
                bitmapTileLayers.add(bitmapTileLayer);
            }
        }
    }

    public ArrayList<BitmapTileLayer> getLayers() {
        return bitmapTileLayers;
    }

    public void onMapEvent(Event positionEvent, MapPosition mapPosition) {
        if (bitmapTileLayers.size() > 0) {
            for (BitmapTileLayer bitmapTileLayer : bitmapTileLayers) {
                bitmapTileLayer.onMapEvent(positionEvent, mapPosition);
            }
        }
    }

    public void removeAllLayer() {
        if (bitmapTileLayers.size() > 0 && mMap != null) {
            for (BitmapTileLayer bitmapTileLayer : bitmapTileLayers) {
                // Layers are only taken off the map; the list still holds them, so getLayers keeps
                // returning them.
                mMap.layers().remove(bitmapTileLayer);
            }
        }
    }
}
