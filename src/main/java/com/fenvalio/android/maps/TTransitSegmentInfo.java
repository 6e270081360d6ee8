package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 子路线实体类。
 */
public class TTransitSegmentInfo {
	private ArrayList<TTransitSegmentLine> segmentLines = null;
	private int type = 0;
	private TBusStationInfo start = null;
	private TBusStationInfo end = null;
	
	TTransitSegmentInfo()
	{
		segmentLines = new ArrayList<TTransitSegmentLine>();
	}
	
	/**
	 * 获取当前子路线结束点。
	 * @return 结束站点信息
	 * @see TBusStationInfo
	 */
	public TBusStationInfo getEnd() {
		return end;
	}
	
	/**
	 * 获取当前子路线起始点。
	 * @return 起始站点信息。
	 * @see TBusStationInfo
	 */
	public TBusStationInfo getStart() {
		return start;
	}
	
	/**
	 * 获取当前子路线线路详细信息。
	 * @return 子路线段线信心集合
	 * @see TTransitSegmentLine
	 */
	public ArrayList<TTransitSegmentLine> getSegmentLine() {
		return segmentLines;
	}
	
	/**
	 * 获取当前子路线类型。
	 * @return 子路线类型
	 * <br/>type：		0 公交路段
	 * <br/>type = 		1 地铁路段
	 */
	public int getType() {
		return type;
	}
	
	final void setType(int type) {
		this.type = type;
	}
	
	final void setStart(TBusStationInfo start) {
		this.start = start;
	}
	
	final void setEnd(TBusStationInfo end) {
		this.end = end;
	}
	
	/**
	 * Replaces the list instead of copying it, so a later change by the caller shows through
	 * getSegmentLine.
	 */
	final void setSegmentLine(ArrayList<TTransitSegmentLine> segmentLines) {
		this.segmentLines = segmentLines;
	}
}
