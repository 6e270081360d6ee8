/*
 * Fetches the offline-map catalogue XML, caches it under the data path and turns it into a list of
 * provinces, each holding cities with their downloadable map packages. loadAdminSets reuses the
 * cached file while it is under 30 days old, otherwise downloads it again, then passes the file to
 * parseAdminXml. The parser tracks the current province, city and package while walking tags,
 * attaching a package to its city and a city to its province at their end tags. Each package's
 * local file path is built from the manager's map path, and an existing file marks the package as
 * downloaded.
 */
package com.fenvalio.android.layers;

import android.util.Xml;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.TOfflineMapInfo;
import com.fenvalio.android.maps.TOfflineMapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

public final class OfflineMapLoader {
	/**
	 * Catalogue URL; its last path segment also names the cached file.
	 */
	private final String adminUrl = ServiceConfig.getOfflineMapService();
	
	private TOfflineMapManager mapManager = null;
	
	public OfflineMapLoader(TOfflineMapManager mm)
	{
		mapManager = mm;
	}
	
	/**
	 * 从服务器上获取离线数据下载的管理信息
	 */
	public final ArrayList<TOfflineMapManager.MapAdminSet> loadAdminSets()
	{
		// 从服务器上下载离线数据xml描述文件
		// 然后再进行解析
		
		String adminPath = MapSettings.getDataPath();
		boolean reloadflag = false;
		
		// Returns null when no URL is configured, whereas the failure paths below return an empty
		// list.
		if (adminUrl == null || adminUrl.equals(""))
			return null;
		
		// 根据url解析得到文件名
		adminPath += adminUrl.substring(adminUrl.lastIndexOf("/") + 1);
		
		File file = new File(adminPath);
		
		Date date = Calendar.getInstance().getTime();
		
		ArrayList<TOfflineMapManager.MapAdminSet> adminSets = new ArrayList<TOfflineMapManager.MapAdminSet>();
		
		// Cache age limit of 30 days is 30*24*60*60*1000 = 2,592,000,000 ms, above the int
		// maximum, so the L suffix keeps the product in long arithmetic.
		if (file.exists() && date.getTime() - file.lastModified() <= 30L * 24 * 60 * 60 * 1000) {
			reloadflag = false;
		}
		else {
			reloadflag = true;
		}
		
		if (reloadflag)
		{
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			
			HttpGet httpRequest = new HttpGet();
			
			// The old copy is removed first, so a failed download leaves no cached file and the
			// next call downloads again.
			file.delete(); // 删除原来的文件
			
			HttpClient hc = new DefaultHttpClient(httpParams);
			
			httpRequest.setURI(URI.create(adminUrl));
			
			try {
				HttpResponse hr = hc.execute(httpRequest);
	    		
	    		// Only 200 or 206 responses with a content type are written; any other response
	    		// returns an empty list.
	    		if (hr.getStatusLine().getStatusCode() == 200 || hr.getStatusLine().getStatusCode() == 206) {
	    			InputStream in = hr.getEntity().getContent();
	    			if (hr.getEntity().getContentType() != null) {
	    				byte buf[] = new byte[1024];
	    				File dir = new File(adminPath);
	    				
	    				RandomAccessFile outputStream = new RandomAccessFile(dir, "rw");
	    				do {
	    					int numread = in.read(buf);
	    					if (numread == -1) {
	    						break;
	    					}
	    					outputStream.write(buf, 0, numread);
	    				} while (true);
	    				in.close();
	    				outputStream.close();
	    			}
	    			else {
	    				return adminSets; // 返回空列表
	    			}
	    		}
	    		else {
	    			return adminSets; // 返回空列表
	    		}
			}
			catch (Exception ex) {
				// Deletes any partly written file so it is not later read as a valid cache.
				file.delete();
				ex.printStackTrace();
				return adminSets;
			}
			
			long time = date.getTime();
			System.out.println(time);
			// Stamps the file with the time taken before the download, which starts its 30-day
			// window.
			file.setLastModified(date.getTime()); // 重新设置文件的最后修改时间			
		}
		
		try {
			InputStream in = new FileInputStream(file);
			
			// A parse error discards everything parsed so far and yields an empty list.
			parseAdminXml(in, adminSets);
			
			in.close(); // 关闭文件输入流
			
		} catch (Exception ex) {
			ex.printStackTrace();
			adminSets.clear();
		}
		
		return adminSets;
	}
	
	// 从输入文件流中解析出省市、数据等信息
	private void parseAdminXml(InputStream in, ArrayList<TOfflineMapManager.MapAdminSet> adminSets) throws Exception {
	   	// Parent context carries across tags: a city is created only inside a province, and each
	   	// url entry takes the current city's name and center.
	   	XmlPullParser pullP = Xml.newPullParser();
		pullP.setInput(in,"UTF-8");
		int eventCode = XmlPullParser.START_DOCUMENT;
		
		TOfflineMapManager.MapAdminSet adminSet = null;
		
		TOfflineMapManager.City city = null;
		TOfflineMapInfo mapInfo = null;
		
		String cityName = null;
		GeoPoint cityCenter = null;
		
		eventCode = pullP.getEventType();
		
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode)
			{
			case XmlPullParser.START_DOCUMENT:
				break;
				
			case XmlPullParser.START_TAG:
				String tagName = pullP.getName();
				
				if (tagName.equals("province")) {
					adminSet = new TOfflineMapManager.MapAdminSet();
					
					// province attributes by position: 0 name, 1 integer type.
					String name = pullP.getAttributeValue(0);
					int type = Integer.parseInt(pullP.getAttributeValue(1));
					
					adminSet.setName(name);
					adminSet.setType(type);
				}
				else if (tagName.equals("city")) {
					// A city outside any province is skipped; city stays null, so its url entries
					// are not attached.
					if (adminSet == null)
						break;
					
					city = new TOfflineMapManager.City();
					
					cityName = pullP.getAttributeValue(0);
					
					city.setName(cityName);					
					
					// Attribute 2 is an optional level and attribute 3 an optional "lng,lat"
					// center; attribute 1 is not read.
					String level = pullP.getAttributeValue(2);
					if (level != null)
						city.setLevel(Integer.parseInt(level));
					
					String center = pullP.getAttributeValue(3);
					if (center != null)
					{
						String cs[] = center.split(",");
						double lng = Double.parseDouble(cs[0]);
						double lat = Double.parseDouble(cs[1]);
						
						// GeoPoint takes latitude first, in micro-degrees, e.g. "116.4,39.9" gives
						// (39900000, 116400000); the int cast truncates toward zero.
						cityCenter = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
					}
					
					// cityCenter is cleared at each city end tag, so a city with no center
					// attribute gets null.
					city.setCenter(cityCenter);
				}
				else if (tagName.equals("url")) {
					mapInfo = new TOfflineMapInfo();
					mapInfo.setCenter(cityCenter);
					mapInfo.setCity(cityName);
					
					try
					{						
						// url attributes by position: 0 type name, 2 size, 3 optional version;
						// attribute 1 is not read.
						mapInfo.setTypeName(pullP.getAttributeValue(0));
						mapInfo.setSize(Integer.parseInt(pullP.getAttributeValue(2)));
						
						String ver = pullP.getAttributeValue(3);
						if (ver != null && ver.length() > 0)
							mapInfo.setVersion(Integer.parseInt(ver));
						
						String url = pullP.nextText();
						if (url == null || url.length() == 0)
						{
							url = null;
						}
						else
						{
							// Trims newlines, tabs and spaces from both ends, e.g. "\n  a/b.zip\t"
							// becomes "a/b.zip".
							int start = 0;
							while (true)
							{
								char c = url.charAt(start);
								if (c == '\n' || c == '\t' || c == ' ')
									start++;
								else
									break;
							}
							
							int end = url.length();
							while (true)
							{
								char c = url.charAt(end - 1);
								if (c == '\n' || c == '\t' || c == ' ')
									end--;
								else
									break;
							}
							
							url = url.substring(start, end);
						}
						
						mapInfo.setName(url);
                        
                        // The last path segment, "b.zip" in that example, is stored as the path
                        // and appended to the manager's map directory for the local file.
                        String name = url.substring(url.lastIndexOf("/") + 1);
                        mapInfo.setPath(name);

                        url = mapManager.getMapPath() + mapInfo.getPath();
                        mapInfo.setUrl(url);
						
						// 判断该地图是否已经下载到本地存储区域了
						File dir = new File(mapInfo.getUrl());
						// An existing local file marks the package finished; otherwise its state
						// is left as set on creation.
						if (dir.exists())
							mapInfo.setState(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED); // 表示该部分已经下载完毕
                    }
					catch (Exception ex)
					{
                        // A failure in one entry is logged and parsing carries on with the next
                        // tag.
                        ex.printStackTrace();
                    }
					
					// nextText leaves the parser on the url end tag, so the package is attached to
					// the current city here.
					if (pullP.getEventType() == XmlPullParser.END_TAG){
						//事件类型是END_TAG,自己闭合
						if (city != null)
							city.addMap(mapInfo);					
					}
				}
				
				break;
				
			case XmlPullParser.END_TAG:
				tagName = pullP.getName();
				
				// A province joins the result at its end tag and is then cleared, so cities
				// outside any province are skipped.
				if (tagName.equals("province")) {
					if (adminSet != null)
						adminSets.add(adminSet); // 将省份添加到省份列表中
					
					adminSet = null;
				}
				else if (tagName.equals("city")) {
					if (adminSet != null)
						adminSet.addCity(city); // 将城市添加到省份的城市列表中
					
					// Clears city context so url tags outside a city are not attached and the next
					// city starts without a carried-over center.
					city = null;
					cityName = null;
					cityCenter = null;
				}
				else if (tagName.equals("url")) {
					if (city != null)
						city.addMap(mapInfo);					
				}
				
				break;
			}
			
			eventCode = pullP.next();
		}
	}
}
