/*
 * Holds one reverse-geocoding answer: names, relative directions and distances for the nearest
 * point of interest, the address and the road, plus the city and a full description. Its
 * constructor and setters are package-private, so only code in this package fills it, and
 * TGeoDecode copies each field in from a parsed answer.
 */
package com.fenvalio.android.maps;

/**
 * 逆向地址编码返回结果
 * 
 */
public class TGeoAddress {
	private String poiName = null;
	private String poiDirection = null;
	/**
	 * Distances start at -1 and strings at null, and they keep these values when a lookup fails,
	 * so -1 marks a distance that was never set.
	 */
	private int poiDistance = -1;
	private String city = null;
	private String fullName = null;
	private String address = null;
	private String addrDirection = null;
	private int addrDistance = -1;
	private String roadName = null;
	private int roadDistance = -1;

	TGeoAddress() {
	}

	/**
	 * 获取小节点Poi名称
	 * 
	 * @return 小节点Poi名称
	 */
	public String getPoiName() {
		return poiName;
	}

	/**
	 * 获取小节点Poi相对方向
	 * 
	 * @return 小节点Poi相对方向
	 */
	public String getPoiDirection() {
		return poiDirection;
	}

	/**
	 * 获取小节点Poi相对距离
	 * 
	 * @return 小节点Poi相对距离
	 */
	public int getPoiDistance() {
		return poiDistance;
	}

	/**
	 * 获取当前城市名称
	 * 
	 * @return 当前城市名称
	 */
	public String getCity() {
		return city;
	}

	/**
	 * 获取当前位置的完全描述
	 * 
	 * @return 当前位置的完全描述
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * 获取地址
	 * 
	 * @return 地址
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * 获取地址相对方向
	 * 
	 * @return 地址相对方向
	 */
	public String getAddrDirection() {
		return addrDirection;
	}

	/**
	 * 获取地址相对距离
	 * 
	 * @return 地址相对距离
	 */
	public int getAddrDistance() {
		return addrDistance;
	}

	/**
	 * 获取道路名称
	 * 
	 * @return 道路名称
	 */
	public String getRoadName() {
		return roadName;
	}

	/**
	 * 获取道路相对距离
	 * 
	 * @return 道路相对距离
	 */
	public int getRoadDistance() {
		return roadDistance;
	}

	/**
	 * Each setter stores its argument as given, with no range or null check.
	 */
	final void setPoiName(String str) {
		poiName = str;
	}

	final void setPoiDirection(String str) {
		poiDirection = str;
	}

	final void setPoiDistance(int dis) {
		poiDistance = dis;
	}

	final void setCity(String str) {
		city = str;
	}

	final void setFullName(String str) {
		fullName = str;
	}

	final void setAddress(String str) {
		address = str;
	}

	final void setAddrDirection(String str) {
		addrDirection = str;
	}

	final void setAddrDistance(int dis) {
		addrDistance = dis;
	}

	final void setRoadName(String str) {
		roadName = str;
	}

	final void setRoadDistance(int dis) {
		roadDistance = dis;
	}


}
