/*
 * Robolectric tests of the geometry helpers on VtmEfbMap: distances in metres to points, segments
 * and outlines, which side of a segment a point is on, angles and bearings, destination points,
 * polygon containment and segment intersection, and the screen projection round trip. A further
 * test checks the outlines that getPolygon and the vector layer build for ellipses, regions and
 * sectors. setUp gives each test a new map on its own temporary folder, so no map state carries
 * from one test to the next.
 */
package com.garsarel.map.vtm;

import static com.garsarel.map.vtm.MapTestSupport.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbSector;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryToolsTest {
    /**
     * The rule gives each test an empty folder that is deleted afterwards, and the map reads its
     * files from that folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VtmEfbMap map;

    @Before
    public void setUp() {
        map = MapTestSupport.newMap(folder.getRoot());
    }

    /**
     * Corners are (lat, lng) and are not closed by repeating the first. Each side spans one
     * degree, about 111 km near the equator.
     */
    private static List<EfbLatLngPoint> square() {
        return Arrays.asList(p(0, 0), p(0, 1), p(1, 1), p(1, 0));
    }

    @Test
    public void toolsGiveMetresAndDegrees() {
        // One degree of latitude is about 111.2 km, so the tolerance is 100 m.
        assertEquals(111200, map.distance(p(0, 0), p(1, 0)), 100);
        // The point is 0.01 degrees of latitude off the middle of the segment: 0.01 × 111.2 km ≈
        // 1112 m.
        assertEquals(1112, map.distance(p(0, 0), p(0, 1), p(0.01, 0.5)), 5);
        // Closed, the square's edges include the lat 0 side, which is 0.01 degrees (about 1112 m)
        // from the point.
        assertEquals(1112, map.distance(square(), true, p(0.5, 0.01)), 5);
        // The segment runs north, and a point west of it is on its left, which gives a positive
        // value.
        assertTrue(map.leftSideOfLineSegment(p(0, 0), p(1, 0), p(0.5, -0.1)) > 0);
        // The three points form a right angle at the origin, with one leg north and one leg east.
        assertEquals(90, map.angleOfLineSegment(p(1, 0), p(0, 0), p(0, 1)), 0.01);
        // Bearings are signed degrees from north: due east is 90 and due west is -90, not 270.
        assertEquals(90, map.angleOfNorth(p(0, 0), p(0, 1)), 1e-9);
        assertEquals(-90, map.angleOfNorth(p(0, 0), p(0, -1)), 1e-9);

        // The distance and bearing asserted below must agree to within 1 cm and 0.01 degrees with
        // what destinationPoint was asked for.
        EfbLatLngPoint east = map.destinationPoint(p(39.5, 116.4), 1000, 90);
        assertEquals(1000, map.distance(p(39.5, 116.4), east), 0.01);
        assertEquals(90, map.angleOfNorth(p(39.5, 116.4), east), 0.01);

        assertTrue(map.contains(square(), p(0.5, 0.5)));
        // Both ends lie outside the square, so this passes only if crossing the edges counts as
        // intersecting.
        assertTrue(map.intersect(square(), p(0.5, -1), p(0.5, 2)));

        EfbLatLngPoint there = p(39.6, 116.5);
        // The round trip must come back within 1e-4 degrees, about 11 m of latitude.
        PointF screen = map.toScreenPoint(there);
        EfbLatLngPoint back = map.fromScreenPoint(screen);
        assertEquals(there.lat, back.lat, 1e-4);
        assertEquals(there.lng, back.lng, 1e-4);
    }

    @Test
    public void branchesOfTheTools() {
        // A C-shaped polygon open to the east: the notch is outside, both arms inside.
        List<EfbLatLngPoint> c = Arrays.asList(p(0, 0), p(3, 0), p(3, 3), p(2, 3), p(2, 1), p(1, 1), p(1, 3), p(0, 3));
        // (1.5, 2) lies in the notch between the arms (lat 1 to 2, lng 1 to 3), and (2.5, 2.5)
        // lies in the upper arm.
        assertFalse(map.contains(c, p(1.5, 2)));
        assertTrue(map.contains(c, p(2.5, 2.5)));
        assertFalse(map.contains(c, p(5, 5)));

        assertTrue(map.leftSideOfLineSegment(p(0, 0), p(1, 0), p(0.5, 0.1)) < 0);
        // A point exactly on the segment gives exactly 0.
        assertEquals(0, map.leftSideOfLineSegment(p(0, 0), p(1, 0), p(0.5, 0)), 0);

        // The nearest edge is the closing one; open, the nearest is half a degree away.
        assertEquals(55600, map.distance(square(), false, p(0.5, 0.01)), 100);
        // Beyond a segment's end the distance is to that end.
        assertEquals(map.distance(p(0, 1), p(0, 2)), map.distance(Arrays.asList(p(0, 0), p(0, 1)), false, p(0, 2)), 1e-6);

        // Both ends inside the square also count as intersecting, while a segment wholly outside
        // and apart from it does not.
        assertTrue(map.intersect(square(), p(0.2, 0.2), p(0.8, 0.8)));
        assertFalse(map.intersect(square(), p(2, 2), p(3, 3)));

        // The two points give the ellipse's bounding corners. The ring must be closed, stay inside
        // lat 0 to 2 and lng 0 to 4, and reach lat 2.
        EfbEllipse ellipse = new EfbEllipse();
        ellipse.points.add(p(0, 0));
        ellipse.points.add(p(2, 4));
        List<EfbLatLngPoint> ring = map.getPolygon(ellipse);
        assertEquals(ring.get(0).lat, ring.get(ring.size() - 1).lat, 0);
        assertEquals(ring.get(0).lng, ring.get(ring.size() - 1).lng, 0);
        double maxLat = 0;
        for (EfbLatLngPoint point : ring) {
            assertTrue(point.lat >= -1e-9 && point.lat <= 2 + 1e-9 && point.lng >= -1e-9 && point.lng <= 4 + 1e-9);
            maxLat = Math.max(maxLat, point.lat);
        }
        assertEquals(2, maxLat, 1e-3);

        EfbRegion region = new EfbRegion();
        region.points.addAll(square());
        // For a region, getPolygon hands back the region's own points list, not a copy.
        assertSame(region.points, map.getPolygon(region));
    }

    @Test
    public void sectorIsAPieSliceOfItsRadius() {
        EfbSector sector = new EfbSector();
        sector.center = p(30, 120);
        sector.radiusKm = 10;
        sector.startAngle = 0;
        sector.endAngle = 90;
        sector.points.addAll(square());
        VtmEfbVectorLayer layer = new VtmEfbVectorLayer(map);
        layer.add(sector);

        // The drawable is looked up by the sector in the layer's drawableHash.
        SectorDrawable drawable = (SectorDrawable) layer.drawableHash.get(sector);
        Coordinate[] outline = drawable.getGeometry().getCoordinates();
        int atCentre = 0;
        for (Coordinate c : outline) {
            // JTS coordinates hold longitude in x and latitude in y.
            EfbLatLngPoint point = p(c.y, c.x);
            if (map.distance(sector.center, point) < 1) {
                atCentre++;
                continue;
            }
            assertEquals(10000, map.distance(sector.center, point), 1);
            double bearing = map.angleOfNorth(sector.center, point);
            assertTrue(bearing > -0.01 && bearing < 90.01);
        }
        // Exactly one vertex sits at the centre, and the other 34 lie on the 10 km arc, at
        // bearings from 0 to 90.
        assertEquals(1, atCentre);
        assertEquals(35, outline.length);

        // Without outline points the sector is a whole circle of its radius.
        sector.points.clear();
        // With the points cleared, update must replace the drawable with a CircleDrawable, whose
        // first coordinate lies on the circle.
        layer.update(sector);
        Coordinate onCircle = ((org.oscim.layers.vector.geometries.CircleDrawable) layer.drawableHash.get(sector)).getGeometry().getCoordinate();
        assertEquals(10000, map.distance(sector.center, p(onCircle.y, onCircle.x)), 10);
    }
}
