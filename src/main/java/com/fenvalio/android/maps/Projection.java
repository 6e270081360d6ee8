/*
 * Converts between GeoPoint coordinates, screen pixels and equator pixel distances.
 */
package com.fenvalio.android.maps;

import android.graphics.Point;

/**
 * 地图坐标与屏幕像素之间的转换。
 */
public interface Projection {
  GeoPoint fromPixels(int x, int y);

  Point toPixels(GeoPoint in, Point out);

  float metersToEquatorPixels(float meters);
}
