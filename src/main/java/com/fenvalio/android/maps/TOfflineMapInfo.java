/*
 * Describes one offline map package: name, city, version, map type, level range, sizes, download
 * state, storage path, source URL and tile layers. Identity rests only on name, version and city,
 * which equals and hashCode both use, so two records that differ only in download progress or path
 * compare equal.
 */
package com.fenvalio.android.maps;

import android.text.TextUtils;

import com.fenvalio.android.model.OfflineLayer;

import java.util.Arrays;

public class TOfflineMapInfo {
	private String name = null;
	private GeoPoint center = new GeoPoint(0, 0);
	private int type = 0;
	/**
	 * Levels default to the range 1 to 16 until setLevels runs.
	 */
	private int maxLevel = 16;
	private int minLevel = 1;
	private int version = 0;
	private int size = 0;
	private int downloadedSize = 0;
	private int state = 0;
	private OfflineLayer layers[] = null;
	private String url = null;
	private String city = null;
	private String path = null;
	

	/**
	 * 设置地图的层级
	 * @param max
	 * @param min
	 */
	public final void setLevels(int max, int min) {
		maxLevel = max;
		minLevel = min;
	}

	/**
	 * 获取图层对象
	 * @param index
	 * @return
	 */
	public final OfflineLayer getTile(int index) {
		// Returns null while no layers are set; once they are set, an index outside the array
		// throws ArrayIndexOutOfBoundsException.
		if (layers != null) {
			return layers[index];
		}
		return null;
	}

	public final void setLayers(OfflineLayer[] layers) {
		this.layers = layers;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public final void setCenter(GeoPoint center) {
		this.center = center;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public final void setType(int type_) {
		this.type = type_;
	}

	public int getType() {
		return type;
	}

	public final void setCity(String name) {
		city = name;
	}

	public String getCity() {
		return city;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setTypeName(String name) {
		// Accepts the English or the Chinese name for each type. Any other text leaves the type
		// unchanged, and a null name throws NullPointerException.
		if (name.equals("vec") || name.equals("矢量")) {
			type = MapView.TMapType.MAP_TYPE_VEC;
		} else if (name.equals("img") || name.equals("影像")) {
			type = MapView.TMapType.MAP_TYPE_IMG;
		}
	}

	public int getSize() {
		return size;
	}

	public final void setSize(int num) {
		size = num;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	final void setDownloadedSize(int size) {
		downloadedSize = size;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof TOfflineMapInfo)) {
			return false;
		}
		
		TOfflineMapInfo other = (TOfflineMapInfo) object;
		// TextUtils.equals treats two nulls as equal, so records with no name or city can still
		// match.
		if (TextUtils.equals(other.name, name) 
				&& other.version == version
				&& TextUtils.equals(other.city, city)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal records get equal hash codes.
		return Arrays.hashCode(new Object[] { name, version, city });
	}
	
}
