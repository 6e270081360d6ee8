/*
 * Searches bus lines on a background thread and reports them on the handler's thread.
 * search(String) builds a keyword query and search(int) builds a line-id query, and both pass
 * their SearchParams to startSearch. Its worker calls PoiRequester.requestData with kind 2. It
 * then parses the reply either into one detailed line (parseLineInfo, when lineId is set) or into
 * summary lines (parseLines, then parseLineData). The worker stores the list in lines and a status
 * in errorCode, then posts message 1, and the handler gives both to the listener. The constructor
 * passes the mapView last stored by setMapView, so a later setMapView does not reach existing
 * instances.
 */
package com.fenvalio.android.maps;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.layers.PoiRequester;
import com.fenvalio.android.model.SearchParams;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBusLineSearch {
	public interface OnBusLineResultListener {
		void onBusLineResult(ArrayList<TBusLineInfo> list, int errorCode);
	}

	/**
	 * Used only as SearchParams.count in both search methods, so it sets the count sent with each
	 * query (300), not a time.
	 */
	private static int timeout = 300;

	/**
	 * Static and shared by every instance; read once per instance when the constructor builds its
	 * PoiRequester.
	 */
	private static MapView mapView = null;
	private OnBusLineResultListener listener = null;
	/**
	 * Written by the worker thread and read by the handler; null after a failed request, an empty
	 * list when the reply held no lines.
	 */
	private ArrayList<TBusLineInfo> lines = null;
	private Thread thread = null;

	private TBusLineInfo lineInfo = null;
	private PoiRequester searcher = null;
	/**
	 * 0 on success; -12, -51 and -11 come from the worker's catches, and parseLines may replace it
	 * with the server's resultType.
	 */
	private int errorCode = 0;

	public TBusLineSearch(OnBusLineResultListener listener) {
		this.listener = listener;
		this.searcher = new PoiRequester(mapView);
	}

	static void setMapView(MapView mapv) {
		mapView = mapv;
	}

	/**
	 * Resets errorCode and starts a new worker, replacing thread. Concurrent calls share lines and
	 * errorCode, and the last writer's values reach the handler. Always returns 0.
	 */
	private int startSearch(final SearchParams searchParams) {
		errorCode = 0;
		thread = new Thread() {
			@Override
			public final void run() {
				try {
					String result = searcher.requestData(
							searchParams, 2);
					ArrayList<TBusLineInfo> list = new ArrayList<TBusLineInfo>();
					// search(int) always sets lineId, so its replies take the detail branch; a
					// keyword search's reply takes the list branch unless lineId is non-empty.
					if (searchParams.lineId != null && !searchParams.lineId.equals("")) {
						parseLineInfo(result, list, searchParams.lineId);
					} else {
						parseLines(result, list);
					}
					// The list passed in is kept even when parsing returned early, so an empty or
					// "null" reply yields an empty list here, not null.
					lines = list;

				} catch (ClientProtocolException e) {
					lines = null;
					// Error codes by failure kind: -12 protocol, -51 I/O, -11 JSON. On success
					// errorCode stays 0 unless a parse sets it.
					errorCode = -12;

					e.printStackTrace();
				} catch (IOException e) {
					lines = null;
					errorCode = -51;

					e.printStackTrace();
				} catch (JSONException e) {
					lines = null;
					errorCode = -11;

					e.printStackTrace();
				}

				// Posted on every path, success or failure, so the listener is called once per
				// search.
				Message message = handler.obtainMessage();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		thread.start();

		return 0;
	}

	/**
	 * Keyword query with an empty city, queryType "8" and results from index 0; only this path
	 * calls PoiRequester.prepare before searching.
	 */
	public void search(String keyword) {
		SearchParams searchParams = new SearchParams();
		searchParams.keyword = keyword;
		searchParams.city = "";
		searchParams.queryType = "8";
		searchParams.startNum = 0;
		searchParams.count = timeout;
		PoiRequester.prepare(searchParams);
		startSearch(searchParams);
	}

	/**
	 * Sends the id as its decimal string, for example 42 becomes "42"; city, keyword and queryType
	 * are not set here.
	 */
	public void search(int lineId) {
		SearchParams searchParams = new SearchParams();
		searchParams.lineId = String.valueOf(lineId);
		searchParams.startNum = 0;
		searchParams.count = timeout;
		startSearch(searchParams);
	}

	/**
	 * Returns null for a null, empty or "null" reply, and also when count is missing, non-numeric
	 * or "0", because such a count stays 0. Otherwise errorCode becomes the server's resultType
	 * (-51 if that key is missing), and parseLineData appends the lines. startSearch ignores the
	 * returned value and uses the list it passed in.
	 */
	private ArrayList<TBusLineInfo> parseLines(final String postStr,
			ArrayList<TBusLineInfo> lines) {
		if (postStr != null && !postStr.equals("null") && !postStr.equals("")) {
			JSONObject jso = null;
			try {
				jso = new JSONObject(postStr);
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = -11;
				return null;
			}

			int lineCount = 0;
			try {
				lineCount = Integer.parseInt(jso.getString("count"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (lineCount != 0) {
				try {
					errorCode = Integer.parseInt(jso.getString("resultType"));
				} catch (JSONException e) {
					errorCode = -51;

					e.printStackTrace();
				}

				parseLineData(jso, lines);
			} else {
				return null;
			}
		} else {
			return null;
		}

		return lines;
	}

	/**
	 * Fills the lineInfo field from a single-line reply. Each key is read in its own try, so a
	 * missing key leaves only that property unset and the line is still added. Nothing is added
	 * for a null, empty or "null" reply, nor for text that is not a JSON object, which also sets
	 * errorCode to -11.
	 */
	private void parseLineInfo(final String postStr,
			ArrayList<TBusLineInfo> lines, String lineId) {
		lineInfo = new TBusLineInfo();

		if (postStr != null && !postStr.equals("null") && !postStr.equals("")) {
			JSONObject jso = null;
			try {
				jso = new JSONObject(postStr);
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = -11;
				return;
			}

			try {
				lineInfo.setFinalTime(jso.getString("endtime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setType(jso.getInt("linetype"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setFirstTime(jso.getString("starttime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setInterval(jso.getInt("interval"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setTotalPrice(jso.getInt("totalprice"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setIncreasedPrice(jso.getInt("increasedprice"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setMonTicket(jso.getInt("ismonticket"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// The value is not kept; TBusLineInfo.reset() runs only when stationnum reads as
				// an int.
				jso.getInt("stationnum");
				TBusLineInfo.reset();
            } catch (JSONException e) {
				e.printStackTrace();
            }

			try {
				lineInfo.setTicketCal(jso.getInt("ticketcal"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The id comes from the request, not from the reply.
			lineInfo.setId(lineId);

			try {
				lineInfo.setName(jso.getString("linename"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setIsManual(jso.getInt("ismanual"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setIncreasedStep(jso.getInt("increasedstep"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setCompany(jso.getString("company"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setBidirectional(jso.getInt("isbidirectional"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setLength(jso.getInt("length"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setTotalTime(jso.getInt("totaltime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setStartPrice(jso.getInt("startprice"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String routeString = null;
			try {
				routeString = jso.getString("linepoint");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing linepoint leaves routeString null, and parseLinePoints then returns null
			// shape points.
			lineInfo.setShapePoints(parseLinePoints(routeString));

			// A missing "station" leaves the line without stations.
			JSONArray jsa2 = new JSONArray();
			try {
				jsa2 = jso.getJSONArray("station");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int staCount = jsa2.length();

			for (int staIndex = 0; staIndex < staCount; ++staIndex) {
				JSONObject jsoStation = null;
				try {
					jsoStation = jsa2.getJSONObject(staIndex);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				TBusStationInfo stationInfo = null;
				try {
					// lonlat is "lon,lat": "116.25,39.5" gives GeoPoint(39500000, 116250000), with
					// latitude first, in microdegrees, truncated by the int cast.
					String lonlatsString = jsoStation.getString("lonlat");
					int offset = lonlatsString.indexOf(",");
					String lonNumber = "";
					GeoPoint point = null;

					// Without a comma the station is still built, but with a null point.
					if (offset != -1) {
						lonNumber = lonlatsString.substring(0, offset);
						double lon = Double.parseDouble(lonNumber);
						String latNumber = lonlatsString
								.substring(offset + 1);
						double lat = Double.parseDouble(latNumber);
						point = new GeoPoint((int) (lat * 1E6),
								(int) (lon * 1E6));
					} else {
						point = null;
					}

					stationInfo = new TBusStationInfo();

					stationInfo.setName(jsoStation.getString("name"));
					stationInfo.setId(jsoStation.getString("uuid"));
					stationInfo.setPoint(point);
				} catch (JSONException e) {
					e.printStackTrace();
					stationInfo = null;
				}

				// Every array entry adds exactly one element, null or not, so station order and
				// count match the reply's station array.
				lineInfo.getStations().add(stationInfo);
			}

			lines.add(lineInfo);
		}

	}

	/**
	 * Splits "lon,lat;lon,lat;..." into microdegree GeoPoints. "116.25,39.5;116.5,39.75" yields
	 * GeoPoint(39500000, 116250000) and GeoPoint(39750000, 116500000). Null gives null, an empty
	 * string an empty list, and a trailing ';' ends the loop on the empty remainder.
	 */
	private static ArrayList<GeoPoint> parseLinePoints(String routePoints) {
		if (routePoints != null) {
			ArrayList<GeoPoint> pts = new ArrayList<GeoPoint>();
			int offset = -1;
			String points = routePoints;

			while (true) {
				if (points.length() == 0) {
					break;
				}

				offset = points.indexOf(';');

				String endingPoint = null;

				if (offset == -1) {
					endingPoint = points.substring(0);
				} else {
					endingPoint = points.substring(0, offset);
				}

				int offset2 = endingPoint.indexOf(',');

				String latNumber = endingPoint.substring(offset2 + 1);
				String lonNumber = endingPoint.substring(0, offset2);

				double enx = Double.parseDouble(lonNumber);
				double eny = Double.parseDouble(latNumber);

				pts.add(new GeoPoint((int) (eny * 1E6), (int) (enx * 1E6)));

				offset = points.indexOf(';');

				if (offset == -1) {
					break;
				}

				points = points.substring(offset + 1);
			}

			return pts;
		}

		return null;
	}

	/**
	 * Appends one TBusLineInfo, with name and uuid only, for each lineData entry whose poiType
	 * parses to 103. A missing or non-numeric poiType stays -1 and is skipped. A missing lineData
	 * array adds nothing.
	 */
	private static void parseLineData(JSONObject rdata,
			ArrayList<TBusLineInfo> mLines) {
		JSONArray jsa;
		try {
			jsa = rdata.getJSONArray("lineData");
		} catch (JSONException e) {
			return;
		}
		int lineCount = jsa.length();

		for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
			JSONObject jso = null;
			try {
				jso = jsa.getJSONObject(lineIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			int type = -1;
			try {
				type = Integer.parseInt(jso.getString("poiType"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (type != 103) { // 公交线路
				continue;
			}

			TBusLineInfo lineInfo = null;

			lineInfo = new TBusLineInfo();

			try {
				lineInfo.setName(jso.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				lineInfo.setId(jso.getString("uuid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// TBusLineInfo.reset() runs on every path, whatever stationNum holds; the parsed
			// number is not kept.
			try {
				Integer.parseInt(jso.getString("stationNum"));
				TBusLineInfo.reset();
			} catch (NumberFormatException e) {
				TBusLineInfo.reset();
				e.printStackTrace();
			} catch (JSONException e) {
				TBusLineInfo.reset();
				e.printStackTrace();
			}

			mLines.add(lineInfo);
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs this object, and the listener runs there. Both branches pass the current
	 * errorCode.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message MSG) {
			switch (MSG.what) {
			case 1:
				if (lines != null) {
					listener.onBusLineResult(lines, errorCode);
				} else {
					listener.onBusLineResult(null, errorCode);
				}
				break;
			}
		}
	};
}
