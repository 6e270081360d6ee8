/*
 * Validates a driving-route request, turns it into a query URL and fetches the route on a
 * background thread, then hands the filled result to a listener. startRoute rejects null endpoints
 * or an unknown style. It builds the URL from the service base, both endpoints, up to four via
 * points and the style, then starts a thread that calls DrivingRouteRequest.requestRoute. The
 * thread sends the result and error code to the handler made in the constructor, which calls the
 * listener on the constructing thread.
 */
package com.fenvalio.android.maps;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.layers.DrivingRouteRequest;
import com.fenvalio.android.layers.ServiceConfig;

import java.util.ArrayList;

//驾车路径查询类
public class TDrivingRoute {
	public interface OnDrivingResultListener {
		/**
		 * 获取汽车导航结果
		 * @param result 
		 * @param errCode 错误码，错误码含义请参考TMapException错误说明
		 * */
		public void onDrivingResult(TDrivingRouteResult result, int errCode);
	}
	
	public static final int DRIVING_TYPE_FASTEST = 0;
	public static final int DRIVING_TYPE_SHORTEST = 1;
	public static final int DRIVING_TYPE_NOHIGHWAY = 2;	
	
	private OnDrivingResultListener resultListener = null;
	private int drivingType = DRIVING_TYPE_FASTEST;
	private Handler handler = null;
	
	/**
	 * 构造函数
	 * @param listener 查询结果回调定义的listener
	 * */
	public TDrivingRoute(OnDrivingResultListener listener){
		resultListener = listener;		
		// The message carries the error code in arg2 and the result in obj, and a null listener
		// drops the result.
		handler = new Handler(){
	         public void handleMessage(Message msg) {
	        	 if(TDrivingRoute.this.resultListener != null)
	        	 {
	        		 TDrivingRoute.this.resultListener.onDrivingResult((TDrivingRouteResult)msg.obj, msg.arg2);
	        	 } 
	          }
	    };
	}
	
	/**
	 * 开始查询汽车行驶路线
	 * @param start 出发点地理点坐标
	 * @param dest 目的点地理坐标
	 * @param viaPoints 途经点的地理点坐标列表，可为null
	 * @param type 汽车导航类型，定义为类的静态变量
	 * @return true:开始查询；false：查询条件有错
	 * */
	public boolean startRoute(GeoPoint start, GeoPoint dest, ArrayList<GeoPoint> viaPoints, int type){
		boolean ret = false;
		if(start == null || dest == null)
			return false;
		
		// Only the three style constants are accepted; any other value returns false before a
		// thread starts.
		switch (type) {
		case DRIVING_TYPE_FASTEST:
			drivingType = DRIVING_TYPE_FASTEST;
			break;
		case DRIVING_TYPE_SHORTEST:
			drivingType = DRIVING_TYPE_SHORTEST;
			break;
		case DRIVING_TYPE_NOHIGHWAY:
			drivingType = DRIVING_TYPE_NOHIGHWAY;
			break;
		default:
			return false;
		}		
		
		// 相关参数定义
		String url = ServiceConfig.getDrivingService();
		String params = "";
		String mid = "";
		
		if(viaPoints != null){
			for(int i=0; i<viaPoints.size(); i++){				
				// Via points past the fourth are ignored.
				if(i >= 4)
					break;
				
				mid += viaPoints.get(i).toDegreesString();
				mid += ",2;";				
			}	
		}

		// Each via point was written as "<point>,2;", so the last semicolon is cut; two points
		// give "A,2;B,2".
		if(mid.length() > 0){
			mid = mid.substring(0, mid.length()-1);
		}
		
		// 出发点、终点、途经点
		params = url + "orig=" + start.toDegreesString();
		params += "&dest=" + dest.toDegreesString();
		params += "&width=600&height=400";		
		if(mid.length() > 0){
			params += "&mid=" + mid;
		}			
				
		// 类型
		params += "&style=" + drivingType;
		
		// 是否用simple返回格式
		params += "&simple=false";
		
		// 启动查询线程
		final String requestUrl = params;
		final DrivingRouteRequest request = new DrivingRouteRequest();
		Thread request_thread = new Thread()
		{
			public void run() {
				TDrivingRouteResult result = new TDrivingRouteResult();				
				result.setType(type);
				int errCode = DrivingRouteRequest.requestRoute(requestUrl, result);
				Message msg = handler.obtainMessage();
		         msg.arg2 = errCode;	
		         msg.obj = result;
		         TDrivingRoute.this.handler.sendMessage(msg);
			}
		};
		
		request_thread.start();	
		// A true return only means the request thread started; the outcome arrives through the
		// listener.
		ret = true;
		return ret;		
	}
}
