/*
 * Inclusive tile column and row bounds for one zoom level.
 */
package com.fenvalio.android.model;

/**
 * 离线地图某一级的瓦片范围
 */
public final class OfflineLayer {
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
}
