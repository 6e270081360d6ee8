package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 公交查询结果信息实体类。
 */
public class TTransitResult {
	private ArrayList<TTransitLine> transitLines = null;
	private boolean subWay = false;
	private int type = 0;
	
	/**
	 * Package-private constructor. It starts with an empty, non-null list of lines.
	 */
	TTransitResult()
	{
		transitLines = new ArrayList<TTransitLine>();
	}
	
	/**
	 * 判断推荐换乘方案中是否包含地铁。
	 * @return true：包含地铁；false：不包含。
	 */
	public boolean hasSubWay() {
		return subWay;
	}
	
	/**
	 * 获取推荐换乘方案。
	 * @return TTransitLine 推荐换乘方案<br>
	 * @see TTransitLine
	 */
	public ArrayList<TTransitLine> getTransitLines() {
		return transitLines;
	}
	
	/**
	 * 获取当前换乘结果类型。
	 * @return 公交换乘策略类型
	 * <br/>type:		0 最少时间策略
	 * <br/>type = 		1 最少换乘策略
	 * <br/>type = 		2 最少步行策略
	 * <br/>type = 		3 不含地铁策略
	 */
	public int getType() {
		return type;
	}
	
	final void setSubWay(boolean subWay) {
		this.subWay = subWay;
	}
	
	final void setType(int type) {
		this.type = type;
	}
}
