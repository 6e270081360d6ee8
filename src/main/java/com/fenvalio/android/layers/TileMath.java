/*
 * Maps longitude/latitude to 256-pixel tile indices through a shared MercatorProjection, using its
 * level numbers directly as zoom levels.
 */
package com.fenvalio.android.layers;

import android.graphics.Point;
import android.graphics.PointF;

public final class TileMath {
  final static MercatorProjection projection = new MercatorProjection();

  /**
   * 获取最大的瓦片索引号
   * @param z
   * @return
   */
  static Point maxTileIndex(int z) {
    Point point = new Point();
    // At zoom z the world spans 2^z tiles per side, e.g. z=3 gives a maximum index of 7.
    int k = (int) Math.pow(2, z);
    point.x = k - 1;
    point.y = k - 1;
    return point;
  }
  
  /**
   * 根据经纬度和地图级别获取瓦片索引信息
   * @param x
   * @param y
   * @param zoom
   * @param coord
   * @param of
   * @return
   */
  static boolean lonLatToTile(double x, double y, int zoom, int[] coord, double[] of) {
    PointF degrees = new PointF();
    degrees.x = (float)x;
    degrees.y = (float)y;
    Point pixel = TileMath.projection.toPixel(degrees, zoom);

    coord[0] = pixel.x / 256;
    coord[1] = pixel.y / 256;
    
    // Offsets are the fractional position inside the tile; e.g. pixel x 300 gives tile 1 with
    // offset 44/256 ≈ 0.17.
    of[0] = (float)pixel.x / 256f - coord[0];
    of[1] = (float)pixel.y / 256f - coord[1];
    return true;
  }
}
