/*
 * Loads a layer configuration XML into a list of map-type groups and answers lookups on it. The
 * constructor first parses the bundled asset copy, then starts a thread that downloads a newer
 * copy into the app's files directory and parses that; both go through the same handler. Each
 * group holds place names and a per-level grid of MarkerInfo layers, and every parsed layer is
 * also collected, skipping equal ones, in a flat list used for lookup by title. Getters scan the
 * groups linearly by typeId or name, while a separate caller-supplied place-name array backs
 * hasName.
 */
package com.fenvalio.android.layers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.fenvalio.android.model.MarkerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

/**
 * 图层管理类
 */
public final class LayerManager {
    /**
     * 图层组类
     */
    public static final class MapType {
    	/**
    	 * Taken from attribute 0 of the MapType element.
    	 */
    	public String name = null;
    	/**
    	 * Filled from the comma-separated attribute 4, with 地名 entries left out.
    	 */
    	public ArrayList<String>names = new ArrayList<String>(); // 地名，可能多个
    	public int typeId = 0;
    	/**
    	 * minLevel and maxLevel bound the levels this group covers; layerGrid row 0 belongs to
    	 * minLevel.
    	 */
    	public int minLevel = 0;
    	public int maxLevel = 0;
    	/**
    	 * One row per level from minLevel to maxLevel, each sized by its Level element's second
    	 * attribute and filled in document order.
    	 */
    	public MarkerInfo[][] layerGrid = null;
    }
    
    private ArrayList<MapType> mapTypes = null; // 图层组列表
    /**
     * Only appended to, never cleared, so layers from the asset parse remain after a downloaded
     * file is parsed.
     */
    private ArrayList<MarkerInfo> layers = null; // 图层类型表
    private String cachePath = null;
    private final String layersUrl = ServiceConfig.getLayerService();
    /**
     * Set once a parse finishes without exception; only getAllMapTypeNames checks it.
     */
    private boolean loaded = false;
    private Context context = null;
    private String[] names = null; // 地名列表
    
    public LayerManager(Context context) {
    	this.context = context;
    	
    	// Cache directory: the system data directory followed by /data/<package>/files/tianditu/.
    	cachePath = Environment.getDataDirectory().toString();
    	cachePath += "/data/";
    	cachePath += context.getPackageName();
    	cachePath += "/files/tianditu/";

    	mapTypes = new ArrayList<MapType>();
    	layers = new ArrayList<MarkerInfo>();
    	
    	loaded = false;
    	
    	// 先从assets文件夹中读取图层配置文件
    	Message msg = handler.obtainMessage();
    	// A null obj tells handleMessage to read layers.xml from assets; dispatchMessage calls
    	// handleMessage directly on this thread, so the bundled config is parsed before the
    	// constructor returns. The handler field initializer has already run at this point.
    	msg.what = 1;
    	msg.obj = null; 
    	handler.dispatchMessage(msg);

    	// 然后再从服务器上下载最新的图层配置文件
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
		    	// Both the connect wait and the read wait are capped at 20 seconds.
		    	BasicHttpParams httpParams = new BasicHttpParams();
		    	HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		    	HttpConnectionParams.setSoTimeout(httpParams, 20000);
		    	
		    	HttpGet httpRequest = new HttpGet();
		    	
		    	File dir = new File(cachePath);
		    	if (!dir.exists())
		    		dir.mkdirs(); // 如果文件夹不存在，则创建
		    	
		    	HttpClient hc = new DefaultHttpClient(httpParams);
		    	
		    	// With no layer service URL the thread ends and the asset-loaded groups stay in
		    	// use.
		    	if (layersUrl != null && layersUrl.equals("") == false) {
		    		// 图层服务地址不为空，则下载图层配置文件
		    		httpRequest.setURI(URI.create(layersUrl));
		    		try {
		    			HttpResponse hr = hc.execute(httpRequest);
			    		
			    		// Only 200 or 206 responses that carry a content type are saved; any other
			    		// outcome, including an IOException, returns early without reparsing.
			    		if (hr.getStatusLine().getStatusCode() == 200 || hr.getStatusLine().getStatusCode() == 206) {
			    			InputStream in = hr.getEntity().getContent();
			    			if (hr.getEntity().getContentType() != null) {
			    				// Copies the response body into layers.xml in the cache directory,
			    				// 1 KB at a time, until read returns -1.
			    				RandomAccessFile outputStream = new RandomAccessFile(cachePath + "layers.xml", "rw");
			    				byte buf[] = new byte[1024];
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
			    				return;
			    			}
			    		}
			    		else {
			    			return;
			    		}
		    		} catch (IOException e) {
		    			return;
		    		}
			    	
			    	// The saved file goes through the same parse as the asset; dispatchMessage
			    	// runs it on this background thread.
			    	Message msg = handler.obtainMessage();
			    	msg.what = 1;
			    	msg.obj = cachePath + "layers.xml";
			    	handler.dispatchMessage(msg);
		    	}
			}
    	});
    	thread.start();
    }
    
    // 消息处理
    Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// A null path selects the asset; any string is opened as a file path.
					String path = (String)msg.obj;
					ArrayList<MapType> list = new ArrayList<MapType>();
				
					InputStream in = null;
					AssetManager asset = context.getAssets(); 
					
					// 仅在未指定路径时读取assets中的配置文件
					if (path == null)
						in = asset.open("layers.xml");
					else
						in = new FileInputStream(path);
					
					XmlPullParser pullP = Xml.newPullParser();
					pullP.setInput(in,"UTF-8");
					int eventType = pullP.getEventType();
					// Walks the whole document and hands each MapType start tag to parseMapType,
					// which consumes that element up to its end tag.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if (pullP.getName().equals("MapType")) {
								// 添加图层组
								MapType mapType = parseMapType(pullP);
								if (mapType != null)
									list.add(mapType);
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						}
						eventType = pullP.next();
					}
					in.close();
				
					// Groups are replaced only when at least one was parsed, so an empty file
					// keeps the previous list; an exception skips both the replacement and setting
					// loaded.
					if (list.size() > 0) {
						mapTypes.clear();
						mapTypes.addAll(list);
					}
					
					loaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
    };
    
    /**
     * 获取所有的图层组名称
     */
    public final String[] getAllMapTypeNames() {
    	// Null until a parse has succeeded; afterwards the group names in file order.
    	if (loaded) {
        	String array[] = new String[mapTypes.size()];
        	for (int i=0; i<mapTypes.size(); i++) {
        		array[i] = mapTypes.get(i).name;
        	}
        	
        	return array;    		
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * 根据图层组的typeId获取地名名称
     */
    public final String[] getNamesByType(int typeId) {
    	if (mapTypes != null)
    	{
	    	for (int i=0; i<mapTypes.size(); i++) {
	    		MapType mapType = mapTypes.get(i);
	    		
	    		if (mapType.typeId == typeId)
	    		{
	    			// A matching group without place names yields null, the same as an unknown
	    			// typeId; only the first group with this typeId is checked for names.
	    			if (mapType.names != null && mapType.names.size() != 0)
	    			{
				    	String array[] = new String[mapType.names.size()];
				    	
				    	for (int k=0; k<array.length; k++) {
				    		array[k] = mapType.names.get(k);
				    	}
				    	
				    	return array;
	    			}
	    		}
	    	}
	    	
	    	return null;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * 根据级别和图层组可以获取所有图层
     */
    public final MarkerInfo[] getLayersOf(int typeId, int level) {
    	if (mapTypes != null)
    	{		
    		for (int i=0; i<mapTypes.size(); i++) {
    			// level must lie between the group's minLevel and maxLevel, since the row is level
    			// - minLevel; e.g. level 5 in a group starting at 3 reads row 2.
    			if (mapTypes.get(i).typeId == typeId)
    				return mapTypes.get(i).layerGrid[level - mapTypes.get(i).minLevel];
    		}
    		
    		return null;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * 根据图层名称获取图层id
     */
    public final int getLayerIdByName(String layerName) {
    	// Linear search by title over every layer parsed so far; -1 when none match.
    	for (int i=0; i<layers.size(); i++) {
    		MarkerInfo info = layers.get(i);
    		
    		if (info.getTitle().equals(layerName))
    			return info.getType();
    	}
    	
    	return -1;
    }
    
    /**
     * 根据图层组名称获取图层组的id
     * @param name {String}图层组名称
     * @return {int}若为-1，则说明找不到
     */
    public final int getMapTypeIdByName(String name) {
    	// Returns 0 when there are no groups and -1 when groups exist but none has this name.
    	if (mapTypes != null && mapTypes.size() != 0) {
	    	for (int i=0; i<mapTypes.size(); i++) {
	        	MapType mapType = mapTypes.get(i);
	        	
	        	if (mapType.name.equals(name))
	        		return mapType.typeId;
	        }
	    	
	    	return -1;
    	}
    	else
    		return 0;
    }
    
    /**
     * 根据图层组id，获取最小级别
     */
    public final int getMinLevel(int typeId)
    {
    	// 0 is returned both for an unknown typeId and for an empty list.
    	if (mapTypes != null && mapTypes.size() != 0) {
	    	for (int i=0; i<mapTypes.size(); i++) {
	    		MapType mapType = mapTypes.get(i);
	    		
	    		if (mapType.typeId == typeId)
	    			return mapType.minLevel;
	    	}
	    	
	    	return 0;
    	}
    	else
    		return 0;
    }
    
    /**
     * 根据图层组id，获取最大级别
     */
    public final int getMaxLevel(int typeId) {
    	// As with getMinLevel, 0 covers both an unknown typeId and an empty list.
    	if (mapTypes != null && mapTypes.size() != 0) {
	    	for (int i=0; i<mapTypes.size(); i++) {
	    		MapType mapType = mapTypes.get(i);
	    		
	    		if (mapType.typeId == typeId)
	    			return mapType.maxLevel;
	    	}
	    	
	    	return 0;
    	}
    	else
    		return 0;
    }
    
    /**
     * 在指定图层组和指定级别中查找层名称
     */
    public final String findLayerName(int typeId, int layerId, int level)
    {
    	if (mapTypes != null) {
	    	MapType mapType = null;
	    	
	    	for (int i=0; i<mapTypes.size(); i++) {
	    		if (mapTypes.get(i).typeId == typeId) {
	    			mapType = mapTypes.get(i);
	    			break;
	    		}
	    	}
	    	
	    	if (mapType == null)
	    		return null;

	    	// Out-of-range levels return null before layerGrid is indexed.
	    	if (level > mapType.maxLevel || level < mapType.minLevel)
	    		return null;
	    	
	    	for (int i=0; i<mapType.layerGrid[level - mapType.minLevel].length; i++) {
	    		MarkerInfo info = mapType.layerGrid[level - mapType.minLevel][i];
	    		
	    		// Slots stay null when a level declares more layers than it lists.
	    		if (info == null)
	    			continue;
	    		
	    		// Only entries with zoom level 0 qualify; the name returned is the description
	    		// taken from the Layer element text.
	    		if (info.getType() == layerId && info.getZoomLevel() == 0) {
	    			return mapType.layerGrid[level - mapType.minLevel][i].getDescription();
	    		}
	    	}
	    	
	    	return null;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    // 从xml中解析出图层组信息
    private MapType parseMapType(XmlPullParser p) throws Exception
    {
    	// Expects the parser on a MapType start tag and returns at the matching end tag, leaving
    	// the caller's loop to step past it. Attributes are read by position, not by name, so the
    	// XML must keep this order.
    	MapType mapType = new MapType();
    	
    	// 获取图层组名称
    	mapType.name = String.copyValueOf(p.getAttributeValue(0).toCharArray());
    	
    	// 获取图层组id
    	mapType.typeId = Integer.parseInt(p.getAttributeValue(1));
    	
    	// 获取最小级别
    	mapType.minLevel = Integer.parseInt(p.getAttributeValue(2));
    	
    	// 获取最大级别
    	mapType.maxLevel = Integer.parseInt(p.getAttributeValue(3));
    	
    	// 获取地名，可能多个
    	String names = p.getAttributeValue(4);
    	if (names != null)
    	{
    		// Splits on commas and drops 地名 pieces, e.g. "A,地名,B" adds A then B; an empty piece
    		// after a final comma is not added.
    		while (names.contains(","))
    		{
    			String name = names.substring(0, names.indexOf(","));
    			if (!name.equals("地名"))
    				mapType.names.add(name);
    			
    			names = names.substring(names.indexOf(",") + 1);
    		}
    		
    		if (names.length() != 0 && !names.equals("地名"))
    			mapType.names.add(names);
    	}
    	
    	// 生成存放图层信息的数组
    	mapType.layerGrid = new MarkerInfo[mapType.maxLevel - mapType.minLevel + 1][];
    	
    	int eventCode = XmlPullParser.START_DOCUMENT;
    	String tagName = null;
    	
    	// level is the current layerGrid row and advances at each Level end tag; layerCount is the
    	// next free slot in that row.
    	int level = 0;
    	int layerCount = 0;
    	
    	MarkerInfo info = null;
    	
		// The loop starts on the MapType start tag itself, which matches neither Level nor Layer.
		eventCode = p.getEventType();			
		while (eventCode != XmlPullParser.END_DOCUMENT)
		{
			switch (eventCode)
			{
			case XmlPullParser.START_DOCUMENT:
				break;
				
			case XmlPullParser.START_TAG:
				tagName = p.getName();
				if (tagName.equals("Level"))
				{
					// 图层组下设子级别
					// 获取该图层组中某一级下的图层数
					layerCount = Integer.parseInt(p.getAttributeValue(1));
					// The Level element's second attribute sizes this row; its first attribute is
					// not read.
					mapType.layerGrid[level] = new MarkerInfo[layerCount];
					
					if (p.getEventType() == XmlPullParser.END_TAG)
					{
						//事件类型是END_TAG,自己闭合
						level++;
						layerCount = 0;
					}
					else
					{
						layerCount = 0;
					}
				}
				else if (tagName.equals("Layer"))
				{
					info = new MarkerInfo();
					
					// Layer attributes by position: 0 zoom level, 1 layer id, 2 title.
					int zoomLevel = Integer.parseInt(p.getAttributeValue(0));
					int layerId = Integer.parseInt(p.getAttributeValue(1));
					String title = p.getAttributeValue(2);
					info.setZoomLevel(zoomLevel);
					info.setType(layerId);
					info.setTitle(title);
					
					// 获取标注信息
					String mark = p.nextText().trim();
					// Text of the form "type,density" keeps only the part before the first comma,
					// e.g. "poi,5" gives the description "poi".
					if (mark.contains(","))
					{
						String type = mark.substring(0, mark.indexOf(","));
						String density = mark.substring(mark.indexOf(",") + 1);
						
						info.setDescription(type);
						mark = type;
					}
					info.setDescription(mark);
					
					// Adds the layer to the flat list unless an equal MarkerInfo, by
					// MarkerInfo.equals, is already there.
					int i = 0;
					for (i=0; i<layers.size(); i++) {
						if (layers.get(i).equals(info)) {
							break;
						}
					}
					
					if (i == layers.size()) {
						layers.add(info);
					}
					
					// nextText leaves the parser on the Layer end tag, so the layer is stored in
					// the current row here and layerCount advances.
					if (p.getEventType() == XmlPullParser.END_TAG){
						//事件类型是END_TAG,自己闭合
						mapType.layerGrid[level][layerCount] = info;
						layerCount++;					
					}
				}
				break;
				
			case XmlPullParser.END_TAG:
				tagName = p.getName();
				
				if (tagName.equals("Level"))
				{
					// The next Level's layers go into the following row.
					level++;
				}
				else if (tagName.equals("Layer"))
				{
					mapType.layerGrid[level][layerCount] = info;
					layerCount++;					
				}
				else if (tagName.equals("MapType"))
				{
					// Returning here leaves any later MapType siblings for the caller's loop.
					return mapType;
				}
				
				break;
			}
			
			eventCode = p.next();
		}
    	
		return mapType;
    }

    /**
     * 设置地名信息
     */
    public final void setNames(String[] array) {
    	// Arrays of 20 or more entries are ignored and the previous names are kept.
    	if (array != null && array.length >= 20)
    			return;
    	
    	if (array == null || array.length == 0) {
    		names = null;
    		return;
    	}

    	names = new String[array.length];
    	// Copies entries up to the first null or empty one, leaving later slots null, e.g.
    	// {"A","","B"} gives {"A", null, null}.
    	for (int i=0,k=0; i<names.length; i++) {
    		if (array[i] == null || array[i].length() == 0)
    			break;
    		
    		names[k] = new String(array[i]);
    		k++;
    	}
    }

    /**
     * 获取地名信息
     */
    public final String[] getNames() {
    	// The stored array itself, or null.
    	return names;
    }
    
    /**
     * 判断是否拥有指定名称的地名信息列表
     */
    public final boolean hasName(String name) {
    	if (name == null || name.length() == 0)
    		return false;

    	// 背景始终视为存在
    	if (name.equals("背景"))
    		return true;
    	
    	if (names == null || names.length == 0)
    		return false;

    	// Exact match; null slots left by setNames never match.
    	for (int i=0; i<names.length; i++) {
        	if (name.equals(names[i]))
        		return true;
        }

    	return false;
    }
}
