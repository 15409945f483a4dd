package com.garsarel.org.oscim.source;

import org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileDataSource;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;

/**
 * One raster MBTiles file; while disabled it answers no tile.
 */
public class SingleMBTilesBitmapTileDataSource extends MBTilesBitmapTileDataSource {

    private volatile boolean enabled = true;

    public SingleMBTilesBitmapTileDataSource(String path, Integer alpha, Integer transparentColor) {
        super(path, alpha, transparentColor);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void query(MapTile tile, ITileDataSink sink) {
        if (enabled) {
            super.query(tile, sink);
        } else {
            sink.completed(QueryResult.FAILED);
        }
    }
}
