/*
 * Reads a GeoJSON file once, at construction, and turns each feature into map objects on two child
 * layers. Points go to a VtmEfbMarkerLayer, and line strings and polygon rings go to a
 * VtmEfbVectorLayer. Each part of a multi-geometry carries the feature's "name" as its title.
 * setEnabled, update and getRealLayers all forward to both children, so the two always switch on
 * and off together.
 */
package com.garsarel.map.vtm;

import android.graphics.Color;

import com.garsarel.map.EfbGeoJsonLayer;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbRegion;
import com.garsarel.org.oscim.layers.CustomGeojsonLayer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import io.jeo.geom.Geom;
import io.jeo.vector.Feature;
import io.jeo.vector.VectorDataset;
import io.jeo.vector.VectorQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.oscim.test.JeoTest;

//GeoJson插件
public class VtmEfbGeoJsonLayer extends EfbGeoJsonLayer {

    protected VtmEfbMap mVtmEfbMap;

    /**
     * Both child layers are created before the file is read, because the add helpers write into
     * them; the null initializers on the fields below run before this body, so they do not undo
     * these assignments. If opening or reading fails, the error is printed and the layer keeps
     * whatever features were added before the failure.
     */
    public VtmEfbGeoJsonLayer(VtmEfbMap map, File f) {
        mVtmEfbMap = map;
        markerLayer = new VtmEfbMarkerLayer(mVtmEfbMap);
        vectorLayer = new VtmEfbVectorLayer(mVtmEfbMap);

        try {
            VectorDataset data = JeoTest.readGeoJson(new FileInputStream(f));

            // The query sets no filter or limit, so every feature in the file is visited.
            VectorQuery q = new VectorQuery();
            for (Feature feature : data.read(q)) {
                // A feature without a "name" property gives a null title, and its markers keep the
                // default empty title. A non-string value fails this cast, and that exception is not
                // caught here.
                String title = (String) feature.get("name");
                Geometry g = feature.geometry();
                // Only the three single kinds and their multi forms are handled; any other
                // geometry kind falls to default and is dropped without notice.
                switch (Geom.Type.from(g)) {
                    case POINT: {
                        addPoint(title, g);
                        break;
                    }
                    case MULTIPOINT: {
                        // Each part is added on its own under the same title, so a two-point
                        // MultiPoint named "A" gives two markers, both titled A.
                        int n = g.getNumGeometries();
                        for (int i=0;i<n;i++) {
                            Geometry g2 = g.getGeometryN(i);
                            addPoint(title, g2);
                        }
                        break;
                    }
                    case LINESTRING: {
                        addLine(title, g);
                        break;
                    }
                    case MULTILINESTRING: {
                        int n = g.getNumGeometries();
                        for (int i=0;i<n;i++) {
                            Geometry g2 = g.getGeometryN(i);
                            addLine(title, g2);
                        }
                        break;
                    }
                    case POLYGON: {
                        addPolygon(title, g);
                        break;
                    }
                    case MULTIPOLYGON: {
                        int n = g.getNumGeometries();
                        for (int i=0;i<n;i++) {
                            Geometry g2 = g.getGeometryN(i);
                            addPolygon(title, g2);
                        }
                        break;
                    }
                    default: break;
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private CustomGeojsonLayer mGeoJsonLayer = null;

    private VtmEfbMarkerLayer markerLayer = null;
    private VtmEfbVectorLayer vectorLayer = null;

    private void addPoint(String title, Geometry g) {
        Point p = (Point)g;
        EfbMarker marker = new EfbMarker();
        if (title != null) marker.title = title;
        // GeoJSON keeps longitude in x and latitude in y, so they are swapped into
        // EfbLatLngPoint's (lat, lng) order.
        marker.point = new EfbLatLngPoint(p.getY(), p.getX());
        markerLayer.add(marker);
    }

    /**
     * Every line gets the same fixed 3-wide stroke and colour, and its points keep the GeoJSON
     * coordinate order.
     */
    private void addLine(String title, Geometry g) {
        LineString l = (LineString)g;
        EfbLine line = new EfbLine();
        line.title = title;
        line.lineWidth = 3;
        line.lineColor = Color.parseColor("#aba2ce");
        for (Coordinate c :
                l.getCoordinates()) {
            line.points.add(new EfbLatLngPoint(c.y, c.x));
        }
        vectorLayer.add(line);
    }

    // The shell and each hole become outlines of their own.
    private void addPolygon(String title, Geometry g) {
        Polygon p = (Polygon)g;
        addRing(title, p.getExteriorRing());
        for (int i = 0; i < p.getNumInteriorRing(); i++) {
            addRing(title, p.getInteriorRingN(i));
        }
    }

    /**
     * Each ring becomes an outline only: fill alpha 0 and a transparent fill leave just the
     * stroke. JTS rings repeat their first coordinate at the end, so a ring of four or more points
     * reaches the vector layer's polygon path rather than its point or line fallbacks.
     */
    private void addRing(String title, LineString ring) {
        Coordinate[] cs = ring.getCoordinates();
        EfbRegion region = new EfbRegion();
        region.title = title;
        region.fillAlpha = 0;
        region.fillColor = Color.TRANSPARENT;
        region.lineColor = Color.parseColor("#72b8e8");
        region.lineWidth = 3;
        for (Coordinate c :
                cs) {
            region.points.add(new EfbLatLngPoint(c.y, c.x));
        }
        vectorLayer.add(region);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        vectorLayer.setEnabled(enabled);
        markerLayer.setEnabled(enabled);
    }

    @Override
    public void update() {
        vectorLayer.update();
        markerLayer.update();
    }

    @Override
    public Object[] getRealLayers() {
        List<Object> list = new ArrayList<>();
        for (Object obj :
                vectorLayer.getRealLayers()) {
            list.add(obj);
        }
        for (Object obj :
                markerLayer.getRealLayers()) {
            list.add(obj);
        }
        return list.toArray();
    }
}
