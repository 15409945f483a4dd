package com.garsarel.org.oscim.source;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileDataSink;

/**
 * Queries a list of MBTiles bitmap sources in the order they were added and reports the first
 * successful one to the caller's sink.
 */
public class MultiMBTilesBitmapTileDataSource implements ITileDataSource {

    /**
     * 地图数据源
     */
    private final List<SingleMBTilesBitmapTileDataSource> mapDatabases;

    /**
     * Creates a new data source without any databases.
     */
    public MultiMBTilesBitmapTileDataSource() {
        this.mapDatabases = new ArrayList<SingleMBTilesBitmapTileDataSource>();
    }

    /**
     * Adds the given data source to the list of databases.
     *
     * @param mapDatabase the source to add.
     * @return true when the source was added, false otherwise.
     */
    public boolean add(SingleMBTilesBitmapTileDataSource mapDatabase) {
        // A repeated source throws instead of returning false, so add never yields false for a
        // duplicate.
        if (this.mapDatabases.contains(mapDatabase)) {
            throw new IllegalArgumentException("Duplicate map database");
        }
        return this.mapDatabases.add(mapDatabase);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Volatile so a change made on one thread is seen by queries running on another.
     */
    private volatile boolean enabled = true;

    @Override
    public void query(MapTile tile, ITileDataSink sink) {
        // Sources write into this wrapper rather than the caller's sink, so the caller's sink is
        // completed only once, below.
        TileDataSink sinkDecorator = new TileDataSink(sink);

        if (enabled) {
            // Earlier-added sources win, because the loop stops at the first SUCCESS.
            for (SingleMBTilesBitmapTileDataSource mapDatabase : this.mapDatabases) {
                Log.d("zoom level ----", "" + mapDatabase.getMinZoom() + " " + mapDatabase.getMaxZoom());
                mapDatabase.query(tile, sinkDecorator);

                /* Stop looping on SUCCESS */
                if (sinkDecorator.getResult() == QueryResult.SUCCESS) {
                    break;
                }
            }
        }
        // Runs even when disabled or with no sources; the result is then whatever the wrapper
        // holds without any query.
        sink.completed(sinkDecorator.getResult());

    }

    @Override
    public void dispose() {
        for (SingleMBTilesBitmapTileDataSource mapDatabase : this.mapDatabases) {
            mapDatabase.dispose();
        }
    }

    @Override
    public void cancel() {
        for (SingleMBTilesBitmapTileDataSource mapDatabase : this.mapDatabases) {
            mapDatabase.cancel();
        }
    }

    /**
     * Checks if the given Tile intersects the bounding box of the given MapDatabase
     * and lies within its zoom range.
     *
     * @param mdb  the MapDatabase to check the Tile area in.
     * @param tile the Tile to check.
     * @return true when the Tile is supported by the database, false otherwise.
     */
    public boolean supportsTile(SingleMBTilesBitmapTileDataSource mdb, Tile tile) {

        // Both zoom bounds are inclusive.
        return (tile.getBoundingBox().intersects(mdb.getBounds())
                && tile.zoomLevel >= mdb.getMinZoom()
                && tile.zoomLevel <= mdb.getMaxZoom());
    }

    /**
     * Checks if the given Tile is supported by any of the stored MapDatabases.
     *
     * @param tile the Tile to check.
     * @return true when the Tile is supported by any one of the databases.
     */
    public boolean supportsTile(Tile tile) {
        for (SingleMBTilesBitmapTileDataSource mdb : this.mapDatabases) {
            if (supportsTile(mdb, tile)) {
                return true;
            }
        }
        return false;
    }
}
