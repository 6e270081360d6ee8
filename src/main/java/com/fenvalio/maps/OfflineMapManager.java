/*
 * Reads a summary of each offline map file from its fixed 100-byte header: a name, a comment field
 * and a centre point stored as two little-endian floats. loadMaps builds one OfflineMapInfo per
 * file name, prefixing the directory given to the constructor, and the two static helpers decode
 * the header bytes. If a file is missing, too short or unreadable, its info object is still
 * created with default fields, and loadMaps still sets its filePath.
 */
package com.fenvalio.maps;

import android.graphics.PointF;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 离线地图管理类。
 */
public final class OfflineMapManager {
	/**
	 * 离线地图信息类。
	 */
	public static final class OfflineMapInfo {
		/**
		 *  离线地图名称 
		 */
		public String name;
		/**
		 *  离线地图中心点 
		 */
		public PointF center;
		/**
		 *  离线地图文件大小 
		 */
		public int	  fileSize;
		/**
		 *  文件路径 
		 */
		public String filePath;
		
		/**
		 * 构造一个离线地图信息对象，根据指定的地图文件名来获取离线地图信息
		 * @param filePath 地图文件名
		 */
		private OfflineMapInfo(String filePath) {
			File file = new File(filePath);
			if (!file.exists()) {
				Log.v("offline", filePath + "not exist");
				return;
			}
			try {
				FileInputStream fin = new FileInputStream(file);
				byte[] header = new byte[100];
				// A single read returning fewer than 100 bytes leaves the name, center and size
				// unset.
				if (fin.read(header) < 100) {
					fin.close();
					return;
				}
				fin.close();
				this.fileSize = (int)file.length();
				// The name takes up to 32 bytes at offset 40, ends at the first zero byte and is
				// decoded as GB2312.
				int nameLen = OfflineMapManager.readCString(header, 40, 32);
				this.name = new String(header, 40, nameLen, "gb2312");
				// The comment field takes up to 16 bytes at offset 24 and is decoded the same way.
				int commentLen = OfflineMapManager.readCString(header, 24, 16);
				String comment = new String(header, 24, commentLen, "gb2312");
				
				this.center = new PointF();
				
				// Centre x and y are the floats at offsets 72 and 76.
				this.center.x = OfflineMapManager.readFloat(header, 72);
				this.center.y = OfflineMapManager.readFloat(header, 76);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 根据离线地图文件设置索引，先创建各地图文件的离线地图对象，再根据
	 * 离线地图对象来建立索引。
	 * @param mapList 离线地图文件列表
	 */
	public final void loadMaps(String[] mapList) {
		if (mapList != null) {
			// A null list leaves maps as it was, which is null on a new manager.
			maps = new OfflineMapInfo[mapList.length];
			for (int i = 0; i < maps.length; i++) {
				// path is joined to the file name directly, so it must end with a separator.
				maps[i] = new OfflineMapInfo(this.path + mapList[i]);
				maps[i].filePath = this.path + mapList[i];
			}
		}
	}
	/**
	 *  离线地图对象列表 
	 */
	public OfflineMapInfo[] maps;
	/**
	 *  离线地图存放地址 
	 */
	private String path;
	/**
	 * 创建离线地图管理对象，需要提供离线地图存放地址，多个离线地图存放地址必须相同。
	 * @param path 离线地图的存放地址
	 */
	public OfflineMapManager(String path) {
		this.path = path;
	}
	/**
	 *  从指定字节列表中读取字符串 
	 * @param data 数据
	 * @param offset 开始位置
	 * @param maxLen 字符串最大可能的长度
	 * @return 读取的字符串长度
	 */
	public static int readCString(byte[] data, int offset, int maxLen) {
		int i = offset;
		int len = 0;
		while (i < data.length) {
			if (data[i] != 0) {
				len++;
			} else {
				break;
			}
			// Stops at the first zero byte or at maxLen, e.g. "abc" followed by a zero gives 3,
			// and 40 non-zero bytes with maxLen 32 give 32.
			if (len >= maxLen) {
				len = maxLen;
				break;
			}
			i++;
		}
		return len;
	}
	/**
	 * 从指定字节列表中读取浮点数。
	 * @param data 字节列表
	 * @param offset 浮点数据开始位置
	 * @return 读取的浮点数
	 */
	public static float readFloat(byte[] data, int offset) {
		// The bytes are assembled little-endian, with the lowest address holding the lowest bits,
		// and the result is reinterpreted as IEEE float bits.
		return Float.intBitsToFloat(((data[offset + 3] & 0xff) << 24)
				+ ((data[offset + 2] & 0xff) << 16)
				+ ((data[offset + 1] & 0xff) << 8)
				+ (data[offset + 0] & 0xff));
	}

}
