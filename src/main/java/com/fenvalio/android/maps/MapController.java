/*
 * Thin wrapper that forwards each call to the MapView it was built with. animateTo passes null for
 * animateCenter's two extra arguments.
 */
package com.fenvalio.android.maps;

/**
 * 地图控制器，用来移动、缩放地图。由{@link MapView#getController()}获得。
 */
public final class MapController {

  private MapView mapView = null;

  public MapController(MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * 以动画方式将地图移动到指定点
   */
  public void animateTo(GeoPoint point) {
    mapView.animateCenter(point, null, null);
  }

  /**
   * 设置地图缩放级别
   */
  public void setZoom(int level) {
    mapView.setZoomLevel(level);
  }

  /**
   * 设置地图中心点
   */
  public void setCenter(GeoPoint point) {
    mapView.setCenter(point);
  }
}
