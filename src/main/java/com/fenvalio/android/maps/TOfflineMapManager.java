/*
 * Manages offline map packages: it loads the list of downloadable maps per region in the
 * background, finds maps already stored in the map folder, and downloads a single map at a time
 * over HTTP, resuming where it stopped. A DownloadThread writes into a ".tmp" file in the map
 * folder and records its progress in a nine-line ".dl" text file under the data folder when it
 * starts, pauses or fails. findMap and loadPausedMaps read those records back to resume.
 * currentDownload and downloadThread are shared between the caller's thread and the download
 * thread: pauseDownload clears both, and the thread checks them after each chunk.
 */
package com.fenvalio.android.maps;

import android.os.Handler;

import com.fenvalio.android.layers.MapSettings;
import com.fenvalio.android.layers.OfflineMapLoader;
import com.fenvalio.android.layers.OfflineTileSaver;
import com.fenvalio.maps.VecMapView;
import com.fenvalio.maps.OfflineMapManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The state constants are the values passed to TOfflineMapInfo.setState: startDownload sets
 * DOWNLOADING, a failed start or a paused record seen by getDownloadInfo sets PAUSE, and a
 * completed thread or a map found in the folder sets FINISHED.
 */
public class TOfflineMapManager {
	
	//下载状态
	/**
	 * 地图未下载或者下载被取消
	 */
	public static final int OFFLINEMAP_DOWNLOAD_UNDEFINE=0;
	/**
	 * 地图正在下载
	 */
	public static final int OFFLINEMAP_DOWNLOADING=1;
	/**
	 * 地图下载暂停状态
	 */
	public static final int OFFLINEMAP_DOWNLOAD_PAUSE=2;
	/**
	 * 地图下载完成状态
	 */
	public static final int OFFLINEMAP_DOWNLOAD_FINISHED=3;
	
    /**
     * One city entry of the downloadable list, with a name, center, level and its map packages;
     * startDownload takes the first of its maps whose type matches.
     */
    public static class City {
		private ArrayList<TOfflineMapInfo> maps = null;
		private String name = null;
		private GeoPoint center = null;
		private int level = 0;

		public City() {
			this.maps = new ArrayList<TOfflineMapInfo>();
		}
		
		public ArrayList<TOfflineMapInfo> getMaps()
		{
			return this.maps;
		}
		
		public final void addMap(TOfflineMapInfo info)
		{
			if(maps == null)
				maps = new ArrayList<TOfflineMapInfo>();
			maps.add(info);
		}
		
		public final void setName(String name){
			this.name = name;
		}
		
		public String getName()
		{
			return this.name;
		}
		public final void setCenter(GeoPoint point){
			this.center = point;
		}
		
		public GeoPoint getCenter()
		{
			return this.center;
		}
		
		public final void setLevel(int level)
		{
			this.level = level;
		}
		
		public int getLevel()
		{
			return this.level;
		}
		
	}

	/**
	 * A named group of cities, either the hot-city set or a province (the default type);
	 * startDownload scans the cities of every set in list order.
	 */
	public static class MapAdminSet {
		public final static int MAP_SET_TYPE_HOTCITYS = 0;
		public final static int MAP_SET_TYPE_PROVINCE = 1;

		private int type = MAP_SET_TYPE_PROVINCE;
		private ArrayList<City> citys = null;
		private String name = null;

		public MapAdminSet() {
			this.citys = new ArrayList<City>();
		}
		
		public final void addCity(City city){
			if(citys == null)
				citys = new ArrayList<City>();
			citys.add(city);
		}
		
		public ArrayList<City> getCitys(){
			return this.citys;
		}
		
		public final void setName(String name)
		{
			this.name = name;
		}
		
		public String getName()
		{
			return this.name;
		}
		
		public final void setType(int type)
		{
			this.type = type;
		}
		
		public int getType()
		{
			return this.type;
		}
	}
	
	/**
	 * Folder for finished maps and for .tmp files being downloaded; saveDownloadInfo builds each
	 * record's url from it, so a setMapPath call changes where later downloads are written.
	 */
	private String mapPath = "/sdcard/tianditu/staticmap/";
	
	/**
	 * Filled by getMapList on its worker thread and read by startDownload; while it is null or
	 * empty, startDownload fails for any map that has no paused record.
	 */
	ArrayList<MapAdminSet> mapAdminSets = null;
	/**
	 * The map now downloading, or null; volatile because the download thread clears it when it
	 * ends while the caller's thread reads it.
	 */
	private volatile TOfflineMapInfo currentDownload = null;
	private volatile DownloadThread downloadThread = null;
	OnGetMapsResult listener = null;
	
	/**
	 * Created on the constructing thread, so getMapList results are posted to that thread's
	 * Looper; the manager must be built on a thread that has one, such as the main thread.
	 */
	Handler handler = new Handler();
	
	public interface OnGetMapsResult
	{
		void onGetResult(ArrayList<MapAdminSet> data, int errCode);
	}
	
	public TOfflineMapManager(OnGetMapsResult l)
	{
		this.mapAdminSets = new ArrayList<MapAdminSet>();
		this.listener = l;
	}
	
	/**
	 * 设置离线地图存放的文件夹路径，如果目标文件夹不存在，则会创建该文件夹。<\b>
	 * 如果创建不成功，或者depath并不是文件夹，则不会保存路径信息。
	 * @param depath 离线地图存放的目标路径
	 * @return true：设置离线地图路径成功；false：路径不合法，设置失败。
	 */
	public boolean setMapPath(String depath)
	{
		if(depath == null || depath.length() == 0)
			return false;
		
		File f = new File(depath);
		// A missing folder is created with all its parents; the path is stored, and passed to
		// VecMapView, only when creation succeeds.
		if(!f.exists())
		{
			boolean success = f.mkdirs();
			if(success)
			{
			    VecMapView.setStrOfflinePath(depath);
				mapPath = depath;
			}
			return success;
		}
		else
		{
			// An existing plain file is refused and the old path kept.
			if(f.isDirectory())
			{
				mapPath = depath;
				VecMapView.setStrOfflinePath(depath);
				return true;
			}
		}
		
		return false;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	

	/**
	 * Returns at once; the list is loaded on a new thread and the listener is called later on the
	 * handler's thread with errCode -1 when no set was found, else 0. Once a list is loaded, later
	 * calls report the same list without loading again.
	 */
	public void getMapList()
	{
		Thread thread = new Thread(){
			@Override
			public final void run()
			{
				// 获取支持的城市列表
				OfflineMapLoader loader = new OfflineMapLoader(TOfflineMapManager.this);
				if(mapAdminSets == null || mapAdminSets.size() == 0)
				    mapAdminSets = loader.loadAdminSets();
				// 2.向主线程里发消息，通知数据获取结果
				handler.post(new Runnable(){

					@Override
					public final void run()
					{
						int nErr = 0;
						if(mapAdminSets == null || mapAdminSets.size() == 0)
						{
							nErr = -1;
						}
						
						if(listener != null)
							listener.onGetResult(mapAdminSets, nErr);
					}
					
				});

			}
		};
		thread.start();
	}
	
	/**
	 * 此方法不局限于支持的城市，在指定的地图存放目录里面扫描，找出所有合法的地图。<br/>
	 * 此方法可能会消耗一些时间。
	 * @return 存放地图信息的List
	 */
	public ArrayList<TOfflineMapInfo> searchLocalMaps()
	{
		// Returns null only when no folder is set; otherwise every map file in the folder plus the
		// maps known to VecMapView, as a list that may be empty.
		if (mapPath == null || mapPath.length() == 0)
			return null;
		else
			return loadLocalMaps(mapPath, null);
	}
	
	/**
	 * name is matched as a substring of each map's city, so a short name can return maps of
	 * several cities.
	 */
	public ArrayList<TOfflineMapInfo> searchLocalMaps(String name)
	{
		if (mapPath == null || mapPath.length() == 0)
			return null;
		else
			return loadLocalMaps(mapPath, name);
	}
	
	/**
	 * A paused record wins: when one exists for city and type, only its .dl record and .tmp file
	 * are deleted and finished maps stay. Otherwise every finished map of that type whose city
	 * name contains city is deleted.
	 */
	public void deleteMap(String city, int type)
	{
		if(city == null || city.length() == 0)
			return;
		if(type != 1 && type != 2)
			return;
		
		//需要判断一次如果在当前下载的话需要暂停
		if(currentDownload != null && currentDownload.getCity().equals(city) && currentDownload.getType() ==  type)
		{
			// The download is paused first so the thread stops writing into the file that is about
			// to be deleted, and marked deleted so the thread writes no record for it afterwards.
			downloadThread.deleted = true;
			pauseDownload();
		}
		
		//判断一下地图是否在未下载完成队列的...
		TOfflineMapInfo info = findMap(city, type);
		if(info != null)
		{
			// The .dl record is named from the map path under the data folder, as saveDownloadInfo
			// writes it; info.getUrl() is the .tmp file in the map folder.
			String dataPath = MapSettings.getDataPath() + "tiandituSDK/";
			String dlPath = dataPath + info.getPath() + ".dl";
			File f = new File(dlPath);
			f.delete();
			
			//把tmp也删掉
			f = new File(info.getUrl());
			f.delete();
			
			return;
		}
		
		// 可能有多个省的地图在制定目录下，我们需要先把所有地图信息获取以下再判断哪些地图需要删除

		ArrayList<TOfflineMapInfo> localMaps = searchLocalMaps(city);
		
		if(localMaps == null || localMaps.size() == 0)
			return; //目录下并无此城市地图
		
		for(int i = 0; i < localMaps.size(); i++)
		{
			TOfflineMapInfo m = localMaps.get(i);
			if(m.getType() == type)
			{
				File f = new File(m.getUrl());
				if(f.exists()) //地图存在才删除
					f.delete();
			}
		}
	}
	
	/**
	 * Returns true if this map is already downloading, and false if another map is downloading, if
	 * neither a paused record nor a listed map matches, or if the file cannot be opened. A paused
	 * record is preferred so the download resumes from its stored size.
	 */
	public boolean startDownload(String name, int type)
	{
		boolean success = false;
		
		if(currentDownload != null)
		{
			//判断如果正在下载的地图就是此地图的话不处理
			if(currentDownload.getCity().equals(name) && currentDownload.getType() == type)
			{
				return true;
			}			
		}
		else
		{
			// 先从下载文件夹里面找（可能是之前下载暂停的）
			TOfflineMapInfo info = findMap(name, type);
			
			// 如果之前未下载过，则进行查询
			if (info == null) {
				if (mapAdminSets == null || mapAdminSets.size() == 0)
					return false;
				
				// Takes the first city, across all sets, whose name is exactly equal, and in it
				// the first map of the given type; the labelled break stops both loops at that
				// match.
				outer:
				for (int i = 0; i < mapAdminSets.size(); i++) {
					ArrayList<City> cities = mapAdminSets.get(i).getCitys();
					for (int j = 0; j < cities.size(); j++) {						
						City city = cities.get(j);
						if (city.getName().equals(name)) {
						    for(int k = 0; k < city.getMaps().size(); k++)
						    {
						        TOfflineMapInfo map = city
										.getMaps().get(k);
								if (map.getType() == type) {
									info = map;
									break outer;
							    }
						    }
						}
					}
				}
			}
			
			if (info != null) 
			{
				// The record is written before the thread starts, so a crash mid-download still
				// leaves a .dl file that findMap can resume from.
				String dataPath = MapSettings.getDataPath() + "tiandituSDK/";
				// 保存下载缓存信息
				String dlPath = dataPath + info.getPath() + ".dl";
				
				//先把地图信息和版本，下载状态写入，再开始执行下载任务
				saveDownloadInfo(info);
				info.setState(TOfflineMapManager.OFFLINEMAP_DOWNLOADING);
				
				//开始下载，或从上次中断的位置继续下载
				downloadThread = new DownloadThread(info, dlPath);
				// Set before the thread starts, so a thread that ends at once still clears it.
				currentDownload = info;
				success = downloadThread.startDownload();
				// On failure the thread was never started, so the state returns to paused and no
				// download is current.
				if(!success)
				{
					currentDownload = null;
					info.setState(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_PAUSE);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * One download per instance: startDownload prepares the file and request on the caller's
	 * thread and then starts run on a new thread; pauseDownload drops the instance and the next
	 * startDownload builds a new one.
	 */
	final class DownloadThread extends Thread
	{
		/**
		 * Set by cancel or when run ends; run checks it after every chunk together with the outer
		 * downloadThread field.
		 */
		private volatile boolean cancelled = false;
		/**
		 * Set by deleteMap so that run writes no .dl record after the pause, which would otherwise
		 * list the deleted download as paused again.
		 */
		private volatile boolean deleted = false;
		private TOfflineMapInfo info = null;
		private String savePath = null;
		private RandomAccessFile file = null;
		private HttpParams params = null;
		private HttpGet req = null;
		
		public DownloadThread(TOfflineMapInfo info, String path)
		{
			super();
			this.info = info;
			this.cancelled = false;
			this.savePath = path;
		}
		
		public final synchronized boolean startDownload()
		{
			boolean ret = true;
            
			cancelled = false;
			params = new BasicHttpParams();
			
			//设置连接超时和读取超时
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			
			req = new HttpGet();
			
			try {
				// The url gains a .tmp suffix once; a resumed record already ends with .tmp and is
				// kept, so a.map becomes a.map.tmp.
				String strPath = info.getUrl();
				if(!strPath.endsWith(".tmp"))
					info.setUrl(strPath + ".tmp");
				// Opening in rw mode keeps bytes already written, and seeking to the stored size
				// makes new bytes follow them. Any failure here marks the thread cancelled and
				// returns false without starting it.
				file = new RandomAccessFile(info.getUrl(), "rw");
				file.seek(info.getDownloadedSize());
			} catch (Exception e) {
				e.printStackTrace();
				cancelled = true;
				return false;
			}
			
			// Asks the server for the rest of the file; with 4096 bytes already stored the header
			// reads bytes=4096-.
			req.addHeader("Range", "bytes=" + info.getDownloadedSize() + "-");
			// The request address is the info's name, which saveDownloadInfo stores on the
			// record's seventh line.
			URI uri = URI.create(info.getName());
			req.setURI(uri);
			
			super.start();
			
			return ret;
		}
		
		
		public final void cancel()
		{
			cancelled = true;
		}
		
		@Override
		public final void run()
		{
			
			// startPos counts the bytes in the file and is what a pause or an error saves, so it
			// must be advanced after each write.
			int startPos = info.getDownloadedSize();
			
			HttpClient httpClient = new DefaultHttpClient(params);
			
			try {

				HttpResponse resp = httpClient.execute(req);
				
				// 只处理200和206的响应，其他响应（如已下载完整时的416）同出错一样结束
				if(resp.getStatusLine().getStatusCode() != 200
						&& resp.getStatusLine().getStatusCode() != 206)
				{
					throw new IOException(resp.getStatusLine().toString());
				}
				
				// The offset is read back from the request's own Range header, the only one added
				// in startDownload: for bytes=4096- the text between = and - gives 4096.
				Header[] headers = req.getAllHeaders();
				
				String contentRange = headers[0].getValue();
				
				String start = contentRange.substring(contentRange.indexOf("=")+1, contentRange.indexOf("-"));
				
				startPos = Integer.parseInt(start);
				
				// 服务器不支持Range而返回整个文件时，从头写起
				if(resp.getStatusLine().getStatusCode() == 200)
				{
					// A 200 reply carries the whole file, so both the count and the write position
					// restart at zero.
					startPos = 0;
					file.seek(0);
				}
				
				HttpEntity entity = resp.getEntity();
				InputStream input = entity.getContent();
				int len = 0;

				// 2. 开始写数据
				
				byte[] buffer = new byte[1024];
				
				// Stops at end of stream, when pauseDownload has cleared the outer field, or once
				// cancel was called; the downloaded size is updated after each chunk of up to 1024
				// bytes so getDownloadInfo can show progress.
				while((len = input.read(buffer)) != -1 && (downloadThread != null) && !cancelled)
				{
					file.write(buffer, 0, len);
					startPos = startPos + len;
					info.setDownloadedSize(startPos);
				}
				
				// 3. 关闭文件，如果未下载完整，更新下载缓存文件
				if(file != null)
					file.close();
				
				// Leaving the loop without a pause counts as complete: the .dl record is removed,
				// the size is set to the total and the .tmp file is renamed to its final name.
				if( downloadThread != null && !cancelled) //如果还没点击过停止按钮
				{
				    // 4. 下载完成，删除下载缓存文件
				    File f = new File(savePath);
				    f.delete();
				    
				    info.setDownloadedSize(info.getSize());
				    
				    String url = info.getUrl();
				    // Drops the four-character .tmp suffix, so a.map.tmp becomes a.map.
				    String tmpFile = url.substring(0, url.length()-4);
				    
				    f = new File(info.getUrl());
				    f.renameTo(new File(tmpFile));
				    info.setUrl(tmpFile);
				    info.setState(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED);
				}
				else
				{
					// A paused run saves its position so a later startDownload resumes there.
					info.setDownloadedSize(startPos);
					if(!deleted)
						saveDownloadInfo(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 出错时同样关闭文件，并记下已下载的位置，以便继续下载
				try {
					file.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				info.setDownloadedSize(startPos);
				if(!deleted)
					saveDownloadInfo(info);
			}
			
			// Runs on every exit, a status other than 200 or 206 included. A newer download that
			// started meanwhile stays current.
			cancelled = true;
			if(currentDownload == info)
				currentDownload = null;
		}
	}
	
	/**
	 * Only signals the thread and returns without waiting; the thread closes its file and writes
	 * its .dl record once it sees the flag, so a record read right after may still hold the older
	 * size.
	 */
	public void pauseDownload()
	{
		if(downloadThread != null)
		{
			downloadThread.cancel();
			downloadThread = null;
		}
		currentDownload = null;
	}
	
	/**
	 * 获取指定地图的下载状态
	 * 
	 * @param name 城市名字（如北京）
	 * @param type 类型
	 * @see TOfflineTile.MAP_TYPE_MAP
	 * @see TOfflineTile.MAP_TYPE_SATELLITE
	 * @return TOfflineMapInfo	
	 * 			null:未下载/下载被取消；
	 * 			返回TOfflineMapInfo实例,state字段为下载状态
	 * @see TOfflineMapManager.OFFLINEMAP_DOWNLOADING
	 * @see TOfflineMapManager.OFFLINEMAP_DOWNLOAD_PAUSE
	 * @see TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED
	 */
	public TOfflineMapInfo getDownloadInfo(String name, int type)
	{
		// Checks in order the running download, then a paused record, then a finished map in the
		// folder; returns null when none matches.
		TOfflineMapInfo info = null;
		
		if(currentDownload != null && this.currentDownload.getCity().equals(name) && currentDownload.getType() == type)
			info = this.currentDownload;
		else
		{
			info = findMap(name, type);
			
			if(info != null)
			{
				// Any map with a .dl record that is not the running one is reported as paused.
				info.setState(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_PAUSE);
			}
			else
			{
				// Local maps match the city by substring, and the first one of the given type is
				// taken as finished at its full size.
				ArrayList<TOfflineMapInfo> maps = searchLocalMaps(name);
				if(maps != null)
				{
					for(int i = 0; i < maps.size(); i++)
					{
						if(maps.get(i).getType() == type)
						{
							// 本地已有的地图即已下载完成
							info = maps.get(i);
							info.setState(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED);
							info.setDownloadedSize(info.getSize());
							break;
						}
					}
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Returns null rather than an empty list when no record exists. The running map's record is
	 * also on disk, so the first entry equal to it is removed.
	 */
	public ArrayList<TOfflineMapInfo> getPausedMaps()
	{
		ArrayList<TOfflineMapInfo> maps = loadPausedMaps();
		
		if(maps == null || maps.size() == 0)
			return null;
		
		if(currentDownload != null)
		{
			//防止之前的未更新注意除去正在下载的
			for(int i = 0; i < maps.size(); i++)
			{
				if(maps.get(i).equals(currentDownload))
				{
					maps.remove(i);
					break;
				}
			}
		}
		
		return maps;
	}
	
	/**
	 * Scans the folder for ".map" files, newest index first, keeping only the first file per path
	 * and matching city by substring. Maps from VecMapView are appended, named by their city and
	 * filtered the same way, with no duplicate check.
	 */
	private static ArrayList<TOfflineMapInfo> loadLocalMaps(String path, String city)
	{

		// Folder maps come first in the result, then maps listed by VecMapView.
		ArrayList<TOfflineMapInfo> maps = new ArrayList<TOfflineMapInfo>();
		
		OfflineTileSaver saver = new OfflineTileSaver();
		
		File committedDir = new File(path);
		if(committedDir.isDirectory())
		{
			File mapFiles[] = committedDir.listFiles();
			// Walks the listing from its last entry to its first; since containsMap keeps the
			// first info seen for each path, a duplicate nearer the end of the listing wins.
			for(int i = mapFiles.length; i > 0; i--)
			{
				String pathName = mapFiles[i-1].getAbsolutePath();
				if(pathName.endsWith(".map"))
				{
					TOfflineMapInfo info = saver.readMapInfo(pathName);
					if(info != null && !containsMap(maps, info) && ofCity(info.getCity(), city))
						maps.add(info);
				}
			}
		}
		
		//获取离线地图
		
        VecMapView.GetOffLinemap();
		
		if (VecMapView.getVecOffLineMap() != null) {
			OfflineMapManager.OfflineMapInfo[] offLineMapInfo = VecMapView
					.getVecOffLineMap().maps;

			if (offLineMapInfo != null) {
				// get tdtinfo
				TOfflineMapInfo tdtinfo ;
				for (int i = 0; i < offLineMapInfo.length; i++) {
					if (!ofCity(offLineMapInfo[i].name, city))
						continue;
                    // Each VecMapView map uses its name as both city and path, and is given type 2
                    // and levels 18 and 11.
                    tdtinfo = new TOfflineMapInfo();
					tdtinfo.setCity(offLineMapInfo[i].name);
					tdtinfo.setPath(offLineMapInfo[i].name);
					tdtinfo.setUrl(offLineMapInfo[i].filePath);
					tdtinfo.setType(2);
					if (offLineMapInfo[i].center != null) {
						// Center coordinates are multiplied by one million and truncated to ints,
						// so 2.5 becomes 2500000.
						tdtinfo.setCenter(new GeoPoint(
								(int) (offLineMapInfo[i].center.x * 1E6),
								(int) (offLineMapInfo[i].center.y * 1E6)));
					}
					
					
					tdtinfo.setLevels(18, 11);
					tdtinfo.setSize(offLineMapInfo[i].fileSize);
					
					maps.add(tdtinfo);
				}
			}

		}
		
		return maps;
	}
	
	/** True when no city is asked for, or the map's city name holds it. */
	private static boolean ofCity(String mapCity, String city)
	{
		// Matching is a case-sensitive substring test, so a search for a short name also matches
		// longer city names that contain it.
		return city == null || city.length() == 0 || (mapCity != null && mapCity.contains(city));
	}
	
	/**
	 * Two maps count as the same when their path strings are equal, whatever their type or city.
	 */
	private static boolean containsMap(ArrayList<TOfflineMapInfo> maps, TOfflineMapInfo mapInfo)
	{

		boolean ret = false;
		if(maps == null || maps.size() == 0)
			return ret;
		int count = maps.size();
		for(int i = 0; i < count; i++)
		{
			if(maps.get(i).getPath().equals(mapInfo.getPath()))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Looks only at paused .dl records, not at finished maps, and re-reads them all on each call;
	 * city must equal the record's city exactly.
	 */
	private static TOfflineMapInfo findMap(String city, int type)
	{
		
		TOfflineMapInfo maps = null;

		ArrayList<TOfflineMapInfo> pausedMaps = loadPausedMaps();
		if(pausedMaps != null)
		{
			for(int i = 0; i < pausedMaps.size(); i++)
			{
				TOfflineMapInfo info = pausedMaps.get(i);
				if(info.getCity().equals(city) && info.getType() == type)
				{
					maps = info;
					break;
				}
			}
		}
		return maps;
	}
	
	/**
	 * Reads every .map.dl record under the data folder, creating the folder if it is missing;
	 * records that fail to parse are dropped. Returns null, not an empty list, when none are
	 * found, so callers test for null.
	 */
	private static ArrayList<TOfflineMapInfo> loadPausedMaps()
	{
		String dataPath = MapSettings.getDataPath() + "tiandituSDK/";
		
		File currentdir = new File(dataPath);
		if(!currentdir.exists() || !currentdir.isDirectory())
			currentdir.mkdirs();
		
		ArrayList<TOfflineMapInfo> maps = new ArrayList<TOfflineMapInfo>();
		
		File committedDir = new File(dataPath);
		File currentFiles[] = committedDir.listFiles();
		
		for(int i = 0; i < currentFiles.length; i++)
		{
			if(currentFiles[i].isFile())
			{
				String pathName = currentFiles[i].getName();
				if(pathName.endsWith(".map.dl"))
				{
					TOfflineMapInfo info = readDownloadInfo(currentFiles[i].getAbsolutePath());
					if(info != null)
						maps.add(info);
				}
			}
		}
		
		if(maps.size() == 0)
			return null;
		
		return maps;
	}
	
	/**
	 * 每次下载的时候都要更新书签记录
	 * @param currentInfo
	 */
	private void saveDownloadInfo(TOfflineMapInfo currentInfo)
	{
		// Rewrites the record whole: the old file is deleted, then nine GBK lines are written in
		// the order readDownloadInfo expects: city, type, version, url, downloaded size, total
		// size, name, center or a blank line, path.
		String dataPath = MapSettings.getDataPath() + "tiandituSDK/";
		
		// 保存下载缓存信息
		String dlPath = dataPath + currentInfo.getPath() + ".dl";
		// The stored url always points at the .tmp file in the current map folder, whatever
		// info.getUrl() holds.
		String url = mapPath + currentInfo.getPath() + ".tmp"; //实际存放在地图目录下
		
		FileOutputStream ostream;
		OutputStreamWriter outer = null;
		try {
			new File(dlPath).delete();
			ostream = new FileOutputStream(dlPath);
			outer = new OutputStreamWriter(ostream, "GBK");
			BufferedWriter writer = new BufferedWriter(outer);
			
			writer.write(currentInfo.getCity() + "\n");
			
			writer.write(Integer.toString(currentInfo.getType()) + "\n");
			writer.write(Integer.toString(currentInfo.getVersion()) + "\n");
			writer.write(url + "\n");
			writer.write(Integer.toString(currentInfo.getDownloadedSize()) + "\n");
			
			writer.write(Integer.toString(currentInfo.getSize()) + "\n");
			writer.write(currentInfo.getName() + "\n");
			
			GeoPoint point = currentInfo.getCenter();
			if(point != null)
				writer.write(point.toString() + "\n");
			else
				writer.write("\n");
			
			//最后写入地图tag
			writer.write(currentInfo.getPath() + "\n");
		
			writer.close();
			ostream.close();
			
		} catch (Exception e) {
			// Write errors are only printed; the download goes on without an up-to-date record.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when a numeric line is missing or not a number, so loadPausedMaps skips a
	 * truncated record.
	 */
	private static TOfflineMapInfo readDownloadInfo(String filePath)
	{
		TOfflineMapInfo info = new TOfflineMapInfo();
		FileInputStream fis;
		BufferedReader br = null;
		
		try {
			fis = new FileInputStream(filePath);
			InputStreamReader reader = new InputStreamReader(fis, "GBK");
			br = new BufferedReader(reader);
			
			info.setCity(br.readLine());
			
			String line = br.readLine();
			info.setType(Integer.parseInt(line));
			line = br.readLine();
			info.setVersion(Integer.parseInt(line));
			line = br.readLine();
			info.setUrl(line);
			
			line = br.readLine();
			info.setDownloadedSize(Integer.parseInt(line));
			line = br.readLine();
			info.setSize(Integer.parseInt(line));
			line = br.readLine();
			info.setName(line);
			line = br.readLine();
			
			//读取地图中心点，没有则不设置
			if(line != null && line.length() != 0)
			{
				// The center line is split on a comma; its second field becomes GeoPoint's first
				// argument and its first field the second, which must match the order
				// GeoPoint.toString writes.
				String name[] = line.split(",");
				GeoPoint point = new GeoPoint(Integer.parseInt(name[1]), Integer.parseInt(name[0]));
				info.setCenter(point);
			}
			line = br.readLine();
			info.setPath(line);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			br.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return info;
	}
	

}
