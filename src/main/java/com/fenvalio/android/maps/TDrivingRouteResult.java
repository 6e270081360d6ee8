/*
 * Holds one driving route as filled in by the route request: shape points for drawing, per-segment
 * turn info read by index, total length, estimated time, a center point and the requested style.
 * Until a setter runs, shapePoints and centerPoint are null, length and costTime are 0 and type is
 * the fastest style.
 */
package com.fenvalio.android.maps;

import com.fenvalio.android.model.TurnInfo;

import java.util.ArrayList;

/*
 * 驾车导航查询结果封装
 */
public class TDrivingRouteResult {	
	private ArrayList<GeoPoint> shapePoints = null;
	private ArrayList<TurnInfo> segments = null;
	private GeoPoint centerPoint = null;
	private int length = 0;
	private int costTime = 0;	
	private int type = TDrivingRoute.DRIVING_TYPE_FASTEST;
	
	/**
	 * 构造函数
	 */
	TDrivingRouteResult() {
		segments = new ArrayList<TurnInfo>();
	}
		
	/**
	 * 获取导航路线的地理点列表，用于绘制路线
	 * @return 路线地理点列表
	 */
	public ArrayList<GeoPoint> getShapePoints(){
		return shapePoints;
	}
	
	/**
	 * 获取导航路线长度
	 * @return 路线长度 
	 */
	public int getLength(){
		return length;
	}
	
	/**
	 * 获取预计耗时
	 * @return 耗时
	 */
	public int getCostTime(){
		return costTime;
	}
	
	/**
	 * 获取导航路线分段的个数
	 * @return 路线分段个数
	 */
	public int getSegmentCount(){
		return segments.size();
	}
	
	/**
	 * 获取路线中心点
	 * @return GeoPoint 路线地理点
	 */
	public GeoPoint getCenterPoint(){
		return centerPoint;
	}
	
	/**
	 * 获取当前导航段的文字描述
	 * @param index 索引
	 * @return 导航描述
	 */
	public String getSegDescription(int index){
		// The index getters read the segments list directly, so an index outside 0 to
		// getSegmentCount()-1 throws IndexOutOfBoundsException.
		return segments.get(index).getGuideText();
	}
	
	/**
	 * 获取当前导航段的出发点地理点
	 * @param index 索引
	 * @return 出发点地理点
	 */
	public GeoPoint getStartPoint(int index){
		return segments.get(index).getTurnLocation();
	}
	
	/**
	 * 获取导航段上道路的中文名称
	 * @param index 索引
	 * @return 道路名称
	 */
	public String getStreetName(int index){
		return segments.get(index).getStreetName();
	}
	
	public final void setShapePoints(ArrayList<GeoPoint> shapePoints_)
	{
		shapePoints = shapePoints_;
	}
	
	public final void setSegments(ArrayList<TurnInfo> arrayList)
	{
		segments = arrayList;
	}
	public final void setLength(int length_)
	{
		length = length_;
	}
	public final void setCostTime(int costTime_)
	{
		costTime = costTime_;
	}
	public final void setCenterPoint(GeoPoint centerPoint_)
	{
		centerPoint = centerPoint_;
	}

	/**
	 * TDrivingRoute sets this from the validated style before the request runs.
	 */
	final void setType(int type_)
	{		
		type = type_;
	}
	
	public int getType()
	{		
		return type;
	}
}
