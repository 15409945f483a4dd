/*
 * Turns EfbVector shapes into VTM Drawables inside one VectorLayer and keeps a vector-to-drawable
 * map so shapes can be removed or rebuilt. add dispatches on the shape's runtime type to a create
 * overload. Several overloads fall back to simpler shapes when there are too few points, so a
 * one-point line or region becomes a point and a two-point region becomes a line. update()
 * refreshes the layer.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbCircle;
import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLine;
import com.garsarel.map.EfbPoint;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbSector;
import com.garsarel.map.EfbVector;
import com.garsarel.map.EfbVectorLayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PointDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;

/*
* 向量图层
* */
public class VtmEfbVectorLayer extends EfbVectorLayer {

    protected VtmEfbMap mVtmEfbMap;
    protected VectorLayer mVectorLayer;

    public VtmEfbVectorLayer(VtmEfbMap map) {
        mVtmEfbMap = map;
        mVectorLayer = new VectorLayer(mVtmEfbMap.getVtmMap());
    }

    /**
     * Insertion-ordered map from each added shape to its drawable; remove, clear and getItemList
     * all work from it.
     */
    protected LinkedHashMap<EfbVector, Drawable> drawableHash = new LinkedHashMap<>();

    @Override
    public void add(EfbVector vector) {
        // The first matching instanceof check decides the overload, so if one Efb type extends
        // another, the earlier branch wins.
        Drawable target = null;
        if (vector instanceof EfbPoint) {
            target = create((EfbPoint) vector);
        } else if (vector instanceof EfbLine) {
            target = create((EfbLine) vector);
        } else if (vector instanceof EfbRegion) {
            target = create((EfbRegion) vector);
        } else if (vector instanceof EfbEllipse) {
            target = create((EfbEllipse) vector);
        } else if (vector instanceof EfbCircle) {
            target = create((EfbCircle) vector);
        } else if (vector instanceof EfbSector) {
            target = create((EfbSector) vector);
        }
        mVectorLayer.add(target);
        drawableHash.put(vector, target);
    }

    @Override
    public void remove(EfbVector vector) {
        try {
            mVectorLayer.remove(drawableHash.get(vector));
            drawableHash.remove(vector);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(EfbVector vector) {
        remove(vector);
        add(vector);
    }

    @Override
    public void clear() {
        // An empty map returns early; otherwise each stored drawable is taken off the VectorLayer
        // before the map is emptied.
        if (drawableHash == null || drawableHash.size() <= 0) {
            return;
        }
        for (Map.Entry<EfbVector, Drawable> kv : drawableHash.entrySet()) {
            mVectorLayer.remove(kv.getValue());
        }
        drawableHash.clear();
    }

    @Override
    public List<EfbVector> getItemList() {
        // Returns null rather than an empty list when nothing has been added.
        if (drawableHash == null || drawableHash.size() == 0) {
            return null;
        }
        return new ArrayList<EfbVector>(drawableHash.keySet());
    }

    @Override
    public void update() {
        mVectorLayer.update();
    }

    /**
     * The radius is divided by 1000 for CircleDrawable, so 5000 becomes 5.0; quadrantSegments sets
     * how finely each quarter of the circle is approximated.
     */
    private Drawable create(EfbCircle circle) {
        Style style = Style.builder()
                .buffer(0.5)
                .fillColor(circle.fillColor)
                .fillAlpha(circle.fillAlpha)
                .strokeWidth(circle.lineWidth)
                .strokeColor(circle.lineColor)
                .build();
        return new CircleDrawable(
                new GeoPoint(circle.center.lat, circle.center.lng),
                circle.radius / 1000.0,
                circle.quadrantSegments,
                style);
    }

    /**
     * Chooses by point count. Under two points it draws a full circle around center using
     * radiusKm, multiplied by 1000 here and divided back in the circle overload (2.5 becomes 2500,
     * then 2.5). Exactly two points become the ellipse bounded by them, titled with the sector's
     * description. Three or more go to SectorDrawable.
     */
    public Drawable create(EfbSector sector) {
        if (sector.points.size() < 2) {
            EfbCircle efbCircle = new EfbCircle();
            efbCircle.center = sector.center;
            efbCircle.fillAlpha = sector.fillAlpha;
            efbCircle.fillColor = sector.fillColor;
            efbCircle.lineColor = sector.lineColor;
            efbCircle.lineWidth = sector.lineWidth;
            efbCircle.radius = sector.radiusKm * 1000;
            return create(efbCircle);
        } else if (sector.points.size() == 2) {
            EfbEllipse efbEllipse = new EfbEllipse();
            efbEllipse.points = sector.points;
            efbEllipse.title = sector.description;
            efbEllipse.fillAlpha = sector.fillAlpha;
            efbEllipse.fillColor = sector.fillColor;
            efbEllipse.lineColor = sector.lineColor;
            efbEllipse.lineWidth = sector.lineWidth;
            efbEllipse.textColor = sector.textColor;



            return create(efbEllipse);
        }


        Style style = Style.builder()
                .buffer(Math.random() + 0.2)
                .fillColor(sector.fillColor)
                .fillAlpha(sector.fillAlpha)
                .strokeWidth(sector.lineWidth)
                .strokeColor(sector.lineColor)
                .build();
        return new SectorDrawable(
                sector,
                style);
    }

    //创建点的Drawable
    private Drawable create(EfbPoint point) {
        // All points share one fixed style: a fully opaque fill in the point's symbolColor, with
        // no stroke set.
        Style style = Style.builder()
                .buffer(2)
                .scaleZoomLevel(20)
                .fillColor(point.symbolColor)
                .fillAlpha(1)
                .build();
        return new PointDrawable(point.point.lat, point.point.lng, style);
    }

    /**
     * A single point becomes a point drawable carrying title, description and symbolColor;
     * otherwise the points are joined in list order using the line's stroke colour and width.
     */
    public Drawable create(EfbLine line) {
        if (line.points.size() == 1) {
            EfbPoint point = new EfbPoint();
            point.title = line.title;
            point.description = line.description;
            point.point = line.points.get(0);
            point.symbolColor = line.symbolColor;
            return create(point);
        }

        Style style = Style.builder()
                .buffer(0.5)
                .strokeColor(line.lineColor)
                .strokeWidth(line.lineWidth)
                .build();

        List<GeoPoint> list = new ArrayList<>();
        for (EfbLatLngPoint point
                : line.points
                ) {
            list.add(new GeoPoint(point.lat, point.lng));
        }

        return new LineDrawable(list, style);
    }

    /**
     * With two points it builds a line that shares the region's point list and takes only title,
     * description and symbolColor, so its stroke comes from the new EfbLine's own field values.
     * Three or more points form a polygon in list order.
     */
    public Drawable create(EfbRegion region) {
        if (region.points.size() == 1) {
            EfbPoint point = new EfbPoint();
            point.title = region.title;
            point.description = region.description;
            point.point = region.points.get(0);
            point.symbolColor = region.symbolColor;
            return create(point);
        } else if (region.points.size() == 2) {
            EfbLine line = new EfbLine();
            line.title = region.title;
            line.description = region.description;
            line.points = region.points;
            line.symbolColor = region.symbolColor;


            return create(line);
        }

        Style style = Style.builder()
                .buffer(Math.random() + 0.2)
                .fillColor(region.fillColor)
                .fillAlpha(region.fillAlpha)
                .strokeColor(region.lineColor)
                .strokeWidth(region.lineWidth)
                .build();

        List<GeoPoint> list = new ArrayList<>();
        for (EfbLatLngPoint point
                : region.points
                ) {
            list.add(new GeoPoint(point.lat, point.lng));
        }

        return new PolygonDrawable(list, style);
    }

    /**
     * With one point it falls back to a point; otherwise only the first two points are used, as
     * opposite corners of the box the ellipse fills.
     */
    public Drawable create(EfbEllipse ellipse) {
        if (ellipse.points.size() == 1) {
            EfbPoint point = new EfbPoint();
            point.title = ellipse.title;
            point.description = ellipse.description;
            point.point = ellipse.points.get(0);
            point.symbolColor = ellipse.symbolColor;
            return create(point);
        }

        Style style = Style.builder()
                .buffer(Math.random() + 0.2)
                .fillColor(ellipse.fillColor)
                .fillAlpha(ellipse.fillAlpha)
                .strokeColor(ellipse.lineColor)
                .strokeWidth(ellipse.lineWidth)
                .build();

        List<GeoPoint> list = new ArrayList<>();
        // JTS coordinates are (x, y) = (lng, lat). For points (lat 10, lng 20) and (lat 12, lng
        // 26), the envelope spans lng 20 to 26 and lat 10 to 12, giving an ellipse centred at lat
        // 11, lng 23 with half-widths of 3 and 1 degrees, treated as flat degrees.
        Coordinate p1 = new Coordinate(ellipse.points.get(0).lng, ellipse.points.get(0).lat);
        Coordinate p2 = new Coordinate(ellipse.points.get(1).lng, ellipse.points.get(1).lat);
        GeometricShapeFactory factory = new GeometricShapeFactory();

        factory.setEnvelope(new Envelope(p1, p2));

        // createEllipse returns a closed ring with the factory's default point count, and each
        // vertex is swapped back to (lat, lng) for the polygon.
        Polygon poly = factory.createEllipse();

        Coordinate[] ps = poly.getCoordinates();
        for (Coordinate p :
                ps) {
            list.add(new GeoPoint(p.y, p.x));
        }

        return new PolygonDrawable(list, style);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mVectorLayer.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return mVectorLayer.isEnabled();
    }

    @Override
    public Object[] getRealLayers() {
        List<Object> list = new ArrayList<>();
        list.add(mVectorLayer);
        return list.toArray();
    }
}
