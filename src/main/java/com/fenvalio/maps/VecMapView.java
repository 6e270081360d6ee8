/*
 * Hosts the native map engine in an Android view. InitMapView creates the bitmap and callback,
 * resolves storage paths, copies density-specific style assets, starts the engine and then runs a
 * periodic header test on a timer. The engine draws into m_map and the callback's label bitmap,
 * and onDraw asks it to redraw and then composites both. A Handler made in initMessageHandle
 * receives download results (message 4), repaint requests and the timer's header test, so the
 * engine calls they trigger run on the handler's thread. Level, centre, rotation and coordinate
 * conversion are thin wrappers over AndroidJni, with public levels one higher than the engine's.
 */
package com.fenvalio.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 地图控件
 */
public class VecMapView extends View implements View.OnTouchListener{
	public static mapCallbackNDK	g_callbackNDK;
	public  Bitmap			m_map;
	public String			m_strAppPath;
	static  OfflineMapManager  m_offLineMap;
	
	/**
	 * Static and shared by all instances; it must end with a separator, since file names are
	 * appended to it directly.
	 */
	private static String m_strOfflinePath =  "/sdcard/tianditu/staticmap/";
	/**
	 * Minimum size for a file to count as an offline map; IsVecOfflineMap also reads up to 4096
	 * bytes beyond it.
	 */
	private static int VAL_CHECK_CNT = 4096 * 4;
	private  TimerTask		mgetmapHeaderTask;
	
	private View m_mapView;
	Context m_context;
	private Handler		m_Handler	= null;
	
	static final int VOS_WM_LBUTTONDOWN    = 3;
	static final int VOS_WM_LBUTTONUP  = 4;
	static final int VOS_WM_MOUSEMOVE  = 5;
	public static final int WM_MESSAGEPROC = 100;
	public static final int WM_INVALIDE_MAP = 101;
	static final int WM_TEST_MAPHEADER = 102;
	
	public static final int MIN_VEC_SCAL=11;//低于此级别不设置矢量地图级别
	private Timer	mgetheaderTimer		= new Timer();
	public VecMapView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		this.m_context = context;
	}
	
	public  VecMapView(Context context, View v)
	{
		super(context);	
		this.m_mapView = v;
		this.m_context = context;
	}
	
	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	//初始化视图
	public void InitMapView(Context context, int screenWidth, int screenHeight)
	{				
		this.setClickable(true);
		this.setOnTouchListener(this);
		m_context = context;
		initMessageHandle();
		// The engine renders into this RGB_565 bitmap, and its size fixes the drawing area until
		// OnSizeChange replaces it.
		m_map = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);  
		// The callback is built after initMessageHandle, so it receives a non-null handler.
		g_callbackNDK = new mapCallbackNDK(screenWidth, screenHeight, m_Handler, context);
		
		// This value is replaced in both branches below.
		m_strAppPath = Environment.getExternalStorageDirectory().getPath() + "Resource/";	
		
		// Uses the external storage root when it is mounted, and otherwise the app's private files
		// directory on the data partition.
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			this.m_strAppPath=Environment.getExternalStorageDirectory().toString();
		} else {
			m_strAppPath = Environment.getDataDirectory().toString();
			 m_strAppPath += "/data/";
			 m_strAppPath += context.getPackageName();
			 m_strAppPath += "/files";
		}
		String strOffLineMapPath = m_strAppPath + "/tianditu/TdtMap/Map";
		m_strAppPath = m_strAppPath + "/tianditu/TdtMap/";
		
		File  file = new File(m_strAppPath+"Map");
		if (!file.exists()) {
			boolean isfile =file.mkdirs();
			if(!isfile){
				Log.v("SDK","make map dir false");
			}
		
		}
		 
		// Styles are copied into the MapStyle folder under m_strAppPath before InitMapEngine is
		// given that path, and the callback and bitmap are registered before the engine starts.
		ExtractStyleToSd(context);
		AndroidJni.initcallback(g_callbackNDK, m_map);
		AndroidJni.InitMapEngine(m_strAppPath, strOffLineMapPath, m_strOfflinePath, screenWidth, screenHeight);
		
		
		//注意：设置地图的显示密度
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);	
		// Density and icon size are set after initialization and before the first DrawMap.
		AndroidJni.SetScreenScale(dm.density);
		//设置图标的大小
		AndroidJni.SetPoiIconSize(g_callbackNDK.m_iconSize);
		GetOffLinemap();
		SetShowLable(GetShowLable());
		
		AndroidJni.DrawMap();					
		mgetmapHeaderTask= new   TimerTask() { 
          @Override
          public void run() {
				Message msg = m_Handler.obtainMessage();
				msg.what = WM_TEST_MAPHEADER;
    			m_Handler.sendMessage(msg);
          }
      };	      
      // The first header test runs after 50 s and then every 30 s; the timer thread only posts a
      // message, so the native test runs on the handler's thread.
      mgetheaderTimer.schedule(mgetmapHeaderTask, 50000L, 30000L);		
	}
	
	//获取离线地图
	public static void GetOffLinemap() {		
		// Reads the static offline path on each call, so a path set with setStrOfflinePath takes
		// effect on the next call.
		File   mapdir = new File(getStrOfflinePath());

		if (!mapdir.exists()) {
			boolean isfile =mapdir.mkdirs();
			if(!isfile){
				Log.v("SDK","make map dir false");
				return;
			}
			
		}
		
		m_offLineMap = new OfflineMapManager(getStrOfflinePath());
		
		String[] allFileNames = mapdir.list(new ExtensionFilter("map"));
		// With no .map files, the engine is not called and m_offLineMap holds no maps.
		if (allFileNames == null || allFileNames.length == 0) {
			return;
		}

		ArrayList<String> mapfiles = new ArrayList<String>();
		int i = 0;int j=0;
		for (j = 0; j < allFileNames.length; j++) {
			String mapPathFile = getStrOfflinePath() + allFileNames[j];			
			// Only files that pass the size and signature check are kept.
			if (IsVecOfflineMap(mapPathFile)) {
				mapfiles.add(allFileNames[j]);
			}
		}
		String mapData[] = null;
		if (mapfiles.size() != 0) {
			mapData = new String[mapfiles.size()];
			for (i = 0; i < mapData.length; i++) {
				mapData[i] = mapfiles.get(i);							
			}
		}
		// When no file qualifies, mapData stays null, so loadMaps leaves maps null and the engine
		// is passed null.
		m_offLineMap.loadMaps(mapData);
		
		AndroidJni.SetOfflineMap(mapData);
	}

	public static boolean IsVecOfflineMap(String strMapfile)
	{
		File testFile = new File(strMapfile);
		// Files under 16384 bytes are rejected without being opened.
		if ( testFile.length() < VAL_CHECK_CNT )
		{
			Log.v("tianditu", "AddOfflineMap Error:"+strMapfile+"too small "+testFile.length());
			return false;
		}
		
		byte []data = new byte[4096+VAL_CHECK_CNT];						
		try {
				RandomAccessFile in = new RandomAccessFile(strMapfile, "r");
				// Makes one read into a 20480-byte buffer, and then only the first seven bytes are
				// compared against the fixed signature.
				in.read(data);	
				byte [] szHead=new byte[7];	
				szHead[0] = data[0]; szHead[1] = data[1]; szHead[2] = data[2]; szHead[3] = data[3];szHead[4] = data[4];
				szHead[5] = data[5]; szHead[6] = data[6];
				if (!(szHead[0]=='T'&& szHead[1]=='D'&& szHead[2]=='T'&& szHead[3]=='V'&& szHead[4]=='M'&& szHead[1]=='D'&& szHead[5]=='a'&& szHead[6]=='p'))
				{							
					in.close();
					return false;
				}
				in.close();
		}
		catch (Exception e) {	
			// Any exception while reading counts as not a map.
			return false;
		}				
		return true;
	}	
	public static OfflineMapManager getVecOffLineMap() {
		return m_offLineMap;
	}	
	
	//释放资源
	public void onDestroy()
	{
		// The timer is cancelled before the engine is uninitialized, so no further header tests
		// are scheduled.
		mgetheaderTimer.cancel();
		AndroidJni.UnInitMapEngine();
	}
	protected void ExtractStyleToSd(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);	
		String strStylePath = "Stylel";
		// The asset folder depends on density: 3 and up, 2 and up, 1.5 and up, otherwise the low
		// folder; e.g. density 2.625 picks the folder for 2.
		if(dm.density >= 3){
			strStylePath = "Stylehh";
		}else if(dm.density >= 2){
			strStylePath = "Styleh";
		}else if(dm.density >= 1.5){
			strStylePath = "Stylem";
		}
		AssetManager am = context.getAssets();		
		String strLocalStylePath = m_strAppPath;
		
		try {
			String[] allfiles = am.list(strStylePath);
			String strStyPath = strLocalStylePath + "MapStyle/";
			File filesFolder = new File(strStyPath);
			if (!filesFolder.exists()) {
				filesFolder.mkdirs();
			}
			
			strStylePath +=	"/";	
		
			int    iSize;
			byte[]  buffer;
			// Files are recopied unless style.ver holds exactly the current version string, in
			// which case existing files are kept and only missing ones are copied.
			boolean bNewVersion = true;			
			File e = new File(strStyPath+"style.ver");
			if (e.exists())
			{				
				FileInputStream fin = new FileInputStream(strStyPath+"style.ver");
				int length = fin.available();
				byte [] buffer2 = new byte[length];
				fin.read(buffer2);
				fin.close();	
				String strVer =new String(buffer2); 
				if (strVer.compareTo("ver1.21")==0)
					bNewVersion = false;
			}
			
			for (int i = 0; i < allfiles.length; i++) {
	            InputStream in = null;
	            FileOutputStream out =null;
	            File file=new File(strStyPath+allfiles[i]);
	            if ( file.exists() )
	            {	
	            	if( bNewVersion )
	            		file.delete();
	            	else	            		
	            		continue;
	            }
	            in = am.open(strStylePath+allfiles[i]);
	            if( in != null)
	            {					
					// available() is taken as the asset size, and the whole asset is read in one
					// call.
					iSize = in.available();
					buffer = new byte[iSize];
					
				   in.read(buffer);				  
		           in.close();
					
				   file.createNewFile();
		           out = new FileOutputStream(file);
		           out.write(buffer);
		           out.close();
	            }
			}
			// The version marker is written only after the copy loop, so an IOException part-way
			// through leaves it unwritten and the next run recopies.
			if( bNewVersion )
			{

				File e2 = new File(strStyPath+"style.ver");
				if (e2.exists())
					e2.delete();
				e2.createNewFile();
		
				FileOutputStream out2 = new FileOutputStream(strStyPath+"style.ver");
				String strVer = "ver1.21";
				out2.write(strVer.getBytes());				
				out2.close();						
			}
					
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	

	//绘图
	@Override
	protected void onDraw(Canvas canvas) {
		if(m_map != null)
		{
			// On every onDraw the engine redraws into m_map, and then the map and the label layer
			// are painted at the origin.
			AndroidJni.DrawMap();	
			canvas.drawBitmap(m_map, 0, 0, null);
			canvas.drawBitmap(g_callbackNDK.m_maplable, 0, 0, null);
		}
	}
		
	//触屏事件
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x= (int)event.getX();
		int y= (int)event.getY();

		switch(event.getAction())
		{				
		case MotionEvent.ACTION_DOWN:
			// Only a press is acted on, by passing the touch point to MoveMap and redrawing; moves
			// and releases have no effect, but true is still returned so they are consumed.
			AndroidJni.MoveMap(x, y);
			AndroidJni.DrawMap();
		
			break;
		default:
			break;		
		}
		return true;
	}	
	
	//设置地图级别
 	public boolean SetMapScale(int iLevel)
 	{
    	// Levels below 11 are refused and return false.
    	if (iLevel < MIN_VEC_SCAL) {
    		return false;
    	}

		// Labels are reloaded only when crossing between levels 11 and 12 in either direction,
		// e.g. 11 to 13 reloads and 13 to 14 does not.
		if ( GetMapScale() < 12 && iLevel >=12) {
    		g_callbackNDK.LoadPoilablebyLevel(m_context, iLevel);
		} else if ( GetMapScale() > 11 && iLevel <12) {
			g_callbackNDK.LoadPoilablebyLevel(m_context, iLevel);
		}
		// The engine level is one lower than the public one, so level 12 is sent as 11, and
		// GetMapScale adds the 1 back.
		AndroidJni.SetMapScale(iLevel-1);
 		return true;
 	}
 	
 	//设置地图中心点
 	public boolean SetMapCenter(float x, float y)
 	{  
 		Log.v("suxk", "center"+x+";"+y);
 		AndroidJni.SetMapCenter(x, y);
 		AndroidJni.DrawMap();
 		return true;
 	}
 	//获取地图中心点
 	public PointF GetMapCenter()
 	{  
 		float []xy= new float[2];
 		AndroidJni.GetMapCenter(xy );
 		return new  PointF(xy[0], xy[1]);
 	}	
 	//获取当前等级
 	public int  GetMapScale()
 	{
 		return AndroidJni.GetMapScale()+1;
 	}
 	//移动地图
 	public int MoveMap(float dTargetX ,float dTargetY)
 	{
 		  // Targets are offsets from the bitmap centre with y pointing up, e.g. width 480, height
 		  // 800 and target (10, 20) give pixel (250, 380).
 		  int moveX = (int) (m_map.getWidth() /2 + dTargetX);
 		  int moveY = (int) (m_map.getHeight() /2 - dTargetY);
 		  
		  AndroidJni.MoveMap(moveX, moveY);	
		  AndroidJni.DrawMap();  
		  
		  return 1;
 	}
 	//设置地图旋转
 	public void SetMapRotate(float fAngle)
 	{  
 		AndroidJni.SetMapRotate(fAngle);
 	}
 	//获取地图旋转角度
 	public int GetMapRotate()
 	{  
 		return AndroidJni.GetMapRotate();
 	}
 	
 	//设置地图是否显示文字
 	public void SetShowLable(boolean bShow) {
 		AndroidJni.SetShowLable(bShow);
 	}
 	public boolean GetShowLable() {
 		return AndroidJni.GetShowLable();
 	}

	//经纬度转换屏幕坐标
 	public Point MapToScreen(double Lon,double Lat)
 	{
 		Point point = new Point();
		int [] pos = new int[2];
		float []pLonLat = new float[2];
		
		pLonLat[0] = (float)Lon;
		pLonLat[1] = (float)Lat;
		// The coordinates are narrowed to float before the native call.
		AndroidJni.MapToScreen(pLonLat, pos);
		
		point.x = pos[0];
		point.y = pos[1];	
			 
		return point;
 	}
 	//屏幕坐标转换经纬度
	public boolean ScreenToMap(Point point, double[] Lonlat)
	{
		int [] pix = new int[2];
		float [] pos = new float[2];
		pix[0] = point.x;
		pix[1] = point.y;
		
		AndroidJni.ScreenToMap(pix, pos);		
		Lonlat[0] = pos[0];
		Lonlat[1] = pos[1];
		// Always returns true; Lonlat must have at least two elements.
		return true;
	}
	
	//设置屏幕大小，记录设置后的屏幕大小
 	public void OnSizeChange(int newW, int newH)
 	{	 
 		// The old bitmap is recycled before the engine is given the new one, so nothing should
 		// draw the old one after this call.
 		if( m_map != null)
 			m_map.recycle();
 		g_callbackNDK.OnSizeChanged(newW, newH);
 		m_map = Bitmap.createBitmap(newW, newH, Bitmap.Config.RGB_565); 		
 		AndroidJni.OnSizeChange(newW, newH, m_map);
 	}
 	
 	//初始化消息管理
	private void initMessageHandle() {
		m_Handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 4: {
					// Message 4 comes from the download thread: the bytes are merged into the
					// engine by tile index, and the slot is freed in every case, even when there
					// is no data.
					DownloadManager.DownloadTask task = (DownloadManager.DownloadTask) msg.obj;
					
					if (task.data != null) {
						AndroidJni.CombineDownloadData(task.tileIndex, task.data);
						// Only the view passed to the two-argument constructor is invalidated;
						// with the other constructor m_mapView is null and nothing is repainted
						// here.
						if( m_mapView != null )
							m_mapView.invalidate();
					} 
					g_callbackNDK.m_downLoad.removeTask(task);		
					
					break;
				}
				case WM_INVALIDE_MAP: {
					if( m_mapView != null )
						m_mapView.invalidate();
					break;
				}
				case WM_TEST_MAPHEADER: {
					AndroidJni.TestMapHeader();
					break;
				}
				}
			}
		};
	}
	
	public static String getStrOfflinePath() {
		return m_strOfflinePath;
	}
	public static void setStrOfflinePath(String strPath) {
		m_strOfflinePath = strPath;
	}
}
