/*
 * Resolves map tiles to local files and fetches missing ones in the background. requestTile builds
 * a per-zoom file path, first tries to fill it from a matching offline map, and otherwise queues a
 * TileEntry in a fixed 30-slot store that three lazily started TileDownloader threads poll. A
 * downloader claims an idle entry, retries the HTTP fetch, writes the image or a "no data"
 * placeholder, removes the entry and, on success, posts the path to the handler. The cache
 * directory and the MapView are static, so tilePath depends on a constructor having run.
 */
package com.fenvalio.android.layers;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvalio.android.model.OfflineLayer;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.TOfflineMapInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;

public final class TileCache {
  protected TileCacheStore cache = null;
  
  /**
   * Shared across instances: the constructor fills in the default only while this is empty, so a
   * path set earlier through setCachePath is kept.
   */
  private static String cachePath = "";
  private Context context = null;
  private TileDownloader downloaders[];
  private static MapView mapView = null;
  private OfflineTileSaver offlineSaver = null;
  private Date lastCleanTime;
  private Handler handler; 
  /**
   * Selects the t0–t6 host prefix for built URLs; requestTile resets it to 0 once it reaches 7.
   */
  private int hostIndex = 0;

  public TileCache(Context act, MapView mv, Handler handler) {
    this.context = act;
    mapView = mv;
    this.handler = handler;
    if (cachePath == null || cachePath.length() == 0) {
      //瓦片默认存放在本地系统目录
      cachePath = (Environment.getDataDirectory()).toString();
      cachePath += "/data/";
      cachePath += act.getPackageName();
      cachePath += "/files";
      cachePath += "/map/";
    }
    this.cache = new TileCacheStore();
    this.offlineSaver = new OfflineTileSaver();
  }
 
  /**
   * 生成瓦片存放路径
   * @param x    瓦片起始x坐标
   * @param y    瓦片起始y坐标
   * @param z    地图级别
   * @param type 地图图层类型
   * @param lyrindex 地图图层索引
   * @return     瓦片存放路径
   */
  public static String tilePath(int x, int y, int z, int type, int lyrindex) {
	// One directory per zoom level, created on demand; e.g. zoom 5 with a layer name gives
	// <cachePath>5/<name>&x=3&y=4&z=5.map, and without a name type 2, index 1 gives
	// <cachePath>5/201x=3&y=4&z=5.map.
	String dirPath = cachePath + z + '/';
    int lyrType = type * 100 + lyrindex;//无瓦片名时使用的图层标识

    File folderfile = new File(dirPath);
    if (folderfile.exists() == false)
      folderfile.mkdirs();

    //存放路径格式：z/瓦片名&x=..&y=..&z=...map
    String str = mapView.getMapConfig().findLayerName(type, lyrindex, z);
    if (str != null) {
      dirPath += str + "&";
    } else {
      dirPath += lyrType;
    }
    dirPath += "x=" + x + "&y=" + y + "&z=" + z;
    dirPath += ".map";

    return dirPath;
  }
  private static boolean fileExists(String path) {
	    File file = new File(path);
	    return file.exists();
	  }

  /**
   * 请求加载瓦片
   * @param lyrIndex  地图图层索引
   * @param type  地图图层类型
   * @param x     瓦片x坐标
   * @param y     瓦片y坐标
   * @param z     地图级别
   * @return  存放瓦片的对象
   */
  public final TileEntry requestTile(int lyrIndex, int type, int x, int y, int z) {
    String downloadUrl = null;
    TileEntry entry = null;
    String imgFile = tilePath(x, y, z, type, lyrIndex);//欲存放在本地的瓦片图片
    entry = new TileEntry();
    entry.tileX = x;
    entry.tileY = y;
    entry.path = imgFile;
  //文件不存在则读取缓存文件夹中的离线地图
    if(!fileExists(imgFile)) {
    	ArrayList<TOfflineMapInfo> list = mapView.getOfflineMaps();
    	TOfflineMapInfo offlineMapInfo = null;
		OfflineLayer tile;
    	if(list != null && list.size() != 0) {
    		for(int i=0; i<list.size(); i++) {
    			offlineMapInfo = list.get(i);
    			tile = offlineMapInfo.getTile(z-1);
    			if (tile != null && tile.minX <= x && tile.maxX >= x
    					&& tile.minY <= y && tile.maxY >= y
    					&& offlineMapInfo.getType() == type)
    				break;
    			else
    				offlineMapInfo = null;
    		}
    	}
    	if(offlineMapInfo != null) {
    		offlineSaver.save(imgFile, z, x, y, type, lyrIndex, offlineMapInfo);
		}
    }
    // Checked again because the offline saver may have just written the file.
    if (!fileExists(imgFile)) {
      //如果缓存中该瓦片还在，直接返回；否则将此瓦片加入队列，等待请求下载
      //设定重试次数为1，0：未开始；1：下载中；2：下载结束
        entry.state = 0;
        // Downloaders retry while retryCount is below 5, so starting at 1 allows up to four
        // attempts.
        entry.retryCount = 1;
        int tileX = entry.tileX;
        int tileY = entry.tileY;
        //拼接下载URL串
         if(hostIndex >= 7){
        	 hostIndex = 0;
         }
        String tilename = mapView.getMapConfig().findLayerName(type, lyrIndex, z);
        if (tilename != null) {
          String tiledir = ServiceConfig.getTileService();
          if (tiledir.contains("http")) {
            downloadUrl = tiledir+"T=";
          } else {
        	downloadUrl = "http://t"+hostIndex+tiledir;
          }
          downloadUrl += tilename + "&";
          downloadUrl += "x=" + tileX + "&y=" + tileY;
          downloadUrl += "&l=" + z;
        } else {
        	hostIndex++;
          downloadUrl = null;
        }
        // Without a layer name no URL exists, so the entry is returned with state 0 and is not
        // queued.
        if (downloadUrl == null || downloadUrl.length() == 0){
          return entry;
        }
        Date nowDate = Calendar.getInstance().getTime();
        // Starts above 30 seconds so that the first check counts as due; the cleanup below runs
        // at most once every 30 seconds.
        long delta = 30001;
        if (lastCleanTime != null)
          delta = nowDate.getTime() - lastCleanTime.getTime();
        if (delta > 30000) {
          //清理本地缓存文件
          int iPos = entry.path.lastIndexOf('/');
          String sDir = entry.path.substring(0, iPos);
          File localFile = null;
          File[] files;
        
          localFile = new File(sDir);
          files = localFile.listFiles();
          // File limit per zoom directory: 10 for levels 1–10, 40 for level 11, 100 otherwise;
          // e.g. 15 files at zoom 8 exceed 10 and trigger trimOldFiles.
          int iMax = 100;
          if (files != null) {
            switch(z) {
              case 1: 
              case 2: 
              case 3: 
              case 4: 
              case 5: 
              case 6: 
              case 7: 
              case 8: 
              case 9: 
              case 10:
                iMax = 10;
                break;
              case 11:
                iMax = 40;
                break;
            }
            if (iMax < files.length) {
              trimOldFiles(files, iMax);
            }
          }
          lastCleanTime = nowDate;
        }

        //加入队列,准备下载
        entry.url = downloadUrl;
        // Three downloader threads are created and started on the first queued request and reused
        // afterwards; this also restarts the cleanup timer.
        if (downloaders == null) {
          int downloaderNum = 3;
          downloaders = new TileDownloader[downloaderNum];
          for (int i = 0; i < downloaderNum; i++) {
            downloaders[i] = new TileDownloader(this.handler);
            downloaders[i].start();
          }
          lastCleanTime = nowDate;
        }

        // If an entry with the same URL is already queued, or all 30 slots are taken, add returns
        // false and this entry stays out of the store.
        this.cache.add(entry);
    } else {
      // The file exists, but a stored entry for it means its download is still running, so that
      // entry is returned; otherwise the tile is ready and marked state 2.
      TileEntry e = this.cache.findByPath(imgFile);
      if (e != null){
        return e;
      }
      entry.state = 2;
    }
    
    return entry;
  }
  /**
   * 清理本地缓存
   * @param files 本地缓存文件列表
   * @param max 缓存文件最大个数
   */
  private static void trimOldFiles(File[] files, int max) {
    // Deletes from the start of the listing order until max/2 remain; e.g. max 10 with 25 files
    // keeps 5 and deletes the first 20.
    int count = (max/2);
    int limit = files.length - count;

    for (int i=0; i < limit; i++) {
      new File(files[i].getAbsolutePath()).delete();
    }
  }

  /**
   * 根据文件名判断文件所属的图层
   * @param tilename
   * @return
   */
  public static int tileType(String tilename) {
    // Only the part from the last '/' is checked; "ia" and "va" are tested before "i" and "v"
    // because those single letters would also match them. Returns -1 when '/' is absent or first,
    // or no letter matches.
    int pos = tilename.lastIndexOf("/");
    if (pos > 0) {
      tilename = tilename.substring(pos);
      if (tilename.contains("ia")) {
        return 4;
      } else if (tilename.contains("i")) {
        return 1;
      } else if (tilename.contains("va")) {
        return 2;
      } else if (tilename.contains("v")) {
        return 5;
      }
    }
    return -1;
  }

  /**
   * 获取缓存目录路径
   * @return
   */
  public static String getCachePath() {
    return cachePath;
  }

  /**
   * 设置缓存路径
   */
  public static boolean setCachePath(String cachePath) {
    boolean ret = false;
    if (cachePath == null || cachePath.length() == 0) {
      return ret;// return false
    }

    File cacheDir = new File(cachePath);
    if (cacheDir.exists() && cacheDir.isDirectory()) {
      ret = true;
    } else if (cacheDir.mkdirs()) {
      ret = true;
    }
    // 如果设置失败，用默认路径
    if (ret) {
      TileCache.cachePath = new String(cachePath);
      if (!cachePath.endsWith("/") && !cachePath.endsWith("\\")) {
        TileCache.cachePath += "/";
      }
    }
    return ret;
  }  
  /**
   * 瓦片实体类
   */
  final class TileEntry {
    String path  = "";
    String url   = "";
    int retryCount = 0;
    //瓦片下载情况0：未开始；1：下载中；2：下载结束
    int state = -1;
    int tileX = -1;
    int tileY = -1;
  }
  /**
   * 下载瓦片线程
   */
  private final class TileDownloader extends Thread {
    private TileEntry currentTile;
    private Handler handler;
    private TileCache owner = TileCache.this;

    public TileDownloader(Handler h) {
      super();
      this.handler = h;
    }

    /**
     * Runs forever: claims an idle entry, tries to fetch it, then removes it from the store
     * whether or not it succeeded, sleeping 100 ms when nothing waits.
     */
    public final void run() {
      //此处使用TileHttpFetcher加载瓦片
      boolean res;
      int errCode = 0;
      Message msg;
      TileHttpFetcher getter = new TileHttpFetcher();

      while(true) {
        currentTile = owner.cache.acquireIdle();
        if (currentTile != null) {
          res = false;
          //重试计数达到5之前持续尝试下载
          while (currentTile.retryCount < 5) {
      		  try {
      			String url = currentTile.url;
      			String path = currentTile.path;
      			if (url != null && !url.equals("")) {
      			  getter.request.setURI(URI.create(url));
      			  getter.client = new DefaultHttpClient(getter.params);
      			  HttpResponse response = getter.client.execute(getter.request);
      			  InputStream content = response.getEntity().getContent();
      			  Header contentType = response.getEntity().getContentType();
      			  int layerType = tileType(path);
      			  // A 404 on a type-1 layer counts as success by writing a placeholder; writeChars
      			  // stores each character as two bytes.
      			  if (response.getStatusLine().getStatusCode() == 404 && layerType == 1) {
      			    //无数据的瓦片写入占位文件
      			    new File(path).createNewFile();
      			    RandomAccessFile file = new RandomAccessFile(path, "rw");
      			    file.writeChars("no data");
      			    file.close();
      			    getter.client = null;
      			    errCode = 0;
      			  } else if (contentType == null) {
      			    getter.client = null;
      			    errCode = -13;
      			  } else if (contentType.getValue().indexOf("image") < 0) {
      			    getter.client = null;
      			    errCode = -1;
      			  } else {
      			    // The first chunk is read before the file is created so its header can be
      			    // checked.
      			    byte[] buffer = new byte[1024];
      			    int read = content.read(buffer);
      			    if (read < 0) {
      			      getter.client = null;
      			      errCode = -1;
      			    } else {
      			      File file = new File(path);
      			      if (file.exists()) {
      			        file.delete();
      			      }
      			      file.createNewFile();
      			      //JPEG数据但不带JFIF标识时视为无数据
      			      if (layerType == 1 && buffer[0] == -1 && buffer[1] == -40
      			          && (buffer[6] != 74 || buffer[7] != 70 || buffer[8] != 73 || buffer[9] != 70)) {
      			        RandomAccessFile noDataFile = new RandomAccessFile(path, "rw");
      			        noDataFile.writeChars("no data");
      			        noDataFile.close();
      			        errCode = 0;
      			      } else {
      			        FileOutputStream stream = new FileOutputStream(file);
      			        if (read >= 0) {
      			          stream.write(buffer, 0, read);
      			          // Copies the rest of the body until read returns -1; zero-length reads
      			          // write nothing.
      			          while (read >= 0) {
      			            read = content.read(buffer);
      			            if (read > 0) {
      			              stream.write(buffer, 0, read);
      			            }
      			          }
      			          stream.close();
      			          getter.client = null;
      			          errCode = 0;
      			        } else {
      			          stream.close();
      			          getter.client = null;
      			          errCode = -1;
      			        }
      			      }
      			    }
      			  }
      			} else {
      			  errCode = -1;
      			}
                if (errCode >= 0) {
                  res = true;
                  break;
                }
        	  } catch (ClientProtocolException e) {
      	        e.printStackTrace();
      	      } catch (IOException e) {
      	        e.printStackTrace();
      	      }
            currentTile.retryCount++;
          }

          // Success notifies the handler with arg1 51 and the path as obj; the entry leaves the
          // store first, so a later requestTile for that path reports it finished.
          if (res) {
            msg = this.handler.obtainMessage();
            msg.arg1 = 51;
            msg.obj = currentTile.path;
            currentTile.state = 2;
            currentTile.retryCount = 0;
            owner.cache.remove(currentTile);
            Log.v("tile", "--remove--" + currentTile.url);
            currentTile = null;
            this.handler.sendMessage(msg);
          } 
          else {
            if (currentTile != null) {
              // 下载失败时删除可能写了一半的瓦片文件，以后再请求时重新下载
              new File(currentTile.path).delete();
              currentTile.state = 2;
              currentTile.retryCount = 0;
              owner.cache.remove(currentTile);
              currentTile = null;
            }
          }
        } 
        else {
          // Idle poll interval; an interrupt is ignored so the thread keeps running.
          try{ Thread.sleep(100); }catch(InterruptedException e){}
        }
      } 
    }
  }
  /**
   * 瓦片管理
   */
  private final class TileCacheStore {
    //最大瓦片数量
    private final int MAXCACHESIZE = 30;
    /**
     * Null slots are free; every method locks on this array because requestTile and the downloader
     * threads use it concurrently.
     */
    private TileEntry[] slots = null;

    public TileCacheStore() {
      slots = new TileEntry[MAXCACHESIZE];
    }
    /**
     * 在缓存中查找指定Path的TileEntry对象，找到返回，没找到返回null
     * 
     * @param path
     */
    final TileEntry findByPath(String path) {
      synchronized (slots) {
        int i=0;
        for (i=0;i<MAXCACHESIZE;i++) {
          if (slots[i] == null) { continue; }
          if (slots[i].path.equalsIgnoreCase(path)) {
            return slots[i];
          }
        }
      }
      return null;
    }

    /**
     * 获取第一个未开始下载的TileEntry对象，其状态置为1:下载中
     */
    final TileEntry acquireIdle() {
      synchronized (slots) {
        int i=0;
        for (i=0;i<MAXCACHESIZE;i++) {
          if (slots[i] == null) { continue; }
            // Setting state 1 inside the lock keeps two downloaders from claiming the same entry.
            if (slots[i].state == 0) {
              slots[i].state = 1;
              return slots[i];
            }
          }
      }
      return null;
    }

    /**
     * 删除指定的TileEntry
     * 
     * @param entry
     */
    final boolean remove(TileEntry entry) {
      synchronized (slots) {
        int i=0;
        for(i=0; i<MAXCACHESIZE; i++) {
          if (slots[i] == entry) {
            slots[i] = null;
            return true;
          }
        }
      }
      return false;
    }
    /**
    * 添加新瓦片到下载队列
    *
    * @param entry
    */
    final boolean add(TileEntry entry) {
      synchronized (slots) {
        int emptyPos = -1;
        //如果已存在相同瓦片在下载队列中，则直接返回;否则存入下载队列
        for(int i = 0; i < MAXCACHESIZE; ++i) {
          if (slots[i] == null) {
            if(emptyPos == -1)
              emptyPos = i;
          }
          else {
            if (slots[i].url.equals(entry.url))
              return false;
          }
        }
        if (emptyPos != -1) {
          entry.state = 0;
          slots[emptyPos] = entry;
          return true;
        }
      }
      return false;
    }
  }
}
