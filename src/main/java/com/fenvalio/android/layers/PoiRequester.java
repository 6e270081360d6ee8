/*
 * Sends search requests to the search service and returns the raw reply text. A MapView passed to
 * the constructor is kept in a static field shared by all instances. prepare copies that map's
 * current viewport and zoom into a SearchParams. requestData then serialises the params' public
 * fields to JSON and posts them as a form, with the request type picked by kind.
 */
package com.fenvalio.android.layers;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.Projection;
import com.fenvalio.android.model.SearchParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向搜索服务发送检索请求
 */
public final class PoiRequester {
  // 请求类型，与kind对应：1查询，2公交线路，3公交换乘，4公交站点
  private static final String[] TYPES = { "query", "busline", "busroute", "busstation" };
  /**
   * Static, so prepare uses the last non-null MapView given to any instance. Constructing with
   * null does not clear it.
   */
  private static MapView mapView = null;

  public PoiRequester() {
  }

  public PoiRequester(MapView mapView) {
    if (mapView != null) {
      PoiRequester.mapView = mapView;
    }
  }

  /**
   * 填入当前地图的显示范围和级别
   */
  public static void prepare(SearchParams params) {
    if (mapView == null) {
      return;
    }
    Projection projection = mapView.getProjection();
    // The top-left and bottom-right pixels give the north-west and south-east corners. E6 values
    // are divided back to degrees; for example, 116300000 becomes 116.3.
    GeoPoint nw = projection.fromPixels(0, 0);
    GeoPoint se = projection.fromPixels(mapView.getWidth(), mapView.getHeight());
    params.mapBound = nw.getLongitudeE6() / 1e6 + "," + nw.getLatitudeE6() / 1e6 + ","
        + se.getLongitudeE6() / 1e6 + "," + se.getLatitudeE6() / 1e6;
    params.mapLevel = String.valueOf(mapView.getMapState().zoom);
  }

  /**
   * 以postStr（参数的JSON串）和type提交请求
   * @param kind 1查询，2公交线路，3公交换乘，4公交站点
   * @return 服务返回的内容，无内容时为""
   */
  public String requestData(SearchParams params, int kind) throws IOException, JSONException {
    JSONObject postJson = new JSONObject();
    // Reflection sends each public field under its own name. Null fields are left out, but the int
    // fields are boxed and so always sent, even when they are 0.
    for (Field field : SearchParams.class.getFields()) {
      try {
        Object value = field.get(params);
        if (value != null) {
          postJson.put(field.getName(), value);
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    List<NameValuePair> form = new ArrayList<NameValuePair>();
    form.add(new BasicNameValuePair("postStr", postJson.toString()));
    // kind 1..4 maps to TYPES[0..3]; any other value throws ArrayIndexOutOfBoundsException before
    // a request is made.
    form.add(new BasicNameValuePair("type", TYPES[kind - 1]));

    BasicHttpParams httpParams = new BasicHttpParams();
    // Ten-second limits apply both to connecting and to each read.
    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
    HttpConnectionParams.setSoTimeout(httpParams, 10000);
    HttpPost request = new HttpPost(ServiceConfig.getSearchService());
    request.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
    HttpResponse response = new DefaultHttpClient(httpParams).execute(request);
    HttpEntity entity = response.getEntity();
    if (entity == null) {
      return "";
    }
    InputStream in = entity.getContent();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read;
    while ((read = in.read(buffer)) != -1) {
      body.write(buffer, 0, read);
    }
    in.close();
    // The whole body is buffered and decoded as UTF-8 before being returned.
    return body.toString("UTF-8");
  }
}
