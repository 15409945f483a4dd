/*
 * Stand-in for MBTilesMvtTileSource of VTM's vtm-android-mvt, which no package registry serves.
 * It reads the gzipped Mapbox vector tiles of an MBTiles file (decoded by com.wdtinc's
 * mapbox-vector-tile) into VTM map elements in tile coordinates, tagged with their properties and
 * their layer name, as the OpenMapTiles theme expects.
 */
package org.oscim.android.mvt.tiling.source.mbtiles;

import android.database.Cursor;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.oscim.android.tiling.source.mbtiles.MBTilesTileDataSource;
import org.oscim.android.tiling.source.mbtiles.MBTilesTileSource;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Serves map tiles from an MBTiles database by looking up one row per tile by zoom, column and
 * TMS-flipped row, then ungzipping the blob when it starts with the gzip header. It decodes the
 * blob as Mapbox vector tile layers and turns each geometry into one VTM map element. Each element
 * is tagged with its layer name and its properties, with name replaced by name plus the configured
 * language when that key exists. Coordinates are scaled from the layer extent to Tile.SIZE. The
 * sink is completed with TILE_NOT_FOUND for a missing row, with SUCCESS, or with FAILED if any
 * exception is raised.
 */
public class MBTilesMvtTileSource extends MBTilesTileSource {

    public MBTilesMvtTileSource(String path, String language) {
        super(new MBTilesMvtTileDataSource(path, language));
    }

    static class MBTilesMvtTileDataSource extends MBTilesTileDataSource {
        private final String mLanguage;
        private final GeometryFactory mGeometryFactory = new GeometryFactory();

        MBTilesMvtTileDataSource(String path, String language) {
            super(path);
            mLanguage = language;
            assertDatabaseFormat();
        }

        @Override
        public List<String> getSupportedFormats() {
            return Collections.singletonList("pbf");
        }

        @Override
        public void query(MapTile tile, ITileDataSink sink) {
            QueryResult result = QueryResult.FAILED;
            Cursor cursor = null;
            try {
                long tmsY = MercatorProjection.tileYToTMS(tile.tileY, tile.zoomLevel);
                cursor = mDatabase.rawQuery(String.format(SELECT_TILES_FORMAT, "zoom_level=? AND tile_column=? AND tile_row=?"),
                        new String[]{String.valueOf(tile.zoomLevel), String.valueOf(tile.tileX), String.valueOf(tmsY)});
                if (cursor.moveToFirst()) {
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("tile_data"));
                    InputStream is = new ByteArrayInputStream(bytes);
                    if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
                        is = new GZIPInputStream(is);
                    }
                    for (JtsLayer layer : MvtReader.loadMvt(is, mGeometryFactory, new TagKeyValueMapConverter()).getLayers()) {
                        float scale = (float) Tile.SIZE / layer.getExtent();
                        for (Geometry geometry : layer.getGeometries()) {
                            MapElement element = new MapElement();
                            element.tags.add(new Tag("layer", layer.getName()));
                            addTags(element, geometry.getUserData());
                            addGeometry(element, geometry, scale);
                            sink.process(element);
                        }
                    }
                    result = QueryResult.SUCCESS;
                } else {
                    result = QueryResult.TILE_NOT_FOUND;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                sink.completed(result);
            }
        }

        private void addTags(MapElement element, Object userData) {
            if (!(userData instanceof Map)) {
                return;
            }
            Map<?, ?> properties = (Map<?, ?>) userData;
            Object localName = properties.get("name:" + mLanguage);
            for (Map.Entry<?, ?> property : properties.entrySet()) {
                Object value = "name".equals(property.getKey()) && localName != null ? localName : property.getValue();
                element.tags.add(new Tag(String.valueOf(property.getKey()), String.valueOf(value)));
            }
        }

        private void addGeometry(MapElement element, Geometry geometry, float scale) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Geometry part = geometry.getGeometryN(i);
                if (part instanceof Polygon) {
                    Polygon polygon = (Polygon) part;
                    element.startPolygon();
                    addRing(element, polygon.getExteriorRing(), scale);
                    for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                        element.startHole();
                        addRing(element, polygon.getInteriorRingN(h), scale);
                    }
                } else if (part instanceof LineString) {
                    element.startLine();
                    for (Coordinate c : part.getCoordinates()) {
                        element.addPoint((float) c.x * scale, (float) c.y * scale);
                    }
                } else {
                    element.startPoints();
                    Coordinate c = part.getCoordinate();
                    element.addPoint((float) c.x * scale, (float) c.y * scale);
                }
            }
        }

        /**
         * VTM closes rings itself, so the repeated last vertex is left out.
         */
        private void addRing(MapElement element, LineString ring, float scale) {
            Coordinate[] coordinates = ring.getCoordinates();
            for (int i = 0; i < coordinates.length - 1; i++) {
                element.addPoint((float) coordinates[i].x * scale, (float) coordinates[i].y * scale);
            }
        }

        @Override
        public void dispose() {
            mDatabase.close();
        }

        @Override
        public void cancel() {
        }
    }
}
