/*
 * Resolves a map point into a TGeoAddress by posting it to a search service and parsing the JSON
 * reply. search() runs decode on a new thread, then posts a runnable to a handler created with the
 * object, so the listener runs on the constructing thread. decode sends a form body holding the
 * JSON from buildRequestJson with 10-second connect and read timeouts. On HTTP 200 it reads the
 * whole body, parses it with parseAddress and copies every field into the caller's TGeoAddress.
 * The listener gets that object even on failure, with its defaults intact, next to the code.
 */
package com.fenvalio.android.maps;

import android.os.Handler;

import com.fenvalio.android.layers.ServiceConfig;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逆向地址编码查询类
 * 
 */
public class TGeoDecode {
	public TGeoDecode(OnGeoResultListener listener) {
		resultListener = listener;
	}

	/**
	 * 逆向地址编码查询结果回调接口
	 * 
	 */
	public interface OnGeoResultListener {
		/**
		 * 获取请求到的地址描述
		 * 
		 * @param geoAddr
		 *            地址描述信息
		 * @param errCode
		 *            错误码
		 * */
		public void onGeoDecodeResult(TGeoAddress geoAddr, int errCode);
	}

	OnGeoResultListener resultListener = null;
	Handler handler = new Handler();

	/**
	 * 对给定地理点进行逆向地址编码解析
	 * 
	 * @param point
	 *            地理点
	 * */
	public void search(final GeoPoint point) {
		// A null point returns before any thread starts, so no callback fires.
		if (point == null)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both locals are final so that the posted runnable can capture them.
				final TGeoAddress addrInfo = new TGeoAddress();
				final int errCode = decode(point, addrInfo);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (resultListener != null) {
							resultListener.onGeoDecodeResult(addrInfo, errCode);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Read once when the class is initialized; a null or empty value makes decode return -1
	 * without a network call.
	 */
	private static final String url = ServiceConfig.getSearchService();
	private static String buildRequestJson(GeoPoint point) {
		JSONObject postJson = new JSONObject();

		try {
			// Coordinates are held as micro-degrees, so dividing by 1E6 gives degrees; for
			// example, 39915000 becomes 39.915.
			postJson.put("lon", point.getLongitudeE6() / 1E6);
			postJson.put("lat", point.getLatitudeE6() / 1E6);
			postJson.put("appkey", "YOUR_APP_KEY");
			postJson.put("ver", 1);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return postJson.toString();
	}

	private static TGeoAddress parseAddress(String result)
			throws JSONException {
		TGeoAddress nameAddr = new TGeoAddress();
		JSONObject jsonObj = new JSONObject(result);
		// A missing status key throws JSONException, which the catch-all in decode turns into -2.
		String status = jsonObj.getString("status");

		try {
			// The status must parse to the integer 0. "5" returns null, and a non-numeric status
			// such as "ok" also returns null; decode reports both as -1.
			int code = Integer.parseInt(status);
			if (code != 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		// 获取result
		JSONObject resultObj = jsonObj.getJSONObject("result");
		nameAddr.setFullName(resultObj.getString("formatted_address"));

		// addressComponent
		JSONObject compObj = resultObj.getJSONObject("addressComponent");
		nameAddr.setPoiName(compObj.getString("poi"));
		nameAddr.setPoiDistance(compObj.getInt("poi_distance"));
		nameAddr.setPoiDirection(compObj.getString("poi_position"));
		nameAddr.setRoadName(compObj.getString("road"));
		nameAddr.setRoadDistance(compObj.getInt("road_distance"));
		nameAddr.setCity(compObj.getString("city"));
		nameAddr.setAddress(compObj.getString("address"));
		nameAddr.setAddrDistance(compObj.getInt("address_distance"));
		nameAddr.setAddrDirection(compObj.getString("address_position"));

		return nameAddr;
	}

	/**
	 * Returns 0 for a parsed address. It returns -1 for an empty service address, missing request
	 * JSON or a non-zero status, -2 for an encoding failure or any exception while sending,
	 * reading or parsing, and -3 for a status code other than 200.
	 */
	static int decode(GeoPoint point, TGeoAddress addrInfo) {
		int rt = -1;

		BasicHttpParams param = new BasicHttpParams();// set conn timeout
		HttpConnectionParams.setConnectionTimeout(param, 10000);
		// set data timeout
		HttpConnectionParams.setSoTimeout(param, 10000);

		if (url == null || url.equals(""))
			return -1;

		HttpPost request = new HttpPost(url);
		HttpClient httpclient = new DefaultHttpClient(param);

		String postJson = buildRequestJson(point);
		if (postJson != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("postStr", postJson));
			nameValuePairs.add(new BasicNameValuePair("type", "geocode"));

			try {
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return -2;
			}

			// Execute HTTP Post Request
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			try {
				HttpResponse response = httpclient.execute(request);

				HttpEntity entityResponse = response.getEntity();
				InputStream inputStream = entityResponse.getContent();

				if (response.getStatusLine().getStatusCode() == 200) {
					byte[] buffer = new byte[1024];
					int readsize = 0;

					while ((readsize = inputStream.read(buffer)) != -1) {
						baf.append(buffer, 0, readsize);
					}

					// The bytes are decoded with the platform default charset.
					String resultString = new String(baf.toByteArray());
					// Parse
					TGeoAddress nameAddr = parseAddress(resultString);
					if (nameAddr != null) {
						addrInfo.setAddrDistance(nameAddr.getAddrDistance());
						addrInfo.setAddress(nameAddr.getAddress());
						addrInfo.setAddrDirection(nameAddr.getAddrDirection());
						addrInfo.setCity(nameAddr.getCity());
						addrInfo.setFullName(nameAddr.getFullName());
						addrInfo.setPoiDistance(nameAddr.getPoiDistance());
						addrInfo.setPoiName(nameAddr.getPoiName());
						addrInfo.setPoiDirection(nameAddr.getPoiDirection());
						addrInfo.setRoadDistance(nameAddr.getRoadDistance());
						addrInfo.setRoadName(nameAddr.getRoadName());
					}

					inputStream.close();

					// 处理结果返回值
					if (nameAddr != null)
						rt = 0;
					else
						rt = -1;
				} else {
					rt = -3;
				}
			} catch (Exception e) {
				e.printStackTrace();

				rt = -2;
			}
		}

		return rt;
	}

}
