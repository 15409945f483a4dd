/*
 * Adapts a VTM map view to the EfbMap interface. init sets the data directories, builds the
 * offline vector base map from one MBTiles file, and adds the scale bar, compass, location
 * handler, distance ring and gesture layers in a set order. setMapType switches between offline
 * layers built from files under those directories and online TianDiTu tiles, and falls back to
 * TianDiTu vectors when the offline data is missing. Geometry queries go to TopoUtils or to JTS.
 * VTM gestures are turned into EfbGesture events, and marker hits are handled before plain map
 * gestures. Apart from the null-guarded location getters, most methods need init to have run
 * first.
 */
package com.garsarel.map.vtm;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.ImageView;

import com.garsarel.map.EfbEllipse;
import com.garsarel.map.EfbGesture;
import com.garsarel.map.EfbGestureListener;
import com.garsarel.map.EfbLatLngPoint;
import com.garsarel.map.EfbLayer;
import com.garsarel.map.EfbMap;
import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMotionEvent;
import com.garsarel.map.EfbRegion;
import com.garsarel.map.EfbVector;
import com.garsarel.org.oscim.layers.KmTileGridLayer;
import com.garsarel.org.oscim.location.Compass;
import com.garsarel.org.oscim.location.LocationHandler;
import com.garsarel.org.oscim.source.MultiMBTilesBitmapTileSource;
import com.garsarel.org.oscim.source.SingleMBTilesBitmapTileSource;
import com.garsarel.org.oscim.tianditu.TianDiTuBitmapTileLayer;
import com.garsarel.org.oscim.tianditu.TianDiTuLayerType;
import com.garsarel.org.oscim.tianditu.TianDiTuTileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;
import org.oscim.android.MapView;
import org.oscim.android.mvt.tiling.source.mbtiles.MBTilesMvtTileSource;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.renderer.BitmapRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

public class VtmEfbMap extends EfbMap {
    private ImageView mCompassImageView=null;

    private static final String GEOJSON_FILE = "/BaiduNetdisk/china.json";
    /**
     * Multi-file source filled only by initVectorLayer, one entry per readable .map file.
     */
    private MultiMapFileTileSource mVectorTileSource;
    /**
     * Current base vector layer, from whichever of initMvtLayer or initVectorLayer ran last; null
     * when no offline vector data loaded. layerNeedDownload and buildTianDiTu branch on its
     * nullness.
     */
    private VectorTileLayer mVectorTileLayer;
    private BuildingLayer mBuildingLayer = null;
    private LabelLayer mLabelLayer = null;
    /**
     * Built lazily by initTerrainLayer from every .mbtiles file under TERRAIN_MAP_DIR; stays null
     * until terrain files exist.
     */
    private MultiMBTilesBitmapTileSource mTerrainTileSource = null;
    private BitmapTileLayer mTerrainTileLayer;
    /**
     * Built lazily by initSatelliteLayer from every .mbtiles file under SATELLITE_MAP_DIR, in the
     * same way as the terrain source.
     */
    private MultiMBTilesBitmapTileSource mSatelliteTileSource = null;
    private BitmapTileLayer mSatelliteTileLayer;
    private MapScaleBar mMapScaleBar;
    private MapScaleBarLayer mapScaleBarLayer;
    /**
     * Created in init and shared by the location, compass-angle and satellite-count methods; null
     * before init.
     */
    private LocationHandler mLocationHandler;
    private Compass mCompass;

    /**
     * Only stores the view, its map and the compass image; no layers exist until init is called.
     */
    public VtmEfbMap(MapView mapView, ImageView mCompassImageView) {
        this.mMapView = mapView;
        mMap = mMapView.map();
        this.mCompassImageView=mCompassImageView;
    }

    /**
     * Does nothing unless init created the scale bar.
     */
    public void destroy() {
        if (mMapScaleBar != null) {
            mMapScaleBar.destroy();
            // The map would destroy the bar a second time when it detaches the bar's layer.
            mMap.layers().remove(mapScaleBarLayer);
        }
    }

    public void onResume() {
        // Null until initMvtLayer has built a label layer over an offline vector layer, so the
        // label refresh is skipped when no vector data is loaded.
        if (mLabelLayer != null) {
            mLabelLayer.update();
        }

    }

    /**
     * Clears labels and forces a render, so the paused map holds no stale labels; onResume
     * rebuilds them.
     */
    public void onPause() {
        if (mLabelLayer != null) {
            mLabelLayer.clearLabels();
        }
        mMap.render();
    }

    /**
     * Walks dir depth first and appends each file whose lower-cased path ends with suffix, so the
     * suffix must be given in lower case: "A.MBTILES" matches ".mbtiles". A missing or unreadable
     * directory makes listFiles return null, and the method then adds nothing and does not throw.
     */
    private static void recursiveFiles(String dir, String suffix, List<File> filelist) {
        File[] files = new File(dir).listFiles();

        if (files == null || files.length == 0) {
            return;
        } else {
            for (File file : files) {
                if (file.isDirectory()) {
                    recursiveFiles(file.getAbsolutePath(), suffix, filelist);
                } else {
                    String path = file.getPath().toLowerCase();
                    if (path.endsWith(suffix)) {
                        filelist.add(file);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached vector layer if one exists. Otherwise it makes the fixed MBTiles vector
     * file the map's base map with the OPENMAPTILES theme and puts a label layer over it. On any
     * exception both fields are reset to null, so a null result means no usable offline vector
     * data.
     */
    private VectorTileLayer initMvtLayer() {
        try {
            if (mVectorTileLayer != null) {
                return mVectorTileLayer;
            }

            if (mVectorTileLayer != null && mMap.layers().contains(mVectorTileLayer)) {
                mMap.layers().remove(mVectorTileLayer);
            }
            mVectorTileLayer = null;

            if (mLabelLayer != null && mMap.layers().contains(mLabelLayer)) {
                mMap.layers().remove(mLabelLayer);
            }
            mLabelLayer = null;

            // The list holds at most the one fixed file, so this only checks that the file exists
            // before opening it.
            List<File> filelist = getMVTFileList();
            if (!filelist.isEmpty()) {
                MBTilesMvtTileSource tileSource = new MBTilesMvtTileSource(
                        MVT_MAP_DIR + "/asia_china" +
                                ".mbtiles", "cn"
                );
                // setBaseMap hands back the vector layer the map now uses as its base, and the
                // label layer below is tied to that layer.
                mVectorTileLayer = mMap.setBaseMap(tileSource);
                mMap.setTheme(VtmThemes.OPENMAPTILES);
            }

            if (mVectorTileLayer != null) {
                mLabelLayer = new LabelLayer(mMap, mVectorTileLayer);
                mMap.layers().add(mLabelLayer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            mVectorTileLayer = null;
            mLabelLayer = null;
        }

        // Reached only when no cached layer was returned above, so a layerNeedDownload caller's
        // listener is told once the build attempt ends, whether it worked or not.
        if (loadListener != null) {
            loadListener.onFinish();
        }
        return mVectorTileLayer;
    }

    /**
     * Checks for the single fixed file under MVT_MAP_DIR rather than scanning, so the list has
     * zero or one entry; needDownload uses it without building any layer.
     */
    private List<File> getMVTFileList() {
        List<File> filelist = new ArrayList<>();

        if (new File(MVT_MAP_DIR + "/asia_china" + ".mbtiles").exists()) {
            filelist.add(new File(MVT_MAP_DIR + "/asia_china" + ".mbtiles"));
        }
        return filelist;
    }

    /**
     * Builds a base map from every .map file under VECTOR_MAP_DIR. A file that throws while being
     * attached is logged and skipped, so one bad file does not stop the others loading.
     */
    private void initVectorLayer() {
        mVectorTileSource = new MultiMapFileTileSource();
        final List<File> filelist = new ArrayList<>();
        recursiveFiles(VECTOR_MAP_DIR, ".map", filelist);

        //check file validation
        for (int index = 0; index < filelist.size(); ++index) {
            File file = filelist.get(index);
            try {
                if (file.isFile() && file.getPath().toLowerCase().endsWith(".map")) {
                    // Each map file source serves zoom levels 1 to 20.
                    MapFileTileSource tileSource = new MapFileTileSource(1, 20);
                    tileSource.setMapFile(file.getAbsolutePath());
                    mVectorTileSource.add(tileSource);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Set as base map even when no file was added, which replaces any vector layer from
        // initMvtLayer.
        mVectorTileLayer = mMap.setBaseMap(mVectorTileSource);
    }

    /**
     * Lazily builds the terrain layer and caches it. The layer is created but not added to the
     * map; setOfflineMapType inserts it. Returns null when no terrain file was found, and
     * layerNeedDownload reads that as data still to download.
     */
    private BitmapTileLayer initTerrainLayer() {
        try {
            if (mTerrainTileLayer != null) {
                return mTerrainTileLayer;
            }
            final List<File> terrain_filelist = getTerrainFileList();
            if (!terrain_filelist.isEmpty()) {
                mTerrainTileSource = new MultiMBTilesBitmapTileSource();
                for (int index = 0; index < terrain_filelist.size(); ++index) {
                    File file = terrain_filelist.get(index);
                    try {
                        if (file.isFile() && file.getPath().toLowerCase().endsWith(".mbtiles")) {
                            SingleMBTilesBitmapTileSource tileSource = new SingleMBTilesBitmapTileSource(file.getAbsolutePath(), null, null);
                            // Each MBTiles file serves zoom 1 to 20; a file that throws here is
                            // logged and left out, while the other files are still added.
                            mTerrainTileSource.add(tileSource,1,20);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                mTerrainTileLayer = new BitmapTileLayer(mMap, mTerrainTileSource);
                // The listener is told only when files were found; with no files the method
                // returns null without notifying it.
                if (loadListener != null) {
                    loadListener.onFinish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mTerrainTileLayer;
    }

    /**
     * Scans afresh on every call, so newly copied files are seen by needDownload without
     * restarting.
     */
    private List<File> getTerrainFileList() {
        final List<File> terrain_filelist = new ArrayList<>();
        recursiveFiles(TERRAIN_MAP_DIR, ".mbtiles", terrain_filelist);
        return terrain_filelist;
    }

    /**
     * Same lazy build-and-cache as initTerrainLayer, but over SATELLITE_MAP_DIR; the result is not
     * added to the map here either.
     */
    private BitmapTileLayer initSatelliteLayer() {
        try {
            if (mSatelliteTileLayer != null) {
                return mSatelliteTileLayer;
            }
            final List<File> satellite_filelist = getSatelliteFileList();
            if (!satellite_filelist.isEmpty()) {
                mSatelliteTileSource = new MultiMBTilesBitmapTileSource();
                for (int index = 0; index < satellite_filelist.size(); ++index) {
                    File file = satellite_filelist.get(index);
                    try {
                        if (file.isFile() && file.getPath().toLowerCase().endsWith(".mbtiles")) {
                            SingleMBTilesBitmapTileSource tileSource = new SingleMBTilesBitmapTileSource(file.getAbsolutePath(), null, null);
                            mSatelliteTileSource.add(tileSource,1,20);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                mSatelliteTileLayer = new BitmapTileLayer(mMap, mSatelliteTileSource);
                if (loadListener != null) {
                    loadListener.onFinish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mSatelliteTileLayer;
    }

    private List<File> getSatelliteFileList() {
        final List<File> satellite_filelist = new ArrayList<>();
        recursiveFiles(SATELLITE_MAP_DIR, ".mbtiles", satellite_filelist);
        return satellite_filelist;
    }

    /**
     * Texture layer from the location handler. addLayer inserts every Efb layer at its index, so
     * Efb layers sit just beneath the location marker.
     */
    private Layer mLocationLayer=null;

    /**
     * Default data root under external storage; init replaces it and all derived directories.
     * Layout is BASE_DIR/map/{vector,terrain,satellite,mvt}.
     */
    private String BASE_DIR = Environment.getExternalStorageDirectory() + "/efb";
    private String MAP_DIR = BASE_DIR + "/map";
    private String VECTOR_MAP_DIR = MAP_DIR + "/vector";
    private String TERRAIN_MAP_DIR = MAP_DIR + "/terrain";
    private String SATELLITE_MAP_DIR = MAP_DIR + "/satellite";
    private String MVT_MAP_DIR = MAP_DIR + "/mvt";
    private String appKey;
    /**
     * The directories must be reassigned before initMvtLayer, since it reads MVT_MAP_DIR; the
     * field initialisers above still point at the default root.
     */
    public void init(String baseFilePath,String appkey){
        BASE_DIR = baseFilePath;
        appKey=appkey;

        MAP_DIR = BASE_DIR + "/map";
        VECTOR_MAP_DIR = MAP_DIR + "/vector";
        TERRAIN_MAP_DIR = MAP_DIR + "/terrain";
        SATELLITE_MAP_DIR = MAP_DIR + "/satellite";
        MVT_MAP_DIR = MAP_DIR + "/mvt";

        initMvtLayer();
        mMapScaleBar = new DefaultMapScaleBar(mMap);
        mapScaleBarLayer = new MapScaleBarLayer(mMap, mMapScaleBar);
        BitmapRenderer renderer = mapScaleBarLayer.getRenderer();
        renderer.setPosition(GLViewport.Position.BOTTOM_LEFT);
        // Scale bar sits at the bottom-left, pushed right by 5 density-scaled pixels.
        renderer.setOffset(5 * CanvasAdapter.getScale(), 0);
        mMap.layers().add(mapScaleBarLayer);

        mCompass = new Compass(mMapView.getContext(),mMap,mCompassImageView);
        mMap.layers().add(mCompass);

        // Scale 1 << 12 = 4096 is zoom level 12, since a VTM map scale is 2 to the power of the
        // zoom level.
        mMap.setMapPosition(39.517037, 116.38886, 1 << 12);


        mLocationHandler = new LocationHandler(this,mCompass);
        mLocationHandler.setMode(LocationHandler.Mode.SHOW);
        // Starts in SHOW mode, which setMapMode also restores outside Navigation, and centres the
        // map on the first location fix.
        mLocationHandler.setCenterOnFirstFix();
        // Must be read before addLayer is first called, because addLayer looks up this layer's
        // index to place new layers.
        mLocationLayer=mLocationHandler.getLocationTextureLayer();

        // Starts disabled; setDistanceRing turns it on, and setDistance gives it radius and
        // centre.
        distanceLayer=new VtmEfbDistanceRingLayer(this);
        distanceLayer.setEnabled(false);

        addLayer(distanceLayer);

        // Appended after everything above, so it sits on top of the location, compass and scale
        // bar layers.
        gestureLayer = new VtmEfbGestureLayer(this);
        mMap.layers().add(gestureLayer);

        // Created now but added to the map only when enableKmGrid(true) is called.
        gridLayer=new KmTileGridLayer(mMap);

        // Both start off; setMapMode turns rotation on only in Navigation.
        enableRotation(false);
        enableTilt(false);

        mMap.updateMap(true);
    }

    private boolean kmGridEnabled =false;
    private KmTileGridLayer gridLayer=null;
    /**
     * Adds or removes the grid only when the state changes, so repeated calls with the same flag
     * never add the layer twice. The redraw happens every time.
     */
    @Override
    public void enableKmGrid(boolean enable) {
        if (kmGridEnabled !=enable){
            kmGridEnabled =enable;
            if (kmGridEnabled){
                mMap.layers().add(gridLayer);
            }else{
                mMap.layers().remove(gridLayer);
            }
        }
        mMap.updateMap(true);
    }

    @Override
    public boolean kmGridEnabled() {
        return kmGridEnabled;
    }

    /**
     * Both satellite getters, like getLastCompassAngle and setMapMode, use mLocationHandler
     * without a null check, so they need init to have run.
     */
    @Override
    public int getSatelliteNum() {
        return mLocationHandler.getSatelliteNum();
    }

    @Override
    public int[] getSatelliteNums() {
        return mLocationHandler.getSatelliteNums();
    }

    //以下为Map内的图层

    protected List<EfbLayer> layers=new ArrayList<>();

    /**
     * Returns the live list, so a caller changing it also changes which marker layers onGesture
     * searches.
     */
    @Override
    public List<EfbLayer> getLayers() {
        return layers;
    }

    /**
     * Each real layer is inserted at the location layer's current index, which pushes the location
     * layer up one slot. If the location layer is at index 5, the first real layer goes to 5 and
     * location moves to 6, so the second goes to 6; the real layers keep their array order beneath
     * the location marker.
     */
    @Override
    public void addLayer(EfbLayer efbLayer) {
        Object[] list = efbLayer.getRealLayers();
        for (Object realLayer : list) {
            // 插入到定位图层之下
            int index = getVtmMap().layers().indexOf(mLocationLayer);
            getVtmMap().layers().add(index, (Layer) realLayer);
        }
        getVtmMap().updateMap(true);
        layers.add(efbLayer);
    }

    @Override
    public void removeLayer(EfbLayer efbLayer) {
        // Removes the same real layers that addLayer inserted, then drops the wrapper from the
        // list onGesture searches.
        Object[] list = efbLayer.getRealLayers();
        for (Object realLayer : list) {
            getVtmMap().layers().remove((Layer) realLayer);
        }
        getVtmMap().updateMap(true);
        layers.remove(efbLayer);
    }

    private VtmEfbDistanceRingLayer distanceLayer;

    /**
     * The radius is set first so that update draws the ring with the new distance around
     * centerPoint.
     */
    @Override
    public void setDistance(double distance,EfbLatLngPoint centerPoint){
        distanceLayer.setDistance(distance);
        distanceLayer.update(centerPoint);
    }

    @Override
    public float getLastCompassAngle() {
        return mLocationHandler.getLastCompassAngle();
    }

    /**
     * Recentres on loc but keeps the current scale, so the zoom level does not change.
     */
    @Override
    public void setPostion(EfbLatLngPoint loc) {
        MapPosition mapPosition=mMap.getMapPosition();
        mMap.setMapPosition(loc.lat,loc.lng,mapPosition.scale);
    }

    /**
     * map
     */
    private MapView mMapView;
    private Map mMap;

    public Map getMap() {
        return mMap;
    }

    /**
     * 获取缩放级别
     * @return
     */
    public double getZoomLevel() {
        // Returns 0 when there is no map rather than throwing.
        return mMap == null ? 0 : mMap.getMapPosition().getZoom();
    }

    /**
     * 复原地图
     */
    @Override
    public void reset() {
        // Rotation and tilt are cleared before recentring. The map recentres on the last known
        // location only when one exists, otherwise it stays where it is.
        mMap.viewport().setRotation(0f);
        mMap.viewport().setTilt(0f);

        Location myLocation = getLocation();
        if(myLocation!=null) {
            MapPosition mapPosition = mMap.getMapPosition();
            mMap.setMapPosition(myLocation.getLatitude(), myLocation.getLongitude(), mapPosition.scale);
        }

        mMap.updateMap(true);
    }

    /**
     * 检查Efb矢量数据，如果是圆形则转换为Polygon，如果是矩形则返回点集
     * @param efbVector
     * @return
     */
    @Override
    public List<EfbLatLngPoint> getPolygon(EfbVector efbVector) {
        // For an ellipse, points 0 and 1 are taken as opposite corners of its bounding box, and
        // JTS builds an ellipse polygon inside that box. JTS works in x = longitude, y = latitude,
        // so each vertex is swapped back into lat/lng; the returned ring repeats its first point
        // at the end.
        if (efbVector instanceof EfbEllipse){
            EfbEllipse ellipse= (EfbEllipse) efbVector;
            List<EfbLatLngPoint> list=new ArrayList<>();
            Coordinate p1=new Coordinate(ellipse.points.get(0).lng,ellipse.points.get(0).lat);
            Coordinate p2=new Coordinate(ellipse.points.get(1).lng,ellipse.points.get(1).lat);

            GeometricShapeFactory gsf =new GeometricShapeFactory();
            gsf.setEnvelope(new Envelope(p1,p2));
            Polygon poly = gsf.createEllipse();
            Coordinate[] ps=poly.getCoordinates();
            for (Coordinate p:ps){
                list.add(new EfbLatLngPoint(p.y,p.x));
            }
            return list;
        }else if (efbVector instanceof EfbRegion) {
            EfbRegion region = (EfbRegion) efbVector;
            // A region hands back its own point list, not a copy. Any other vector type yields
            // null.
            return region.points;
        }else{
            return null;
        }
    }

    /**
     * 判断点是否在polygon内
     * @param polygon
     * @param efbLatLngPoint
     * @return
     */
    @Override
    public boolean contains(List<EfbLatLngPoint> polygon, EfbLatLngPoint efbLatLngPoint) {
        return TopoUtils.contains(polygon,efbLatLngPoint);
    }

    /**
     * 判断polygon是否与直线相交
     * @param polygon
     * @param start
     * @param end
     * @return
     */
    @Override
    public boolean intersect(List<EfbLatLngPoint> polygon, EfbLatLngPoint start, EfbLatLngPoint end) {
        // Copies the points into a JTS ring and closes it by repeating the first coordinate at the
        // end. JTS then needs at least three input points to accept the ring. intersects is true
        // when the segment crosses or touches the boundary, and also when it lies wholly inside.
        Coordinate p1=new Coordinate(start.lng,start.lat);
        Coordinate p2=new Coordinate(end.lng,end.lat);
        Coordinate[] ps=new Coordinate[polygon.size()+1];
        for (int i = 0; i < polygon.size(); i++) {
            ps[i]=new Coordinate(polygon.get(i).lng, polygon.get(i).lat);
        }
        ps[ps.length-1]=ps[0];
        GeometryFactory factory = new GeometryFactory();
        //创建Polygon
        Polygon poly = factory.createPolygon(ps);
        //创建直线
        LineString line=factory.createLineString(new Coordinate[]{p1,p2});

        return poly.intersects(line);
    }

    /**
     * 屏幕坐标转换到地图坐标
     * @param point
     */
    @Override
    public EfbLatLngPoint fromScreenPoint(PointF point) {
        // point holds view pixel coordinates, and the inverse projection gives back latitude and
        // longitude.
        GeoPoint geoPoint=getVtmMap().viewport().fromScreenPoint(point.x,point.y);
        return new EfbLatLngPoint(geoPoint.getLatitude(),geoPoint.getLongitude());

    }

    /**
     * 地图坐标转换到屏幕坐标
     * @param point
     * @return
     */
    @Override
    public PointF toScreenPoint(EfbLatLngPoint point) {
        Point screenPoint=new Point();
        // false asks VTM for absolute screen pixels rather than offsets from the map centre,
        // matching what fromScreenPoint accepts.
        getVtmMap().viewport().toScreenPoint(new GeoPoint(point.lat,point.lng),false,screenPoint);
        return new PointF((float)screenPoint.x,(float)screenPoint.y);
    }

    /**
     * 计算两点之间的距离
     * @param start
     * @param end
     * @return
     */
    @Override
    public double distance(EfbLatLngPoint start, EfbLatLngPoint end) {
        return TopoUtils.distance(start,end);
    }

    /**
     * 垂足距离计算，即P到AB所在直线的距离
     *
     * @param a A点坐标
     * @param b b点坐标
     * @param p P点坐标
     * @return 距离
     */
    @Override
    public double distance(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p) {

        return TopoUtils.distance(a,b,p);
    }

    /**
     * 垂足距离计算,即P到polyline的距离
     *
     * @param polyline
     * @param closed 是否闭合，true时为polygon，false时为line
     * @param p P点坐标
     * @return 距离
     */
    @Override
    public double distance(List<EfbLatLngPoint> polyline, boolean closed, EfbLatLngPoint p) {
        return TopoUtils.distance(polyline,closed,p);
    }

    /**
     * 判断点p在AB所成直线的左面还是右面。<br/>
     * 以从A到B的方向为前方,则大于0时位于左侧,等于0时位于穿过AB的直线上,小于0时位于右侧<br/>
     *
     * @param a 直线起点经纬度坐标
     * @param b 直线终点经纬度坐标
     * @param p 任意点经纬度坐标
     * @return
     */
    @Override
    public double leftSideOfLineSegment(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint p) {
        return TopoUtils.leftSideOfLineSegment(a,b,p);
    }
    /**
     * 计算AB直线的夹角
     *
     * @param a
     * @param b
     * @param c
     * @return 夹角角度（小于180度）
     */
    @Override
    public double angleOfLineSegment(EfbLatLngPoint a, EfbLatLngPoint b, EfbLatLngPoint c) {
        return TopoUtils.angleOfLineSegment(a,b,c);
    }

    /**
     * 直线相对于正北的角度
     *
     * @param a
     * @param b
     * @return -180 ~ +180
     */
    @Override
    public double angleOfNorth(EfbLatLngPoint a, EfbLatLngPoint b) {
        return TopoUtils.angleOfNorth(a,b);
    }

    /**
     * 短距离目的地推算。单位：米 角度（从正北开始顺时针）
     * @param start
     * @param distance
     * @param angle
     */
    @Override
    public EfbLatLngPoint destinationPoint(EfbLatLngPoint start, double distance, float angle) {
        return TopoUtils.destinationPoint(start,distance,angle);
    }

    //region 定位

    @Override
    public Location getLocation() {
        // Null before init or when the handler has no fix; reset relies on this to skip
        // recentring.
        return mLocationHandler!=null?mLocationHandler.getLocation():null;
    }
    //endregion

    //region 交互
    @Override
    public void enableRotation(boolean enabled){
        // The gesture toggles live on the map's event layer, so each getter reports the state that
        // the matching setter last set there.
        mMap.getEventLayer().enableRotation(enabled);
    }

    @Override
    public boolean rotationEnabled(){
        return mMap.getEventLayer().rotationEnabled();
    }

    @Override
    public void enableTilt(boolean enabled){
        mMap.getEventLayer().enableTilt(enabled);
    }

    @Override
    public boolean tiltEnabled(){
        return mMap.getEventLayer().tiltEnabled();
    }

    @Override
    public void enableMove(boolean enabled){
        mMap.getEventLayer().enableMove(enabled);
    }

    @Override
    public boolean moveEnabled(){
        return mMap.getEventLayer().moveEnabled();
    }

    @Override
    public void enableZoom(boolean enabled){
        mMap.getEventLayer().enableZoom(enabled);
    }

    @Override
    public boolean zoomEnabled(){
        return mMap.getEventLayer().zoomEnabled();
    }
    //endregion

    @Override
    public void setTheme(MapThemes mapThemes){
        // DEFAULT and TRONRENDER map to the custom EfbVtmThemes styles, and the other values to
        // the VtmThemes style of the same name. Any value not listed leaves the theme unchanged.
        switch (mapThemes) {
            case DEFAULT:
                mMap.setTheme(EfbVtmThemes.OPENMAPTILES);
                break;
            case MAPZEN:
                mMap.setTheme(VtmThemes.MAPZEN);
                break;
            case NEWTRON:
                mMap.setTheme(VtmThemes.NEWTRON);
                break;
            case OPENMAPTILES:
                mMap.setTheme(VtmThemes.OPENMAPTILES);
                break;
            case OSMAGRAY:
                mMap.setTheme(VtmThemes.OSMAGRAY);
                break;
            case OSMARENDER:
                mMap.setTheme(VtmThemes.OSMARENDER);
                break;
            case TRONRENDER:
                mMap.setTheme(EfbVtmThemes.OPENMAPTILES_DARK);
                break;
        }
    }

    @Override
    public LocationManager getLocationManager() {
        // The location getters return null, and the listener and interval setters do nothing,
        // until init has created the handler.
        return mLocationHandler!=null?mLocationHandler.getLocationManager():null;
    }

    @Override
    public void addLocationListener(LocationListener locationListener) {
        if (mLocationHandler!=null){
            mLocationHandler.addLocationListener(locationListener);
        }
    }

    @Override
    public void removeLocationListener(LocationListener locationListener) {
        if (mLocationHandler!=null){
            mLocationHandler.removeLocationListener(locationListener);
        }
    }

    @Override
    public LocationIntervalConfig getLocationIntervalConfig() {
        return mLocationHandler!=null?mLocationHandler.getLocationIntervalConfig():null;
    }

    @Override
    public void setLocationIntervalConfig(LocationIntervalConfig config) {
        if (mLocationHandler!=null){
            mLocationHandler.setLocationIntervalConfig(config);
        }
    }

    public MapView getVtmMapView(){
        return mMapView;
    }
    public Map getVtmMap(){
        return mMap;
    }

    /**
     * Callback that the layer builders fire once an offline layer build attempt finishes.
     */
    public interface onLoadListener{
        void onFinish();
    }
    /**
     * A single shared slot: each call to the two-argument layerNeedDownload overwrites it, and the
     * one-argument form sets it to null.
     */
    public onLoadListener loadListener;

    /**
     * Holds the current online base and label sources. It is torn down with removeAllLayer before
     * each rebuild and when switching back to offline data.
     */
    private TianDiTuBitmapTileLayer tianDiTuBitmapTileLayer;
    /**
     * Base map layer made from the TianDiTu source, set only when no offline vector layer exists;
     * kept so the next switch can remove it.
     */
    private VectorTileLayer tianDiTuBaseLayer;
    @Override
    public void setMapType(MapType mapType) {
        // Offline types build their layers from files and online T_ types build TianDiTu sources.
        // For example, choosing Satellite with no satellite files leaves mSatelliteTileLayer null,
        // so layerNeedDownload is true and the view falls back to T_Vector, which getMapType then
        // reports.
        super.setMapType(mapType);
        curMapType=mapType;
        switch (mapType){
            case Vector:
            case Terrain:
            case Satellite:
                setOfflineMapType(mapType);
                break;
            case T_Vector:
            case T_Terrain:
            case T_Satellite:
                buildTianDiTu(mapType);
                break;
            default:
                break;
        }

        // 离线图层缺失时改用天地图矢量
        if (layerNeedDownload()){
            // buildTianDiTu also sets curMapType, so after a fallback the current type reads as
            // T_Vector.
            buildTianDiTu(MapType.T_Vector);
        }

        mMap.updateMap(true);
    }

    /**
     * The vector base and labels are re-enabled for every offline type, and a terrain or satellite
     * raster is laid over them. Both rasters are removed first so only the chosen one is shown. A
     * failure is logged and leaves whatever layers were set up by then.
     */
    private void setOfflineMapType(MapType mapType) {
        try {
            curMapType = mapType;
            if (tianDiTuBitmapTileLayer != null) {
                tianDiTuBitmapTileLayer.removeAllLayer();
            }

            // Re-enables the offline vector layer that buildTianDiTu may have disabled;
            // initMvtLayer only builds it when no cached layer exists.
            initMvtLayer();
            if (mVectorTileLayer != null) {
                mVectorTileLayer.setEnabled(true);
            }
            if (mLabelLayer != null) {
                mLabelLayer.setEnabled(true);
            }

            if (mTerrainTileLayer != null && mMap.layers().contains(mTerrainTileLayer)) {
                mMap.layers().remove(mTerrainTileLayer);
            }
            if (mSatelliteTileLayer != null && mMap.layers().contains(mSatelliteTileLayer)) {
                mMap.layers().remove(mSatelliteTileLayer);
            }

            switch (mapType) {
                case Terrain:
                    initTerrainLayer();
                    if (mTerrainTileLayer != null) {
                        // Inserted at the fixed index 2 of the layer list rather than appended, so
                        // the raster stays below layers added later, including the location marker
                        // and gesture layer.
                        mMap.layers().add(2,mTerrainTileLayer);
                        // Gives the new layer the current position so it can fetch tiles for the
                        // present view without waiting for the map to move.
                        mTerrainTileLayer.onMapEvent(Map.POSITION_EVENT, getVtmMap().getMapPosition());
                    }
                    break;
                case Satellite:
                    initSatelliteLayer();
                    if (mSatelliteTileLayer != null) {
                        mMap.layers().add(2, mSatelliteTileLayer);
                        mSatelliteTileLayer.onMapEvent(Map.POSITION_EVENT, getVtmMap().getMapPosition());
                    }
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts as Vector and is updated by setMapType, setOfflineMapType and buildTianDiTu.
     */
    private MapType curMapType=MapType.Vector;
    @Override
    public MapType getMapType() {
        return curMapType;
    }

    /**
     * 当前线路图层是否需要下载
     * @return
     */
    public boolean layerNeedDownload(){
        // Reports missing data for the current type only, and reads only the cached layers without
        // building anything. Online T_ types always return false.
        switch (curMapType){
            case Vector:
                return mVectorTileLayer==null;
            case Terrain:
                return mTerrainTileLayer==null;
            case Satellite:
                return mSatelliteTileLayer==null;
            default:
                return false;
        }
    }

    /**
     * 线路图层是否需要下载
     * @param mapType
     * @return
     */
    public boolean layerNeedDownload(MapType mapType){
        return layerNeedDownload(mapType,null);
    }

    /**
     * 线路图层是否需要下载
     * @param mapType
     * @param loadListener
     * @return
     */
    public boolean layerNeedDownload(MapType mapType,onLoadListener loadListener){
        // Unlike needDownload, this builds the layer as a side effect. Checking Vector makes the
        // MVT file the map's base map, and the listener fires from the builder.
        this.loadListener=loadListener;
        switch (mapType){
            case Vector:
                return initMvtLayer()==null;
            case Terrain:
                return initTerrainLayer()==null;
            case Satellite:
                return initSatelliteLayer()==null;
            default:
                return false;
        }
    }

    /**
     * Only checks whether matching files exist on disk, without building or changing any layer.
     */
    public boolean needDownload(MapType mapType){
        switch (mapType){
            case Vector:
                return getMVTFileList().isEmpty();
            case Terrain:
                return getTerrainFileList().isEmpty();
            case Satellite:
                return getSatelliteFileList().isEmpty();
            default:
                return false;
        }
    }

    /**
     * Hides the offline vector layers and removes the rasters rather than destroying them, so a
     * later offline switch can reuse them.
     */
    private void buildTianDiTu(MapType mapType) {
        curMapType=mapType;

        if (mVectorTileLayer!=null){
            mVectorTileLayer.setEnabled(false);
        }
        if (mLabelLayer!=null){
            mLabelLayer.setEnabled(false);
        }

        if (mTerrainTileLayer != null && mMap.layers().contains(mTerrainTileLayer)) {
            mMap.layers().remove(mTerrainTileLayer);
        }
        if (mSatelliteTileLayer != null && mMap.layers().contains(mSatelliteTileLayer)) {
            mMap.layers().remove(mSatelliteTileLayer);
        }

        if (tianDiTuBitmapTileLayer!=null){
            tianDiTuBitmapTileLayer.removeAllLayer();
        }
        Context context=mMapView.getContext();
        TianDiTuLayerType baseMapType=null;
        TianDiTuLayerType labelMapType=null;
        // Each online type uses a base source plus a matching label source; the label source is
        // listed second, after the base.
        switch (mapType){
            case T_Vector:
                baseMapType = TianDiTuLayerType.TIANDITU_VECTOR_MERCATOR;
                labelMapType = TianDiTuLayerType.TIANDITU_VECTOR_MERCATOR_LABEL;
                break;
            case T_Terrain:
                baseMapType = TianDiTuLayerType.TIANDITU_TERRAIN_MERCATOR;
                labelMapType = TianDiTuLayerType.TIANDITU_TERRAIN_MERCATOR_LABEL;
                break;
            case T_Satellite:
                baseMapType = TianDiTuLayerType.TIANDITU_IMAGE_MERCATOR;
                labelMapType = TianDiTuLayerType.TIANDITU_IMAGE_MERCATOR_LABEL;
                break;
            default:
                break;
        }

        TianDiTuTileSource baseMapSource = TianDiTuTileSource.builder()
                .layerContext(context)
                .layerType(baseMapType)
                .appKey(appKey)
                .build();
        TianDiTuTileSource labelMapSource = TianDiTuTileSource.builder()
                .layerContext(context)
                .layerType(labelMapType)
                .appKey(appKey)
                .build();

        ArrayList<TileSource> tileSources=new ArrayList<>();
        tileSources.add(baseMapSource);
        tileSources.add(labelMapSource);

        tianDiTuBitmapTileLayer=new TianDiTuBitmapTileLayer(mMap,tileSources);
        // Passes the current position at once so the new sources start loading for the present
        // view.
        tianDiTuBitmapTileLayer.onMapEvent(Map.POSITION_EVENT,getVtmMap().getMapPosition());

        // Without an offline vector layer, the TianDiTu base source becomes the map's base map,
        // in place of the one an earlier switch set.
        if (mVectorTileLayer==null){
            mMap.layers().remove(tianDiTuBaseLayer);
            tianDiTuBaseLayer=mMap.setBaseMap(baseMapSource);
            mMap.setTheme(VtmThemes.OPENMAPTILES);
        }
    }

    @Override
    public void setMapMode(MapMode mapMode) {
        // Navigation turns the compass on, snaps to the location and allows rotation. The compass
        // refresh brings the rotated view up to date.
        super.setMapMode(mapMode);
        switch (mapMode){
            case Navigation:
                mCompass.setMode(Compass.Mode.C2D);
                mLocationHandler.setMode(LocationHandler.Mode.SNAP);
                enableRotation(true);
                enableTilt(false);
                mCompass.refresh();
                break;
            case Roaming:
                mCompass.setMode(Compass.Mode.OFF);
                mLocationHandler.setMode(LocationHandler.Mode.SHOW);
                enableRotation(false);
                enableTilt(false);
                // Roaming also turns the map back to north-up. The default branch below differs
                // only in that it keeps the current rotation.
                mMap.viewport().setRotation(0f);
                break;
            default:
                mCompass.setMode(Compass.Mode.OFF);
                mLocationHandler.setMode(LocationHandler.Mode.SHOW);
                enableRotation(false);
                enableTilt(false);
                break;
        }

        mMap.updateMap(true);
    }

    @Override
    public void zoomIn() {
        // Animates over 300 ms, with the scale multiplied by 2, which is one zoom level in, and
        // zero pivot offsets.
        mMap.animator().animateZoom(300L,2d,0f,0f);
    }

    @Override
    public void zoomOut() {
        // Factor 0.5 halves the scale, so this zooms out one level over the same 300 ms.
        mMap.animator().animateZoom(300L,0.5d,0f,0f);
    }

    private VtmEfbGestureLayer gestureLayer;

    @Override
    public void setDistanceRing(boolean enabled) {
        // The ring is cleared before enabling or disabling, so turning it back on never shows a
        // stale ring.
        distanceLayer.clear();
        distanceLayer.setEnabled(enabled);
        getVtmMap().updateMap(true);
    }

    public boolean onGesture(Gesture g, MotionEvent e){
        // Returns false when nobody listens, so the gesture stays unconsumed and the map goes on
        // handling it.
        if (gestureListeners==null||gestureListeners.size()==0){
            return false;
        }
        EfbGesture efbGesture=null;
        // Gesture kinds not listed below leave efbGesture null, but the event is still passed to
        // listeners.
        if (g==Gesture.PRESS){
            efbGesture=EfbGesture.PRESS;
        }else if (g==Gesture.LONG_PRESS){
            efbGesture=EfbGesture.LONG_PRESS;
        }else if (g==Gesture.TAP){
            efbGesture=EfbGesture.TAP;
        }else if (g==Gesture.DOUBLE_TAP){
            efbGesture=EfbGesture.DOUBLE_TAP;
        }else if (g==Gesture.TRIPLE_TAP){
            efbGesture=EfbGesture.TRIPLE_TAP;
        }else if (g==Gesture.TWO_FINGER_TAP){
            efbGesture=EfbGesture.TWO_FINGER_TAP;
        }

        EfbMarker efbMarker=null;
        EfbLayer efbLayer=null;

        //查找是否点击在Marker点上
        if (getLayers()!=null&&getLayers().size()!=0){
            // Marker layers are searched in getLayers order, and the first layer that reports an
            // item under the touch wins.
            for (EfbLayer layer:getLayers()){
                VtmEfbMarkerLayer markerLayer=null;
                if (layer instanceof VtmEfbMarkerLayer){
                    markerLayer=(VtmEfbMarkerLayer)layer;
                }
                if (markerLayer!=null){
                    MarkerItem markerItem=null;
                    try {
                        // A hit test that throws is logged and counted as a miss, so a faulty
                        // layer does not block the search of later layers.
                        markerItem = markerLayer.gestureOnItems(e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (markerItem != null) {
                        efbMarker=markerLayer.getEfbMarker(markerItem);
                        efbLayer=markerLayer;
                        break;
                    }
                }
            }
        }

        if (efbMarker!=null){
            // Only tap and long-press gestures on a marker reach the item callbacks, and the first
            // listener that returns true consumes the gesture.
            if (g instanceof Gesture.Tap) {
                for (EfbGestureListener gestureListener : gestureListeners) {
                    if (gestureListener.onItemSingleTapUp(efbLayer,efbMarker)){
                        return true;
                    }
                }
            }else if (g instanceof Gesture.LongPress){
                for (EfbGestureListener gestureListener : gestureListeners) {
                    if (gestureListener.onItemLongPress(efbLayer,efbMarker)){
                        return true;
                    }
                }
            }
        }

        // When no item callback consumed the gesture, it is sent as a plain map gesture carrying
        // both the geographic and the screen point. efbLayer stays set when a marker was hit, so
        // listeners can tell the touch landed on one.
        GeoPoint point=getVtmMap().viewport().fromScreenPoint(e.getX(),e.getY());
        EfbMotionEvent efbMotionEvent=new EfbMotionEvent();
        efbMotionEvent.latLngPoint=new EfbLatLngPoint(point.getLatitude(),point.getLongitude());
        efbMotionEvent.screenPoint=new PointF(e.getX(),e.getY());
        for (EfbGestureListener gestureListener : gestureListeners) {
            if (gestureListener.onGesture(efbLayer,efbGesture,efbMotionEvent)){
                return true;
            }
        }
        return false;
    }

    public void setScale(double lat,double lng,int scale){
        // scale is a raw VTM map scale, not a zoom level: 4096 gives zoom 12.
        mMap.setMapPosition(lat,lng,scale);
    }
}
