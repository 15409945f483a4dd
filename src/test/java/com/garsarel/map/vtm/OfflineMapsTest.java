/*
 * Tests that MBTiles files under the map folder become map layers. A gzipped Mapbox vector tile
 * under map/mvt becomes the vector base layer, with labels on top. PNG files anywhere under
 * map/terrain join one raster layer at index 2, and a file under map/satellite can take that slot
 * instead. Files are written with MapTestSupport.mbtiles, and tiles are fetched straight from the
 * layers' tile sources into a Sink so their contents and sizes can be checked.
 */
package com.garsarel.map.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsarel.map.EfbMap.MapType;
import com.garsarel.org.oscim.source.MultiMBTilesBitmapTileSource;
import com.garsarel.org.oscim.source.SingleMBTilesBitmapTileSource;
import com.wdtinc.mapbox_vector_tile.VectorTile;
import com.wdtinc.mapbox_vector_tile.adapt.jts.JtsAdapter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.UserDataKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerBuild;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerParams;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerProps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeometryBuffer.GeometryType;
import org.oscim.core.MapElement;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tags alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException. They
     * go into the geometry's user data, which the converter turns into feature properties, and
     * writeProps adds the layer's key and value tables.
     */
    private static VectorTile.Tile.Layer layer(String name, Geometry geometry, String... tags) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < tags.length; i += 2) {
            properties.put(tags[i], tags[i + 1]);
        }
        geometry.setUserData(properties);
        // Default MvtLayerParams use an extent of 4096, so 2048 below is the middle of the tile.
        VectorTile.Tile.Layer.Builder builder = MvtLayerBuild.newLayerBuilder(name, new MvtLayerParams());
        MvtLayerProps props = new MvtLayerProps();
        builder.addAllFeatures(JtsAdapter.toFeatures(geometry, props, new UserDataKeyValueMapConverter()));
        MvtLayerBuild.writeProps(builder, props);
        return builder.build();
    }

    /**
     * asia_china.mbtiles with one gzipped tile 12/3372/1552: a water square and a named place.
     */
    static void writeVectorMap(File root) throws Exception {
        GeometryFactory factory = new GeometryFactory();
        // The water square fills the quarter from 0 to 2048 on both axes, and the place point sits
        // at its far corner, (1024, 1024) being the square's centre.
        VectorTile.Tile tile = VectorTile.Tile.newBuilder()
                .addLayers(layer("water", factory.createPolygon(new Coordinate[]{new Coordinate(0, 0),
                        new Coordinate(2048, 0), new Coordinate(2048, 2048), new Coordinate(0, 2048), new Coordinate(0, 0)}),
                        "class", "ocean"))
                .addLayers(layer("place", factory.createPoint(new Coordinate(1024, 1024)),
                        "class", "city", "name", "Beijing", "name:cn", "北京"))
                .build();
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            tile.writeTo(out);
        }
        // The bounds are west, south, east, north and hold tile 12/3372/1552. The file name and
        // folder are where the map looks for the vector map.
        MapTestSupport.mbtiles(new File(root, "map/mvt/asia_china.mbtiles"), "pbf", "115,39,117,41",
                12, 3372, 1552, gzipped.toByteArray());
    }

    @Test
    public void downloadedVectorMapBecomesTheBaseLayer() throws Exception {
        VtmEfbMap map = MapTestSupport.newMap(folder.getRoot());
        // With no file on disk yet, both checks report that a download is needed.
        assertTrue(map.needDownload(MapType.Vector));
        assertTrue(map.layerNeedDownload(MapType.Vector));

        writeVectorMap(folder.getRoot());
        assertFalse(map.needDownload(MapType.Vector));
        boolean[] loaded = {false};
        // Once the file exists, layerNeedDownload returns false and runs the callback.
        assertFalse(map.layerNeedDownload(MapType.Vector, () -> loaded[0] = true));
        assertTrue(loaded[0]);

        List<Layer> layers = map.getVtmMap().layers();
        // The base layer sits at index 1 and the label layer last.
        VectorTileLayer base = (VectorTileLayer) layers.get(1);
        assertTrue(layers.get(layers.size() - 1) instanceof LabelLayer);

        MapTestSupport.Sink sink = MapTestSupport.query(base.getTileSource(), 3372, 1552, 12);
        assertEquals(QueryResult.SUCCESS, sink.result);
        // The two elements come back in layer order, each tagged with its source layer's name.
        assertEquals(2, sink.elements.size());
        MapElement water = sink.elements.get(0);
        assertEquals("water", water.tags.getValue("layer"));
        assertEquals("ocean", water.tags.getValue("class"));
        assertEquals(GeometryType.POLY, water.type);
        // The ring's closing point is not repeated, which leaves 4 points. The test expects half
        // the extent (2048) to read back as 256.
        assertEquals(4, water.getNumPoints());
        assertEquals(256, water.getPointX(2), 0.01);
        assertEquals(256, water.getPointY(2), 0.01);
        MapElement place = sink.elements.get(1);
        // The "name" tag must carry the "name:cn" value.
        assertEquals("北京", place.tags.getValue("name"));
        assertEquals(GeometryType.POINT, place.type);
        assertEquals(128, place.getPointX(0), 0.01);
        // Tile 0/0 at zoom 12 is not in the file, so the query reports TILE_NOT_FOUND.
        assertEquals(QueryResult.TILE_NOT_FOUND, MapTestSupport.query(base.getTileSource(), 0, 0, 12).result);
    }

    @Test
    public void terrainAndSatelliteFilesJoinOneRasterLayer() throws Exception {
        File root = folder.getRoot();
        writeVectorMap(root);
        // Both terrain files hold 5/10/11, but with different pixel sizes so the file that
        // answered can be told apart. Each also holds a tile of its own.
        MapTestSupport.mbtiles(new File(root, "map/terrain/a/one.mbtiles"), "png", "116,39,117,40",
                5, 10, 11, MapTestSupport.png(16), 5, 1, 1, MapTestSupport.png(16));
        MapTestSupport.mbtiles(new File(root, "map/terrain/b/c/two.mbtiles"), "png", "118,41,119,42",
                5, 10, 11, MapTestSupport.png(32), 5, 2, 2, MapTestSupport.png(32));
        // This file is not a database, yet the layer still loads exactly the two good sources.
        Files.write(new File(root, "map/terrain/bad.mbtiles").toPath(), "not a database".getBytes());
        // The upper-case extension must still be picked up.
        MapTestSupport.mbtiles(new File(root, "map/satellite/s.MBTILES"), "png", "116,39,117,40",
                5, 10, 11, MapTestSupport.png(8));
        VtmEfbMap map = MapTestSupport.newMap(root);
        List<Layer> layers = map.getVtmMap().layers();
        int before = layers.size();

        map.setMapType(MapType.Terrain);
        assertEquals(MapType.Terrain, map.getMapType());
        // Terrain adds one raster layer, at index 2.
        assertEquals(before + 1, layers.size());
        MultiMBTilesBitmapTileSource terrain = (MultiMBTilesBitmapTileSource) ((BitmapTileLayer) layers.get(2)).getTileSource();
        BoundingBox box = terrain.getBoundingBox();
        // The bounding box is the union of both files: min latitude 39 from one, max longitude 119
        // from the other.
        assertEquals(39, box.getMinLatitude(), 1e-6);
        assertEquals(119, box.getMaxLongitude(), 1e-6);
        List<?> sources = MapTestSupport.field(terrain, "mapFileTileSources");
        assertEquals(2, sources.size());
        // The shared tile comes from whichever file was added first.
        int firstSize = ((SingleMBTilesBitmapTileSource) sources.get(0)).getBounds().getMinLatitude() == 39 ? 16 : 32;
        assertEquals(firstSize, MapTestSupport.query(terrain, 10, 11, 5).image.getWidth());
        assertEquals(16, MapTestSupport.query(terrain, 1, 1, 5).image.getWidth());
        assertEquals(32, MapTestSupport.query(terrain, 2, 2, 5).image.getWidth());
        // 5/3/3 is in neither file, so the query does not succeed.
        assertNotEquals(QueryResult.SUCCESS, MapTestSupport.query(terrain, 3, 3, 5).result);

        map.setMapType(MapType.Satellite);
        // Satellite takes the same slot, so the layer count stays the same.
        assertEquals(before + 1, layers.size());
        BitmapTileLayer satellite = (BitmapTileLayer) layers.get(2);
        assertEquals(8, MapTestSupport.query(satellite.getTileSource(), 10, 11, 5).image.getWidth());

        map.setMapType(MapType.Vector);
        // Switching back to Vector removes the raster layer.
        assertEquals(before, layers.size());
        assertFalse(layers.contains(satellite));

        terrain.setEnabled(false);
        MapTestSupport.Sink disabled = MapTestSupport.query(terrain, 1, 1, 5);
        // A disabled source gives no image.
        assertNull(disabled.image);
        assertNotEquals(QueryResult.SUCCESS, disabled.result);
        // A source added while disabled answers no tile either, and a ranged source none outside its zooms.
        String satelliteFile = new File(root, "map/satellite/s.MBTILES").getPath();
        // Added with no zoom range while the source is disabled.
        terrain.add(new SingleMBTilesBitmapTileSource(satelliteFile, null, null));
        assertNotEquals(QueryResult.SUCCESS, MapTestSupport.query(terrain, 10, 11, 5).result);
        MultiMBTilesBitmapTileSource ranged = new MultiMBTilesBitmapTileSource();
        // The zoom range 6 to 20 excludes zoom 5, so the query at zoom 5 does not succeed.
        ranged.add(new SingleMBTilesBitmapTileSource(satelliteFile, null, null), 6, 20);
        assertNotEquals(QueryResult.SUCCESS, MapTestSupport.query(ranged, 10, 11, 5).result);
    }
}
