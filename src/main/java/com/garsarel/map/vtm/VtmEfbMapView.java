/*
 * Wraps a VTM MapView and a compass image, inflated from a layout, in a FrameLayout and exposes
 * them through a VtmEfbMap built over the two. The host calls setupView to load map data and
 * forwards its lifecycle to onResume, onPause and onDestroy, each of which drives both the VTM
 * view and the map wrapper.
 */
package com.garsarel.map.vtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garsarel.R;
import com.garsarel.map.EfbMap;
import com.garsarel.map.EfbMapView;

import org.oscim.android.MapView;
import org.oscim.core.Tile;
import org.oscim.utils.Parameters;

public class VtmEfbMapView extends FrameLayout implements EfbMapView {
    private MapView mMapView;

    public VtmEfbMapView(Context context) {
        super(context);
        init(context);
    }

    public VtmEfbMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VtmEfbMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private VtmEfbMap mVtmEfbMap = null;

    private ImageView mCompassImageView;

    /**
     * The tile-size settings are static and process-wide, and they are set before the inflation
     * that creates the inner MapView.
     */
    private void init(Context context) {
        Parameters.CUSTOM_TILE_SIZE = true;
        Tile.SIZE = 512;
        LayoutInflater.from(context).inflate(R.layout.vtm_efb_map_view, this);
        mMapView = (MapView) findViewById(R.id.innerMapView);
        mCompassImageView = (ImageView) findViewById(R.id.innerImageView);
        mVtmEfbMap = new VtmEfbMap(mMapView, mCompassImageView);
    }

    public void setupView(String mapFilePath, String onlineMapAppKey) {
        if (mVtmEfbMap != null) {
            mVtmEfbMap.init(mapFilePath, onlineMapAppKey);
        }
    }

    public void setOnTouchListener(View.OnTouchListener l) {
        mMapView.setOnTouchListener(l);
    }

    @Override
    public EfbMap getMap() {
        return mVtmEfbMap;
    }

    public void onResume() {
        mMapView.onResume();
        mVtmEfbMap.onResume();
    }

    public void onPause() {
        mMapView.onPause();
        mVtmEfbMap.onPause();
    }

    /**
     * Teardown runs in the reverse order from resume: the wrapper is destroyed before the VTM view
     * it uses.
     */
    public void onDestroy() {
        mVtmEfbMap.destroy();
        mMapView.onDestroy();
    }
}
