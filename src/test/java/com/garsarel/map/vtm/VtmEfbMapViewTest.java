/*
 * Builds a VtmEfbMapView through MapTestSupport and checks that it holds the inner MapView and
 * ImageView. It starts at 39.517037, 116.38886 at zoom 12 and has a nonzero width. It checks the
 * exact order of the VTM layers it creates and that rotation and tilt are off. Vector mode still
 * needs a download, because no offline map exists in the new folder. The pause, resume and destroy
 * lifecycle must run through without throwing.
 */
package com.garsarel.map.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.garsarel.R;
import com.garsarel.map.EfbMap;
import com.garsarel.org.oscim.location.Compass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.MapEventLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.scalebar.MapScaleBarLayer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VtmEfbMapViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setupViewBuildsTheMapAtItsStartPosition() {
        VtmEfbMapView view = MapTestSupport.newMapView(folder.getRoot());
        assertTrue(view.findViewById(R.id.innerMapView) instanceof MapView);
        assertTrue(view.findViewById(R.id.innerImageView) instanceof ImageView);

        VtmEfbMap map = (VtmEfbMap) view.getMap();
        MapPosition position = map.getVtmMap().getMapPosition();
        assertEquals(39.517037, position.getLatitude(), 1e-6);
        assertEquals(116.38886, position.getLongitude(), 1e-6);
        assertEquals(12, map.getZoomLevel(), 1e-9);
        assertTrue(map.getVtmMap().getWidth() > 0);

        List<Class<?>> layers = new ArrayList<>();
        for (Layer layer : map.getVtmMap().layers()) {
            layers.add(layer.getClass());
        }
        // The order matters: the vector overlay and the location layer draw above the scale bar
        // and the compass, and the gesture layer comes last.
        assertEquals(Arrays.asList(MapEventLayer.class, MapScaleBarLayer.class, Compass.class, VectorLayer.class,
                LocationTextureLayer.class, VtmEfbGestureLayer.class), layers);
        assertFalse(map.rotationEnabled());
        assertFalse(map.tiltEnabled());
        assertTrue(map.needDownload(EfbMap.MapType.Vector));

        // Nothing is asserted after these calls; they only have to finish without throwing.
        view.onPause();
        view.onResume();
        view.onDestroy();
    }
}
