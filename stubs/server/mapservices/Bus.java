package mapservices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The bus services of the map services stand-in, answered from the lines in places.txt. */
final class Bus {
	/** Farthest walk to or from a station, in metres. */
	static final double WALK_METRES = 1500;
	/** Walking and bus speeds, metres per second. */
	static final double WALK_SPEED = 1.2, BUS_SPEED = 5.5;

	/**
	 * A line search by keyword (the lineData list) or a line by its id (its facts and stations).
	 * An unknown id, here and below, gets null: JSON's null, which the library takes as no result.
	 */
	static JSONObject line(Places places, JSONObject request) throws JSONException {
		if (request.has("lineId")) {
			Places.Line line = places.lines.get(request.getString("lineId"));
			if (line == null) {
				return null;
			}
			JSONArray stations = new JSONArray();
			for (Places.Poi station : line.stations) {
				stations.put(station(station));
			}
			double length = length(line, 0, line.stations.size() - 1);
			return new JSONObject().put("linename", line.name).put("linetype", 1)
					.put("starttime", line.firstTime).put("endtime", line.finalTime).put("interval", line.interval)
					.put("totalprice", line.totalPrice).put("startprice", line.startPrice)
					.put("increasedprice", line.increasedPrice).put("increasedstep", line.increasedStep)
					.put("ismonticket", 1).put("ticketcal", 0).put("ismanual", 0)
					.put("isbidirectional", 1).put("company", line.company)
					.put("stationnum", line.stations.size()).put("length", Math.round(length))
					.put("totaltime", Math.round(length / BUS_SPEED / 60))
					.put("linepoint", linePoint(line, 0, line.stations.size() - 1)).put("station", stations);
		}
		JSONArray found = new JSONArray();
		String keyword = request.optString("keyword");
		for (Places.Line line : places.lines.values()) {
			if (line.name.contains(keyword)) {
				found.put(new JSONObject().put("poiType", "103").put("name", line.name).put("uuid", line.id)
						.put("stationNum", String.valueOf(line.stations.size())));
			}
		}
		return new JSONObject().put("count", String.valueOf(found.length())).put("resultType", "0")
				.put("lineData", found);
	}

	/** A station by its id, with the lines through it. */
	static JSONObject station(Places places, JSONObject request) throws JSONException {
		Places.Poi station = places.pois.get(request.optString("keyword"));
		if (station == null || station.lines.isEmpty()) {
			return null;
		}
		JSONArray lines = new JSONArray();
		for (Places.Line line : station.lines) {
			lines.put(new JSONObject().put("name", line.name).put("uuid", line.id));
		}
		return station(station).put("linedata", lines);
	}

	/** A line by id for PoiSearch: its name, its first station's position and its stations. */
	static JSONObject lineForPoi(Places places, String lineId) throws JSONException {
		Places.Line line = places.lines.get(lineId);
		if (line == null) {
			return null;
		}
		JSONArray stations = new JSONArray();
		for (Places.Poi station : line.stations) {
			stations.put(new JSONObject().put("name", station.name).put("uuid", station.id));
		}
		Places.Poi first = line.stations.get(0);
		return new JSONObject().put("name", line.name).put("lonlat", first.lon + "," + first.lat)
				.put("linedata", stations);
	}

	/**
	 * A transit route: walk to the nearest station of a line that also stops near the end, ride,
	 * walk on. resultCode 3 when no line joins the two points.
	 */
	static JSONObject route(Places places, JSONObject request) throws JSONException {
		double[] start = point(request.getString("start")), end = point(request.getString("end"));
		Places.Line best = null;
		int on = 0, off = 0;
		double bestWalk = Double.MAX_VALUE;
		// Only rides on a single line are tried, so a trip that needs a transfer gets resultCode
		// 3, unlike a real transit planner, which offers routes with changes.
		for (Places.Line line : places.lines.values()) {
			int i = nearest(line, start), j = nearest(line, end);
			double walk = walk(line.stations.get(i), start) + walk(line.stations.get(j), end);
			if (i != j && walk(line.stations.get(i), start) <= WALK_METRES
					&& walk(line.stations.get(j), end) <= WALK_METRES && walk < bestWalk) {
				best = line;
				on = i;
				off = j;
				bestWalk = walk;
			}
		}
		if (best == null) {
			return new JSONObject().put("resultCode", "3");
		}
		Places.Poi board = best.stations.get(on), alight = best.stations.get(off);
		JSONObject from = new JSONObject().put("lonlat", start[0] + "," + start[1]).put("name", "起点").put("uuid", "");
		JSONObject to = new JSONObject().put("lonlat", end[0] + "," + end[1]).put("name", "终点").put("uuid", "");
		double ride = length(best, on, off);
		JSONArray segments = new JSONArray()
				.put(walkSegment(from, station(board), walk(board, start), start, new double[] { board.lon, board.lat }))
				.put(new JSONObject().put("segmentType", 2).put("stationStart", station(board))
						.put("stationEnd", station(alight)).put("segmentLine", new JSONArray().put(new JSONObject()
								.put("segmentStationCount", Math.abs(off - on)).put("segmentTime", Math.round(ride / BUS_SPEED))
								.put("segmentTransferTime", 0).put("segmentDistance", Math.round(ride))
								.put("direction", best.stations.get(off > on ? best.stations.size() - 1 : 0).name + "方向")
								.put("linePoint", linePoint(best, on, off)).put("lineName", best.name)
								.put("byuuid", best.id))))
				.put(walkSegment(station(alight), to, walk(alight, end), new double[] { alight.lon, alight.lat }, end));
		return new JSONObject().put("resultCode", "0").put("hasSubway", false).put("results", new JSONArray()
				.put(new JSONObject().put("lineType", request.optInt("routeType"))
						.put("lines", new JSONArray().put(new JSONObject().put("lineName", best.name)
								.put("segments", segments)))));
	}

	/** A walk from a to b. */
	private static JSONObject walkSegment(JSONObject from, JSONObject to, double metres, double[] a,
			double[] b) throws JSONException {
		return new JSONObject().put("segmentType", 1).put("stationStart", from).put("stationEnd", to)
				.put("segmentLine", new JSONArray().put(new JSONObject().put("segmentStationCount", 0)
						.put("segmentTime", Math.round(metres / WALK_SPEED)).put("segmentTransferTime", 0)
						.put("segmentDistance", Math.round(metres)).put("direction", to.getString("name"))
						.put("linePoint", a[0] + "," + a[1] + ";" + b[0] + "," + b[1]).put("lineName", "步行")
						.put("byuuid", "")));
	}

	static JSONObject station(Places.Poi station) throws JSONException {
		return new JSONObject().put("lonlat", station.lon + "," + station.lat).put("name", station.name)
				.put("uuid", station.id);
	}

	/** The stations from index i to j (either way round) as "lon,lat;...". */
	static String linePoint(Places.Line line, int i, int j) {
		StringBuilder points = new StringBuilder();
		for (int k = i; ; k += j > i ? 1 : -1) {
			Places.Poi p = line.stations.get(k);
			points.append(p.lon).append(',').append(p.lat).append(';');
			if (k == j) {
				return points.toString();
			}
		}
	}

	static double length(Places.Line line, int i, int j) {
		double metres = 0;
		for (int k = Math.min(i, j); k < Math.max(i, j); k++) {
			Places.Poi p = line.stations.get(k), q = line.stations.get(k + 1);
			metres += Places.distance(p.lon, p.lat, q.lon, q.lat);
		}
		return metres;
	}

	private static int nearest(Places.Line line, double[] point) {
		int best = 0;
		for (int k = 1; k < line.stations.size(); k++) {
			if (walk(line.stations.get(k), point) < walk(line.stations.get(best), point)) {
				best = k;
			}
		}
		return best;
	}

	private static double walk(Places.Poi station, double[] point) {
		return Places.distance(station.lon, station.lat, point[0], point[1]);
	}

	/** A GeoPoint as PoiRequester sends it, "longitudeE6,latitudeE6", in degrees. */
	private static double[] point(String e6) {
		double[] p = MapServices.numbers(e6);
		return new double[] { p[0] / 1e6, p[1] / 1e6 };
	}
}
