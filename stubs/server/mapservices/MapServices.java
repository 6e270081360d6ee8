/*
 * start() puts one handler per path on a single server; all of them share the one Places instance
 * built there and run on a cached thread pool. stop() clears the server so that a later start()
 * builds a new one. Handlers read form or query text through query() and answer through reply().
 */
package mapservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the map services that the map library reaches through the URLs in
 * src/main/assets/mobileServicesURL.json: a small HTTP server on this machine (port 18765). It
 * serves the layer configuration and map tiles made for each request, and answers place search,
 * reverse geocoding, driving routes and bus lines, stations and transit routes (see Bus) from the
 * places in places.txt, and offers the offline maps
 * of its cities (see OfflineMaps) at a limited speed, honouring Range requests.
 */
public final class MapServices {
	public static final int PORT = 18765;
	private static HttpServer server;
	/** The Range header of the last map file request, null for a request without one. */
	public static volatile String lastRange;

	/** Starts the server once; a server already listening on the port (another class loader's) is used as it is. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/layers.xml", exchange -> reply(exchange, 200, "text/xml; charset=UTF-8",
				Files.readAllBytes(Paths.get("src/main/assets/layers.xml"))));
		server.createContext("/tile", exchange -> {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			// Every tile is generated here as a flat layer colour with z/x/y written on it, unlike
			// a real tile service, which serves map imagery.
			reply(exchange, 200, "image/png", tile(q.get("T"), Integer.parseInt(q.get("l")),
					Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y"))));
		});
		Places places = new Places();
		server.createContext("/search", exchange -> {
			Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			try {
				JSONObject request = new JSONObject(form.get("postStr"));
				JSONObject answer;
				switch (String.valueOf(form.get("type"))) {
				case "geocode":
					answer = geocode(places, request);
					break;
				case "busline":
					answer = Bus.line(places, request);
					break;
				case "busstation":
					answer = Bus.station(places, request);
					break;
				case "busroute":
					answer = Bus.route(places, request);
					break;
				default:
					answer = request.has("lineId") ? Bus.lineForPoi(places, request.getString("lineId"))
							: search(places, request);
				}
				reply(exchange, 200, "application/json; charset=UTF-8",
						String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/driving", exchange -> {
			String route = driving(places, query(exchange.getRequestURI().getRawQuery()));
			if (route == null) {
				reply(exchange, 404, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 200, "text/xml; charset=UTF-8", route.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/offlinemap", exchange -> reply(exchange, 200, "text/xml; charset=UTF-8",
				OfflineMaps.catalogue(places, "http://localhost:" + PORT + "/maps/").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/maps/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] map = OfflineMaps.file(places, path.substring(path.lastIndexOf('/') + 1));
			if (map == null) {
				reply(exchange, 404, "text/plain", "no map".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Range: bytes=N- asks for the rest of the file from byte N
			lastRange = exchange.getRequestHeaders().getFirst("Range");
			// Only the first number of the header is used, so a header like bytes=0-99 still gets
			// everything from byte 0 to the end. HTTP servers that follow the Range standard send
			// just the requested span.
			int from = lastRange == null ? 0 : Integer.parseInt(lastRange.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from >= map.length) {
				// a range past the end can't be satisfied
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + map.length);
				reply(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (lastRange != null) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (map.length - 1) + "/" + map.length);
			}
			exchange.sendResponseHeaders(lastRange == null ? 200 : 206, map.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				// 以有限的速度发送，每10毫秒4KB
				for (int i = from; i < map.length; i += 4096) {
					out.write(map, i, Math.min(4096, map.length - i));
					out.flush();
					Thread.sleep(10);
				}
			} catch (InterruptedException | IOException e) {
				// the client paused the download
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Stops the server, so that its services are unreachable until the next start. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Keyword search nationwide or in an admin area (7), around a centre (3) or in a bound (2). */
	static JSONObject search(Places places, JSONObject request) throws JSONException {
		String keyword = request.optString("keyword"), type = request.optString("queryType", "7");
		double[] center = numbers(request.optString("center", "0,0"));
		double[] bound = numbers(request.optString("mapBound", "0,0,0,0"));
		double radius = Double.parseDouble(request.optString("radius", "0"));
		List<Places.Poi> hits = new ArrayList<>();
		for (Places.Poi poi : places.pois.values()) {
			boolean inArea;
			switch (type) {
			case "3":
				inArea = Places.distance(center[0], center[1], poi.lon, poi.lat) <= radius;
				break;
			case "2":
				inArea = poi.lon >= Math.min(bound[0], bound[2]) && poi.lon <= Math.max(bound[0], bound[2])
						&& poi.lat >= Math.min(bound[1], bound[3]) && poi.lat <= Math.max(bound[1], bound[3]);
				break;
			default:
				String city = request.optString("city");
				inArea = city.isEmpty() || Places.within(poi.adminCode, city);
			}
			if (inArea && poi.name.contains(keyword)) {
				hits.add(poi);
			}
		}
		if ("3".equals(type)) {
			hits.sort(Comparator.comparingDouble(p -> Places.distance(center[0], center[1], p.lon, p.lat)));
		}
		JSONObject answer = new JSONObject().put("count", String.valueOf(hits.size()));
		if (hits.isEmpty()) {
			return answer;
		}
		JSONArray list = new JSONArray();
		int start = request.optInt("startNum"), count = request.optInt("count", 300);
		for (Places.Poi poi : hits.subList(Math.min(start, hits.size()), Math.min(start + count, hits.size()))) {
			JSONObject item = new JSONObject().put("name", poi.name).put("address", poi.address)
					.put("phone", poi.phone).put("lonlat", poi.lon + " " + poi.lat)
					.put("distance", "3".equals(type) ? String.valueOf(Math.round(
							Places.distance(center[0], center[1], poi.lon, poi.lat))) : "")
					.put("poiType", poi.lines.isEmpty() ? "101" : "102");
			if (!poi.lines.isEmpty()) {
				JSONArray stationData = new JSONArray();
				for (Places.Line line : poi.lines) {
					stationData.put(new JSONObject().put("lineName", line.name).put("uuid", line.id));
				}
				item.put("stationUuid", poi.id).put("stationData", stationData);
			}
			list.put(item);
		}
		return answer.put("resultType", "1").put("pois", list);
	}

	/** The nearest place, road and address to a point; status 1 outside the data's area. */
	static JSONObject geocode(Places places, JSONObject request) throws JSONException {
		double lon = request.getDouble("lon"), lat = request.getDouble("lat");
		if (!places.inArea(lon, lat)) {
			return new JSONObject().put("status", "1");
		}
		Places.Poi poi = places.nearestPoi(lon, lat);
		Places.Road road = places.nearestRoad(lon, lat);
		long poiDistance = Math.round(Places.distance(lon, lat, poi.lon, poi.lat));
		String poiDirection = Places.direction(lon, lat, poi.lon, poi.lat);
		JSONObject component = new JSONObject().put("poi", poi.name).put("poi_distance", poiDistance)
				.put("poi_position", poiDirection).put("road", road.name)
				.put("road_distance", Math.round(Places.nearestOnRoad(road, lon, lat)[2]))
				.put("city", places.cityOf(poi)).put("address", poi.address)
				.put("address_distance", poiDistance).put("address_position", poiDirection);
		return new JSONObject().put("status", "0").put("result", new JSONObject()
				.put("formatted_address", poi.address + poi.name + poiDirection + poiDistance + "米")
				.put("addressComponent", component));
	}

	/** A route from orig through the mid points to dest, in the XML DrivingRouteRequest reads. */
	static String driving(Places places, Map<String, String> q) {
		List<double[]> points = new ArrayList<>();
		points.add(numbers(q.get("orig")));
		if (q.get("mid") != null) {
			for (String mid : q.get("mid").split(";")) {
				points.add(numbers(mid));
			}
		}
		points.add(numbers(q.get("dest")));
		for (double[] p : points) {
			if (!places.inArea(p[0], p[1])) {
				return null;
			}
		}
		// 最快、最短、不走高速的车速，千米每小时
		double speed = new double[] { 60, 40, 50 }[Integer.parseInt(q.get("style"))];
		StringBuilder items = new StringBuilder(), latlons = new StringBuilder();
		double metres = 0;
		double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] from = points.get(i), to = points.get(i + 1);
			double leg = Places.distance(from[0], from[1], to[0], to[1]);
			metres += leg;
			String target = i + 2 == points.size() ? "终点" : "途经点" + (i + 1);
			items.append("<item><strguide>").append(i == 0 ? "从起点" : "从途经点" + i).append("向")
					.append(Places.direction(from[0], from[1], to[0], to[1])).append("行驶")
					.append(Math.round(leg)).append("米到达").append(target)
					.append("</strguide><turnlatlon>").append(from[0]).append(',').append(from[1])
					.append("</turnlatlon><streetName>").append(places.nearestRoad(from[0], from[1]).name)
					.append("</streetName><nextStreetName>").append(places.nearestRoad(to[0], to[1]).name)
					.append("</nextStreetName></item>");
			latlons.append("<latlons>");
			for (int k = 0; k <= 10; k++) {
				latlons.append(from[0] + (to[0] - from[0]) * k / 10).append(',')
						.append(from[1] + (to[1] - from[1]) * k / 10).append(';');
			}
			latlons.append("</latlons>");
			minLon = Math.min(minLon, Math.min(from[0], to[0]));
			maxLon = Math.max(maxLon, Math.max(from[0], to[0]));
			minLat = Math.min(minLat, Math.min(from[1], to[1]));
			maxLat = Math.max(maxLat, Math.max(from[1], to[1]));
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><routes>" + items + "</routes>"
				+ latlons + "<center>" + (minLon + maxLon) / 2 + "," + (minLat + maxLat) / 2 + "</center>"
				+ String.format("<distance>%.3f</distance><duration>%d</duration></result>",
						metres / 1000, Math.round(metres / 1000 / speed * 3600));
	}

	/** "116.4,39.9" (or with more comma-separated numbers) as numbers. */
	static double[] numbers(String text) {
		String[] parts = text.split(",");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Double.parseDouble(parts[i]);
		}
		return values;
	}

	/** A 256x256 PNG in the layer's colour with z/x/y written on it. */
	static byte[] tile(String layer, int z, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(layerColor(layer), true));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.BLACK);
		// a label layer's text goes one line below the base layer's, so both stay readable
		g.drawString(layer + " " + z + "/" + x + "/" + y, 8, layerColor(layer) >>> 24 == 0xFF ? 128 : 148);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Opaque base layers, translucent label layers. */
	public static int layerColor(String layer) {
		switch (layer) {
		case "img": return 0xFF3F51B5;
		case "vec": return 0xFFFFF8E1;
		case "ter": return 0xFF8D6E63;
		case "cia": return 0x40FFFFFF;
		default: return 0x40000000;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
