/*
 * Runs a map screen with four switchable panels: map browsing with location follow and a
 * vector/satellite toggle, place search, driving routes, and coordinate-to-address lookup.
 * onCreate wires the buttons; searches, route planning and address lookup are asynchronous and
 * report back through OnGetPoiResult, onDrivingResult and onGeoDecodeResult, which update overlays
 * and pass text to result screens. Route points are picked by tapping the map: a button sets
 * mIndex, then MyOverlaydriving.onTap stores the tapped point in the matching field. The search
 * result screen is started with request code 0, and the index chosen there returns through
 * onActivityResult to look up pointsearch.
 */
package com.example.measuretool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.ItemizedOverlay;
import com.fenvalio.android.maps.MapActivity;
import com.fenvalio.android.maps.MapController;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MyLocationOverlay;
import com.fenvalio.android.maps.OnGetPoiResultListener;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.OverlayItem;
import com.fenvalio.android.maps.PoiInfo;
import com.fenvalio.android.maps.PoiSearch;
import com.fenvalio.android.maps.Projection;
import com.fenvalio.android.maps.TDrivingRoute;
import com.fenvalio.android.maps.TDrivingRouteResult;
import com.fenvalio.android.maps.TGeoAddress;
import com.fenvalio.android.maps.TGeoDecode;

import java.util.ArrayList;
import java.util.List;

public class MyLocation extends MapActivity implements OnGetPoiResultListener,TDrivingRoute.OnDrivingResultListener,TGeoDecode.OnGeoResultListener
{
	/**
	 * Menu item ids; onOptionsItemSelected switches on the same constants, so each menu entry
	 * added in onCreateOptionsMenu must use one of them.
	 */
	final int ITEM_MAPVIEW = 272;	// 地图浏览
	final int ITEM_POINTSEARCH = 273;	//地名搜索
	final int ITEM_DRIVING = 275;	//行车导航
	final int ITEM_GEODECODE = 277;	//地址解析
	final int ITEM_MAPLAYER = 278;		//地图图层
	final int ITEM_DOWNLOAD = 279;	//地图下载
	final int ITEM_EXIT = 281;	//退出
	private MapView mMapView = null;	//地图显示控件
	/**
	 * Static so the static OverItemT can show toasts; onCreate sets it to this activity before any
	 * search can run.
	 */
	protected static Context mCon = null;	//上下文
	protected View mViewLayout = null;	//布局
	protected MapController mController = null;	//地图控制
	int mCount = 0;
	MyLocationOverlay mMyLocation = null;	//定位
	private DrivingOverlay mDrivingOverlay = null;	//行车导航图层
	/**
	 * Selects which route point the next map tap sets: 0 start, 1 via point p1, 2 via point p2, 5
	 * end. It starts at 0, so taps made before any selection button is pressed set the start.
	 */
	private int mIndex = 0;
	private GeoPoint mStart = null;	 //起点
	private GeoPoint mEnd = null;	//终点
	/**
	 * p1 and p2 are the two optional via points set by taps; p3 and p4 are not set in this class.
	 */
	private GeoPoint p1 = null;
	private GeoPoint p2 = null;
	private GeoPoint p3 = null;
	private GeoPoint p4 = null;
	/**
	 * Via points sent with every route request; rebuilt only by the route button, while the mode
	 * buttons and DrivingOverlay.draw read it as it stands.
	 */
	private ArrayList<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	/**
	 * Results of the last successful search, in the same order as search_jg, so an index chosen on
	 * the result screen selects the matching place.
	 */
	ArrayList<PoiInfo> pointsearch;
	/**
	 * Route description built by onDrivingResult; the empty string means no route has been planned
	 * yet.
	 */
	String str="";
	 /**
	  * Replaced by a new PoiSearch on each search press; results come back to this activity's
	  * OnGetPoiResult.
	  */
	 public static PoiSearch poi = null;//地名搜索对象
	 private LinearLayout layout_mapview;
		private LinearLayout layout_pointsearch;
		private LinearLayout layout_driving;
	
		private LinearLayout layout_geodecode;
		 RelativeLayout bannerLayout;
		 CheckBox check_automove;
		
		 ImageButton search_ms;//搜索结果描述
		 /**
		  * Null until the first search with results, which the description button uses to tell
		  * whether a list exists.
		  */
		 String[] search_jg;//地名查询的结果
		 ImageButton driving_ljms;//路径规划描述
		 ImageButton jiexi_ms;//解析结果描述
		 
		 private EditText mEtLongitude = null;	//经度
		 private EditText mEtLatitude = null;	//纬度
		 /**
		  * Address text from the last lookup; empty until the first result, and holds the failure
		  * message after a failed lookup.
		  */
		 String jiexijg="";

		@Override
		protected boolean isRouteDisplayed() {
			return false;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LayoutInflater flater = LayoutInflater.from(this);
			// Overwritten in MyOverlay.onLocationChanged, which looks the checkbox up again on
			// every fix.
			check_automove = (CheckBox) findViewById(R.id.mapview_automove);  //获取指定资源标识的指定类型的控件对象
			mViewLayout = flater.inflate(R.layout.maintianditu, null);
			setContentView(mViewLayout);
			mMapView = (MapView) findViewById(R.id.mapview);
			mMapView.displayZoomControls(true);
			mCon = this;
			
			// Overlays are drawn in list order, so the location overlay added here sits below the
			// tap overlay added later in onCreate.
			List<Overlay> list = mMapView.getOverlays();
			mMyLocation = new MyOverlay(this, mMapView);
			mMyLocation.enableCompass();
			mMyLocation.enableMyLocation();
			list.add(mMyLocation);
			
			LocationManager m_locationManager;
			m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS is preferred and the network provider is the fallback; with neither enabled, no
			// updates are requested here. Updates come at most every 1000 ms with no minimum
			// distance.
			if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mMyLocation);
			} 
			else if (m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { 
				m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mMyLocation);			
			}
			ImageButton location=(ImageButton)findViewById(R.id.location);
			location.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Null until a first fix arrives, in which case the press does nothing.
					GeoPoint gp = mMyLocation.getMyLocation();
					if (gp != null) {
						mMapView.getController().animateTo(gp);
					}					
				}		
			});
			mController = mMapView.getController();
			mController.setZoom(10);
			// The zoom and centre set here are replaced by the setZoom(12) and setCenter calls
			// further down in this method.
			mController.setCenter( new GeoPoint((int)(39.909230 * 1E6), (int)(116.397428 * 1E6)));
			Button bt_vector = (Button) findViewById(R.id.mapview_vector);
			bt_vector.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMapView.setSatellite(false);
					// Re-applying the current zoom level after switching the layer keeps the view
					// where it is.
					int level = mMapView.getZoomLevel();
					mMapView.getController().setZoom(level);
				}
				
			});
			Button bt_image = (Button) findViewById(R.id.mapview_image);
			bt_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMapView.setSatellite(true);
					int level = mMapView.getZoomLevel();
					mMapView.getController().setZoom(level);
				}
				
			});
			
			Button search = (Button) findViewById(R.id.search_byName);
			Button searchInView = (Button) findViewById(R.id.search_inView);
			Button searchById = (Button) findViewById(R.id.search_byId);
			Button searchByCode = (Button) findViewById(R.id.search_byGbcode);
	        
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The search buttons all read the same text box and refuse empty input with a
					// toast before any request is made.
					EditText edit = (EditText) findViewById(R.id.main_search_poi_edit_name);
					if (edit == null) {
						return;
					}
					if (edit.getText() == null || edit.getText().toString().equals("")) {
						Toast.makeText(mCon, "请输入您要查的地点", Toast.LENGTH_SHORT).show();
						return ;
					}
					String searchcondition = edit.getText().toString();
					poi = new PoiSearch(mCon, MyLocation.this);
					poi.search(searchcondition, null, null);
				}
			});
			
			searchById.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText edit = (EditText) findViewById(R.id.main_search_poi_edit_name);
						
					if (edit == null)
						return;
					
					if (edit.getText() == null || edit.getText().toString().equals(""))
					{
						Toast.makeText(mCon, "请输入您要查的地点", Toast.LENGTH_SHORT).show();
						return ;
					}	
					String searchcondition = edit.getText().toString();					
					poi = new PoiSearch(mCon, MyLocation.this);
					
					// Searches around the current map centre, passing 20000 as the extra argument.
					GeoPoint gp = mMapView.getMapCenter();								
					poi.search(searchcondition, gp, 20000);
				}
			});
			
			searchByCode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText edit = (EditText) findViewById(R.id.main_search_poi_edit_name);
					if (edit == null)
						return;							
					if (edit.getText() == null || edit.getText().toString().equals(""))
					{
						Toast.makeText(mCon, "请输入您要查的地点", Toast.LENGTH_SHORT).show();
						return ;
					}
					String searchcondition = edit.getText().toString();						
					poi = new PoiSearch(mCon, MyLocation.this);
					// Searches by a fixed code string together with the typed text.
					poi.search("156110000", searchcondition);
				}
			});
			
			searchInView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText edit = (EditText) findViewById(R.id.main_search_poi_edit_name);
					if (edit == null)
						return;
					if (edit.getText() == null || edit.getText().toString().equals(""))
					{
						Toast.makeText(mCon, "请输入您要查的地点", Toast.LENGTH_SHORT).show();
						return ;
					}
					String searchcondition = edit.getText().toString();	
					
					// These are locals holding the top-left (0,0) and bottom-right (width,height)
					// pixels of the view converted to map points, so the search covers exactly the
					// visible area; they are not the via-point fields.
					GeoPoint p1 = mMapView.getProjection().fromPixels(0, 0);
					GeoPoint p2 = mMapView.getProjection().fromPixels(mMapView.getWidth(), mMapView.getHeight());
						
					 poi = new PoiSearch(mCon, MyLocation.this);
					poi.search(searchcondition, p1, p2);
				}
			});
			search_ms=(ImageButton)findViewById(R.id.sousuo_ms);
			search_ms.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(search_jg!=null){
					// Request code 0 makes the chosen index return through onActivityResult.
					Intent intent = new Intent(MyLocation.this, Mylocationsearchresult.class);
					Bundle miaosulb=new Bundle();
					miaosulb.putStringArray("mslb", search_jg);
					intent.putExtras(miaosulb);
					MyLocation.this.startActivityForResult(intent, 0);
					}
					else{
						Toast.makeText(MyLocation.this, "当前无搜索结果", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			mCon = this;
			
			// Created once and reused; onDrivingResult gives it each new result and re-adds it to
			// the map.
			mDrivingOverlay = new DrivingOverlay(this);
			
			// Overlays are not drawn while the map is zooming.
			mMapView.setDrawOverlayWhenZooming(false);
			// This overlay receives map taps and records the route points according to mIndex.
			mMapView.getOverlays().add(new MyOverlaydriving(this));
			Button bt_start = (Button) findViewById(R.id.start);
			bt_start.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mIndex = 0;
					Toast.makeText(MyLocation.this, "请选择起点", Toast.LENGTH_SHORT).show();
				}
			});
			Button bt_one = (Button) findViewById(R.id.one);
			bt_one.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mIndex = 1;
					Toast.makeText(MyLocation.this, "请选择途经点1", Toast.LENGTH_SHORT).show();
				}
			});
			Button bt_two = (Button) findViewById(R.id.two);
			bt_two.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mIndex = 2;
					Toast.makeText(MyLocation.this, "请选择途经点2", Toast.LENGTH_SHORT).show();
				}
			});
			Button bt_end = (Button) findViewById(R.id.end);
			bt_end.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mIndex = 5;
					Toast.makeText(MyLocation.this, "请选择终点", Toast.LENGTH_SHORT).show();
				}
			});
			Button bt_route = (Button) findViewById(R.id.route);
			bt_route.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Start and end are required; the via points are optional.
					if (mStart == null) {
						Toast.makeText(MyLocation.this, "请选择起点", Toast.LENGTH_SHORT).show();
						return;
					}
					if (mEnd == null) {
						Toast.makeText(MyLocation.this, "请选择终点", Toast.LENGTH_SHORT).show();
						return;
					}
					// Rebuilt from scratch so cleared or unset via points are not sent; the order
					// is always p1 then p2. The last argument selects mode 0.
					mPoints.clear();
					if (p1 != null) {
						mPoints.add(p1);
					}
					if (p2 != null) {
						mPoints.add(p2);
					}
					TDrivingRoute driving = new TDrivingRoute(MyLocation.this);
					driving.startRoute(mStart, mEnd, mPoints, 0);
				}
			});
			//最快路线、最短路线、不走高速
			Button bt_fastest = (Button) findViewById(R.id.fastest);
			bt_fastest.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					// The mode buttons reuse mStart, mEnd and the mPoints built by the last route
					// press. startRoute refuses a missing start or end, and the user is told.
					TDrivingRoute driving = new TDrivingRoute(MyLocation.this);
					if (!driving.startRoute(mStart, mEnd, mPoints, 0))
						Toast.makeText(MyLocation.this, "请先选择起点和终点", Toast.LENGTH_SHORT).show();
				}
			
			});
			Button bt_shortest = (Button) findViewById(R.id.shortest);
			bt_shortest.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					TDrivingRoute driving = new TDrivingRoute(MyLocation.this);
					if (!driving.startRoute(mStart, mEnd, mPoints, 1))
						Toast.makeText(MyLocation.this, "请先选择起点和终点", Toast.LENGTH_SHORT).show();
				}
			
			});
			Button bt_nothighway = (Button) findViewById(R.id.not_highway);
			bt_nothighway.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					TDrivingRoute driving = new TDrivingRoute(MyLocation.this);
					if (!driving.startRoute(mStart, mEnd, mPoints, 2))
						Toast.makeText(MyLocation.this, "请先选择起点和终点", Toast.LENGTH_SHORT).show();
				}
			
			});
			driving_ljms=(ImageButton)findViewById(R.id.driving_ljms);
			driving_ljms.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Opens the route description screen only after a route has been planned.
					if(!str.equals("")){
					Intent intent=new Intent(MyLocation.this,Mylocationlujingguihua.class);
					intent.putExtra("miaosu", str);
					startActivity(intent);
					}
					else{
						Toast.makeText(MyLocation.this, "当前无路径描述", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			
			
			//设置界面
			mEtLongitude = (EditText) findViewById(R.id.longtitude);
			mEtLatitude = (EditText) findViewById(R.id.latitude);
			
			// This zoom and centre are the ones in effect when onCreate ends.
			MapController mapController=mMapView.getController();
			mapController.setZoom(12);
			GeoPoint p=new GeoPoint((int) (39.915*1E6),(int) (116.404*1E6));
			mapController.setCenter(p);
			
			TGeoDecode geo=new TGeoDecode(MyLocation.this);
			GeoPoint gp=new GeoPoint((int) (39.915*1E6), (int) (116.404*1E6));
			
			Button searchgeodecode=(Button)findViewById(R.id.search_geodecode);
			
			searchgeodecode.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The result comes back to onGeoDecodeResult; the map is moved to the point at
					// once without waiting for it.
					TGeoDecode geoDecode = new TGeoDecode(MyLocation.this);
					
					if (mEtLongitude.getText() == null || mEtLongitude.getText().toString().equals(""))
					{
						Toast.makeText(MyLocation.this, "请输入经度", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (mEtLatitude.getText() == null || mEtLatitude.getText().toString().equals(""))
					{
						Toast.makeText(MyLocation.this, "请输入纬度", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Text that is not a number is refused. An example is 39.915, which is
					// 39915000 once scaled.
					Float lat, lng;
					try {
						lat = Float.parseFloat(mEtLatitude.getText().toString());
						lng = Float.parseFloat(mEtLongitude.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(MyLocation.this, "经纬度格式输入错误", Toast.LENGTH_SHORT).show();
						return;
					}
					// Degrees are scaled to integer millionths; the GeoPoint takes latitude first,
					// then longitude.
					GeoPoint gp = new GeoPoint((int)(lat * 1E6F), (int)(lng * 1E6F));
					geoDecode.search(gp);	
					
					mMapView.getController().animateTo(gp);	
				}
			});
			jiexi_ms=(ImageButton)findViewById(R.id.jiexi_jgms);
			jiexi_ms.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Shows the last address result, or a toast when no lookup has finished yet.
					if(!jiexijg.equals("")){
					Intent intent=new Intent(MyLocation.this,Mylocationdizhijiexi.class);
					intent.putExtra("jiexi", jiexijg);
					startActivity(intent);
					}
					else{
						Toast.makeText(MyLocation.this, "当前无解析结果", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			
	
			
		}
		@Override
		protected void onDestroy() {
			// 关闭地图时停止定位和指南针
			// disableMyLocation also removes the updates requested for mMyLocation in onCreate.
			mMyLocation.disableMyLocation();
			mMyLocation.disableCompass();
			super.onDestroy();
		}
		//我的位置图层
		class MyOverlay extends MyLocationOverlay
		{

			/**
			 * Location overlay that shows a toast when tapped and can keep the map following the
			 * user.
			 */
			public MyOverlay(Context context, MapView mapView) {
				super(context, mapView);
			}
			
			@Override
			protected boolean dispatchTap() 
			{
				Toast.makeText(mCon, "您点击了我的位置", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			@Override
			public void onLocationChanged(Location location) {
				// The superclass call goes first so that getMyLocation returns the new fix.
				super.onLocationChanged(location);
				GeoPoint gp = mMyLocation.getMyLocation();
				
				 check_automove = (CheckBox) findViewById(R.id.mapview_automove);
				// Following happens only while the auto-move checkbox is ticked; otherwise the
				// marker moves and the map stays put.
				if (check_automove.isChecked() && gp != null) 
				{
					mMapView.getController().animateTo(gp);
				}
			}
		}
		
		 /**
		  * Builds the options menu; the item ids are the constants handled in
		  * onOptionsItemSelected.
		  */
		 public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(Menu.NONE, ITEM_MAPVIEW, Menu.NONE,"地图浏览");
			menu.add(Menu.NONE, ITEM_POINTSEARCH, Menu.NONE,"地名搜索");
			menu.add(Menu.NONE, ITEM_DRIVING, Menu.NONE,"行车导航");
			menu.add(Menu.NONE, ITEM_GEODECODE, Menu.NONE,"地址解析");
			menu.add(Menu.NONE, ITEM_DOWNLOAD, Menu.NONE,"离线底图下载");
			menu.add(Menu.NONE, ITEM_EXIT, Menu.NONE,"退出天地图");
			return super.onCreateOptionsMenu(menu);
			
		}
		 @Override
		    public boolean onOptionsItemSelected(MenuItem mi) {
		    	Intent intentdownload = null;
		    	// The panels are looked up on every selection; each panel case shows one panel and
		    	// hides the other three.
		    	layout_mapview = ((LinearLayout) this.findViewById(R.id.layout_mapview));
				layout_pointsearch = ((LinearLayout) this.findViewById(R.id.layout_pointsearch));//地名搜索
				layout_driving = ((LinearLayout) this.findViewById(R.id.layout_driving));//行车导航布局
				layout_geodecode = ((LinearLayout) this.findViewById(R.id.layout_geodecode));//地址解析
		        AlertDialog.Builder builder=null;
		        switch (mi.getItemId()) {		
		        case ITEM_MAPVIEW:
		        	layout_mapview.setVisibility(View.VISIBLE);
		        	layout_pointsearch.setVisibility(View.GONE);
		        	layout_driving.setVisibility(View.GONE);
		        	layout_geodecode.setVisibility(View.GONE);
		            break;
		        case ITEM_POINTSEARCH:
		        	layout_mapview.setVisibility(View.GONE);
		        	layout_pointsearch.setVisibility(View.VISIBLE);
		        	layout_driving.setVisibility(View.GONE);
		        	layout_geodecode.setVisibility(View.GONE);
		           
		            break;
		        case ITEM_DRIVING:
		        	layout_mapview.setVisibility(View.GONE);
		        	layout_pointsearch.setVisibility(View.GONE);
		        	layout_driving.setVisibility(View.VISIBLE);
		        	layout_geodecode.setVisibility(View.GONE);
		            break;
		            
		        case ITEM_GEODECODE:
		        	layout_mapview.setVisibility(View.GONE);
		        	layout_pointsearch.setVisibility(View.GONE);
		        	layout_driving.setVisibility(View.GONE);
		        	layout_geodecode.setVisibility(View.VISIBLE);
		            break;
		            
		        // Download opens a separate screen and leaves the panels unchanged.
		        case ITEM_DOWNLOAD:
		        	intentdownload=new Intent(MyLocation.this, Mylocationdown.class);
		        	startActivity(intentdownload);
		            break;
		        // Exit asks first; confirming finishes the activity and then ends the process with
		        // System.exit(0), while cancelling does nothing.
		        case ITEM_EXIT:
		        	builder = new AlertDialog.Builder(this);
		 			builder.setTitle("野外测绘工具包");		 			
		 			builder.setMessage("确认是否退出天地图导航？");		 			
		 			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int which) {
		 					MyLocation.this.finish();
		 					System.exit(0);
		 				}
		 			});
		 			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int which) {
		 				
		 				}
		 			});
		 			builder.create().show();
		            break;
		        }
		        
		        // Returns true for every item, including ids not handled in the switch.
		        return true;
		    }
		
		//地名查询
		public void OnGetPoiResult(ArrayList<PoiInfo> poiInfos,
				ArrayList<PoiSearch.ProvinceInfo> provinceInfos, String keyword, int error) {
			// With no places found, the toast either says nothing was found or lists the cities
			// that have matches, for example entries X and Y give 在X,Y,找到结果, each name followed by
			// a comma.
			if (poiInfos == null || poiInfos.size() == 0)
			{
				String info;
				
				if (provinceInfos == null || provinceInfos.size() == 0)
				{	
					info = "没有找到结果";
				}
				else
				{
					info = "在";
					for (int i = 0; i < provinceInfos.size(); i++)
					{
						// Each province entry is cast to CityInfo to read its name.
						PoiSearch.CityInfo cityInfo = (PoiSearch.CityInfo) provinceInfos.get(i);
						info += cityInfo.mStrName;
						info += ",";
					}
					info += "找到结果";				
				}
				Log.v("sdk", info);
				Toast.makeText(mCon, info, Toast.LENGTH_LONG).show();
				
				return;
			}		
			List<Overlay> list = mMapView.getOverlays();
			// Only the earlier result markers are removed; the location and tap overlays stay.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i) instanceof OverItemT) {
					list.remove(i);
				}
			}
			
			// All result markers share one drawable anchored at its bottom centre by OverItemT.
			Drawable marker = getResources().getDrawable(R.drawable.poi_xml);
			OverItemT imageOverlay = new OverItemT(marker, mCon);
			search_jg=new String[poiInfos.size()];
			for (int i = 0; i < poiInfos.size(); i++) 
			{
				PoiInfo poiInfo = poiInfos.get(i);
				// The label is the place name, followed by a line listing bus lines when there are
				// any: for lines A and B it becomes the name, then 经过该站的公交:A,B.
				int ybz=poiInfo.mBusLine.size();
				
				String str=poiInfo.mStrName;
				if(ybz>0){
					str=str+"\n经过该站的公交:";
				}
				for(int j=0;j<ybz;j++){
					if(j==0){
					str=str+poiInfo.mBusLine.get(j).getName();
					}
					else{
						str=str+","+poiInfo.mBusLine.get(j).getName();
					}
				}
				// The snippet holds the result's index as text; the same label fills search_jg at
				// that index.
				OverlayItem item = new OverlayItem(poiInfo.mPoint, str ,Integer.toString(i));
				imageOverlay.addItem(item);
				
				search_jg[i]=str;
			}
			// Must run after every addItem so the overlay reads its final size and items.
			imageOverlay.Populate();
			list.add(imageOverlay);
			mMapView.postInvalidate();	
			// Kept so onActivityResult can map an index from the result screen back to a place.
			pointsearch=poiInfos;
			// A successful search always opens the result list at once with request code 0.
			Intent intent = new Intent(MyLocation.this, Mylocationsearchresult.class);
			Bundle miaosulb=new Bundle();
			miaosulb.putStringArray("mslb", search_jg);
			intent.putExtras(miaosulb);
			MyLocation.this.startActivityForResult(intent, 0);
		}
		//地名搜索图层
		static class OverItemT extends ItemizedOverlay<OverlayItem> implements Overlay.Snappable
		{
			private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
			/**
			 * Static, so every OverItemT instance uses the marker from the most recent
			 * construction.
			 */
			private static Drawable mMarker = null;
			
			public OverItemT(Drawable marker, Context context) 
			{
				// The marker is bounded so its bottom centre sits on the point, stored for
				// addItem, and passed as the default marker in one expression.
				super(mMarker = boundCenterBottom(marker));
			}
			
			@Override
			protected OverlayItem createItem(int i) {
				// Called by the base class during populate for each index below size().
				return GeoList.get(i);
			}
			
			public int size() {
				return GeoList.size();
			}
			
			public void addItem(OverlayItem item)
			{
				// Every item gets the shared marker, whatever marker it had before.
				item.setMarker(mMarker);
				GeoList.add(item);	
			}
			
			public void draw(Canvas canvas, MapView mapView, boolean shadow)
			{
				super.draw(canvas, mapView, shadow);		
			}
			
			@Override
			protected boolean onTap(int i) {
				// The tap toast shows the item's title, which is the label built in
				// OnGetPoiResult.
				Toast.makeText(MyLocation.mCon, GeoList.get(i).getTitle(), Toast.LENGTH_SHORT).show();
				
				return super.onTap(i);
			}
			
			/**
			 * Exposes the base class's protected populate so OnGetPoiResult can call it after
			 * adding items.
			 */
			public void Populate()
			{
				populate();
			}	
		}

		//行车导航
		class DrivingOverlay extends Overlay
		{
			
			private TDrivingRouteResult mResult = null;
			private Drawable mDrawableStart = null;
			private Drawable mDrawableEnd = null;
			private Drawable mDrawableMid = null;
			
			/**
			 * Loads the start, end and via-point icons once from the given context's resources.
			 */
			public DrivingOverlay(Context con)
			{
				if (mDrawableStart == null)
				{
					mDrawableStart = con.getResources().getDrawable(R.drawable.icon_route_start);
				}
				if (mDrawableEnd == null)
				{
					mDrawableEnd = con.getResources().getDrawable(R.drawable.icon_route_end);
				}
				
				if (mDrawableMid == null) 
				{
					mDrawableMid = con.getResources().getDrawable(R.drawable.icon_route_mid);
				}			
			}
			
			/**
			 * The new result is drawn on the next redraw; onDrivingResult forces one with
			 * postInvalidate.
			 */
			void setDrivingResult(TDrivingRouteResult result)
			{
				mResult = result;
			}
			
			public void draw(Canvas canvas, MapView mapView, boolean shadow)
			{
				super.draw(canvas, mapView, shadow);
				
				// Nothing is drawn until the first successful route result.
				if (mResult != null)
				{			
					//在地图上绘制路线
					ArrayList<GeoPoint> points = mResult.getShapePoints();
					// The route shape is converted to screen pixels on each draw, so the line
					// follows panning and zooming.
					Point[] pointScr = convertPoints(mapView.getProjection(), points);				
					
					Paint paint = new Paint();
					
					paint.setAntiAlias(true);		
					paint.setStrokeWidth(5.0f);
					paint.setStyle(Paint.Style.STROKE);
					
					Path path = new Path();
					// The line starts at the first shape point and joins each later point in
					// order, as one path drawn with a 5-pixel stroke.
					path.moveTo(pointScr[0].x, pointScr[0].y);
					
					for (int i = 1; i < pointScr.length; i++) 
					{
						path.lineTo(pointScr[i].x, pointScr[i].y);
					}
					
					canvas.drawPath(path, paint);
					path.reset();
					int mark = mResult.getSegmentCount();
					for (int i = 0; i < mark; i++) 
					{
					}
					// 在起始点显示标注icon
					int width = mDrawableStart.getIntrinsicWidth();
					int height = mDrawableStart.getIntrinsicHeight();
					// The start icon's bottom centre sits on the first point: a 20x30 icon at
					// (100,200) gets bounds (90,170,110,200).
					mDrawableStart.setBounds(pointScr[0].x - width / 2, pointScr[0].y - height, pointScr[0].x + width / 2, pointScr[0].y);
					mDrawableStart.draw(canvas);
					
					//在终点显示标注icon
					Point endPoint = pointScr[pointScr.length - 1];
					width = mDrawableEnd.getIntrinsicWidth();
					height = mDrawableEnd.getIntrinsicHeight();
					mDrawableEnd.setBounds(endPoint.x - width / 2, endPoint.y - height, endPoint.x + width / 2, endPoint.y);
					mDrawableEnd.draw(canvas);
					
					// Via-point icons come from the activity's mPoints as it is now, not from the
					// route result.
					for (int i = 0; i < mPoints.size(); i++) 
					{
						//将geopoint转为屏幕上的point点
						Point midPoint = mapView.getProjection().toPixels(mPoints.get(i), null);
						width = mDrawableMid.getIntrinsicWidth();
						height = mDrawableMid.getIntrinsicHeight();
						mDrawableMid.setBounds(midPoint.x - width / 2, midPoint.y - height, midPoint.x + width / 2, midPoint.y);
						mDrawableMid.draw(canvas);
					}
				}			
			}

			// 将 GeoPoint转为屏幕上point点
			private Point[] convertPoints(Projection prj, ArrayList<GeoPoint> points)
			{
				// Builds one screen point per GeoPoint, in the same order, using the projection
				// passed in.
				Point[] ptsRet = new Point[points.size()];
				
				for (int i = 0; i < ptsRet.length; i++) 
				{
					ptsRet[i] = prj.toPixels(points.get(i), null);
				}
				
				return ptsRet;
			}
			
		}
		 
		/**
		 * Called with the result of a route request; an errCode of 0 means success, and any other
		 * value only shows an error toast.
		 */
		public void onDrivingResult(TDrivingRouteResult res, int errCode) 
		{		
			if (errCode == 0)
			{
				mDrivingOverlay.setDrivingResult(res);
				
				GeoPoint point = res.getCenterPoint(); 
				mMapView.getController().animateTo(point);
				
				if (mDrivingOverlay != null) 
				{
					// Removing before adding keeps only one copy of the overlay in the list,
					// placed last so it draws above the others.
					mMapView.getOverlays().remove(mDrivingOverlay);
				}
				
				mMapView.getOverlays().add(mDrivingOverlay);
				mMapView.postInvalidate();
				
				int segCount = res.getSegmentCount();
				// Segments are joined with # and the first one has no leading separator: segments
				// A on street S1 and B on S2 give A, then 街道名称:S1, #B, then 街道名称:S2.
				str="";
				for(int i = 0; i < segCount; i++)
				{
					if(str.equals("")){
						str=str+res.getSegDescription(i);//路径规划描述
						str=str+"\n街道名称:"+res.getStreetName(i);//街道名称
					}
					else{
						str=str+"#"+res.getSegDescription(i);//路径规划描述
						str=str+"\n街道名称:"+res.getStreetName(i);//街道名称
					}
				}
				// Adds a final # field with the length in metres and the time in seconds, then two
				// more # fields with fixed text.
				str=str+"#   长度:"+res.getLength()+"米;时间:"+res.getCostTime()+"秒#图上选点#图上选点";
				// Each successful route opens the description screen straight away; the same text
				// stays in str for the description button.
				Intent intent=new Intent(MyLocation.this,Mylocationlujingguihua.class);
				intent.putExtra("miaosu", str);
				startActivity(intent);
			}
			else 
			{
				Toast.makeText(this, "规划出错！", Toast.LENGTH_SHORT).show();
			}
			
		}
		
		//设置pop图层
		public class MyOverlaydriving extends Overlay 
		{
			/**
			 * This field shadows the activity's static mCon inside this overlay.
			 */
			private Context mCon = null;
			private OverlayItem mItem = null;
			private Paint mPaint = null;
						
			public MyOverlaydriving(Context con)
			{
				mCon = con;		
				mPaint = new Paint();
			}
			
			@Override
			public boolean onTap(GeoPoint p, MapView mapView)
			{				
				// Every tap moves the marker, but only mIndex values 0, 1, 2 and 5 store the
				// point; other values leave the route unchanged.
				mItem = new OverlayItem(p, "Tap", p.toString());
				if (mIndex == 0) 
				{
					mStart = p;
				}
				else if (mIndex == 1)
				{
					p1 = p;
				}
				else if (mIndex == 2) 
				{
					p2 = p;
				}
				else if (mIndex == 5)
				{
					mEnd = p;
				}
				
				// Redraws so the marker appears at the new tap.
				mapView.postInvalidate();
				
				return true;
			}
			
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) 
			{
				super.draw(canvas, mapView, shadow);
				// Nothing is drawn before the first tap.
				if (mItem != null) 
				{
					mPaint.setColor(Color.RED);
					
					Drawable d = mCon.getResources().getDrawable(R.drawable.tips_arrow);
					Point point = mapView.getProjection().toPixels(mItem.getPoint(), null);
					// The arrow icon's bottom centre sits on the tapped point.
					d.setBounds(point.x - d.getIntrinsicWidth() / 2, point.y - d.getIntrinsicHeight(),  
							point.x + d.getIntrinsicWidth() / 2, point.y);  
					//绘制图标标识  
					d.draw(canvas);  
					
					Rect bounds = new Rect();
					// The text bounds are measured so the coordinate label can be centred over the
					// point.
					mPaint.getTextBounds(mItem.getSnippet(), 0, mItem.getSnippet().length() - 1, bounds);
					String dlb = mItem.getSnippet().toString();
					// The snippet is split at commas; the first two parts are read as integers in
					// millionths of a degree, so 39915000,116404000 becomes 39.915°,116.404°.
					String[] dlbs = dlb.split("\\,");

					String jd = dlbs[0];  //获取小snippet中的经度参数
					String wd = dlbs[1];	//获取小snippet中的纬度参数
					Double jdtmp = Double.parseDouble(jd);
					jdtmp = jdtmp / 1E6;
					jd = String.valueOf(jdtmp);
					jd += '\u00B0';
					
					Double wdtmp = Double.parseDouble(wd);
					wdtmp = wdtmp / 1E6;
					wd = String.valueOf(wdtmp);
					wd += '\u00B0';
					// The label is drawn above the arrow, at the icon's height over the point.
					canvas.drawText(jd+","+wd, point.x - bounds.width()/ 2, point.y - d.getIntrinsicHeight(), mPaint);				

				}
			}
		}

		// 地址解析：经纬度转换为地址

		@Override
		public void onGeoDecodeResult(TGeoAddress addr, int errCode) {
			// Cleared first so the result never includes text from an earlier lookup.
			jiexijg="";
			if(errCode!=0){
				jiexijg="获取地址失败！";
			}
			else{
				jiexijg=jiexijg+"最近的poi名称:"+addr.getPoiName()+"\n";
				jiexijg=jiexijg+"最近poi的方位:"+addr.getPoiDirection()+"\n";
				jiexijg=jiexijg+"最近poi的距离:"+addr.getPoiDistance()+"\n";
				jiexijg=jiexijg+"城市名称:"+addr.getCity()+"\n";
				jiexijg=jiexijg+"全称:"+addr.getFullName()+"\n";
				jiexijg=jiexijg+"最近的地址:"+addr.getAddress()+"\n";
				jiexijg=jiexijg+"最近地址的方位:"+addr.getAddrDirection()+"\n";
				jiexijg=jiexijg+"最近地址的距离:"+addr.getAddrDistance()+"\n";
				jiexijg=jiexijg+"最近的道路名称:"+addr.getRoadName()+"\n";
				jiexijg=jiexijg+"最近道路的距离:"+addr.getRoadDistance();
			Intent intent=new Intent(MyLocation.this,Mylocationdizhijiexi.class);
			intent.putExtra("jiexi", jiexijg);
			startActivity(intent);
			}
		}
		/**
		 * Handles the place chosen on the search result screen.
		 */
		@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
				// Only request code 0, the search result screen, with result code 0 is handled.
				if (requestCode == 0 && resultCode == 0) {
					String result=data.getStringExtra("xh");
					
					// The extra xh is read as an index into pointsearch; a negative value means
					// nothing was chosen and the map is left alone.
					int xh=Integer.parseInt(result);
					if(xh>=0){
						// Moves to the chosen place and shows its name.
						GeoPoint centerPoint=pointsearch.get(xh).mPoint;
						mMapView.getController().animateTo(centerPoint);
						Toast.makeText(MyLocation.this, pointsearch.get(xh).mStrName, Toast.LENGTH_SHORT).show();
					}
				}
			}

		
		
}
