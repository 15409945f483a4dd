/*
 * Checks the overlay layers that wrap VTM layers, running under Robolectric against a fresh
 * VtmEfbMap in a temporary folder. The marker test adds EFB markers and checks that the wrapped
 * ItemizedLayer keeps matching MarkerItems. Their symbol sizes follow the title, icon and kind,
 * and both lists stay in step through remove, update, addEx and clear. The advanced-symbol test
 * renders real pixels to show that a description is drawn only when it starts with '#'. The vector
 * test maps each EfbVector kind to a VTM drawable and tracks the spatial index. The GeoJSON test
 * loads a feature collection, checks how it splits into markers and shapes, and checks where its
 * layers go in the map.
 */
package com.garsarel.map.vtm;

import static com.garsarel.map.vtm.MapTestSupport.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMarkerPoint;
import com.garsarel.map.EfbPoint;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbVector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PointDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.utils.SpatialIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class OverlayLayersTest {
    /**
     * Each test gets a new root folder, so files the map writes never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VtmEfbMap map;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from an empty map with only its default
        // layers.
        map = MapTestSupport.newMap(folder.getRoot());
    }

    /**
     * Fills in the title and description and a fixed point at 39.9, 116.4. It returns the same
     * object it was given, so an EfbMarkerEx passed in can be cast back after the call.
     */
    private static EfbMarker marker(EfbMarker marker, String title, String description) {
        marker.title = title;
        marker.description = description;
        marker.point = new EfbLatLngPoint(39.9, 116.4);
        return marker;
    }

    /**
     * Gives one text row's height as the assertions below count it: the text height of a size-40
     * paint, truncated to an int, plus 6.
     */
    private static int textHeight(String text) {
        Paint paint = CanvasAdapter.newPaint();
        paint.setTextSize(40);
        return (int) paint.getTextHeight(text) + 6;
    }

    @Test
    public void markersGetTheirSymbolsAndStayInStep() {
        VtmEfbMarkerLayer layer = new VtmEfbMarkerLayer(map);
        map.addLayer(layer);
        // The first real layer is the VTM ItemizedLayer that the EFB layer feeds; the assertions
        // read the MarkerItems from it.
        ItemizedLayer items = (ItemizedLayer) layer.getRealLayers()[0];

        EfbMarker withIcon = marker(new EfbMarker(), "ZBAA", "");
        // A 20 by 20 bitmap, so the symbol height below grows by exactly 20 for the icon.
        withIcon.icon = new BitmapDrawable(null, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // The leading '#' is what lets the description be drawn, as the advanced-symbol test
        // shows.
        EfbMarker plain = marker(new EfbMarker(), "ZBAD", "#Beijing Daxing International\nmore");
        EfbMarker airway = marker(new EfbMarker(), "A461", "VYK");
        airway.type = airway.TypeRoute;
        // marker returns its argument, so this cast holds because an EfbMarkerEx went in.
        EfbMarkerEx routeInfo = (EfbMarkerEx) marker(new EfbMarkerEx(), "", "");
        routeInfo.type = 9998;
        routeInfo.efbMarkerPoint = new EfbMarkerPoint();
        routeInfo.efbMarkerPoint.distance = "120";
        routeInfo.efbMarkerPoint.unit = "km";
        for (EfbMarker marker : Arrays.asList(withIcon, plain, airway, routeInfo)) {
            layer.add(marker);
        }

        // The EFB list keeps insertion order, and MarkerItem i belongs to marker i; the
        // index-based reads below rely on that.
        assertEquals(Arrays.asList(withIcon, plain, airway, routeInfo), layer.getItemList());
        assertEquals(4, items.getItemList().size());
        org.oscim.backend.canvas.Bitmap iconSymbol = ((MarkerItem) items.getItemList().get(0)).getMarker().getBitmap();
        org.oscim.backend.canvas.Bitmap plainSymbol = ((MarkerItem) items.getItemList().get(1)).getMarker().getBitmap();
        // The symbol with an icon adds 20 (the icon height) to the text row, and the one without
        // an icon adds 15; both also add 60.
        assertEquals(textHeight("ZBAA") + 20 + 60, iconSymbol.getHeight());
        assertEquals(textHeight("ZBAD") + 15 + 60, plainSymbol.getHeight());
        // The '#' description adds a drawn line of text, which makes the plain symbol wider than
        // the symbol that only has an icon.
        assertTrue(plainSymbol.getWidth() > iconSymbol.getWidth());
        // Indexes 2 and 3 are the airway and the route-info marker; both get square symbols.
        for (int i = 2; i < 4; i++) {
            org.oscim.backend.canvas.Bitmap symbol = ((MarkerItem) items.getItemList().get(i)).getMarker().getBitmap();
            assertEquals(symbol.getWidth(), symbol.getHeight());
        }

        // Removing one marker drops it from both lists and leaves the others in their order, so
        // the airway moves from index 3 to index 2.
        layer.remove(plain);
        assertEquals(Arrays.asList(withIcon, airway, routeInfo), layer.getItemList());
        assertEquals(3, items.getItemList().size());
        airway.title = "B458";
        // update rebuilds the item at the same position with the new title, and getEfbMarker still
        // maps that item back to the same EfbMarker instance.
        layer.update(airway);
        MarkerItem updated = (MarkerItem) items.getItemList().get(2);
        assertEquals("B458", updated.title);
        assertSame(airway, layer.getEfbMarker(updated));

        EfbMarkerEx ex = (EfbMarkerEx) marker(new EfbMarkerEx(), "VOR", "");
        // This marker brings its own EfbMarkerItem. addEx registers that item for the reverse
        // lookup and gives it a symbol, which the non-null getMarker confirms.
        ex.markerItem = new EfbMarkerItem(ex.title, ex.description, new EfbGeoPoint(39.9, 116.4), ex);
        layer.addEx(ex);
        assertSame(ex, layer.getEfbMarker(ex.markerItem));
        assertTrue(ex.markerItem.getMarker() != null);

        // clear leaves the EFB list null rather than empty, empties the VTM layer and forgets
        // every item-to-marker mapping.
        layer.clear();
        assertNull(layer.getItemList());
        assertEquals(0, items.getItemList().size());
        assertNull(layer.getEfbMarker(updated));
    }

    // Text pixels (dark red channel, mostly opaque) in the lowest quarter, where the description sits.
    private static int inkInBottomQuarter(org.oscim.backend.canvas.Bitmap symbol) {
        // Unwraps the VTM bitmap into an Android Bitmap so that single pixels can be read.
        Bitmap bitmap = AndroidGraphics.getBitmap(symbol);
        int ink = 0;
        // Starts at three quarters of the height; for a 100-pixel symbol that is rows 75 to 99.
        for (int y = bitmap.getHeight() * 3 / 4; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Counts a pixel only when its alpha is above 0x80 and its red channel is below
                // 0x80.
                ink += Color.alpha(pixel) > 0x80 && Color.red(pixel) < 0x80 ? 1 : 0;
            }
        }
        return ink;
    }

    /**
     * Native graphics mode rasterises the text into real pixels, which inkInBottomQuarter needs in
     * order to find any ink.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void advancedSymbolShowsOnlyAHashDescription() {
        // A blank 10 by 10 bitmap stands in as the POI image, so only the text changes the width.
        org.oscim.backend.canvas.Bitmap poi = CanvasAdapter.newBitmap(10, 10, 0);
        MarkerItem bare = new MarkerItem("T", "", new GeoPoint(39.9, 116.4));
        MarkerItem plain = new MarkerItem("T", "A long description without the mark", new GeoPoint(39.9, 116.4));
        MarkerItem marked = new MarkerItem("T", "#A long description without the mark", new GeoPoint(39.9, 116.4));
        int bareWidth = MarkerUtils.createAdvancedSymbol(bare, poi).getBitmap().getWidth();
        // A description without the leading '#' leaves the width the same as an empty description.
        assertEquals(bareWidth, MarkerUtils.createAdvancedSymbol(plain, poi).getBitmap().getWidth());
        assertTrue(MarkerUtils.createAdvancedSymbol(marked, poi).getBitmap().getWidth() > bareWidth);

        // With an empty title, a '#' description must still be drawn. This is checked through both
        // the MarkerItem overload and the EfbMarker overload.
        MarkerItem untitled = new MarkerItem("", "#Gate 3", new GeoPoint(39.9, 116.4));
        assertTrue(inkInBottomQuarter(MarkerUtils.createAdvancedSymbol(untitled, poi).getBitmap()) > 0);
        assertTrue(inkInBottomQuarter(MarkerUtils.createAdvancedSymbol(marker(new EfbMarker(), "", "#Gate 3")).getBitmap()) > 0);
    }

    @Test
    public void vectorShapesBecomeDrawables() {
        VtmEfbVectorLayer layer = new VtmEfbVectorLayer(map);
        map.addLayer(layer);
        // Reads the real layer's mDrawables index, so the test can check that adds and removes
        // reach VTM's spatial index.
        SpatialIndex<?> index = MapTestSupport.field(layer.getRealLayers()[0], "mDrawables");

        EfbPoint point = new EfbPoint();
        point.point = p(39.9, 116.4);
        EfbLine line = new EfbLine();
        line.points.addAll(Arrays.asList(p(39.9, 116.4), p(40, 116.5)));
        EfbRegion region = new EfbRegion();
        region.points.addAll(Arrays.asList(p(39, 116), p(39, 117), p(40, 117)));
        // Regions that are too small for a polygon fall back by point count: one point gives a
        // PointDrawable and two points give a LineDrawable.
        EfbRegion onePoint = new EfbRegion();
        onePoint.points.add(p(39, 116));
        EfbRegion twoPoints = new EfbRegion();
        twoPoints.points.addAll(Arrays.asList(p(39, 116), p(40, 117)));
        EfbEllipse ellipse = new EfbEllipse();
        // The ellipse's two points act as opposite corners of its bounds, as the range check on
        // every coordinate below shows.
        ellipse.points.addAll(Arrays.asList(p(39, 116), p(40, 118)));
        EfbCircle circle = new EfbCircle();
        circle.center = p(39.9, 116.4);
        circle.radius = 2500;
        List<EfbVector> all = Arrays.asList(point, line, region, onePoint, twoPoints, ellipse, circle);
        for (EfbVector vector : all) {
            layer.add(vector);
        }
        List<Class<?>> kinds = new ArrayList<>();
        for (EfbVector vector : all) {
            // drawableHash maps each EFB vector to the drawable that was built for it.
            kinds.add(layer.drawableHash.get(vector).getClass());
        }
        assertEquals(Arrays.asList(PointDrawable.class, LineDrawable.class, PolygonDrawable.class, PointDrawable.class,
                LineDrawable.class, PolygonDrawable.class, CircleDrawable.class), kinds);
        assertEquals(7, index.size());

        // JTS coordinates hold the longitude in x and the latitude in y, so p(39.9, 116.4) ends up
        // as x 116.4 and y 39.9.
        Coordinate at = ((JtsDrawable) layer.drawableHash.get(point)).getGeometry().getCoordinate();
        assertEquals(116.4, at.x, 1e-6);
        assertEquals(39.9, at.y, 1e-6);
        for (Coordinate c : ((JtsDrawable) layer.drawableHash.get(circle)).getGeometry().getCoordinates()) {
            // Every outline vertex of the circle must lie 2500 from the centre by map.distance,
            // within 5.
            assertEquals(2500, map.distance(circle.center, p(c.y, c.x)), 5);
        }
        for (Coordinate c : ((JtsDrawable) layer.drawableHash.get(ellipse)).getGeometry().getCoordinates()) {
            // The 1e-9 slack absorbs floating-point rounding at the edges of the box.
            assertTrue(c.y >= 39 - 1e-9 && c.y <= 40 + 1e-9 && c.x >= 116 - 1e-9 && c.x <= 118 + 1e-9);
        }

        // Removing a vector takes it out of both the EFB list and the index, leaving 6 of 7. clear
        // then leaves the list null and the index empty.
        layer.remove(line);
        assertEquals(6, layer.getItemList().size());
        assertEquals(6, index.size());
        layer.clear();
        assertNull(layer.getItemList());
        assertEquals(0, index.size());
    }

    @Test
    public void geoJsonFeaturesBecomeMarkersAndShapesBelowTheLocationLayer() throws Exception {
        File file = folder.newFile("overlay.json");
        // The collection has nine features: a Point, a MultiPoint, a LineString, a
        // MultiLineString, two Polygons (one with a hole), an unnamed Point that has only an ident
        // property, a MultiPolygon and a GeometryCollection.
        Files.write(file.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
                + feature("point", "{\"type\":\"Point\",\"coordinates\":[116.4,39.9]}") + ","
                + feature("points", "{\"type\":\"MultiPoint\",\"coordinates\":[[116.5,39.8],[116.6,39.7]]}") + ","
                + feature("line", "{\"type\":\"LineString\",\"coordinates\":[[116,39],[117,40]]}") + ","
                + feature("lines", "{\"type\":\"MultiLineString\",\"coordinates\":[[[116,39],[117,40]],[[118,41],[119,42]]]}") + ","
                + feature("area", "{\"type\":\"Polygon\",\"coordinates\":[[[116,39],[117,39],[117,40],[116,39]]]}") + ","
                + feature("holed", "{\"type\":\"Polygon\",\"coordinates\":[[[100,20],[110,20],[110,30],[100,20]],"
                + "[[105,22],[108,22],[108,25],[105,22]]]}") + ","
                + "{\"type\":\"Feature\",\"properties\":{\"ident\":\"LZO\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[105.39,28.85]}},"
                + feature("areas", "{\"type\":\"MultiPolygon\",\"coordinates\":[[[[116,39],[117,39],[117,40],[116,39]]],"
                + "[[[118,41],[119,41],[119,42],[118,41]]]]}") + ","
                + feature("mixed", "{\"type\":\"GeometryCollection\",\"geometries\":[{\"type\":\"Point\",\"coordinates\":[1,2]}]}")
                + "]}").getBytes(StandardCharsets.UTF_8));

        // The file is read in the constructor, so the inner layers already hold items before
        // map.addLayer is called.
        VtmEfbGeoJsonLayer layer = new VtmEfbGeoJsonLayer(map, file);
        VtmEfbMarkerLayer markers = MapTestSupport.field(layer, "markerLayer");
        VtmEfbVectorLayer vectors = MapTestSupport.field(layer, "vectorLayer");
        List<String> markerTitles = new ArrayList<>();
        for (EfbMarker marker : markers.getItemList()) {
            markerTitles.add(marker.title + " " + marker.point.lat + " " + marker.point.lng);
        }
        // A Point and each member of a MultiPoint become markers, and GeoJSON [lng, lat] is
        // swapped into lat and lng. The feature without a name gets an empty title. The
        // GeometryCollection yields nothing, in either list.
        assertEquals(Arrays.asList("point 39.9 116.4", "points 39.8 116.5", "points 39.7 116.6", " 28.85 105.39"), markerTitles);
        List<String> vectorTitles = new ArrayList<>();
        for (EfbVector vector : vectors.getItemList()) {
            vectorTitles.add(vector.title + (vector instanceof EfbLine ? " line" : " region"));
        }
        // Each part of a Multi geometry becomes its own vector that carries the feature's name.
        // The holed polygon gives two regions.
        assertEquals(Arrays.asList("line line", "lines line", "lines line", "area region", "holed region", "holed region",
                "areas region", "areas region"), vectorTitles);
        // The shell and the hole are outlines apart, each closed on its own first corner.
        List<String> outlines = new ArrayList<>();
        // Indexes 3 to 5 are the plain area, then the shell and the hole of the holed polygon.
        for (int i = 3; i < 6; i++) {
            StringBuilder outline = new StringBuilder();
            for (EfbLatLngPoint point : ((EfbRegion) vectors.getItemList().get(i)).points) {
                outline.append(point.lat).append(',').append(point.lng).append(' ');
            }
            outlines.add(outline.toString().trim());
        }
        // Each ring keeps its closing point, so a triangle has four points.
        assertEquals(Arrays.asList("39.0,116.0 39.0,117.0 40.0,117.0 39.0,116.0", "20.0,100.0 20.0,110.0 30.0,110.0 20.0,100.0",
                "22.0,105.0 22.0,108.0 25.0,108.0 22.0,105.0"), outlines);
        EfbLine first = (EfbLine) vectors.getItemList().get(0);
        assertEquals(39, first.points.get(0).lat, 0);
        assertEquals(116, first.points.get(0).lng, 0);

        // Its real layers, vector then markers, go in just below the location layer.
        List<Layer> mapLayers = map.getVtmMap().layers();
        // Before the add, the location layer sits second from the end, with the gesture layer
        // after it.
        Layer location = mapLayers.get(mapLayers.size() - 2);
        map.addLayer(layer);
        // The index is read again because inserting layers shifts the location layer up.
        int at = mapLayers.indexOf(location);
        // The vector layer goes two places below the location layer and the marker layer directly
        // below it, so markers draw above shapes.
        assertSame(layer.getRealLayers()[0], mapLayers.get(at - 2));
        assertSame(layer.getRealLayers()[1], mapLayers.get(at - 1));
        assertTrue(layer.getRealLayers()[0] instanceof VectorLayer);
        assertTrue(map.getLayers().contains(layer));

        // Disabling the GeoJSON layer disables both of its inner layers.
        layer.setEnabled(false);
        assertFalse(markers.isEnabled());
        assertFalse(vectors.isEnabled());

        map.removeLayer(layer);
        assertFalse(mapLayers.contains(layer.getRealLayers()[0]));
        assertFalse(mapLayers.contains(layer.getRealLayers()[1]));
        assertFalse(map.getLayers().contains(layer));

        // A missing file throws nothing; the marker list stays null, and both real layers still
        // exist.
        VtmEfbGeoJsonLayer missing = new VtmEfbGeoJsonLayer(map, new File(folder.getRoot(), "missing.json"));
        assertNull(((VtmEfbMarkerLayer) MapTestSupport.field(missing, "markerLayer")).getItemList());
        assertEquals(2, missing.getRealLayers().length);
    }

    /**
     * The name is pasted into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private static String feature(String name, String geometry) {
        return "{\"type\":\"Feature\",\"properties\":{\"name\":\"" + name + "\"},\"geometry\":" + geometry + "}";
    }
}
