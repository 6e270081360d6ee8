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
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the map services that the map library reaches through the URLs in
 * src/main/assets/mobileServicesURL.json: a small HTTP server on this machine (port 18765). It
 * serves the layer configuration and map tiles made for each request.
 */
public final class MapServices {
	public static final int PORT = 18765;
	private static HttpServer server;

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
			reply(exchange, 200, "image/png", tile(q.get("T"), Integer.parseInt(q.get("l")),
					Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y"))));
		});
		server.start();
	}

	/** A 256x256 PNG in the layer's colour with z/x/y written on it. */
	static byte[] tile(String layer, int z, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(layerColor(layer), true));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.BLACK);
		g.drawString(layer + " " + z + "/" + x + "/" + y, 8, 128);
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
