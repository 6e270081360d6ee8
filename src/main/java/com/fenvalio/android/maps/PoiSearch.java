/*
 * Runs POI searches on a background thread and hands the parsed results to a listener through a
 * Handler. Each public search overload fills a SearchParams with a query type and an area.
 * runSearch then starts a SearchThread that sends the request through PoiRequester and parses the
 * JSON reply, using parseLineResult for line IDs and parseResult otherwise. The thread stores the
 * parsed reply in the shared result field and posts message 1, and the handler passes result,
 * keyword and resultType to the listener on the thread that created the object. startNum and the
 * static resultCount page each request, parsing sets allCount and resultType, and cancelSearch
 * stops a pending callback.
 */
package com.fenvalio.android.maps;

import android.content.Context;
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

/**
 * 搜索管理类
 * 
 * PoiSearch是搜索管理类，实现搜索管理功能。
 * <ul>
 * <li>可以接受检索字符串的PoiSearch搜索，也可以接受兴趣点ID由公交线路ID发起的PoiSearch检索
 * <li>支持在矩形区域内搜索
 * <li>支持指定中心点和半径检索
 * </ul>
 */
public class PoiSearch {

    /**
     * Receives the outcome of every finished search that was not cancelled, through the handler.
     */
    private OnGetPoiResultListener  listener		= null;
    /**
     * Points to the latest search. cancelSearch sets it to null, which lets a cancelled worker
     * tell whether a newer search has replaced it. It is volatile because worker threads read it.
     */
    private volatile SearchThread   searchThread	= null;
    /**
     * Holds the result type of the last reply that reported any POIs: 1, 2, 3, or -51 when the
     * reply had no type. It is reset to 0 when a cancelled search is still the latest.
     */
    private int                     resultType		= 0;
    /**
     * Page offset that the worker copies into every request it sends.
     */
    private int                     startNum		= 0;
    private int                     allCount		= 0;			// 服务端返回POI总数，搜索时有效
    /**
     * Only parseStatistics sets this, and runSearch clears it. So the listener receives a keyword
     * only after a statistics reply.
     */
    private String					keyword			= null;
    /**
     * Shared by all instances. The constructor reads it, and the rectangle search reads it for the
     * zoom level.
     */
    private static MapView 			mapView 		= null;
    /**
     * Static, so setCount on any instance changes the page size for all of them.
     */
    private static int 				resultCount 	= 300;	
    /**
     * Written by the worker thread and read by the handler and getCityList. It is null when the
     * request or parsing failed, or when the reply counted zero POIs.
     */
    private SearchResult			result			= null;
    private PoiRequester			requester		= null;

    /**
     * 区县和城市统计信息封装类
     * 包括区县编码、名称和所含的POI数量
     */
    public static class CityInfo {
        /** 区县编码 */
        public String mStrCode;
        /** 区县名称 */
        public String mStrName;
        /** 区县所含的poi数量 */
        public String mStrNum;

        public CityInfo() {
        }
    }

    /**
     * 省份统计信息封装类，继承自CityInfo类
     * 包括区县编码、省份名称和省份poi总数
     * 按照省份统计信息可以按省份展开，并获得更详细的统计信息
     */
    public static class ProvinceInfo extends CityInfo {

        // 城市统计信息
        private ArrayList<CityInfo> citys = null;

        ProvinceInfo() {
            citys = new ArrayList<CityInfo>();
        }

        /**
         * 获取包含的城市列表
         * @return 城市列表
         */
        public ArrayList<CityInfo> getCitys() {
            return citys;
        }
    }

    /**
     * 内部定义搜索结果类
     */
    final static class SearchResult{
    	/**
    	 * In type 1 replies, admin prompts from parsePrompt come ahead of the POIs in this list.
    	 */
    	ArrayList<PoiInfo> pois		= new ArrayList<PoiInfo>();		// 一般搜索结果，搜索公交时只用第一个
        /**
         * Filled only for statistics (type 2) replies.
         */
        ArrayList<ProvinceInfo> cities  = new ArrayList<ProvinceInfo>();	// 统计结果
    };
    
    // 搜索请求类
    class SearchThread extends Thread {
    	/**
    	 * Checked once, after the request and parsing have finished. It suppresses the callback
    	 * but does not interrupt the network call.
    	 */
    	public volatile boolean	cancelled = false;
        public SearchParams	request = null;
    }
    
    // 通过Handler来回调
    private Handler handler = new Handler() {
        // The handler was built without a Looper, so it runs on the looper of the thread that
        // constructed this PoiSearch, and the listener is called there.
        public final void handleMessage(Message msg) {
        	switch (msg.what) {
			// 搜索结束
			case 1:
				if (result != null) {
					// cities is empty unless the reply was statistics, and keyword is null unless
					// parseStatistics found one.
					listener.OnGetPoiResult(result.pois, result.cities, keyword, resultType);
				} else {
					// Failed or empty searches still notify the listener, with null lists.
					listener.OnGetPoiResult(null, null, keyword, resultType);
				}
				break;
			case 0:
				break;
			default:
				break;
			}
        };
    };

    /**
     * 初始化PoiSearch对象
     * @param context 使用PoiSearch对象的上下文
     * @param resultListener 用户实现了检索结果返回接口方法的监听器对象
     */
    public PoiSearch(Context context, OnGetPoiResultListener resultListener) {
        super();

        this.listener = resultListener;
        // The requester receives the static mapView as it stands at this moment, so setMapView has
        // to run first for it to get a view.
        this.requester = new PoiRequester(mapView);
    }

    /**
     * Package-private and static, so one map view serves every PoiSearch.
     */
    static void setMapView(MapView mapView){
    	PoiSearch.mapView = mapView;
    }
    
    /**
     * 根据矩形区域和检索条件，发起POI检索。
     * 将在OnGetPoiResultListener的onGetPoiResult中返回结果.
     * @param keyword 搜索关键字
     * @param ptSW 查询区域的西南点
     * @param ptNE 查询区域的东北点
     */
    public void search(String keyword, GeoPoint ptSW, GeoPoint ptNE) {

        SearchParams request = new SearchParams();
        request.keyword = keyword;
        request.city = "";

        // 区域搜索
        if (null != ptSW && null != ptNE) {
            // The bound is written as swLon,neLat,neLon,swLat in degrees. For example, SW
            // (39900000, 116300000) and NE (40000000, 116500000) give "116.3,40.0,116.5,39.9".
            request.mapBound = String.valueOf(ptSW.getLongitudeE6()/1e6) + ",";
            request.mapBound += String.valueOf(ptNE.getLatitudeE6()/1e6) + ",";
            request.mapBound += String.valueOf(ptNE.getLongitudeE6()/1e6) + ",";
            request.mapBound += String.valueOf(ptSW.getLatitudeE6()/1e6);
            // Requires setMapView to have been called, since the zoom comes from the shared map
            // view.
            request.mapLevel = String.valueOf(mapView.getMapState().zoom);
            // Type 2 means a bounded area. Without both corners the search falls back to type 7
            // with an empty city.
            request.queryType = "2";
        } else {
            // 全国搜索
            request.queryType = "7";
            // In this method prepare runs only for the nationwide branch. The area branch sends
            // its fields unchanged.
            PoiRequester.prepare(request);
        }

        runSearch(request);
    }

    /**
     * 根据城市和检索条件串，发起POI检索。
     * 将在OnGetPoiResultListener的onGetPoiResult中返回结果
     * @param city 搜索区域的城市或地区名
     * @param keyword 搜索关键字
     */
    public void search(String city, String keyword) {

        // 在某城市中检索
        SearchParams request = new SearchParams();
        // The query type is set before prepare here, whereas the radius search sets it after
        // prepare.
        request.queryType = "7";
        request.keyword = keyword;
        request.city = city;
        PoiRequester.prepare(request);
        runSearch(request);
    }

    /**
     * 根据中心点、半径和检索条件，发起POI检索。
     * 将在OnGetPoiResultListener的onGetPoiResult中返回结果
     * @param keyword 搜索关键字
     * @param ptCenter 中心点
     * @param radius 搜索的半径
     */
    public void search(String keyword, GeoPoint ptCenter, int radius) {

        // 周边检索
        SearchParams request = new SearchParams();
        request.keyword = keyword;
        request.city = "";
        // prepare runs before queryType, radius and center are assigned, so any values it puts in
        // those fields are replaced.
        PoiRequester.prepare(request);
        request.queryType = "3";
        request.radius = String.valueOf(radius);
        // The center is written as "lon,lat". For example, E6 values 116397000 and 39908000 give
        // "116.397,39.908".
        request.center = String.valueOf(ptCenter.getLongitudeE6()/1e6) + ",";
        request.center += String.valueOf(ptCenter.getLatitudeE6()/1e6);

        runSearch(request);
    }
    
    /**
     * 按公交线路ID查询公交信息
     * 将在OnGetPoiResultListener的onGetPoiResult中返回结果中的第一个
     * @param lineID 公交线路ID
     */
    public void search(String lineID) {
    	// 线路检索
    	SearchParams request = new SearchParams();
        // No query type is set here. A non-empty lineId alone makes the worker parse the reply
        // with parseLineResult.
        request.lineId = lineID;
    	
    	runSearch(request);
    }

    /**
     * 获取城市或区县统计信息
     * @return 统计列表
     */
    public ArrayList<ProvinceInfo> getCityList() {
        // Returns null before any search has finished and after a failed or empty one.
        if (result == null) {
        	return null;
        } else {
        	return result.cities;
        }
    }


    /**
     * 取消检索
     */
    public void cancelSearch() {
        if (null != searchThread) {
            // The flag only takes effect once the worker finishes its request.
            searchThread.cancelled = true;
        }

        // Clearing the field tells a cancelled worker that no newer search replaced it, so it also
        // clears result and resultType.
        searchThread = null;
    }

    /**
     * 创建搜索线程，进行搜索
     * @param params 组织好的请求体
     * @return 是否已发起搜索
     */
    private boolean runSearch(SearchParams params) {
        // Cleared up front so that a keyword from an earlier statistics reply is not reported for
        // this search.
        keyword = null;
        // 初始化线程
        searchThread = new SearchThread() {
			public final void run() {
                // The thread works on the caller's params object.
                request = params;
                // The thread's own result reaches the shared one only when it is not cancelled.
                SearchResult found = null;

                try {
                    // 请求数据
                    request.startNum = startNum;
                    request.count = resultCount;
                    String requestStr = requester.requestData(request, 1);

                    // 解析请求数据
                    SearchResult poiResult;
                    // A line search is recognised only by a non-null, non-empty lineId.
                    if (null != params.lineId && !params.lineId.equals("")) {
                        poiResult = PoiSearch.parseLineResult(requestStr);
                    } else {
                        poiResult = parseResult(requestStr);
                    }
                    // result is written on the worker thread and read in handleMessage on the
                    // handler's thread. If the query or parsing throws, it gets null.
                    found = poiResult;
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (JSONException e2){
                	e2.printStackTrace();
                }

                // 取消检索时，不再回调；已开始的新检索的结果不动
                if (cancelled) {
                    // A newer search has replaced this one, so its result and resultType are left
                    // alone.
                    if (searchThread == null) {
                        result       = null;
                        resultType   = 0;
                    }
                    return;
                }
                // Starting a new search does not cancel an earlier one. Each uncancelled worker
                // writes here and posts a message, so the last one to finish wins.
                result = found;

                // 将结果返回给主线程
                Message msg     = handler.obtainMessage();
                msg.what        = 1;
                handler.sendMessage(msg);
            }
        };

        searchThread.start();
        // Always returns true.
        return true;
    }
    
    /**
     * 解析PoiSearch搜索返回的JSON格式字符串
     * @param jsonStr 返回的JSON格式字符串
     * @return 格式化搜索结果
     */
    private SearchResult parseResult(String jsonStr) {
    	SearchResult poiResult = null;
    	// The literal text "null" is handled like a missing reply.
    	if (jsonStr == null || jsonStr.equals("null") || jsonStr.equals("")){
    		return null;
    	} else {
    		JSONObject jsonObj = null;
    		try {
				jsonObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
    		
    		try {
				String count = jsonObj.getString("count");
				// If count is missing or not numeric, allCount keeps the value from the previous
				// reply.
				allCount = Integer.parseInt(count);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		// A zero count returns null without updating this.resultType, so the callback reports
    		// the previous type.
    		if (allCount == 0) {
    			poiResult = null;
    		} else {
    			// The local resultType hides the field. A reply without a type keeps -51, falls to
    			// the default branch and yields an empty SearchResult.
    			int resultType = -51;
    			try {
					String strtype = jsonObj.getString("resultType");
					resultType = Integer.parseInt(strtype);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			this.resultType = resultType;
    			poiResult = new SearchResult();
    			
    			switch (resultType) {
				case 1:
					
					// Prompts are added only for the first page (startNum 0), ahead of the POIs.
					if (startNum == 0) {
						parsePrompt(jsonObj, poiResult.pois);
					}
					parsePois(jsonObj,poiResult.pois);
					break;
				case 2:
						
					ArrayList<ProvinceInfo> stats = parseStatistics(jsonObj);
					if (stats != null) {
						for (int i = 0; i < stats.size(); i++) {
							// The entry with this code is replaced by copies of its children, and
							// the break drops every entry after it. For example, [A, B(code
							// 156000000, children X, Y), C] becomes [A, X, Y].
							if (stats.get(i).mStrCode.equals("156000000")) {
								for (int j = 0; j < stats.get(i).citys.size(); j++) {
									ProvinceInfo temp = new ProvinceInfo();
									// The cast holds because parseChildAdmins always creates
									// ProvinceInfo children.
									ProvinceInfo temp2 = (ProvinceInfo) stats.get(i).citys.get(j);
									temp.mStrCode = temp2.mStrCode;
									temp.mStrName = temp2.mStrName;
									temp.mStrNum = temp2.mStrNum;
									// Copies the references to the grandchildren, not the
									// grandchildren themselves.
									temp.citys.addAll(temp2.citys);
									poiResult.cities.add(temp);
								}
								break;
							} else {
								poiResult.cities.add(stats.get(i));
							}
						}
					}
					break;
				case 3:
					
					ArrayList<PoiInfo> arrArea = poiResult.pois;
					JSONObject jsonArea = null;
					try {
						jsonArea = jsonObj.getJSONObject("area");
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without an "area" object leaves pois empty.
						break;
					}

					PoiInfo info = new PoiInfo();
					String objTemp = null;

					try {
						objTemp = jsonArea.getString("level");
						info.mLevel = Integer.parseInt(objTemp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						String lonlat = jsonArea.getString("lonlat");
						int index = lonlat.indexOf(",");
						if (index != -1) {
							String strDx = lonlat.substring(0, index);
							String strDy = lonlat.substring(index+1);
							double dx = Double.parseDouble(strDx);
							double dy = Double.parseDouble(strDy);
							// "lon,lat" becomes GeoPoint(lat*1e6, lon*1e6), truncated. For
							// example, "116.397,39.908" gives roughly (39908000, 116397000).
							info.mPoint = new GeoPoint((int)(dy*1e6),(int)(dx*1e6));
							info.mDx = Double.parseDouble(lonlat.substring(0,index));
			                info.mDy = Double.parseDouble(lonlat.substring(index+1));
						}
					} catch (Exception e) {
						// On a parse error the coordinates are zeroed and mPoint is left unset.
						info.mDx = 0;
		                info.mDy = 0;
						e.printStackTrace();
					}

					try {
						objTemp = jsonArea.getString("name");
						info.mStrName = objTemp;
					} catch (JSONException e) {
						objTemp = "";
						info.mStrName = objTemp;
						e.printStackTrace();
					}
					
					// Area results carry no address or phone, so blanks are stored.
					info.mStrAdd = "";
					info.mStrTel = "";
					arrArea.add(info);
					break;
				default:
					break;
				}
    		}
    	}
    	
    	return poiResult;
    }

	/**
	 * 解析PoiSearch搜索返回的JSON格式字符串中的resultType=1的纠错提示信息
	 * @param jsonObj 返回的JSON对象
	 * @param arrPois 保存纠错提示信息的的队列
	 */
    private static void parsePrompt(JSONObject jsonObj,ArrayList<PoiInfo> arrPois) {
    	
    	JSONArray jsonPrompt = null;
    	JSONObject jsonPromptTemp = null;
		String objTemp = null;
		try {
			// A reply with no "prompt" array adds nothing.
			jsonPrompt = jsonObj.getJSONArray("prompt");
		} catch (JSONException e1) {
			return;
		}
		for (int i = 0; i < jsonPrompt.length(); i++) {
			try {
				jsonPromptTemp = jsonPrompt.getJSONObject(i);
			} catch (JSONException e) {
				jsonPromptTemp = null;
				e.printStackTrace();
			}

			String type = null;
			try {
				type = jsonPromptTemp.getString("type");
			} catch (JSONException e1) {
				type = null;
				e1.printStackTrace();
			}

			// Each admin of a type "1" prompt becomes a PoiInfo holding only a name and a code.
			if (type.equals("1")) {
				JSONArray jsonAdmins = null;
				try {
					jsonAdmins = jsonPromptTemp.getJSONArray("admins");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (int j = 0; j < jsonAdmins.length(); j++) {
					PoiInfo info = new PoiInfo();
					try {
						jsonPromptTemp = jsonAdmins.getJSONObject(j);
					} catch (JSONException e) {
						jsonPromptTemp = null;
						e.printStackTrace();
					}
					try {
						objTemp = jsonPromptTemp.getString("name");
						info.mStrName = objTemp;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						objTemp = jsonPromptTemp.getString("adminCode");
						info.mStrCode = objTemp;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					arrPois.add(info);
				} // 单层行政区域循环
			} else {
				// The first prompt of any other type ends the loop, and later prompts are ignored.
				break;
			}
		} // poi循环
	}

    /**
	 * 解析PoiSearch搜索返回的JSON格式字符串中的resultType=1的POI列表
	 * @param jsonObj 返回的JSON对象
	 * @param arrPoints 保存POI信息的的队列
	 */
	private static void parsePois(JSONObject jsonObj,
			ArrayList<PoiInfo> arrPoints) {
		JSONArray jsonPois = null;
		try {
			// A reply without "pois" adds nothing to the list.
			jsonPois = jsonObj.getJSONArray("pois");
		} catch (JSONException e1) {
			return;
		}
		int count = jsonPois.length();
		JSONObject jsonTemp = null;
		for (int i = 0; i < count; i++) {

			try {
				jsonTemp = jsonPois.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PoiInfo info = new PoiInfo();
			String objTemp = "";
			try {
				String lonlat = jsonTemp.getString("lonlat");
				// Unlike the area and line replies, POI coordinates here are separated by a space,
				// as in "116.397 39.908". That example sets mDx 116.397 and mDy 39.908.
				int index = lonlat.indexOf(" ");
                if (index != -1) {
                	String strDx = lonlat.substring(0, index);
                	String strDy = lonlat.substring(index+1);
                	double dx = Double.parseDouble(strDx);
                	double dy = Double.parseDouble(strDy);
                    info.mPoint = new GeoPoint((int) (dy*1e6), (int) (dx*1e6));
                    info.mDx = Double.parseDouble(lonlat.substring(0,index));
                    info.mDy = Double.parseDouble(lonlat.substring(index+1));
                }
			} catch (JSONException e) {
				info.mDx = 0;
                info.mDy = 0;
				e.printStackTrace();
			}

			try {
				objTemp = jsonTemp.getString("address");
				info.mStrAdd = objTemp;
			} catch (JSONException e) {
				info.mStrAdd = "";
				e.printStackTrace();
			}

			try {
				objTemp = jsonTemp.getString("name");
				info.mStrName = objTemp;
			} catch (JSONException e) {
				info.mStrName = "";
				e.printStackTrace();
			}

			try {
				objTemp = jsonTemp.getString("phone");
				info.mStrTel = objTemp;
			} catch (JSONException e) {
				info.mStrTel = "";
				e.printStackTrace();
			}

			try {
				objTemp = jsonTemp.getString("distance");
			} catch (JSONException e) {
				objTemp = null;
				e.printStackTrace();
			}
			// An empty, missing or non-numeric distance leaves mDistance at its default; a
			// fractional one is cut to whole metres.
			if (objTemp != null && !objTemp.equals("")) {
				try {
					info.mDistance = (int) Double.parseDouble(objTemp);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			try {
				objTemp = jsonTemp.getString("poiType");
				info.mPoiType = Integer.parseInt(objTemp);
			} catch (NumberFormatException e) {
				// A missing or non-numeric poiType becomes -1, so the station branch below is
				// skipped.
				info.mPoiType = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				info.mPoiType = -1;
				e.printStackTrace();
			}

			// Type 102 entries also get a station id and one TBusLineInfo for each line that
			// passes through.
			if (info.mPoiType == 102) {
				// poiType为102时解析站点及经过的线路信息
				try {
					objTemp = jsonTemp.getString("stationUuid");
					info.mStationUuid = objTemp;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray jsonStation = null;
				try {
					jsonStation = jsonTemp.getJSONArray("stationData");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				int len = jsonStation.length();
				JSONObject jsonTempLine = null;
				for (int j = 0; j < len; j++) {
					try {
						jsonTempLine = jsonStation.getJSONObject(j);
					} catch (JSONException e) {
						jsonTempLine = null;
						e.printStackTrace();
					}

					TBusLineInfo lineInfo = new TBusLineInfo();
					
					try {
						objTemp = jsonTempLine.getString("lineName");
						lineInfo.setName(objTemp);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						objTemp = jsonTempLine.getString("uuid");
						lineInfo.setId(objTemp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Each line gets only a name and an id. Its other fields keep their defaults.
					info.mBusLine.add(lineInfo);
				}
			}
			arrPoints.add(info);
		}
	}
	
    /**
	 * 解析PoiSearch搜索返回的JSON格式字符串中的statistics部分
	 * @param jsonObj 返回的JSON对象
	 * @return 格式化统计搜索结果
	 */
    private ArrayList<ProvinceInfo> parseStatistics(JSONObject jsonObj) {
        JSONObject jsonTemp = null;
        try {
			jsonTemp = jsonObj.getJSONObject("statistics");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        JSONArray jsonArray = null;
        try {
			// priorityCitys comes first as a single group, followed by one entry for each
			// allAdmins item.
			jsonArray = jsonTemp.getJSONArray("priorityCitys");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        ArrayList<ProvinceInfo> result = new  ArrayList<ProvinceInfo>();
        
        ArrayList<ProvinceInfo> cityList = parseCityList(1, jsonArray);
        if (cityList != null) {
            result.addAll(cityList);
        }

        try {
			jsonArray = jsonTemp.getJSONArray("allAdmins");
		} catch (JSONException e) {
			jsonArray = null;
			e.printStackTrace();
		}
        cityList = parseCityList(0, jsonArray);
        if (cityList != null) {
            result.addAll(cityList);
        }

        try {
			String keyword = jsonTemp.getString("keyword");
			this.keyword = keyword;
		} catch (JSONException e2) {
			// Inside the catch block this name refers to the field, so a reply without a keyword
			// clears it.
			keyword = null;
			e2.printStackTrace();
		}
        return result;
    }


    
	/**
	 * 解析PoiSearch搜索返回的JSON格式字符串中的每一个city数组
	 * @param type 表示统计类型，为1时整个数组封装成一个ProvinceInfo；否则数组中的每一项各封装成一个ProvinceInfo
	 * @param jsonArr 返回的JSON数组对象
	 * @return 格式化统计搜索结果
	 */
    private ArrayList<ProvinceInfo> parseCityList(int type, JSONArray jsonArr) {
        if (null == jsonArr) {
        	return null;
        }

        ArrayList<ProvinceInfo> cityList = new ArrayList<ProvinceInfo>();
        // Type 1 wraps the whole array in one ProvinceInfo with code "-1" and the array length as
        // its count. Five cities give one entry with count "5" and five children.
        if (type == 1) {
        	ProvinceInfo info = new ProvinceInfo();
            info.mStrName = "城市列表";
            info.mStrCode = "-1";
            info.mStrNum = String.valueOf(jsonArr.length());
            parseChildAdmins(jsonArr, info);
            cityList.add(info);
        } else {
            // Any other type makes one ProvinceInfo for each element, with that element's
            // childAdmins as its cities.
            for (int i = 0; i < jsonArr.length(); i++) {
            	JSONObject jsonTemp = null;
				try {
					jsonTemp = jsonArr.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ProvinceInfo info = new ProvinceInfo();

				try {
					String name = jsonTemp.getString("name");
					info.mStrName = name;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String adminCode = jsonTemp.getString("adminCode");
					info.mStrCode = adminCode;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					String count = jsonTemp.getString("count");
					info.mStrNum = count;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray jsonArrTemp = null;
				try {
					jsonArrTemp = jsonTemp.getJSONArray("childAdmins");
				} catch (JSONException e) {
					e.printStackTrace();
				}

                parseChildAdmins(jsonArrTemp, info);
                cityList.add(info);
            }
        }

        return cityList;
    }
    
    /**
	 * 解析PoiSearch搜索返回的JSON格式字符串中的每一个city数组中的子节点信息
	 * @param jsonArr 返回的JSON数组对象，存储的是某一级城市的统计信息
	 * @param info 保存返回的城市统计信息
	 * @return 格式化统计搜索结果
	 */
    private ProvinceInfo parseChildAdmins(JSONArray jsonArr, ProvinceInfo info) {
        if (null == jsonArr) {
        	// The caller's info object is left untouched and null is returned. Both callers ignore
        	// the return value.
        	return null;
        } else {
        	for (int i = 0; i < jsonArr.length(); i++) {
        		JSONObject jsonTemp = null;
    			try {
    				jsonTemp = jsonArr.getJSONObject(i);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			ProvinceInfo tmpCity = new ProvinceInfo();
    			

    			try {
    				String name = jsonTemp.getString("name");
    				tmpCity.mStrName = name;
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}

    			try {
    				String adminCode = jsonTemp.getString("adminCode");
    				tmpCity.mStrCode = adminCode;
    			} catch (JSONException e1) {
    				e1.printStackTrace();
    			}

    			try {
    				String count = jsonTemp.getString("count");
    				tmpCity.mStrNum = count;
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			
    			JSONArray jsonchildAdmins = null;
    			try {
    				jsonchildAdmins = jsonTemp.getJSONArray("childAdmins");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			if (jsonchildAdmins != null) {
    				// Recurses so that each nested childAdmins level becomes the cities list of
    				// its parent.
    				parseChildAdmins(jsonchildAdmins, tmpCity);
    			}
    			info.citys.add(tmpCity);
            }
        }

        // Returns the same object that was passed in, now filled.
        return info;
    }
    
    /**
	 * 解析按ID检索返回的JSON格式字符串
	 * @param jsonStr 返回的JSON格式字符串
	 * @return 格式化搜索结果
	 */
    private static SearchResult parseLineResult(String jsonStr) {
    	
    	// Unlike parseResult, this reads no count or type and changes no fields of the instance.
    	SearchResult poiResult1 = new  SearchResult();
    	
    	JSONObject jsonLine = null;
		try {
			jsonLine = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
			// A line reply always yields exactly one PoiInfo, which describes the whole line.
			PoiInfo info = new PoiInfo();

			// A missing "lonlat" leaves the line without a point.
			String lonlat = "";
			try {
				lonlat = jsonLine.getString("lonlat");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Line coordinates are "lon,lat" separated by a comma, mapped to GeoPoint(lat*1e6,
			// lon*1e6) as in parseResult.
			int index = lonlat.indexOf(",");
            if (index != -1) {
            	String strDx = lonlat.substring(0, index);
            	String strDy = lonlat.substring(index+1);
            	double dx = Double.parseDouble(strDx);
            	double dy = Double.parseDouble(strDy);
                info.mPoint = new GeoPoint((int) (dy*1e6), (int) (dx*1e6));
                info.mDx = Double.parseDouble(lonlat.substring(0,index));
                info.mDy = Double.parseDouble(lonlat.substring(index+1));
            }

			String name = null;
			try {
				name = jsonLine.getString("name");
				info.mStrName = name;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// A missing "linedata" leaves the line without stations.
			JSONArray jsonStation = new JSONArray();
			try {
				jsonStation = jsonLine.getJSONArray("linedata");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			int len = jsonStation.length();
			JSONObject jsonTempLine = null;
			for (int j = 0; j < len; j++) {
				try {
					jsonTempLine = jsonStation.getJSONObject(j);
				} catch (JSONException e) {
					jsonTempLine = null;
					e.printStackTrace();
				}

				TBusLineInfo lineInfo = new TBusLineInfo();
				
				try {
					// Station names reuse the variable that held the line name, but info.mStrName
					// already keeps its own copy.
					name = jsonTempLine.getString("name");
					lineInfo.setName(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					name = jsonTempLine.getString("uuid");
					lineInfo.setId(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The type is set to 102 only when linedata has at least one entry, otherwise it
				// keeps its default.
				info.mPoiType = 102;
				info.mBusLine.add(lineInfo);
			}
			poiResult1.pois.add(info);
		return poiResult1;
    }

    /**
     * 设置需返回的结果数。
     * 默认值为300。
     * @param count 结果数
     */
    public void setCount(int count) {
        // Changes the shared static page size and takes effect at the next request a worker sends.
        this.resultCount = count;
    }

    /**
     * 设置需返回的结果数跳转页码。
     * 默认值为0
     * @param startNum 起始序号
     */
    public void setStartNum(int startNum) {
        // Read by the worker when it sends the request, and it also decides whether prompts are
        // parsed.
        this.startNum = startNum;
    }

    /**
     * 获取服务器上返回的POI资源总数
     * @return POI资源总数
     */
    public int getAllCount() {
        // Returns the count from the last reply that had a numeric count, or 0 before any reply.
        return allCount;
    }

}
