/*
 * Looks up one bus station by its id on a background thread and reports the outcome through a
 * listener. search() stores the id in the keyword field, resets the error code and starts a thread
 * that asks PoiRequester for the raw text and hands it to parseStationInfo. The thread writes its
 * outcome into the shared stationInfo and errorCode fields and then sends a message. The handler
 * reads those fields and calls the listener on the thread that built the object.
 */
package com.fenvalio.android.maps;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.layers.PoiRequester;
import com.fenvalio.android.model.SearchParams;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 公交站点查询类
 * */

public class TBusStationSearch {
	public interface OnStationResultListener {
		/*
		 * 返回站点查询结果
		 * @param result 查询结果对象 
		 * @param errCode 错误码
		 * */
		void onStationResult(TBusStationInfo result, int errCode);
	}
	
	/**
	 * handleMessage calls this without a null check, so it must be non-null by the time any search
	 * finishes.
	 */
	private TBusStationSearch.OnStationResultListener resultListener = null;	
	private Thread searchThread = null;	
	PoiRequester client = null;
	TBusStationInfo stationInfo = null;
	String keyword = null;
	int errorCode = 0;
	
	/*
	 * 构造函数
	 * @param listener 返回查询结果
	 * */	 
	public TBusStationSearch(TBusStationSearch.OnStationResultListener listener){
		resultListener = listener;
		client = new PoiRequester();
	}
	
	/*
	 * 查询公交站点
	 * @param id 站点id字符串
	 * */
	public void search(String id){
		this.keyword = id;
		// Cleared so that a successful search after a failed one reports 0 rather than the earlier
		// code.
		errorCode = 0;
		searchThread = new Thread() {
			@Override
			public void run() {
				String resultString = null;
				
				try {
					SearchParams requestParams = new SearchParams();
					requestParams.keyword = keyword;
					resultString = client.requestData(requestParams, 4);
					stationInfo = parseStationInfo(resultString);
				} catch (ClientProtocolException e) {
					stationInfo = null;
					errorCode = -12;
					e.printStackTrace();
				} catch (IOException e) {
					stationInfo = null;
					errorCode = -51;
					e.printStackTrace();
				} catch (JSONException e) {
					stationInfo = null;
					errorCode = -11;
					e.printStackTrace();
				}

				// Sending a message instead of calling the listener here moves the callback onto
				// the handler's thread, and the message is sent after both success and failure.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		
		searchThread.start();
	}
	
	/**
	 * Returns null when the text is "null", no station; other text that is not a JSON object
	 * throws. A missing name or uuid is logged and that field is left unset.
	 */
	static TBusStationInfo parseStationInfo(String resultString) throws JSONException {
		// 解析结果字符串
		JSONObject jsonObj = null;
		
		try {
			jsonObj = new JSONObject(resultString);
		} catch (JSONException e) {
			e.printStackTrace();
			// Text that fails to parse is rethrown unless it is exactly "null", and search()
			// reports it as -11.
			if (!"null".equals(resultString))
				throw e;
			return null;
		}
		
		// 获取公交站点信息
		TBusStationInfo stationInfo = new TBusStationInfo();		
		String tempStr = null;		
		try {
			tempStr = jsonObj.getString("lonlat");
		} catch (JSONException e) {
			// A missing "lonlat" leaves the station without a point.
			tempStr = "";
			e.printStackTrace();
		}
		
		// The value is split at the first comma into longitude then latitude. For example,
		// "116.39,39.91" gives GeoPoint(39910000, 116390000), and the int cast truncates toward
		// zero.
		int pt = tempStr.indexOf(",");
		if(pt != -1){
			String lon = tempStr.substring(0, pt);
			String lat = tempStr.substring(pt+1, tempStr.length());
			double lonD = Double.parseDouble(lon);
			double latD = Double.parseDouble(lat);
			stationInfo.setPoint(new GeoPoint((int)(latD*1E6), (int)(lonD*1E6)));
		}			

		try {
			tempStr = jsonObj.getString("name");
			stationInfo.setName(tempStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		try {
			tempStr = jsonObj.getString("uuid");
			stationInfo.setId(tempStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A missing "linedata" leaves the station without lines.
		JSONArray lineDataArray = new JSONArray();
		try {
			lineDataArray = jsonObj.getJSONArray("linedata");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 			
		
		ArrayList<TBusLineInfo> busLineList = new ArrayList<TBusLineInfo>();
		// Each array entry yields one TBusLineInfo, which is added even when its name or uuid is
		// absent.
		for (int i = 0; i < lineDataArray.length(); i++) {
			TBusLineInfo busLineInfo = new TBusLineInfo();
			JSONObject lineObj = null;
			try {
				lineObj = lineDataArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				busLineInfo.setName(lineObj.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				busLineInfo.setId(lineObj.getString("uuid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			busLineList.add(busLineInfo);
		}
		stationInfo.getBusLines().addAll(busLineList);
		
		return stationInfo;
	}
	
	// 通过Handler来通知查询完毕
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				resultListener.onStationResult(stationInfo, errorCode);
				break;
			}
		}
	};
}
