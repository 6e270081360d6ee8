/*
 * Holds one transit route plan: its name, total time, distance, station count and its ordered
 * segments. Fields are filled through package-private setters, so only code in this package builds
 * instances.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 公交线路实体类。
 */
public class TTransitLine {
	/**
	 * Created empty in the constructor and returned live by getSegmentInfo; there is no setter, so
	 * segments are added through that list.
	 */
	private ArrayList<TTransitSegmentInfo> segmentInfos = null;
	private String name = null;
	private int costTime = 0;
	private int stationCount = 0;
	private float length = 0.0f;
	
	TTransitLine()
	{
		segmentInfos = new ArrayList<TTransitSegmentInfo>();
	}
	
	/**
	 * 获取当前线路耗时
	 * @return 公交线路耗时
	 */
	public int getCostTime() {
		return costTime;
	}
	
	/**
	 * 获取当前线路里程
	 * @return 公交线路总距离
	 */
	public float getLength() {
		return length;
	}
	
	/**
	 * 获取当前公交线路名称。
	 * @return 公交线路名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 获取当前线路各段路径。
	 * @return 各段路径集合
	 * @see TTransitSegmentInfo
	 */
	public ArrayList<TTransitSegmentInfo> getSegmentInfo() {
		return segmentInfos;
	}
	
	/**
	 * 获取当前公交线路总的站点数。
	 * @return 公交线路站数
	 */
	public int getStationCount() {
		return stationCount;
	}
	
	final void setName(String name) {
		this.name = name;
	}

	final void setCostTime(int costTime) {
		this.costTime = costTime;
	}

	final void setLength(float length) {
		this.length = length;
	}
	
	final void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}
}
