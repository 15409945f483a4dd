/*
 * Builds a VTM vector drawable for a circle sector. setup steps the bearing from startAngle toward
 * endAngle in quadrantSegments equal steps and asks Utils.findGeoPointWithGivenDistance for the
 * point at radiusKm from the centre at each bearing. It then appends the end-angle point and the
 * centre. The constructor feeds these points through GeomBuilder into a JTS polygon and stores it
 * as the geometry.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbSector;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Polygon;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.utils.geom.GeomBuilder;

public class SectorDrawable extends JtsDrawable
{
    public SectorDrawable(EfbSector sector, Style style)
    {
        super(style);

        List<GeoPoint> polyCoords = setup(sector);

        GeomBuilder gb = new GeomBuilder();
        Polygon polyGeom = loadPoints(gb, polyCoords).toPolygon();

        // Rejects anything not areal before it becomes the drawable's geometry.
        if (polyGeom.getDimension() != 2)
            throw new IllegalArgumentException("Geometry not a Polygon");

        geometry = polyGeom;
    }

    // calculate the outline points based on the sector info
    private List<GeoPoint> setup(EfbSector sector)
    {
        int segments = sector.quadrantSegments;
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        // With the defaults, 0 to 360 in 32 steps, angleStep is 11.25 and lastValue 348.75; the
        // loop covers 0 through 348.75, and the end-angle point added after the loops supplies
        // 360.
        double angleStep = (sector.endAngle - sector.startAngle) / segments;
        double lastValue = sector.startAngle + (segments - 1) * angleStep;
        for (int i = 0; i < segments; i++)
        {
            // Degrees to radians: multiplying by PI / 360 then 2 equals PI / 180, so 90 becomes PI
            // / 2.
            GeoPoint gp = Utils.findGeoPointWithGivenDistance(new GeoPoint(sector.center.lat, sector.center.lng), ((sector.startAngle + i * angleStep) * Math.PI / 360) * 2, sector.radiusKm);
            points.add(gp);
        }

        if (sector.endAngle - lastValue > angleStep)
        {
            int forCount = (int) ((sector.endAngle - lastValue) / angleStep);
            for (int i = 0; i < forCount; i++)
            {
                GeoPoint gp = Utils.findGeoPointWithGivenDistance(new GeoPoint(sector.center.lat, sector.center.lng), ((lastValue + i * angleStep) * Math.PI / 360) * 2, sector.radiusKm);
                points.add(gp);
            }
        }

        GeoPoint gp = Utils.findGeoPointWithGivenDistance(new GeoPoint(sector.center.lat, sector.center.lng), (sector.endAngle * Math.PI / 360) * 2, sector.radiusKm);

        points.add(gp);
        // Centre is appended last, closing the arc back to the centre as a pie slice.
        points.add(new GeoPoint(sector.center.lat, sector.center.lng));

        return points;
    }
}
