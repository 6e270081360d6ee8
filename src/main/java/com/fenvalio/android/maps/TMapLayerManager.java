/*
 * Thin facade over a MapView: each method forwards to the view's map configuration or its
 * map-source list, and it keeps no state beyond the view reference.
 */
package com.fenvalio.android.maps;

import com.fenvalio.android.model.MarkerInfo;

/*
 * 图层管理类
 * */
public class TMapLayerManager {
	
	private MapView mapView = null;	

	public TMapLayerManager (MapView mapView){
		this.mapView = mapView;
	}
	
	public String[] getLayers(int mapId) {
		return mapView.getMapConfig().getNamesByType(mapId);
	}
	
	/**
	 * 获取支持的图层列表的完整信息
	 * @param mapId
	 * @param level
	 * @return 图层列表信息
	 */
	MarkerInfo[] getLayers(int mapId, int level) {
		// Package-private, unlike the name-only overload, and returns the full layer entries for
		// one map type at one level.
		return mapView.getMapConfig().getLayersOf(mapId, level);
	}	
	
	/**
	 * 设置图层列表
	 * @param layerName
	 */
	public void setLayersShow(String[] layerName) {
		mapView.setMapSources(layerName);
	}

	/**
	 * 查询当前图层列表
	 * @return
	 */
	public String[] getLayersShow() {
		return mapView.getMapSources();
	}	
	
	/**
	 * 获取所有可用的图层名称
	 * @return
	 */
	public String[] getMaps() {
		return mapView.getMapConfig().getAllMapTypeNames();
	}	
	
	public int getMapType(String mapName) {
		return mapView.getMapConfig().getMapTypeIdByName(mapName);
	}		
}
