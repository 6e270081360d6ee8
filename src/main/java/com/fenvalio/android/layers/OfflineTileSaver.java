/*
 * Reads offline imagery map packages stored as zip files. readMapInfo opens the package and builds
 * a TOfflineMapInfo from the mapinfo properties. It then scans every tile entry to record, for
 * each zoom level, the smallest and largest tile column and row. save later reopens the same file
 * through the info's URL and copies one tile out. Each call opens and closes its own ZipFile, so
 * no state is held between calls.
 */
package com.fenvalio.android.layers;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.TOfflineMapInfo;
import com.fenvalio.android.model.OfflineLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 影像离线地图包的读取。地图包为zip文件：条目mapinfo（属性文本：city、minLevel、maxLevel、
 * lon、lat）记录地图信息，条目“图层/级别/x/y.png”为各瓦片。
 */
public final class OfflineTileSaver {

  /**
   * 读取影像离线地图包的信息，不是地图包时返回null
   */
  public TOfflineMapInfo readMapInfo(String file) {
    ZipFile zip;
    try {
      zip = new ZipFile(file);
    } catch (IOException e) {
      // A file that cannot be opened as a zip is treated as not being a map package.
      return null;
    }
    try {
      ZipEntry infoEntry = zip.getEntry("mapinfo");
      if (infoEntry == null) {
        return null;
      }
      Properties props = new Properties();
      props.load(new InputStreamReader(zip.getInputStream(infoEntry), "UTF-8"));
      // A missing or non-numeric level makes parseInt throw, and the catch below turns that into
      // null.
      int minLevel = Integer.parseInt(props.getProperty("minLevel"));
      int maxLevel = Integer.parseInt(props.getProperty("maxLevel"));
      TOfflineMapInfo info = new TOfflineMapInfo();
      info.setCity(props.getProperty("city"));
      info.setType(1);
      info.setPath(new File(file).getName());
      info.setUrl(file);
      // The arguments go in as max first, then min.
      info.setLevels(maxLevel, minLevel);
      // Degrees are scaled to integer millionths and truncated; for example, lat 39.9 becomes
      // 39900000.
      info.setCenter(new GeoPoint((int) (Double.parseDouble(props.getProperty("lat")) * 1E6),
          (int) (Double.parseDouble(props.getProperty("lon")) * 1E6)));
      info.setSize((int) new File(file).length());

      // 第level级的瓦片范围存放在下标level-1处
      OfflineLayer[] layers = new OfflineLayer[20];
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        // An entry such as 1/12/3371/1552.png splits into four parts. mapinfo and folder entries
        // give a different count and are skipped. The first part is not read, so tiles of all
        // layers share one range per level.
        String[] parts = entries.nextElement().getName().replace(".png", "").split("/");
        if (parts.length != 4) {
          continue;
        }
        int z = Integer.parseInt(parts[1]);
        int x = Integer.parseInt(parts[2]);
        int y = Integer.parseInt(parts[3]);
        // Level z is stored in slot z-1, so level 12 uses slot 11. The first tile seen at a level
        // seeds its range before the min/max updates.
        OfflineLayer range = layers[z - 1];
        if (range == null) {
          range = new OfflineLayer();
          range.minX = range.maxX = x;
          range.minY = range.maxY = y;
          layers[z - 1] = range;
        }
        range.minX = Math.min(range.minX, x);
        range.maxX = Math.max(range.maxX, x);
        range.minY = Math.min(range.minY, y);
        range.maxY = Math.max(range.maxY, y);
      }
      info.setLayers(layers);
      return info;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      // Runs on every path out of the try, including the early null return, so closing the zip is
      // attempted each time.
      try {
        zip.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 从地图包中取出一张瓦片写入tileFile，包中没有该瓦片时不写入
   */
  public void save(String tileFile, int z, int x, int y, int type, int layer, TOfflineMapInfo info) {
    try {
      ZipFile zip = new ZipFile(info.getUrl());
      try {
        // The name is built in the same layer/level/x/y.png layout that readMapInfo parses.
        ZipEntry entry = zip.getEntry(layer + "/" + z + "/" + x + "/" + y + ".png");
        // When the package has no such entry, no tile file is created. IO failures are printed,
        // not rethrown.
        if (entry == null) {
          return;
        }
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(tileFile);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        out.close();
        in.close();
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
