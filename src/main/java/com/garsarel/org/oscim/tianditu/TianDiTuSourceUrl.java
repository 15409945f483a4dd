/*
 * Maps a TianDiTu layer type to two strings: the WMTS GetTile URL template used to fetch its
 * tiles, and the name of the local database file that caches them. A null type gives the vector
 * layer's URL and a shared default file name.
 */
package com.garsarel.org.oscim.tianditu;

public class TianDiTuSourceUrl {

    /**
     * Root of the TianDiTu WMTS server; a setting, so that runs and tests can point it elsewhere.
     */
    public static String SERVER_ROOT = "http://t0.tianditu.gov.cn/";

    /**
     * Returns a format template, not a finished URL: its three %s slots are filled in the order
     * TILECOL, TILEROW, TILEMATRIX, and SERVER_ROOT and appKey are read on each call. For example,
     * the image type gives SERVER_ROOT + "img_w/wmts?...LAYER=img...".
     */
    public static String getUrlByLayerType(TianDiTuLayerType layerType, String appKey){
        // These defaults are the vector layer's values and are used when layerType is null; every
        // constant has its own case, and tilematrixset is "w" in each.
        String type = "vec_w";
        String tilematrixset = "w";
        String layer = "vec";
        if (layerType != null) {
            switch (layerType) {
                case TIANDITU_VECTOR_MERCATOR:
                    type = "vec_w";
                    tilematrixset = "w";
                    layer = "vec";
                    break;
                case TIANDITU_VECTOR_MERCATOR_LABEL:
                    type = "cva_w";
                    tilematrixset = "w";
                    layer = "cva";
                    break;
                case TIANDITU_IMAGE_MERCATOR:
                    type = "img_w";
                    tilematrixset = "w";
                    layer = "img";
                    break;
                case TIANDITU_IMAGE_MERCATOR_LABEL:
                    type = "cia_w";
                    tilematrixset = "w";
                    layer = "cia";
                    break;
                case TIANDITU_TERRAIN_MERCATOR:
                    type = "ter_w";
                    tilematrixset = "w";
                    layer = "ter";
                    break;
                case TIANDITU_TERRAIN_MERCATOR_LABEL:
                    type = "cta_w";
                    tilematrixset = "w";
                    layer = "cta";
                    break;
            }
        }
        // SERVICE代表服务名，固定该值始终为WMTS
        // REQUEST代表请求函数名，固定该值始终为GetTile
        // VERSION代表WMTS版本号
        // LAYER代表请求的服务类型，采用地图服务类型表中该服务对应英文名称作为参数
        // STYLE代表样式名称，使用default即可
        // TILEMATRIXSET代表投影方式，这里均使用w
        // TILEMATRIX代表比例尺级别
        // TILEROW代表瓦片行号
        // TILECOL代表瓦片列号
        // FORMAT代表瓦片图片的格式
        // 最后tk是用户的密钥
        return SERVER_ROOT + type + "/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&"
                + "LAYER=" + layer + "&FORMAT=tiles&STYLE=default&TILEMATRIXSET=" + tilematrixset + "&TILECOL" +
                "=%s&TILEROW=%s&TILEMATRIX=%s" + "&tk=" + appKey;
    }

    public static String getDbNameByLayerType(TianDiTuLayerType layerType){
        // Used when layerType is null; each constant gets its own file, so tiles of different
        // layers are cached apart.
        String dbName = "tdt.db";
        if (layerType != null) {
            switch (layerType) {
                case TIANDITU_VECTOR_MERCATOR:
                    dbName = "tdt_vecw.db";
                    break;
                case TIANDITU_VECTOR_MERCATOR_LABEL:
                    dbName = "tdt_cvaw.db";
                    break;
                case TIANDITU_IMAGE_MERCATOR:
                    dbName = "tdt_imgw.db";
                    break;
                case TIANDITU_IMAGE_MERCATOR_LABEL:
                    dbName = "tdt_ciaw.db";
                    break;
                case TIANDITU_TERRAIN_MERCATOR:
                    dbName = "tdt_terw.db";
                    break;
                case TIANDITU_TERRAIN_MERCATOR_LABEL:
                    dbName = "tdt_ctaw.db";
                    break;
            }
        }
        return dbName;
    }
}
