package com.garsarel.org.oscim.source;

import org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileDataSource;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;

/**
 * One raster MBTiles file; while disabled it answers no tile, nor outside its zoom range.
 */
public class SingleMBTilesBitmapTileDataSource extends MBTilesBitmapTileDataSource {

    private volatile boolean enabled = true;
    private int zoomMin = Integer.MIN_VALUE;
    private int zoomMax = Integer.MAX_VALUE;

    public SingleMBTilesBitmapTileDataSource(String path, Integer alpha, Integer transparentColor) {
        super(path, alpha, transparentColor);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Tiles outside minZoom to maxZoom (both inclusive) are answered as failed here.
     */
    public void restrictToZoomRange(int minZoom, int maxZoom) {
        this.zoomMin = minZoom;
        this.zoomMax = maxZoom;
    }

    @Override
    public void query(MapTile tile, ITileDataSink sink) {
        if (enabled && tile.zoomLevel >= zoomMin && tile.zoomLevel <= zoomMax) {
            super.query(tile, sink);
        } else {
            sink.completed(QueryResult.FAILED);
        }
    }
}
