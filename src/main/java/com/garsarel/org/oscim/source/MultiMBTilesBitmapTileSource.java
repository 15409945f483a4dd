package com.garsarel.org.oscim.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.TileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines several MBTiles bitmap sources into one tile source; the data source it builds tries
 * them in add order.
 */
public class MultiMBTilesBitmapTileSource extends TileSource {
  private static final Logger log = LoggerFactory.getLogger(MultiMBTilesBitmapTileSource.class);

  /**
   * 地图数据源
   */
  private final List<SingleMBTilesBitmapTileSource> mapFileTileSources;
  private final Map<SingleMBTilesBitmapTileSource, int[]> zoomsByTileSource;

  public MultiMBTilesBitmapTileSource() {
    // Defaults are zoom 2 to 20, with overzoom from 17.
    this(2, 20);
  }

  /**
   * @param zoomMin min zoom-level.
   * @param zoomMax max zoom-level.
   */
  public MultiMBTilesBitmapTileSource(int zoomMin, int zoomMax) {
    this(zoomMin, zoomMax, 17);
  }

  /**
   * Creates a new MultiMBTilesBitmapTileSource without any tiles sources.
   *
   * @param zoomMin  min zoom-level.
   * @param zoomMax  max zoom-level.
   * @param overZoom level for overzoom mode.
   */
  public MultiMBTilesBitmapTileSource(int zoomMin, int zoomMax, int overZoom) {
    super(zoomMin, zoomMax, overZoom);
    this.mapFileTileSources = new ArrayList<SingleMBTilesBitmapTileSource>();
    this.zoomsByTileSource = new HashMap<SingleMBTilesBitmapTileSource, int[]>();
  }

  /**
   * Adds the given tile source to the list of sources.
   *
   * @param mapFileTileSource the source to add.
   * @return true when the source was added, false otherwise.
   */
  public boolean add(SingleMBTilesBitmapTileSource mapFileTileSource) {
    // Duplicates throw, so the ranged add below never records zooms for a source already present.
    if (this.mapFileTileSources.contains(mapFileTileSource)) {
      throw new IllegalArgumentException("Duplicate map file tile source");
    }
    return this.mapFileTileSources.add(mapFileTileSource);
  }

  /**
   * Adds a tile source to the list of sources for a given zoom range.
   *
   * @param mapFileTileSource the source to add.
   * @param zoomMin           min zoom level where to use this source.
   * @param zoomMax           max zoom level where to use this source.
   * @return true when the source was added, false otherwise.
   */
  public boolean add(SingleMBTilesBitmapTileSource mapFileTileSource, int zoomMin, int zoomMax) {
    boolean result = add(mapFileTileSource);
    if (result) {
      // Recorded only for a newly added source.
      this.zoomsByTileSource.put(mapFileTileSource, new int[]{zoomMin, zoomMax});
    }

    return result;
  }

  public BoundingBox getBoundingBox() {
    // Stays null when there are no sources.
    BoundingBox boundingBox = null;

		/* Extend the bounding box over all sources */
    for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
      if (boundingBox == null) {
        boundingBox = mapFileTileSource.getBounds();
      } else {
        boundingBox = boundingBox.extendBoundingBox(mapFileTileSource.getBounds());
      }
    }
    return boundingBox;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    // Pushes the flag to the data source of every source added so far; sources added later keep
    // their own flag, but the combined data source that getDataSource builds takes it too.
    for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
      SingleMBTilesBitmapTileDataSource dataSource = (SingleMBTilesBitmapTileDataSource) mapFileTileSource
          .getDataSource();
      dataSource.setEnabled(enabled);
    }
  }

  private boolean enabled = true;

  @Override
  public ITileDataSource getDataSource() {
    MultiMBTilesBitmapTileDataSource multiMapDatabase = new MultiMBTilesBitmapTileDataSource();
    multiMapDatabase.setEnabled(enabled);
    for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
      try {
        // A source whose data source cannot be obtained or cast is logged and left out, so the
        // combined set may hold fewer sources.
        SingleMBTilesBitmapTileDataSource mapFileTileDataSource = (SingleMBTilesBitmapTileDataSource) mapFileTileSource
            .getDataSource();
        int[] zoomLevels = this.zoomsByTileSource.get(mapFileTileSource);
        if (zoomLevels != null) {
          mapFileTileDataSource.restrictToZoomRange(zoomLevels[0], zoomLevels[1]);
        }
        multiMapDatabase.add(mapFileTileDataSource);
      } catch (Exception e) {
        log.debug(e.getMessage());
      }
    }
    // Wrapped so that zoom levels past mOverZoom are handled by OverzoomTileDataSource.
    return new OverzoomTileDataSource(multiMapDatabase, this.mOverZoom);
  }

  @Override
  public OpenResult open() {
    OpenResult result = OpenResult.SUCCESS;

    // Every source is opened even after a failure; the result is the last non-SUCCESS one, or
    // SUCCESS if all opened.
    for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
      OpenResult newResult = mapFileTileSource.open();
      if (newResult != OpenResult.SUCCESS) {
        result = newResult;
      }
    }

    return result;
  }

  @Override
  public void close() {
    for (SingleMBTilesBitmapTileSource mapFileTileSource : this.mapFileTileSources) {
      mapFileTileSource.close();
    }
  }
}
