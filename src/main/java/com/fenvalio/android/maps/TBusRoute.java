/*
 * Plans transit trips between two GeoPoints on a background thread and reports them through
 * OnTransitResultListener. startRoute resets resultCode and starts a worker that calls
 * PoiRequester.requestData with kind 3 and parses the JSON through parseRouteResult into a
 * TTransitResult. The worker then posts message 1 with resultCode in arg2. parseRouteResult walks
 * plans, lines, segments and segment lines, using parseStation for segment ends and
 * parseLinePoints for shapes, and totals time, length and station count per line. The handler
 * calls the listener with the result and resultCode, or with null and -23 when no result was
 * built.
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

public class TBusRoute {
	/**
	 * Passed unchanged by startRoute as SearchParams.routeType; the values are 1, 2, 4 and 8.
	 */
	public final static int BUS_TYPE_FASTEST = 1; // 最快捷方式
	public final static int BUS_TYPE_LESSCHANGE = 2; // 最少换乘
	public final static int BUS_TYPE_LESSWALK = 4; // 最少步行
	public final static int BUS_TYPE_NOTSUBWAY = 8;

	/**
	 * parseRouteResult stores each server segmentType as it comes, without checking it against
	 * these values.
	 */
	public static final int BUS_SEGMENT_TYPE_WALK = 1;
	public static final int BUS_SEGMENT_TYPE_BUS = 2;
	public static final int BUS_SEGMENT_TYPE_SUBWAY = 3;
	public static final int BUS_SEGMENT_TYPE_SUBWAY_WALK = 4;

	private OnTransitResultListener listener = null;
	/**
	 * Scratch list for one plan's lines: cleared when parsing starts and after each plan is copied
	 * into the result.
	 */
	private ArrayList<TTransitLine> lines = null;
	PoiRequester searcher = null;
	TTransitResult result = null;
	Thread thread = null;
	/**
	 * 0 means success; 3 means an empty or "null" reply; -11 JSON, -12 protocol, -51 I/O or a
	 * non-numeric server code; -n-20 a server error n.
	 */
	int resultCode = 0;

	public TBusRoute(OnTransitResultListener listener) {
		this.lines = new ArrayList<TTransitLine>();
		this.listener = listener;
		this.searcher = new PoiRequester();
	}

	/**
	 * Each call replaces thread with a new worker. A worker posts its message only if thread and
	 * handler are non-null when it finishes.
	 */
	public void startRoute(GeoPoint start, GeoPoint end, int type) {
		final SearchParams searchParams = new SearchParams();
		searchParams.start = start;
		searchParams.end = end;
		searchParams.routeType = type;
		resultCode = 0;
		thread = new Thread() {
			@Override
			public final void run() {
				try {
					String result = searcher.requestData(searchParams, 3);
					// On a parse failure parseRouteResult returns null and sets resultCode itself,
					// so none of the catches below runs.
					TBusRoute.this.result = parseRouteResult(result);
				} catch (ClientProtocolException e) {
					TBusRoute.this.result = null;
					resultCode = -12;

					e.printStackTrace();
				} catch (IOException e) {
					TBusRoute.this.result = null;
					resultCode = -51;

					e.printStackTrace();
				} catch (JSONException e) {
					TBusRoute.this.result = null;
					resultCode = -11;

					e.printStackTrace();
				}
				// A worker clears thread after sending only while it is still its own, so a newer
				// route's worker still sends.
				if (thread == null || handler == null) {
					return;
				}

				// arg2 carries the code, but the handler reads the resultCode field instead.
				Message message = handler.obtainMessage();
				message.what = 1;
				message.arg2 = resultCode;
				handler.sendMessage(message);

				// Compared with this so that only the worker that started last clears the field.
				if (thread == this)
					thread = null;
			}
		};
		thread.start();
	}

	/**
	 * Sets resultCode to 3 for an empty or "null" reply. A nonzero server "resultCode" n maps to
	 * -n-20, for example 2 gives -22. startRoute resets resultCode, so each trip begins with no
	 * error.
	 */
	private TTransitResult parseRouteResult(String data) {
		if (data.equals("") || data.equals("null")) {
			resultCode = 3;
			return null;
		}

		TTransitResult result = new TTransitResult();
		// Emptied first so that lines left from an earlier call cannot reach this result.
		if (this.lines != null) {
			this.lines.clear();
		}

		JSONObject jso = null;
		try {
			jso = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			resultCode = -11;
			return null;
		}

		// The server's code is read as a string: "0" leaves resultCode at 0, and a missing key
		// leaves it unchanged.
		try {
			int tResultCode =Integer.parseInt(jso.getString("resultCode"));
			if(tResultCode != 0)
				resultCode = -tResultCode - 20;
		} catch (NumberFormatException e) {
			resultCode = -51;
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Any nonzero code set above stops parsing, and the listener then gets null with -23.
		if (resultCode != 0) {
			return null;
		}

		try {
			// A missing or non-boolean hasSubway counts as false.
			result.setSubWay(jso.getBoolean("hasSubway"));
		} catch (JSONException e) {
			result.setSubWay(false);

			e.printStackTrace();
		}

		// A reply without "results" holds no plan.
		JSONArray plans = new JSONArray();
		try {
			plans = jso.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// setType runs once per plan, so the result keeps the last plan's lineType, or -1 if that
		// plan lacks it.
		for (int planIndex = 0; planIndex < plans.length(); planIndex++) {
			JSONObject plan = null;
			try {
				plan = plans.getJSONObject(planIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				result.setType(plan.getInt("lineType"));
			} catch (JSONException e) {
				result.setType(-1);
				e.printStackTrace();
			}

			JSONArray linesArray = null;
			try {
				linesArray = plan.getJSONArray("lines");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int lineCount = linesArray.length();

			for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
				TTransitLine line = new TTransitLine();
				JSONObject lineObj = null;
				try {
					lineObj = linesArray.getJSONObject(lineIndex);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					line.setName(lineObj.getString("lineName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 遍历线
				JSONArray segmentsArray = null;
				try {
					segmentsArray = lineObj.getJSONArray("segments");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int segmentCount = segmentsArray.length();
				int lineCostTime = 0;
				float lineLength = 0;
				int lineStationCount = 0;

				// Each segment's stations, shape and figures go into one TTransitSegmentInfo,
				// added to the line in reply order.
				for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
					TTransitSegmentInfo segmentInfo = new TTransitSegmentInfo();
					JSONObject segmentObj = null;
					try {
						segmentObj = segmentsArray.getJSONObject(segmentIndex);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						int segmentType = segmentObj.getInt("segmentType");
						segmentInfo.setType(segmentType);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject seg_station_start = null;
					try {
						seg_station_start = segmentObj
								.getJSONObject("stationStart");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						segmentInfo.setStart(parseStation(seg_station_start));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject seg_station_end = null;
					try {
						seg_station_end = segmentObj.getJSONObject("stationEnd");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						segmentInfo.setEnd(parseStation(seg_station_end));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONArray segment_line = null;
					try {
						segment_line = segmentObj.getJSONArray("segmentLine");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					int segment_line_length = segment_line.length();
					ArrayList<TTransitSegmentLine> segment_lines = new ArrayList<TTransitSegmentLine>();
					
					// Missing numeric fields default to 0. setSegmentLine gets the same list on
					// every pass, so the segment finally holds all its segment lines.
					for(int segmentLineIndex = 0; segmentLineIndex < segment_line_length; segmentLineIndex++){
						TTransitSegmentLine mSegmentLine = new TTransitSegmentLine();
						JSONObject segment = null;
						try{
							segment = segment_line.getJSONObject(segmentLineIndex);
						} catch (JSONException e){
							e.printStackTrace();
						}
						
						try{
							mSegmentLine.setStationCount(segment.getInt("segmentStationCount"));
						} catch (JSONException e){
							mSegmentLine.setStationCount(0);
							e.printStackTrace();
						}
						
						try{
							mSegmentLine.setCostTime(segment.getInt("segmentTime"));
						} catch(JSONException e){
							mSegmentLine.setCostTime(0);
							e.printStackTrace();
						}
						try{
							mSegmentLine.setTransferTime(segment.getInt("segmentTransferTime"));
						} catch(JSONException e){
							mSegmentLine.setTransferTime(0);
							e.printStackTrace();
						}
						try{
							mSegmentLine.setLength(segment.getInt("segmentDistance"));
						} catch(JSONException e){
							mSegmentLine.setLength(0);
							e.printStackTrace();
						}
						try{
							mSegmentLine.setDirection(segment.getString("direction"));
						} catch(JSONException e){
							e.printStackTrace();
						}
						
						String shapePoints = null;
						try {
							shapePoints = segment.getString("linePoint");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mSegmentLine.setShapePoints(parseLinePoints(shapePoints));
						
						try{
							mSegmentLine.setName(segment.getString("lineName"));
						} catch (JSONException e){
							e.printStackTrace();
						}
						
						try{
						    mSegmentLine.setId(segment.getString("byuuid"));
						} catch (JSONException e){
							e.printStackTrace();
						}

						segment_lines.add(mSegmentLine);
						segmentInfo.setSegmentLine(segment_lines);
					}

					// Only the first segment line of each segment counts toward the totals:
					// segmentTime 600 plus segmentTransferTime 120 adds 720, and its length and
					// station count are added in the same way.
					lineCostTime += segmentInfo.getSegmentLine().get(0).getCostTime();
					if(segmentInfo.getSegmentLine().get(0).getTransferTime() != 0){
						lineCostTime += segmentInfo.getSegmentLine().get(0).getTransferTime();
					}
					lineLength += segmentInfo.getSegmentLine().get(0).getLength();
					lineStationCount += segmentInfo.getSegmentLine().get(0).getStationCount();

					line.getSegmentInfo().add(segmentInfo);
				}

				// The length total is a float, built from the int distances of each segment's
				// first segment line.
				line.setLength(lineLength);
				line.setCostTime(lineCostTime);
				line.setStationCount(lineStationCount);
				this.lines.add(line);
			}

			// lines holds this plan's lines, and is emptied for the next plan.
			result.getTransitLines().addAll(lines);
			lines.clear();
		}

		return result;
	}

	/**
	 * Builds a station from lonlat, name and uuid. "116.25,39.5" gives GeoPoint(39500000,
	 * 116250000), and a value without a comma gives a null point. A missing key throws
	 * JSONException, which the caller catches, leaving that start or end unset.
	 */
	private static TBusStationInfo parseStation(JSONObject jso)
			throws JSONException {
		String lonlatString = jso.getString("lonlat");
		int offset = lonlatString.indexOf(",");
		String lonNumber = "";
		GeoPoint point = null;

		if (offset != -1) {
			lonNumber = lonlatString.substring(0, offset);
			double lon = Double.parseDouble(lonNumber);
			String latNumber = lonlatString.substring(offset + 1);
			double lat = Double.parseDouble(latNumber);
			point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		} else {
			point = null;
		}

		TBusStationInfo station = new TBusStationInfo();

		station.setName(jso.getString("name"));
		station.setId(jso.getString("uuid"));
		station.setPoint(point);

		return station;
	}

	/**
	 * Parses "lon,lat;lon,lat" into microdegree GeoPoints, latitude first, in the same way as the
	 * bus line search. Null input gives null and an empty string gives an empty list.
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
	 * When the result is null the listener gets -23 whatever resultCode holds, so an I/O failure
	 * (-51) also reports -23. Otherwise it gets the stored resultCode.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message MSG) {
			switch (MSG.what) {
			case 1:
				if (result != null) {
					listener.onTransitResult(result, resultCode);
				} else {
					listener.onTransitResult(null, -23);
				}
				break;
			}
		}
	};

	public interface OnTransitResultListener {
		void onTransitResult(TTransitResult result, int code);
	}
}
