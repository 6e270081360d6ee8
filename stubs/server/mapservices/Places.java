package mapservices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The map services stand-in's data (places.txt beside this file) and its geometry. */
final class Places {
	static final double EARTH_RADIUS = 6378137;
	/** A point farther than this from every place lies outside the data's area. */
	static final double AREA_METRES = 50000;

	static final class Poi {
		String id, name, kind, adminCode, address, phone;
		double lon, lat;
		List<Line> lines = new ArrayList<>();
	}

	static final class Road {
		String name;
		List<double[]> points = new ArrayList<>();
	}

	static final class Line {
		String id, name, firstTime, finalTime, company;
		int interval, startPrice, totalPrice, increasedPrice, increasedStep;
		List<Poi> stations = new ArrayList<>();
	}

	static final class MapCity {
		String province, name, file;
		int level;
		double lon, lat;
	}

	final Map<String, String> cities = new LinkedHashMap<>();
	/** Offline map provinces with their types, and the cities under them. */
	final Map<String, String> provinces = new LinkedHashMap<>();
	final List<MapCity> mapCities = new ArrayList<>();
	final Map<String, Poi> pois = new LinkedHashMap<>();
	final List<Road> roads = new ArrayList<>();
	final Map<String, Line> lines = new LinkedHashMap<>();

	Places() throws IOException {
		String province = null;
		for (String row : Files.readAllLines(Paths.get("stubs/server/mapservices/places.txt"))) {
			String[] f = row.split("\t", -1);
			switch (f[0]) {
			case "city":
				cities.put(f[1], f[2]);
				break;
			case "poi":
				Poi poi = new Poi();
				poi.id = f[1];
				poi.name = f[2];
				poi.kind = f[3];
				poi.lon = Double.parseDouble(f[4]);
				poi.lat = Double.parseDouble(f[5]);
				poi.adminCode = f[6];
				poi.address = f[7];
				poi.phone = f[8];
				pois.put(poi.id, poi);
				break;
			case "road":
				Road road = new Road();
				road.name = f[1];
				for (String p : f[2].split(";")) {
					String[] xy = p.split(",");
					road.points.add(new double[] { Double.parseDouble(xy[0]), Double.parseDouble(xy[1]) });
				}
				roads.add(road);
				break;
			case "line":
				Line line = new Line();
				line.id = f[1];
				line.name = f[2];
				for (String id : f[3].split(",")) {
					Poi station = pois.get(id);
					line.stations.add(station);
					station.lines.add(line);
				}
				line.firstTime = f[4];
				line.finalTime = f[5];
				line.interval = Integer.parseInt(f[6]);
				line.startPrice = Integer.parseInt(f[7]);
				line.totalPrice = Integer.parseInt(f[8]);
				line.increasedPrice = Integer.parseInt(f[9]);
				line.increasedStep = Integer.parseInt(f[10]);
				line.company = f[11];
				lines.put(line.id, line);
				break;
			case "province":
				province = f[1];
				provinces.put(f[1], f[2]);
				break;
			case "map":
				MapCity city = new MapCity();
				city.province = province;
				city.name = f[1];
				city.file = f[2];
				city.level = Integer.parseInt(f[3]);
				city.lon = Double.parseDouble(f[4]);
				city.lat = Double.parseDouble(f[5]);
				mapCities.add(city);
				break;
			default:
				break;
			}
		}
	}

	/** Whether an admin code lies within another: 156110000 (a province) holds 156110101. */
	static boolean within(String code, String area) {
		String prefix = area;
		while (prefix.endsWith("00")) {
			prefix = prefix.substring(0, prefix.length() - 2);
		}
		return code.startsWith(prefix);
	}

	String cityOf(Poi poi) {
		for (Map.Entry<String, String> city : cities.entrySet()) {
			if (within(poi.adminCode, city.getKey())) {
				return city.getValue();
			}
		}
		return "";
	}

	/** Great-circle distance in metres. */
	static double distance(double lon0, double lat0, double lon1, double lat1) {
		double a = Math.toRadians(lat0 - lat1), b = Math.toRadians(lon0 - lon1);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat1)) * Math.pow(Math.sin(b / 2), 2)));
	}

	/** The direction from the first point to the second, in eight sectors. */
	static String direction(double lon0, double lat0, double lon1, double lat1) {
		String[] names = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
		double east = (lon1 - lon0) * Math.cos(Math.toRadians(lat0)), north = lat1 - lat0;
		double bearing = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
		return names[(int) Math.round(bearing / 45) % 8];
	}

	/** The point of the road nearest to (lon, lat), with its distance in metres: {lon, lat, metres}. */
	static double[] nearestOnRoad(Road road, double lon, double lat) {
		double[] best = null;
		double scale = Math.cos(Math.toRadians(lat));
		for (int i = 0; i + 1 < road.points.size(); i++) {
			double[] p = road.points.get(i), q = road.points.get(i + 1);
			double dx = (q[0] - p[0]) * scale, dy = q[1] - p[1];
			double t = dx == 0 && dy == 0 ? 0
					: ((lon - p[0]) * scale * dx + (lat - p[1]) * dy) / (dx * dx + dy * dy);
			t = Math.max(0, Math.min(1, t));
			double x = p[0] + t * (q[0] - p[0]), y = p[1] + t * (q[1] - p[1]);
			double d = distance(lon, lat, x, y);
			if (best == null || d < best[2]) {
				best = new double[] { x, y, d };
			}
		}
		return best;
	}

	Road nearestRoad(double lon, double lat) {
		Road best = null;
		for (Road road : roads) {
			if (best == null || nearestOnRoad(road, lon, lat)[2] < nearestOnRoad(best, lon, lat)[2]) {
				best = road;
			}
		}
		return best;
	}

	boolean inArea(double lon, double lat) {
		Poi poi = nearestPoi(lon, lat);
		return distance(lon, lat, poi.lon, poi.lat) <= AREA_METRES;
	}

	Poi nearestPoi(double lon, double lat) {
		Poi best = null;
		for (Poi poi : pois.values()) {
			if (best == null || distance(lon, lat, poi.lon, poi.lat) < distance(lon, lat, best.lon, best.lat)) {
				best = poi;
			}
		}
		return best;
	}
}
