package com.fenvalio.android.model;

import com.fenvalio.android.maps.GeoPoint;

/**
 * 转向信息类
 * 
 */
public final class TurnInfo {
	private String streetName;
	private String guideText;
	private GeoPoint turnLocation;

	/**
	 * All fields start null. DrivingRouteRequest fills them from strguide, turnlatlon and
	 * streetName, and a missing element leaves its field null.
	 */
	public TurnInfo() {
		streetName = null;
		guideText = null;
		turnLocation = null;
	}

	/**
	 * 获取导航信息文本
	 * 
	 * @return 返回信息文本
	 */
	public final String getGuideText() {
		return guideText;
	}

	/**
	 * 获取转向点地理信息
	 * 
	 * @return GeoPoint
	 */
	public final GeoPoint getTurnLocation() {
		// When filled by DrivingRouteRequest, the coordinates are degrees times 1e6.
		return turnLocation;
	}

	// 道路名称
	public final String getStreetName() {
		return streetName;
	}

	/**
	 * 设置导航信息文本
	 * 
	 * @param guideText
	 *            导航信息文本
	 */
	public final void setGuideText(String guideText) {
		this.guideText = guideText;
	}

	/**
	 * 设置道路名称
	 * 
	 * @param streetName
	 *            道路名称
	 */
	public final void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	/**
	 * 设置转向点位置
	 * 
	 * @param turnLocation
	 *            转向点位置
	 */
	public final void setTurnLocation(GeoPoint turnLocation) {
		this.turnLocation = turnLocation;
	}
}
