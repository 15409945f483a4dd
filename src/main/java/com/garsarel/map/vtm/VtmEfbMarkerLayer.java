/*
 * Holds markers in one VTM ItemizedLayer and keeps a marker-to-item map, so each EfbMarker can be
 * removed, rebuilt, or found again from a tapped item. add chooses a symbol by marker type. The
 * inner layer ignores gestures, so callers resolve taps through gestureOnItems and map the result
 * back with getEfbMarker.
 */
package com.garsarel.map.vtm;

import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMarkerLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;

public class VtmEfbMarkerLayer extends EfbMarkerLayer {

    /*
    * 绘制默认的圆形图标，并创建不处理手势的Marker图层
    * */
    public VtmEfbMarkerLayer(VtmEfbMap map) {
        mVtmEfbMap = map;

        try {
            int DefaultIconSize = 30;
            Paint fillPainter = CanvasAdapter.newPaint();
            fillPainter.setStyle(Paint.Style.FILL);
            fillPainter.setColor(0xffff69b4);
            bitmapPoi = CanvasAdapter.newBitmap(DefaultIconSize, DefaultIconSize, 0);
            Canvas defaultMarkerCanvas = CanvasAdapter.newCanvas();
            defaultMarkerCanvas.setBitmap(bitmapPoi);
            defaultMarkerCanvas.drawCircle(DefaultIconSize * 0.5f, DefaultIconSize * 0.5f, DefaultIconSize * 0.5f, fillPainter);
        } catch (Exception e) {
        }
        mDefaultSymbol = new MarkerSymbol(bitmapPoi, MarkerSymbol.HotspotPlace.CENTER, false);

        vtmMarkerLayer = new ItemizedLayer(mVtmEfbMap.getVtmMap(), mDefaultSymbol) {
            public boolean onGesture(Gesture g, MotionEvent e) {
                return false;
            }
        };
    }

    protected final Point mTmpPoint = new Point();

    private Bitmap bitmapPoi;
    private VtmEfbMap mVtmEfbMap;

    private MarkerSymbol mDefaultSymbol;

    private ItemizedLayer vtmMarkerLayer;


    /**
     * 获取当前点击处的图标：优先取包含点击点的图标，否则取距离最近的图标
     */
    public MarkerItem gestureOnItems(MotionEvent event) {
        int size = vtmMarkerLayer.getItemList().size();
        if (size == 0)// fast return
            return null;

        int eventX = (int) event.getX() - mVtmEfbMap.getVtmMap().getWidth() / 2;
        int eventY = (int) event.getY() - mVtmEfbMap.getVtmMap().getHeight() / 2;

        Viewport mapPosition = mVtmEfbMap.getVtmMap().viewport();
        Box box = mapPosition.getBBox(null, Tile.SIZE / 2);
        box.map2mercator();
        box.scale(1E6);

        int nearest = -1;
        int picked = -1;
        double minY = -Double.MAX_VALUE;
        // The squared pick radius is 20 pixels times the display scale. At scale 2 the radius is
        // 40 pixels and minD is 1600, so an item at dx 30, dy 20 (distance squared 1300) can be
        // chosen as nearest.
        double minD = 20 * CanvasAdapter.getScale() * (20 * CanvasAdapter.getScale());
        for (int i = 0; i < size; i++) {
            MarkerItem item = (MarkerItem) vtmMarkerLayer.getItemList().get(i);

            if (!box.contains(item.getPoint().longitudeE6, item.getPoint().latitudeE6))
                continue;

            mapPosition.toScreenPoint(item.getPoint(), mTmpPoint);

            float dx = (float) (mTmpPoint.x - eventX);
            float dy = (float) (mTmpPoint.y - eventY);
            MarkerSymbol it = item.getMarker();

            if (it == null)
                it = mDefaultSymbol;

            // Among items whose symbol contains the touch, the one lowest on screen (largest y)
            // wins. minY starts at the most negative double, so the first hit is always taken.
            if (it.isInside(dx, dy)) {
                if (mTmpPoint.y > minY) {
                    minY = mTmpPoint.y;
                    picked = i;
                }
            }

            // Nearest-item tracking runs only until some item contains the touch. Ties in distance
            // go to the later item, because only strictly larger distances are skipped.
            if (picked < 0) {
                double x = dx * dx + dy * dy;

                if (x > minD)
                    continue;

                minD = x;
                nearest = i;
            }
        }

        if (picked >= 0) {
            return (MarkerItem) vtmMarkerLayer.getItemList().get(picked);
        }

        if (nearest >= 0) {
            return (MarkerItem) vtmMarkerLayer.getItemList().get(nearest);
        }

        return null;
    }

    /**
     * This map is insertion-ordered, so getItemList returns markers in the order they were added,
     * and it is the only link from an EfbMarker to its MarkerItem.
     */
    private LinkedHashMap<EfbMarker, MarkerItem> markerHash = new LinkedHashMap<>();

    @Override
    public void add(EfbMarker marker) {
        // TypeRoute and TypeRouteInfo take their symbols from EfbMarkerItem and every other type
        // from MarkerUtils.
        MarkerItem item = new MarkerItem(marker.title, marker.description, new GeoPoint(marker.point.lat, marker.point.lng));
        // TypeRouteInfo requires the marker to be an EfbMarkerEx, or the cast throws.
        if (marker.type == marker.TypeRoute) {
            item.setMarker(EfbMarkerItem.createAirwayMarkerSymbol(marker));
        } else if (marker.type == marker.TypeRouteInfo) {
            item.setMarker(EfbMarkerItem.createRouteInfoSymbol((EfbMarkerEx) marker));
        } else {
            item.setMarker(MarkerUtils.createAdvancedSymbol(marker));
        }

        vtmMarkerLayer.addItem(item);
        markerHash.put(marker, item);
    }

    //EfbMarker的拓展类
    public void addEx(EfbMarkerEx markerEx) {
        // The extension supplies its own prebuilt item, so no symbol is chosen here; a later
        // update(marker) on it goes through add and replaces that item with a newly built one.
        vtmMarkerLayer.addItem(markerEx.markerItem);
        markerHash.put(markerEx, markerEx.markerItem);
    }

    @Override
    public void remove(EfbMarker marker) {
        // Any exception from the inner layer is printed and swallowed; if removeItem throws, the
        // map entry is kept.
        try {
            vtmMarkerLayer.removeItem(markerHash.get(marker));
            markerHash.remove(marker);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void update(EfbMarker marker) {
        remove(marker);
        add(marker);
    }

    @Override
    public void clear() {
        try {
            vtmMarkerLayer.removeAllItems();
            markerHash.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<EfbMarker> getItemList() {
        // Callers must handle null, because an empty layer returns null rather than an empty list;
        // otherwise the result is a fresh copy.
        if (markerHash == null || markerHash.size() == 0) {
            return null;
        }
        return new ArrayList<EfbMarker>(markerHash.keySet());
    }

    @Override
    public void update() {
        vtmMarkerLayer.populate();
        mVtmEfbMap.getVtmMap().render();
    }


    /**
     * Searches the map values by identity in one linear pass and returns null for an item this
     * layer did not add.
     */
    public EfbMarker getEfbMarker(MarkerItem item) {
        Iterator<Map.Entry<EfbMarker, MarkerItem>> it = markerHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<EfbMarker, MarkerItem> en = it.next();
            if (en.getValue() == item)
                return en.getKey();
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        vtmMarkerLayer.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return vtmMarkerLayer.isEnabled();
    }

    @Override
    public Object[] getRealLayers() {
        return new Object[]{
                vtmMarkerLayer
        };
    }
}
