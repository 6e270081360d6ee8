/*
 * Holds the details of one line within a transit segment: its name, id, direction, length, station
 * count, travel time, transfer time and the points that trace its shape. Instances are created and
 * filled only within this package, through package-private setters.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 公交子路线段线实体类。
 */
public class TTransitSegmentLine {
	/**
	 * Has no initializer, so length stays 0 and direction null until their setters run.
	 */
	private int length;
	private String direction;
	private int stationCount = 0;
	private int costTime = 0;
	private int transferTime = 0;
	/**
	 * Starts as an empty list; setShapePoints replaces the list instead of copying into it, so
	 * getShapePoints then returns the caller's own list.
	 */
	private ArrayList<GeoPoint> shapePoints = null;
	private String name = null;
	private String id = null;
	
	TTransitSegmentLine()
	{
		shapePoints = new ArrayList<GeoPoint>();
	}
	
	/**
	 * 获取当前子路线耗时。
	 * @return 耗时。单位：秒
	 */
	public int getCostTime() {
		return costTime;
	}
	
	/**
	 * 获取当前子路线走向。
	 * @return 方向描述
	 */
	public String getDirection() {
		return direction;
	}
	
	/**
	 * 获取当前子路线ID。
	 * @return ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * 获取当前子路线步程。
	 * @return 步程。单位：米
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 获取当前子路线名称。
	 * @return 名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 获取当前子路线线路点。
	 * @return 路段点集合
	 */
	public ArrayList<GeoPoint> getShapePoints() {
		return shapePoints;
	}
	
	/**
	 * 获取当前子路线的站点数。
	 * @return 负责站数
	 */
	public int getStationCount() {
		return stationCount;
	}
	
	/**
	 * 获取当前子路线的换乘时间。
	 * @return 换乘时间。单位：秒
	 */
	public int getTransferTime() {
		return transferTime;
	}
	
	final void setId(String id) {
		this.id = id;
	}

	final void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}

	final void setCostTime(int costTime) {
		this.costTime = costTime;
	}
	
	final void setTransferTime(int transferTime) {
		this.transferTime = transferTime;
	}

	final void setLength(int length) {
		this.length = length;
	}

	final void setDirection(String direction) {
		this.direction = direction;
	}

	final void setShapePoints(ArrayList<GeoPoint> shapePoints) {
		this.shapePoints = shapePoints;
	}
	
	final void setName(String name) {
		this.name = name;
	}

}
