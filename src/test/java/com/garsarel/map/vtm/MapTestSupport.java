/*
 * Shared helpers for the Robolectric map tests. They build a VtmEfbMap set up on a folder, read
 * private fields by reflection, advance the main looper, write MBTiles databases and PNG tiles,
 * and run tile queries into a recording Sink. Every helper is static, and the only state kept is
 * inside the Sink instances that query returns.
 */
package com.garsarel.map.vtm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.garsarel.map.EfbLatLngPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts a VtmEfbMapView in an Activity and sets it up on a folder, as an app does.
 */
class MapTestSupport {
    static VtmEfbMapView newMapView(File folder) {
        // Fine location is granted before the view is set up, so the map's location code runs as
        // it would for a user who allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume, so the view has a live
        // window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VtmEfbMapView view = new VtmEfbMapView(activity);
        activity.setContentView(view);
        // The folder path is where the map looks for its files; the offline map tests write
        // map/mvt, map/terrain and map/satellite under it.
        view.setupView(folder.getAbsolutePath(), "test-key");
        // The idle lets work posted during setup finish before the view is returned.
        idle(50);
        return view;
    }

    static EfbLatLngPoint p(double lat, double lng) {
        return new EfbLatLngPoint(lat, lng);
    }

    static VtmEfbMap newMap(File folder) {
        return (VtmEfbMap) newMapView(folder).getMap();
    }

    /**
     * A field of owner that no accessor shows, looked up in its class and superclasses.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // The search starts at the runtime class and walks up. The first class that declares the
        // name wins, so a subclass field hides a same-named superclass one.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked, so a wrong T fails with a ClassCastException where the
                // caller assigns the result.
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Runs the main looper for that many milliseconds of Robolectric's clock.
     */
    static void idle(long millis) {
        // idleFor moves Robolectric's clock forward and runs every main-looper task due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Writes an MBTiles file; tiles are given as zoom, x, y (OSM numbering), data.
     */
    static File mbtiles(File file, String format, String bounds, Object... tiles) {
        // The parent folders are created so nested paths such as map/terrain/b/c work.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Bounds follow MBTiles order: west, south, east, north.
        db.execSQL("INSERT INTO metadata VALUES ('format', ?), ('bounds', ?)", new Object[]{format, bounds});
        // Tiles come as a flat array in groups of four. A trailing incomplete group throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tiles.length; i += 4) {
            int zoom = (Integer) tiles[i];
            ContentValues row = new ContentValues();
            row.put("zoom_level", zoom);
            row.put("tile_column", (Integer) tiles[i + 1]);
            // MBTiles counts rows from the south, so y is flipped to 2^zoom − 1 − y. For
            // 12/3372/1552 that gives 4096 − 1 − 1552 = 2543.
            row.put("tile_row", (1 << zoom) - 1 - (Integer) tiles[i + 2]);
            row.put("tile_data", (byte[]) tiles[i + 3]);
            db.insert("tiles", null, row);
        }
        db.close();
        return file;
    }

    /**
     * A PNG image of size x size pixels.
     */
    static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is blank and fully transparent, so only its pixel size tells tiles apart.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Sink query(TileSource source, int x, int y, int zoom) {
        Sink sink = new Sink();
        source.getDataSource().query(new MapTile(x, y, zoom), sink);
        return sink;
    }

    /**
     * Keeps what a tile query delivers.
     */
    static class Sink implements ITileDataSink {
        /**
         * Holds every element the query delivers, in order.
         */
        final List<MapElement> elements = new ArrayList<>();
        /**
         * Set when the query delivers a raster tile, and left null otherwise.
         */
        org.oscim.backend.canvas.Bitmap image;
        /**
         * Set by completed, and left null if the query never reports.
         */
        QueryResult result;

        @Override
        public void process(MapElement element) {
            elements.add(element);
        }

        @Override
        public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) {
            image = bitmap;
        }

        @Override
        public void completed(QueryResult result) {
            this.result = result;
        }
    }
}
