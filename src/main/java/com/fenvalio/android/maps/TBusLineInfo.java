package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 公交线路Poi信息封装类
 * <ul>
 * <li>使用公交线路ID或POI搜索获得封装信息
 * <li>可获取公交、地铁或磁悬浮信息
 * <li>可获取含有经停站的信息
 * </ul>
 */
public class TBusLineInfo {

    // 公交线路类型
    /**
     * 公交线路类型：汽车
     */
	public final static int LINE_TYPE_BUS	= 1;
    /**
     * 公交线路类型：地铁
     */
	public final static int LINE_TYPE_SUBWAY	= 2;
    /**
     * 公交线路类型：磁悬浮
     */
	public final static int LINE_TYPE_MAGLEV	= 3;

    // 线路组成点信息
	private ArrayList<GeoPoint> 	mArrPoints		= null;
    
    // 站点信息
    private ArrayList<TBusStationInfo> mArrStations	= null;

    // 公交线路基本信息
    private int			mLineType;				// 线路类型，分别为1-公交线路；2-地铁线路；3-磁悬浮线路
    private String		mLineName;				// 线路名称
    private String		mUuid;					// 线路ID
    private int			mLength;				// 线路长度
    private String		mCompany;				// 公交公司
    private String		mStartTime;				// 首班车发车时间
    private String		mEndTime;				// 末班车发车时间
    private int			mInterval;				// 发车间隔
    private int			mTotalPrice;			// 全程票价
    private int			mStartPrice;			// 起步价格
    private int			mIncreasedPrice;		// 递增价格
    private int			mIncreasedStep;			// 递增步长
    private int			mTicketCal;				// 票价计算方式
    private int			mIsManual;				// 是否为人工收票
    private int			mIsmonTicket;			// 是否有月票
    private int			mIsBidirectional;		// 是否双向运行
    private int			mTotalTime;				// 全程时间

    /**
     * Only code in this package can create instances. Both lists start empty and non-null, so the
     * getters never return null unless a setter replaces a list.
     */
    TBusLineInfo() {
    	mArrPoints = new ArrayList<GeoPoint>();
    	mArrStations = new ArrayList<TBusStationInfo>();
    }

    /**
     * This has an empty body and changes no state.
     */
    static void reset() {
    	
    }
    
    /**
     * 获取线路组成点信息
     * 由此获得的点不一定是经停的站点
     * @return 公交线经过的点序列
     */
    public ArrayList<GeoPoint> getShapePoints() {
    	// This returns the live list, not a copy. Changes to it alter this line's shape points.
    	return mArrPoints;
    }

    /**
     * 获取线路所有站点信息
     * 由此获得的为公交线路经停的站点
     * @return 公交线路经停的站点的队列
     */
    public ArrayList<TBusStationInfo> getStations() {
        // This is the live station list, distinct from the shape points, which may include points
        // that are not stops.
        return mArrStations;
    }

    /**
     * 获取公交线路的类别
     * @return 公交线路类型
     * @see #LINE_TYPE_BUS
     * @see #LINE_TYPE_MAGLEV
     * @see #LINE_TYPE_SUBWAY
     */
    public int getType() {
        // Expected values are LINE_TYPE_BUS, LINE_TYPE_SUBWAY or LINE_TYPE_MAGLEV. The value is 0
        // while setType has not been called.
        return mLineType;
    }

    /**
     * 获取公交线路名称信息
     * @return 公交线路名称
     */
    public String getName() {
        return mLineName;
    }

    /**
     * 获取公交线路编号
     * @return 公交线路编号ID
     */
    public String getId() {
        // For lines built from search results, this holds the server's uuid field.
        return mUuid;
    }    


    /**
     * 获取线路全程
     * @return 公交线路全程长度
     */
    public int getLength() {
    	return mLength;
    }

    /**
     * 获取该线路的首班车时间
     * @return 该线路首班车时间
     */
    public String getFirstTime() {
        return mStartTime;
    }

    /**
     * 获取该线路的末班车时间
     * @return 该线路末班车时间
     */
    public String getFinalTime() {
        return mEndTime;
    }
    
    /**
     * 设置当前公交线路经过的点集合，由此获得的点不一定是经停的站点
     * @param arrPoints 点序列
     */
    final void setShapePoints(ArrayList<GeoPoint> arrPoints) {
		// This stores the given list itself, so the caller and this object share it from then on.
		mArrPoints = arrPoints;
	}
    
    /**
     * 设置线路类型
     * @param type 线路类型
     */
    final void setType(int type) {
        mLineType = type;
    }
    
    /**
     * 设置公交线路名称
     * @param name 公交线路名称
     */
    final void setName(String name) {
        mLineName = name;
    }
    
    /**
     * 设置线路ID
     * @param uuid 线路ID
     */
    final void setId(String uuid){
    	mUuid = uuid;
    }

    /**
     * 经营公司名
     * @param company 公司名称
     */
    final void setCompany(String company) {
        mCompany = company;
    }
    
    /**
     * 设置首班车时间
     * @param startTime 首班车时间
     */
    final void setFirstTime(String startTime) {
        mStartTime = startTime;
    }

    /**
     * 设置末班车时间
     * @param finalTime 末班车时间
     */
    final void setFinalTime(String finalTime) {
        mEndTime = finalTime;
    }
    
    
    /**
     * 设置公交间隔时间
     * @param nInterval 公交间隔时间
     */
    final void setInterval(int nInterval) {
        mInterval = nInterval;
    }

    /**
     * 设置全程价格
     * @param nTotalPrice 全程价格
     */
    final void setTotalPrice(int nTotalPrice) {
        mTotalPrice = nTotalPrice;
    }

    /**
     * 设置起步价格
     * @param nStartPrice 起步价格
     */
    final void setStartPrice(int nStartPrice) {
        mStartPrice =  nStartPrice;
    }

    /**
     * 设置递增价格
     * @param nIncreasedPrice 价格
     */
    final void setIncreasedPrice(int nIncreasedPrice) {
        mIncreasedPrice = nIncreasedPrice;
    }

    /**
     * 设置递增步长
     * @param nIncreasedStep 步长
     */
    final void setIncreasedStep(int nIncreasedStep) {
        mIncreasedStep = nIncreasedStep;
    }

    /**
     * 设置票价计算方式
     * @param nTicketCal 计价方式
     */
    final void setTicketCal(int nTicketCal) {
        mTicketCal = nTicketCal;
    }

    /**
     * 设置是否为人工收票
     * @param nIsmanual 是否人工收票
     */
    final void setIsManual(int nIsmanual) {
        mIsManual = nIsmanual;
    }

    /**
     * 设置是否有月票
     * @param nIsmonTicket 是否月票
     */
    final void setMonTicket(int nIsmonTicket) {
        mIsmonTicket = nIsmonTicket;
    }
    
    /**
     * 设置是否双向运行
     * @param nIsbidirectional 是否双向运行
     */
    final void setBidirectional(int nIsbidirectional) {
        mIsBidirectional = nIsbidirectional;
    }

    /**
     * 设置线路长度
     * @param nLength 线路长度
     */
    final void setLength(int nLength) {
        mLength = nLength;
    }

    /**
     * 设置该线路全程时间
     * @param nTotalTime 全程时间
     */
    final void setTotalTime(int nTotalTime) {
        mTotalTime = nTotalTime;
    }
}
