/*
 * Base activity for map screens. Its onCreate hands the activity to MapSettings and loads
 * ServiceConfig, so a subclass that calls super.onCreate first has both ready before its MapView
 * is built. The MapView then registers itself through setMapView.
 */
package com.fenvalio.android.maps;

import android.app.Activity;
import android.os.Bundle;

import com.fenvalio.android.layers.MapSettings;
import com.fenvalio.android.layers.ServiceConfig;

/**
 * 显示MapView的Activity的基类。
 * 在子类载入MapView之前读取地图设置和服务地址配置。
 */
public abstract class MapActivity extends Activity {

  private MapView mapView = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MapSettings.setActivity(this);
    ServiceConfig.loadConfig(this);
  }

  /**
   * 当前是否显示路线信息
   */
  protected abstract boolean isRouteDisplayed();

  // 由MapView的构造函数调用
  void setMapView(MapView mapView) {
    this.mapView = mapView;
  }
}
