/*
 * Fetches a driving route over HTTP and parses the XML reply into a TDrivingRouteResult.
 * requestRoute issues the GET and hands the body stream to parseRouteXml. That method walks the
 * tags with a pull parser, filling the result's shape points, centre, length and cost time, and
 * turning each item element into a TurnInfo segment. parseLatLons splits the route's coordinate
 * string into points. Return codes flow back unchanged: 0 on success, -1 when the request, the
 * status check or the parse fails.
 */
package com.fenvalio.android.layers;

import android.util.Xml;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.TDrivingRouteResult;
import com.fenvalio.android.model.TurnInfo;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

public final class DrivingRouteRequest {
	/**
	 * 解析xml
	 * 
	 * @param responseStream
	 *            InputStream
	 */
	private static int parseRouteXml(InputStream responseStream,
			TDrivingRouteResult result) throws RuntimeException, Exception {
		// Stays 0 unless a latlons element yields no points, which returns -1 at once.
		int ret = 0;
		// 获取解析器
		XmlPullParser xmlPullParser = Xml.newPullParser();

		// Turn segments in document order, handed to the result only after the whole document has
		// been read.
		ArrayList<TurnInfo> segments = new ArrayList<TurnInfo>();
		// 获取要解析的文件的输入流, 并设置解析器要输入的文件流和编码方式
		xmlPullParser.setInput(responseStream, "UTF-8");
		// 获取当前事件的类型
		int event = xmlPullParser.getEventType();

		// The item being built; the strguide, turnlatlon and streetName branches dereference it,
		// so those tags must appear inside an item element.
		TurnInfo turnInfo = null;
		// Shared across latlons elements, so several of them append into one list, which is set on
		// the result again each time.
		ArrayList<GeoPoint> shapePoints = new ArrayList<GeoPoint>();

		// 判断事件类型不能为结束事件
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// 获取当前节点在xml中的名字，注意：xml是区分大小写的，表标签一定要与xml的标签相同
				String currentTag = xmlPullParser.getName();
				if (currentTag.equals("latlons")) {
					String latlons = xmlPullParser.nextText();
					ArrayList<GeoPoint> routePoints = parseLatLons(latlons);
					if (routePoints != null) {
						shapePoints.addAll(routePoints);
						result.setShapePoints(shapePoints);
					} else {
						// 返回-1为解析失败
						return -1;
					}

				} else if (currentTag.equals("center")) {
					String latlon = xmlPullParser.nextText();
					// Coordinates arrive as "lon,lat" and are swapped here; "116.5,39.25" gives
					// GeoPoint(39250000, 116500000) after scaling by 1e6 and truncating.
					String latStr = latlon
							.substring(latlon.indexOf(',') + 1);
					String lonStr = latlon.substring(0, latlon.indexOf(','));
					double lat = Double.parseDouble(latStr);
					double lon = Double.parseDouble(lonStr);
					GeoPoint centerPoint = new GeoPoint((int) (lat * 1E6),
							(int) (lon * 1E6));
					result.setCenterPoint(centerPoint);
				} else if (currentTag.equals("distance")) {
					String distance = xmlPullParser.nextText();
					if (distance == null) {
						distance = "0.0";
					}
					// Scaled by 1000 and truncated, so "12.5" is stored as 12500; a null text
					// counts as 0.
					result.setLength((int) (Double.parseDouble(distance) * 1000));
				} else if (currentTag.equals("duration")) {
					String duration = xmlPullParser.nextText();
					if (duration == null) {
						duration = "0";
					}
					// The fractional part is dropped, so "95.8" becomes 95.
					result.setCostTime((int) Double.parseDouble(duration));
				} else if (currentTag.equals("item")) {
					turnInfo = new TurnInfo();
				} else if (currentTag.equals("strguide")) {
					turnInfo.setGuideText(xmlPullParser.nextText());
				} else if (currentTag.equals("turnlatlon")) {
					String latLon = xmlPullParser.nextText();
					if (latLon != null) {
						String lat = latLon.substring(latLon.indexOf(",") + 1);
						String lon = latLon.substring(0, latLon.indexOf(","));
						// Same "lon,lat" order and 1e6 scaling as the center tag.
						int longitude = (int) (1e6 * Double.parseDouble(lon));
						int latitude = (int) (1e6 * Double.parseDouble(lat));
						turnInfo.setTurnLocation(new GeoPoint(latitude,
								longitude));
					}
				} else if (currentTag.equals("streetName")) {
					turnInfo.setStreetName(xmlPullParser.nextText());
				} else if (currentTag.equals("nextStreetName")) {
					// Consumed so the parser moves past its text; the value is not stored.
					xmlPullParser.nextText();
				}

				break;
			case XmlPullParser.END_TAG:
				// Closing an item commits the current TurnInfo and clears it, so the next item
				// starts from a new object.
				if (xmlPullParser.getName().equals("item")) {
					if (turnInfo != null)
						segments.add(turnInfo);
					turnInfo = null;
				}
				break;
			}
			// 进入下一个元素
			event = xmlPullParser.next();
		}
		result.setSegments(segments);
		return ret;
	}

	/**
	 * Returns -1 unless the reply has a content type and status 200 or 206, and otherwise returns
	 * parseRouteXml's code. Any exception, including one from parsing, is printed and leaves -1.
	 */
	public static int requestRoute(String requestUrl, TDrivingRouteResult result) {
		int ret = -1;
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 20 second limits, one for connecting and one for each read.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet();
		httpGet.setURI(URI.create(requestUrl));
		try {
			// 执行HTTP Get请求
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getEntity().getContentType() != null
					&& (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse
							.getStatusLine().getStatusCode() == 206)) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				ret = parseRouteXml(inputStream, result);
				// Skipped when parsing throws, because control jumps to the catch below.
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Expects "lon,lat" pairs, each ended by ';'; "116.5,39.25;116.0,40.5;" gives two points. Null
	 * or empty input returns null. A last pair without ';' makes substring throw.
	 */
	private static ArrayList<GeoPoint> parseLatLons(String latlons) {
		if ((latlons == null) || (latlons.length() == 0))
			return null;
		String subStr;
		String latStr;
		ArrayList<GeoPoint> routePoints = new ArrayList<GeoPoint>();
		while (true) {
			if (latlons.length() == 0)
				break;
			subStr = latlons.substring(0, latlons.indexOf(';'));
			latStr = subStr.substring(subStr.indexOf(',') + 1);
			double lonDouble = Double.parseDouble(subStr.substring(0, subStr
					.indexOf(',')));
			double latDouble = Double.parseDouble(latStr);
			GeoPoint routePoint = new GeoPoint((int) (1e6 * latDouble),
					(int) (1e6 * lonDouble));
			routePoints.add(routePoint);
			// Drops the consumed pair and its ';'; the loop ends once the string is empty.
			latlons = latlons.substring(latlons.indexOf(';') + 1);

		}
		if (routePoints.size() != 0) {
			return routePoints;
		} else {
			return null;
		}

	}

}
