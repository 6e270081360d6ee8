package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * PoiSearch检索结果回调接口
 */
public interface OnGetPoiResultListener {
  /**
   * @param poiInfos 检索到的POI，无结果时为null或空
   * @param provinceInfos 按省份、城市统计的结果
   * @param keyword 统计结果对应的关键字
   * @param error 结果类型
   */
  void OnGetPoiResult(ArrayList<PoiInfo> poiInfos,
      ArrayList<PoiSearch.ProvinceInfo> provinceInfos, String keyword, int error);
}
