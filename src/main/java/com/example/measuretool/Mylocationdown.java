/*
 * Lets the user pick a province and then a city from the offline map list, and downloads that
 * city's vector or image map. getMapList runs in onCreate, and onGetResult later receives the
 * list, fills the province list and closes the waiting dialog. Tapping a province fills the city
 * list, and tapping a city puts its name into etCity, which the start button and the progress poll
 * both read. A timer posts a message every second so the handler can refresh the progress bar and
 * toast once when the download finishes.
 */
package com.example.measuretool;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapActivity;
import com.fenvalio.android.maps.MapController;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.TOfflineMapInfo;
import com.fenvalio.android.maps.TOfflineMapManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 天地图离线地图下载
 */
public class Mylocationdown extends MapActivity implements TOfflineMapManager.OnGetMapsResult,
		AdapterView.OnItemClickListener {
	private MapView mMapView = null;

	private TOfflineMapManager offlineMapMng = null;
	TextView etCity;
	private ProgressBar mPb = null;
	private Handler mUpdateHandler = null;
	private ProgressDialog mDlg = null;
	private MapController mController = null;
	/**
	 * Set in onGetResult when the list request succeeds.
	 */
	private ArrayList<TOfflineMapManager.MapAdminSet> mAllMaps = null;
	private Timer mTimer = null;
	/**
	 * Download state seen at the previous poll, or 0 when no info was found. It lets the finish
	 * toast fire only on the change into the finished state.
	 */
	private int mLastState = 0;
	Spinner spinner_downlb;
	ListView listview_sheng;
	ListView listview_shi;
	/**
	 * Province names in the order the list result gave them, shown in listview_sheng.
	 */
	List sheng=new ArrayList();
	/**
	 * One "province#city#city#..." string per province, added in the same order as sheng.
	 */
	List shi=new ArrayList();
	/**
	 * Cities of the province tapped last. It stays null until a province is tapped.
	 */
	List citylb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tianditudown);
		spinner_downlb= (Spinner) findViewById(R.id.spinner_downlb);
		//省所在的listview
		listview_sheng=(ListView) findViewById(R.id.listView_shengfen);
		//市所在的listview
		listview_shi=(ListView)findViewById(R.id.listView_chengshi);
		offlineMapMng = new TOfflineMapManager(this);
		offlineMapMng.setMapPath("/sdcard/tianditu/staticmap/");
		mMapView = (MapView) findViewById(R.id.offlinemap_mapview);
		mMapView.setCachePath("/sdcard/tianditu/map/");

		mController = mMapView.getController();
		mController.setZoom(10);

		mController.animateTo(new GeoPoint(30665124, 104065124));

		// Gives the map view every offline map already found under the path set above.
		mMapView.setOfflineMaps(offlineMapMng.searchLocalMaps());

		etCity = (TextView) findViewById(R.id.offlinemap_et_city);
		Button bt_start = (Button) findViewById(R.id.offlinemap_btn_start);
		
		// 开始下载/更新指定地图
		bt_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPb.setVisibility(View.VISIBLE);
				// The spinner label chooses the map type: "矢量" the vector map and "影像" the image map.
				// Any other label starts nothing.
				if(spinner_downlb.getSelectedItem().toString().equals("矢量")){
					offlineMapMng.startDownload(etCity.getText().toString(),MapView.TMapType.MAP_TYPE_VEC);
				}else if(spinner_downlb.getSelectedItem().toString().equals("影像")){
					offlineMapMng.startDownload(etCity.getText().toString(),MapView.TMapType.MAP_TYPE_IMG);
				}
			}
		});

		// 暂停正在下载的地图
		Button bt_pause = (Button) findViewById(R.id.offlinemap_btn_pause);
		bt_pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				offlineMapMng.pauseDownload();
				// The returned paused-map list is not used here.
				offlineMapMng.getPausedMaps();
			}
		});

		mUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TOfflineMapInfo info = null;
				switch (msg.what) {
				case 1:
					// 获取当前城市的地图下载信息
					if(spinner_downlb.getSelectedItem().toString().equals("矢量")){
						info = offlineMapMng.getDownloadInfo(etCity.getText()
								.toString(),MapView.TMapType.MAP_TYPE_VEC);
					}else if(spinner_downlb.getSelectedItem().toString().equals("影像")){
						info = offlineMapMng.getDownloadInfo(etCity.getText()
								.toString(),MapView.TMapType.MAP_TYPE_IMG);
					}
					// Progress is integer math, so 30 of 120 downloaded gives 3000 / 120 = 25.
					if (info != null) {
						// 更新进度条
						mPb.setProgress(info.getDownloadedSize()*100/info.getSize());
						// The toast shows once, when the finished state begins.
						if (info.getState() == TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED
								&& mLastState != TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED) {
							Toast.makeText(Mylocationdown.this, "恭喜你，下载完成！",
									Toast.LENGTH_LONG).show();
						}
					}
					// Updated on every poll, including polls that find no info, so the finish
					// check compares against the latest state.
					mLastState = info == null ? 0 : info.getState();
					break;
				default:
					break;
				}
			}
		};
		// Assigned before the timer starts and before any click can reach the start button, since
		// both use it.
		mPb = (ProgressBar) findViewById(R.id.offlinemap_progress);
		// 每1000ms更新进度条
		mTimer = new Timer();
		// Fires every second from a background thread. The handler moves the UI work onto the main
		// thread. onDestroy cancels this timer.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = mUpdateHandler.obtainMessage();
				msg.what = 1;
				mUpdateHandler.sendMessage(msg);
			}
		}, 0, 1000);

		// Stays on screen until onGetResult dismisses it, whether the list request succeeded or
		// failed.
		mDlg = new ProgressDialog(this);
		mDlg.setTitle("天地图");
		mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDlg.setMessage("正在初始化...");
		
		mDlg.setCanceledOnTouchOutside(false);
		mDlg.setCancelable(true);
		mDlg.show();
		// On a new instance mAllMaps is still null here, so the list is always requested once.
		if (mAllMaps == null) {
			offlineMapMng.getMapList();
		}

		listview_sheng.setOnItemClickListener(this);
		listview_shi.setOnItemClickListener(this);
	
	}

	@Override
	protected void onDestroy() {
		// Stops the one-second polling so no more messages reach the handler after the activity
		// ends.
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onGetResult(ArrayList<TOfflineMapManager.MapAdminSet> maps, int error) {

		// 下载地图列表返回
		mDlg.dismiss();
		
		// Only error 0 counts as success. On any other code the dialog is still dismissed and both
		// lists stay empty.
		if (error == 0) {
			// 成功
			mAllMaps = maps;
			int size = maps.size();
			String str = "";
			for (int i = 0; i < size; i++) {
				TOfflineMapManager.MapAdminSet adminSet = maps.get(i);
				str += adminSet.getName();
				sheng.add(adminSet.getName());
				ArrayList<TOfflineMapManager.City> citys = adminSet.getCitys();
				str += "城市:";
				// 省名#城市1#城市2#...
				String ss=adminSet.getName()+"#";
				for (int k = 0; k < citys.size(); k++) {
					ss+=citys.get(k).getName()+"#";
				}
				shi.add(ss);
				str+="\n";
			}
			ArrayAdapter shengadapter= new ArrayAdapter(this,android.R.layout.simple_list_item_1, sheng);
			listview_sheng.setAdapter(shengadapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Both lists share this listener, and the id tells which list was tapped.
		switch (arg0.getId()){
		case R.id.listView_shengfen:
			String dqsheng=(String) sheng.get(arg2);
			for(int kk=0;kk<shi.size();kk++){
				// split drops the trailing empty piece, so "Name#A#B#" becomes [Name, A, B]. Index
				// 0 is compared with the tapped province, and the rest become the city list.
				String[] sjlb=shi.get(kk).toString().split("#");
				if(sjlb[0].equals(dqsheng)){
					citylb=new ArrayList();
					for(int hh=1;hh<sjlb.length;hh++){
						citylb.add(sjlb[hh]);
					}
					
					ArrayAdapter shiadapter= new ArrayAdapter(this,android.R.layout.simple_list_item_1, citylb);
					listview_shi.setAdapter(shiadapter);
				}
				
			}
			
			break;
		case R.id.listView_chengshi:
			// The city list has rows only after a province was tapped, so citylb is set by the
			// time a city can be chosen.
			String dqshi=(String) citylb.get(arg2);
		    //因为这里etCity接受的是名称，然后才能得到对象信息的所以只能这么做。
			etCity.setText(dqshi);
			
		break;
		default:
			break;
		}
	}
}
