/*
 * Names six TianDiTu Mercator layers: a base map and a label overlay each for vector, imagery and
 * terrain.
 */
package com.garsarel.org.oscim.tianditu;

public enum TianDiTuLayerType {

    TIANDITU_VECTOR_MERCATOR, // 天地图矢量地图作为基础地图
    TIANDITU_VECTOR_MERCATOR_LABEL, // 天地图矢量标注作为基础地图
    TIANDITU_IMAGE_MERCATOR, // 天地图影像地图作为基础地图
    TIANDITU_IMAGE_MERCATOR_LABEL, // 天地图影像标注作为基础地图
    TIANDITU_TERRAIN_MERCATOR, // 天地图地形晕值作为基础地图
    TIANDITU_TERRAIN_MERCATOR_LABEL // 天地图地形标注作为基础地图
}
