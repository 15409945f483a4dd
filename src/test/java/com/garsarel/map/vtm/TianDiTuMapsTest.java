/*
 * Checks the TianDiTu online layers against a local WMTS server that holds one 24-pixel PNG tile.
 * setUp points the static TianDiTuSourceUrl.SERVER_ROOT at that server and builds the map in a
 * folder apart from the server's files. Satellite mode must add an img layer and a cia layer and
 * fetch a tile once, then serve the repeat from a cache. Vector mode without an offline map must
 * fall back to vec and cva online layers without stacking base layers on repeated calls. Once a
 * terrain mbtiles file exists, Terrain mode must use no online source and need no download.
 */
package com.garsarel.map.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsarel.map.EfbMap.MapType;
import com.garsarel.org.oscim.tianditu.TianDiTuSourceUrl;
import com.garsarel.org.oscim.tianditu.TianDiTuTileSource;
import com.garsarel.stubs.WmtsTileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TianDiTuMapsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WmtsTileServer server;
    private VtmEfbMap map;

    @Before
    public void setUp() throws Exception {
        // The server's layout is LAYER/TILEMATRIX/TILEROW/TILECOL, so this is layer img, zoom 5,
        // row 11, column 10.
        File tile = new File(folder.newFolder("server"), "img/5/11/10.png");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), MapTestSupport.png(24));
        // Four steps up from the tile file reach the server folder, which is the root the server
        // resolves paths against.
        server = new WmtsTileServer(tile.getParentFile().getParentFile().getParentFile().getParentFile());
        // SERVER_ROOT is static, so every setUp sets it again for the server started on a new
        // port.
        TianDiTuSourceUrl.SERVER_ROOT = server.root();
        map = MapTestSupport.newMap(folder.newFolder("efb"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Collects, in VTM layer order, the tile sources of bitmap tile layers that use TianDiTu.
     */
    private List<TianDiTuTileSource> onlineSources() {
        List<TianDiTuTileSource> sources = new ArrayList<>();
        for (Layer layer : map.getVtmMap().layers()) {
            if (layer instanceof BitmapTileLayer && ((BitmapTileLayer) layer).getTileSource() instanceof TianDiTuTileSource) {
                sources.add((TianDiTuTileSource) ((BitmapTileLayer) layer).getTileSource());
            }
        }
        return sources;
    }

    /**
     * The server records raw query strings, so the count matches on a substring of the query.
     */
    private int requestsFor(String tile) {
        int count = 0;
        for (String request : server.requests) {
            count += request.contains(tile) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void satelliteTilesComeFromTheServerWithTheKeyThenFromTheCache() {
        map.setMapType(MapType.T_Satellite);
        assertEquals(MapType.T_Satellite, map.getMapType());
        List<TianDiTuTileSource> sources = onlineSources();
        assertEquals(2, sources.size());
        // The tile coordinates are arbitrary here. The trailing '&' makes the check match the
        // exact layer name.
        assertTrue(sources.get(0).getTileUrl(new Tile(1, 2, (byte) 3)).contains("LAYER=img&"));
        assertTrue(sources.get(1).getTileUrl(new Tile(1, 2, (byte) 3)).contains("LAYER=cia&"));

        // The server answers 403 without tk, so a successful fetch also proves the key was sent.
        // Query column 10, row 11, zoom 5 matches the stored file.
        String tile = "LAYER=img&FORMAT=tiles&STYLE=default&TILEMATRIXSET=w&TILECOL=10&TILEROW=11&TILEMATRIX=5&tk=test-key";
        assertEquals(24, MapTestSupport.query(sources.get(0), 10, 11, 5).image.getWidth());
        assertEquals(1, requestsFor(tile));
        assertEquals(24, MapTestSupport.query(sources.get(0), 10, 11, 5).image.getWidth());
        // The request count stays at 1, so the second 24-pixel image came from a cache and not
        // from the server.
        assertEquals(1, requestsFor(tile));
    }

    @Test
    public void missingOfflineMapFallsBackToTianDiTuUntilTerrainIsThere() {
        map.setMapType(MapType.Vector);
        List<TianDiTuTileSource> sources = onlineSources();
        assertEquals(2, sources.size());
        assertTrue(sources.get(0).getTileUrl(new Tile(1, 2, (byte) 3)).contains("LAYER=vec&"));
        assertTrue(sources.get(1).getTileUrl(new Tile(1, 2, (byte) 3)).contains("LAYER=cva&"));
        // Setting the same type again must not add a second base layer, which the count of one
        // VectorTileLayer below confirms.
        map.setMapType(MapType.Vector);
        int baseLayers = 0;
        for (Layer layer : map.getVtmMap().layers()) {
            baseLayers += layer instanceof VectorTileLayer ? 1 : 0;
        }
        assertEquals(1, baseLayers);

        // Writes a png-format mbtiles file covering 116,39 to 117,40 under the map's own folder,
        // where Terrain looks for it.
        MapTestSupport.mbtiles(new File(folder.getRoot(), "efb/map/terrain/t.mbtiles"), "png", "116,39,117,40");
        map.setMapType(MapType.Terrain);
        assertTrue(onlineSources().isEmpty());
        assertFalse(map.layerNeedDownload());
    }
}
