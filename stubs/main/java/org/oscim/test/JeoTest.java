/*
 * Stand-in for the JeoTest helper of VTM's playground, which no package registry serves.
 * Only the member that the project calls: GeoJSON read by jeo's own reader into a memory dataset.
 */
package org.oscim.test;

import io.jeo.data.mem.MemVectorDataset;
import io.jeo.geojson.GeoJSONReader;
import io.jeo.vector.Feature;
import io.jeo.vector.VectorDataset;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class JeoTest {

    public static VectorDataset readGeoJson(InputStream is) {
        MemVectorDataset data = new MemVectorDataset();
        for (Feature feature : new GeoJSONReader().features(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            data.add(feature);
        }
        return data;
    }
}
