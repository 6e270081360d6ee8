package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 兴趣点信息
 */
public class PoiInfo {
  /** 位置 */
  public GeoPoint mPoint;
  /** 经度 */
  public double mDx;
  /** 纬度 */
  public double mDy;
  /**
   * Holds the result's name. For a bus line result this is the line name, which BusTest expects to
   * be "16路".
   */
  public String mStrName;
  /** 地址 */
  public String mStrAdd;
  /** 电话 */
  public String mStrTel;
  /** 行政区编码 */
  public String mStrCode;
  /** 行政区级别 */
  public int mLevel;
  /** 距离，单位米 */
  public int mDistance;
  /** 类型，102为公交站 */
  public int mPoiType;
  /** 公交站id */
  public String mStationUuid;
  /** 经过该站的公交线路 */
  public ArrayList<TBusLineInfo> mBusLine = new ArrayList<TBusLineInfo>();
}
