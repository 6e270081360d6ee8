/*
 * Request fields that PoiRequester.requestData sends by reflection under their field names. Null
 * fields are omitted, while the int fields are always included.
 */
package com.fenvalio.android.model;

import com.fenvalio.android.maps.GeoPoint;

/**
 * 搜索请求参数，未设置的字段为null
 */
public final class SearchParams {
  public String keyword;
  public String city;
  /** 查询区域：经度,纬度,经度,纬度 */
  public String mapBound;
  public String mapLevel;
  /** 7：全国或城市内，3：周边，2：区域内 */
  public String queryType;
  /** 周边搜索半径，单位米 */
  public String radius;
  /** 周边搜索中心：经度,纬度 */
  public String center;
  public String lineId;
  public int startNum;
  public int count;
  public GeoPoint start;
  public GeoPoint end;
  public int routeType;
}
