/*
 * Holds a map marker's title, type, description and zoom level; two markers are equal when their
 * zoom level, type and title match, whatever their descriptions.
 */
package com.fenvalio.android.model;

/**
 * Mark信息类
 * 
 */
public final class MarkerInfo {
	private String title;
	private int type;
	private String description;
	private int zoomLevel;

	/**
	 * Defaults are empty strings, type -1 and zoom level 0.
	 */
	public MarkerInfo() {
		title = "";
		type = -1;
		description = "";
		zoomLevel = 0;
	}

	public final void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	/**
	 * 设置标题
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 设置类型
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * 设置描述
	 */
	public final void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * 获取级别
	 */
	public final int getZoomLevel() {
		return this.zoomLevel;
	}	
	
	/**
	 * 获取描述
	 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * 获取类型
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * 获取标题
	 */
	public final String getTitle() {
		return this.title;
	}

	/**
	 * 判断Marker是否是同一个
	 */
	@Override
	public final boolean equals(Object markerInfo) {
		if (null == markerInfo) {
			return false;
		}
		else {
			if (markerInfo instanceof MarkerInfo) {
				MarkerInfo mi = (MarkerInfo) markerInfo;
				// Zoom level and type are compared first, so the title check runs only when both
				// match; description is never compared.
				if ((mi.zoomLevel == this.zoomLevel) && (mi.type == this.type)
						&& (mi.title.equals(this.title))) {
					return true;
				}
			}
		}
		return false;
	}
}
