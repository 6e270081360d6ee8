package mapservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The map files that the map services stand-in offers for download, made for each city: a vector
 * map in the TDTVMap form (a 100-byte header with comment, name and centre, then the city's data)
 * and an image map in the package format of OfflineTileSaver (a zip of mapinfo and the tiles of
 * both image layers for three levels around the city).
 */
final class OfflineMaps {
	static final int VECTOR_SIZE = 32 * 1024;
	static final int FIRST_LEVEL = 9, LAST_LEVEL = 11;
	static final Charset GB2312 = Charset.forName("GB2312");
	private static final Map<String, byte[]> files = new HashMap<>();

	/** The map file of that name (city_vec.map or city_img.map), made once; null for none. */
	static synchronized byte[] file(Places places, String name) throws IOException {
		if (!files.containsKey(name)) {
			for (Places.MapCity city : places.mapCities) {
				if (name.equals(city.file + "_vec.map")) {
					files.put(name, vector(city));
				} else if (name.equals(city.file + "_img.map")) {
					files.put(name, image(city));
				}
			}
		}
		return files.get(name);
	}

	static byte[] vector(Places.MapCity city) {
		ByteBuffer map = ByteBuffer.allocate(VECTOR_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		map.put("TDTVMap".getBytes(StandardCharsets.US_ASCII));
		map.position(24);
		map.put("离线矢量地图".getBytes(GB2312));
		map.position(40);
		map.put(city.name.getBytes(GB2312));
		map.putFloat(72, (float) city.lon);
		map.putFloat(76, (float) city.lat);
		byte[] data = map.array();
		for (int i = 100; i < data.length; i++) {
			data[i] = (byte) (i * 31 + city.file.hashCode());
		}
		return data;
	}

	static byte[] image(Places.MapCity city) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, "mapinfo", ("city=" + city.name + "\nminLevel=" + FIRST_LEVEL + "\nmaxLevel=" + LAST_LEVEL
					+ "\nlon=" + city.lon + "\nlat=" + city.lat + "\n").getBytes(StandardCharsets.UTF_8));
			for (int z = FIRST_LEVEL; z <= LAST_LEVEL; z++) {
				double world = 256 * Math.pow(2, z);
				double s = Math.sin(Math.toRadians(city.lat));
				int tileX = (int) Math.floor(0.5 + world / 2 + city.lon * world / 360) / 256;
				int tileY = (int) Math.floor(0.5 + world / 2 - 0.5 * Math.log((1 + s) / (1 - s)) * world / (2 * Math.PI)) / 256;
				for (int x = tileX - 2; x <= tileX + 2; x++) {
					for (int y = tileY - 2; y <= tileY + 2; y++) {
						// 图层0为影像，1为影像注记
						add(zip, "0/" + z + "/" + x + "/" + y + ".png", MapServices.tile("img", z, x, y));
						add(zip, "1/" + z + "/" + x + "/" + y + ".png", MapServices.tile("cia", z, x, y));
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(0);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	/** The province and city list in the XML that OfflineMapLoader reads. */
	static String catalogue(Places places, String base) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><offlinemaps>");
		for (String province : places.provinces.keySet()) {
			xml.append("<province name=\"").append(province).append("\" type=\"")
					.append(places.provinces.get(province)).append("\">");
			for (Places.MapCity city : places.mapCities) {
				if (province.equals(city.province)) {
					xml.append("<city name=\"").append(city.name).append("\" code=\"").append(city.file)
							.append("\" level=\"").append(city.level).append("\" center=\"").append(city.lon)
							.append(',').append(city.lat).append("\">");
					url(xml, base, city.file + "_vec.map", "vec", file(places, city.file + "_vec.map").length);
					url(xml, base, city.file + "_img.map", "img", file(places, city.file + "_img.map").length);
					xml.append("</city>");
				}
			}
			xml.append("</province>");
		}
		return xml.append("</offlinemaps>").toString();
	}

	private static void url(StringBuilder xml, String base, String file, String type, int size) {
		xml.append("<url type=\"").append(type).append("\" file=\"").append(file).append("\" size=\"")
				.append(size).append("\" version=\"1\">").append(base).append(file).append("</url>");
	}
}
