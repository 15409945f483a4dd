package com.garsarel.org.oscim.source;

import org.oscim.android.tiling.source.mbtiles.MBTilesTileSource;
import org.oscim.core.BoundingBox;

/**
 * One raster MBTiles file as a tile source; its data source is always the same one.
 */
public class SingleMBTilesBitmapTileSource extends MBTilesTileSource {

    public SingleMBTilesBitmapTileSource(String path, Integer alpha, Integer transparentColor) {
        super(new SingleMBTilesBitmapTileDataSource(path, alpha, transparentColor));
    }

    @Override
    public SingleMBTilesBitmapTileDataSource getDataSource() {
        return (SingleMBTilesBitmapTileDataSource) super.getDataSource();
    }

    public BoundingBox getBounds() {
        return getDataSource().getBounds();
    }
}
