/*
 * Shows the device's GPS position, speed, accuracy and satellite status, and guides the user
 * toward a typed or saved target point by distance and grid bearing. onCreate reads the last known
 * GPS fix, registers a location listener and a GPS status listener, and wires the buttons for
 * navigation, sharing, saving and choosing positions. Each fix flows through updateview, which
 * formats coordinates as decimal degrees or degrees-minutes-seconds depending on gpsbs and stores
 * the DMS strings the save dialog uses. While dhbegin is 1, updateview also projects the current
 * and target points with ddzb_zs to get the distance and bearing. updategpsstatus and
 * updateToNewLocation share the satellite list and fix state, and onDestroy removes both
 * listeners.
 */
package com.example.measuretool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.GpsStatus.Listener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.chooseadapter;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MainActivitygps extends Activity implements OnClickListener{
	private TextView et_show;
	private LocationManager locationmanager;
	private LocationListener locationlistener;//GPS位置监听，界面关闭时移除
	private Listener gpsstatuslistener;//GPS状态监听，界面关闭时移除
	private String str;
	Location location;
	TextView tv_gps_zt,tv_gps_xx;
	ImageView iv_fwj;
	TextView tv_fwj;
	TextView tv_gps_dist;
	EditText dh_jd,dh_wd;
	Button bt_hqwz,bt_jwd,button_begin;
	private Toast toast = null;
	/**
	 * Toggled only by bt_jwd in onClick. Mode 2 is also the only mode in which bt_savemyposition
	 * is enabled.
	 */
	private int gpsbs = 1;//1为显示十进制度，2为显示度分秒
	/**
	 * Set by button_begin's toggle and read by updateview on each fix.
	 */
	private int dhbegin = 0;//0未开启导航 1开启导航
	Button bt_savemyposition,bt_xuanze,emailfenxiang,smsfenxiang,bt_guanliposition;
	SQLiteDatabase db;
	TextView tv_save;
	/**
	 * Passed to ddzb_zs as the semi-major axis and the inverse flattening, the WGS-84 values that
	 * match the coordinates the location provider returns.
	 */
	double dqcbz = 6378137;//地球赤道半径
	double dqbl = 298.257223563;//地球扁率
	/**
	 * Start angle of the next compass rotation. It is set to the new bearing after each navigation
	 * update, so the needle animates from where it last stopped.
	 */
	float predegree = 0;//0表示正北方，顺时针
	/**
	 * When false, updateToNewLocation clears the status line whatever location it is given.
	 */
	Boolean gpsdk = true;//GPS true开启 false未开启
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps);//主界面
		tv_gps_zt = (TextView)findViewById(R.id.tv_gpszt);
		tv_gps_xx = (TextView)findViewById(R.id.tv_gpsxx);
		iv_fwj = (ImageView)findViewById(R.id.iv_gpsfwj);
		tv_fwj = (TextView)findViewById(R.id.textView_fwj);
		tv_gps_dist = (TextView)findViewById(R.id.textView_dist);
		dh_jd = (EditText)findViewById(R.id.editText_jd);
		dh_wd = (EditText)findViewById(R.id.editText_wd);
		bt_hqwz = (Button)findViewById(R.id.bt_hqwz);
		bt_jwd = (Button)findViewById(R.id.bt_jwd);
		bt_jwd.setText("显示为度分秒");
		bt_hqwz.setOnClickListener(this);
		bt_jwd.setOnClickListener(this);
		tv_save = (TextView)findViewById(R.id.tv_gps_save);
		et_show = (TextView)findViewById(R.id.tv_jwd);
		//获取定位服务
		locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//判断GPS是否开启，没有则开启
	    	if(!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	    	{
	    		Toast.makeText(MainActivitygps.this, "首先请打开手机GPS！", Toast.LENGTH_SHORT).show();
	    		//转到手机设置界面，用户设置GPS
	    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitygps.this); //先得到构造器
	    		builder.setTitle("野外测绘工具包"); //设置标题
	    		builder.setMessage("当前GPS未打开，确认进入GPS设置界面？"); //设置内容
	    		//设置确定按钮
	    		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface arg0, int arg1) {
	    				Intent intentgps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    				startActivityForResult(intentgps, R.layout.gps);//回调
	    			}
	    		});
	    		//设置取消按钮
	    		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				//不做操作
	    			}
	    		});
	    		builder.create().show(); //创建对话框并显示
	    	}
		//获取最近一次成功定位信息
		location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The last known fix may be null when none is cached, in which case updateview shows the
		// no-signal text.
		updateview(location);
		// A blank non-null Location makes the satellite and fix status line draw at once, because
		// updateToNewLocation only tests its argument against null.
		updateToNewLocation(new Location(""));
		//设置监听器，自动更新的最小时间间隔为2秒或最小位移变化超过8米
		locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,8, locationlistener = new LocationListener() {
			
			@Override
			public void onLocationChanged(Location arg0) {// 位置发生改变后调用
				//屏幕显示GPS信息
				updateview(arg0);
				updateToNewLocation(arg0);
			}
			
			@Override
			public void onProviderDisabled(String arg0) {// provider被用户关闭后调用
				// Clearing gpsdk and passing null puts the coordinate, detail and status lines
				// into the no-signal state.
				gpsdk = false;
				updateview(null);
				updateToNewLocation(null);
			}
			
			@Override
			public void onProviderEnabled(String arg0) {// provider被用户开启后调用
				gpsdk = true;
				// getLastKnownLocation may return null here too, which again gives the no-signal
				// display.
				updateview(locationmanager.getLastKnownLocation(arg0));
				updateToNewLocation(locationmanager.getLastKnownLocation(arg0));
			}
			
			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {// provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
				
			}
		});
		button_begin = (Button) findViewById(R.id.button_begin);
		button_begin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Navigation is refused while updateview shows its no-signal text, because there
				// is no current point to measure from.
				if(!et_show.getText().toString().equals("未能获取到GPS信号！")){
					String mubiaojd = dh_jd.getText().toString();
					String mubiaowd = dh_wd.getText().toString();
					if(mubiaojd.equals("")|| mubiaowd.equals("")){
						Toast.makeText(getApplicationContext(), "请输入目标点数据", Toast.LENGTH_SHORT).show();
						return;
					}else{
						// Each target must split into exactly three parts on single spaces, the
						// form dfmzd parses, e.g. "116 23 30". A double space yields an empty part
						// and four pieces, so it is rejected here. Numeric checks happen later in
						// updateview.
						String[] mubiaojdlb = mubiaojd.split(" ");
						String[] mubiaowdlb = mubiaowd.split(" ");
						if(mubiaojdlb.length!=3||mubiaowdlb.length!=3){
							Toast.makeText(getApplicationContext(), "目标数据格式输入错误", Toast.LENGTH_SHORT).show();
							return;
						}else{
							// The button text doubles as the navigation state. Starting only sets
							// dhbegin, and the first distance appears on the next fix that reaches
							// updateview.
							if(button_begin.getText().toString().equals("开始导航")){
								dhbegin = 1;
								iv_fwj.setVisibility(View.VISIBLE);
								tv_gps_dist.setTextColor(Color.BLACK);
								tv_fwj.setText("");
								tv_gps_dist.setText("导航准备中...");
								button_begin.setText("停止导航");
							}else if(button_begin.getText().toString().equals("停止导航")){
							dhbegin = 0;
							tv_gps_dist.setTextColor(Color.BLACK);
							tv_fwj.setText("");
							// Turns the compass image back to north from its last bearing.
							RotateAnimation ra = new RotateAnimation(predegree,0, Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							ra.setDuration(200);// 动画时长
							ra.setFillAfter(true);// 是否保持动画结束时的位置
							iv_fwj.startAnimation(ra);// 播放动画
							tv_gps_dist.setText("导航终止...");
							button_begin.setText("开始导航");
							}
						}
					}
				}else{
					Toast.makeText(getApplicationContext(), "未能定位当前位置，无法导航！", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		});
		//监听GPS状态信息
		locationmanager.addGpsStatusListener(gpsstatuslistener = new Listener() {
			
			@Override
			public void onGpsStatusChanged(int arg0) {
				// Passing null lets getGpsStatus allocate a fresh GpsStatus for this event.
				GpsStatus status = locationmanager.getGpsStatus(null);
				updategpsstatus(arg0,status);
			}
		});
		//短信分享按钮的点击事件
		smsfenxiang = (Button) findViewById(R.id.bt_sms);
		smsfenxiang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent smsintent = new Intent(Intent.ACTION_VIEW);
				// The shared text is the three visible lines: coordinates in the current display
				// mode, speed, bearing and accuracy, and the satellite status.
				String bodyText = et_show.getText().toString()+"\n"+tv_gps_xx.getText().toString()+"\n"+tv_gps_zt.getText().toString();
				smsintent.putExtra("sms_body", bodyText);
				smsintent.setType("vnd.android-dir/mms-sms");
				startActivity(smsintent);
			}
		});
		//邮箱分享按钮的点击事件
		emailfenxiang = (Button) findViewById(R.id.bt_email);
		emailfenxiang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent emailintent = new Intent(Intent.ACTION_SEND);
				// This is the same body as the SMS share, sent as plain text to any app that
				// handles ACTION_SEND.
				String bodyText = et_show.getText().toString()+"\n"+tv_gps_xx.getText().toString()+"\n"+tv_gps_zt.getText().toString();
				emailintent.putExtra(Intent.EXTRA_TEXT,bodyText);
				emailintent.setType("text/plain");//设置发送内容的类型为文本
				startActivity(emailintent);
			}
		});
		//保存当前位置按钮的点击事件
		final AlertDialog.Builder buildersave = new AlertDialog.Builder(this);
		bt_savemyposition = (Button) findViewById(R.id.bt_save);
		bt_savemyposition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The database sits in the app's private files directory. The table is created
				// only when the file did not exist yet, so the first save creates both.
				File dbsjk = new File(getFilesDir().toString()+"/position.db");
				if(dbsjk.exists()){
					db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/position.db", null);
				}else{
					db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/position.db", null);
					String sql ="create table myposition (id integer primary key autoincrement, "
							+ "name varchar(255), weizhi varchar(255), miaosu varchar(255), beizhu varchar(255))";
					db.execSQL(sql);
				}
				buildersave.setIcon(R.drawable.meaiconsmall);
				buildersave.setTitle("保存我的位置");
				// A new form is inflated on every click because the builder is reused and each
				// dialog needs its own views.
				final LinearLayout saveform = (LinearLayout)getLayoutInflater().inflate(R.layout.savemyposition, null);
				buildersave.setView(saveform);
				final EditText et_weizhi = (EditText)saveform.findViewById(R.id.et_saveposition);
				// Prefilled with the DMS values last stored by updateview, joined by commas. The
				// choose dialog splits this text on commas.
				et_weizhi.setText(save_jingdu+","+save_weidu+","+save_gaocheng);
				buildersave.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						EditText et_name = (EditText)saveform.findViewById(R.id.et_savename);
						String save_name = et_name.getText().toString();
						String save_weizhi = et_weizhi.getText().toString();
						EditText et_miaosu = (EditText)saveform.findViewById(R.id.et_savemiaosu);
						String save_miaosu = et_miaosu.getText().toString();
						EditText et_beizhu = (EditText)saveform.findViewById(R.id.et_savebeizhu);
						String save_beizhu = et_beizhu.getText().toString();
						ContentValues values = new ContentValues();
						values.put("name", save_name);
						values.put("weizhi", save_weizhi);
						values.put("miaosu", save_miaosu);
						values.put("beizhu", save_beizhu);
						// db is opened on each click and closed by whichever of confirm, cancel or
						// back ends the dialog.
						db.insert("myposition", null, values);
						db.close();
						
					}
				});
				buildersave.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						db.close();
					}
				});
				//返回键或点击对话框外取消时也关闭数据库
				buildersave.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						db.close();
					}
				});
				buildersave.create().show();
			}
		});
		bt_guanliposition = (Button)findViewById(R.id.bt_guanli);
		bt_guanliposition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intentgpsguanli = new Intent(MainActivitygps.this,MainActivitygps_guanli.class);
				startActivity(intentgpsguanli);
			}
		});
		//选择按钮的点击事件
		bt_xuanze = (Button)findViewById(R.id.button_xuanze);
		final AlertDialog.Builder builderchoose = new AlertDialog.Builder(this);
		bt_xuanze.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				builderchoose.setIcon(R.drawable.meaiconsmall);
				builderchoose.setTitle("选择位置");
				final LinearLayout chooseform = (LinearLayout)getLayoutInflater().inflate(R.layout.choosemyposition, null);
				builderchoose.setView(chooseform);
				ListView lv_choose = (ListView)chooseform.findViewById(R.id.lv_choose);
				chooseadapter chooseadapter = new chooseadapter(MainActivitygps.this);
				lv_choose.setAdapter(chooseadapter);
				// The shown dialog is kept so the item listener can dismiss it after a pick.
				final AlertDialog dialog = builderchoose.show();
				lv_choose.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						TextView tv_choose_weizhi = (TextView)arg1.findViewById(R.id.tv_choose_weizhi);
						// The first comma-separated part goes to longitude and the second to
						// latitude, the order in which the save dialog writes them.
						String[] wzxs = tv_choose_weizhi.getText().toString().split(",");
						dh_jd.setText(wzxs[0]);
						dh_wd.setText(wzxs[1]);
						dialog.dismiss();
						
						
					}
				});
			}
		});
	   
		// Runs the bt_jwd branch once, moving gpsbs from 1 to 2, so the screen starts in DMS mode
		// with saving enabled. This call must stay after bt_savemyposition is looked up, because
		// that branch calls setEnabled on it.
		bt_jwd.performClick();
	}
	/**
	 * Handles each GPS status event. Once GPS_EVENT_FIRST_FIX is seen, fixStates stays true. Until
	 * then the status line is refreshed with a blank location, and that refresh runs before the
	 * list is rebuilt, so it shows the previous event's count. The method then refills
	 * numSatelliteList from the reported satellites, stopping once count passes maxSatellites.
	 */
	private void updategpsstatus(int event,GpsStatus status) {
		//获取当前状态
		if(event == GpsStatus.GPS_EVENT_FIRST_FIX){
			fixStates = true;//首次定位
		}
		if(!fixStates){//整个过程中有一次定位过GPS会一直显示
			updateToNewLocation(new Location(""));
		}
		int maxSatellites = status.getMaxSatellites();//获取卫星颗数的默认最大值
        Iterator<GpsSatellite> it = status.getSatellites().iterator();//创建一个迭代器保存所有卫星
        numSatelliteList.clear();
        int count = 0;
        while(it.hasNext()&&count <= maxSatellites){//大于最大卫星数退出循环
            GpsSatellite s = it.next();
            numSatelliteList.add(s);
            count++;
        }
	}

	/**
	 * Writes the status line from the size of numSatelliteList and the fixed or unfixed state in
	 * fixStates. The argument is only tested against null, and a null argument or a false gpsdk
	 * clears the line.
	 */
	private void updateToNewLocation(Location location){
		Time t=new Time();
		t.setToNow(); // 取得系统时间。
		int year = t.year;
		int month = t.month+1;
		int date = t.monthDay;
		int hour = t.hour; // 0-23
		int minute = t.minute;
		int second = t.second;
		if (location != null&&gpsdk==true) {
			String gpszt;
			if(fixStates){
				gpszt = " 当前状态:固定";
			}else{
				gpszt = " 当前状态:未固定";
			}
			tv_gps_zt.setText("搜索卫星数:"+numSatelliteList.size()+gpszt);
		}else{
			tv_gps_zt.setText("");
		}
	}
	/**
	 * Set true by updategpsstatus on the first fix and never reset in this class.
	 */
	private Boolean fixStates = false;
	/**
	 * Refilled by updategpsstatus on each status event. Only its size is displayed.
	 */
	private List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>();
	/**
	 * DMS strings of the last fix, written only in updateview's DMS branch and read by the save
	 * dialog. They keep the placeholder text until such a fix is shown.
	 */
	String save_jingdu = "未定位",save_weidu = "未定位",save_gaocheng = "未定位";
	/**
	 * Renders a location, or the no-signal text when it is null, and runs the navigation step
	 * while dhbegin is 1. The no-signal text is the exact string that button_begin compares
	 * against.
	 */
	private void updateview(Location location) {
		//參数为 WGS-84 坐标系 
		if (location!=null) {
			double dqjingdu = location.getLongitude();//当前经度
			double dqweidu = location.getLatitude();//当前纬度
			if(gpsbs==1){
				DecimalFormat df = new DecimalFormat("#0.0000000");
				str = "经度:" + df.format(dqjingdu,new StringBuffer(),new FieldPosition(0)).toString()
					  + "\n纬度:" +  df.format(dqweidu,new StringBuffer(),new FieldPosition(0)).toString()
						+ "\n高度:" + location.getAltitude() + " 米";
				et_show.setText(str);
				tv_gps_xx.setText("速度:" + new BigDecimal(location.getSpeed()).setScale(2,BigDecimal.ROUND_HALF_UP).toString() + " m/s "+  "方向:" + location.getBearing()
						+ " 精度:±" + location.getAccuracy() + "米");
			}else{
				//十进制度转度分秒
				DecimalFormat df = new DecimalFormat("#0.000", new DecimalFormatSymbols(Locale.US));//设置保留3位小数，小数点不随系统语言变为逗号
				//经度
				float jingdu = (float)dqjingdu;//当前经度
				// DMS by truncation: for 116.5 the degree is 116, (0.5*60) gives 30 minutes, and
				// the seconds are 0. The value is cast to float first. For negative coordinates
				// each part keeps the minus sign, so -30.5 gives -30°-30′0.000″.
				int jingdudu = (int)jingdu; 
				int jingdufen = (int)((jingdu-jingdudu)*60);
				double jingdumiao = (((jingdu-jingdudu)*60)-jingdufen)*60;
				String jingduxianshi = jingdudu+"°"+jingdufen+"′"+df.format(jingdumiao,new StringBuffer(),new FieldPosition(0)).toString()+"″";
				// Space-separated, the same form that the navigation fields and dfmzd expect, so a
				// saved point can be used again as a target.
				save_jingdu = jingdudu+" "+jingdufen+" "+df.format(jingdumiao,new StringBuffer(),new FieldPosition(0)).toString();//记录下来保存当地的位置
				//纬度
				float weidu = (float)dqweidu;//当前纬度
				int weidudu = (int)weidu; 
				int weidufen = (int)((weidu-weidudu)*60);
				double weidumiao = (((weidu-weidudu)*60)-weidufen)*60;
				String weiduxianshi = weidudu+"°"+weidufen+"′"+df.format(weidumiao,new StringBuffer(),new FieldPosition(0)).toString()+"″";
				save_weidu = weidudu+" "+weidufen+" "+df.format(weidumiao,new StringBuffer(),new FieldPosition(0)).toString();
				//结果保存
				str = "经度:" + jingduxianshi + "\n纬度:" +  weiduxianshi + "\n高度:" + location.getAltitude() + " 米";
				save_gaocheng = location.getAltitude()+"";
				et_show.setText(str);
				tv_gps_xx.setText("速度:" + new BigDecimal(location.getSpeed()).setScale(2,BigDecimal.ROUND_HALF_UP).toString() + " m/s "+  "方向:" + location.getBearing()
						+ " 精度:±" + location.getAccuracy() + "米");
			}
			
			//更新导航信息
			if(dhbegin==1){
				updateToNewLocation(location);//更新当前GPS状态
				//计算定位点在高斯平面上投影带
				int jxdh = new BigDecimal(dqjingdu/3).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();//四舍五入取整数
				int zyjx = 3*jxdh;//中央子午线经线
				String dqwz = ddzb_zs(location.getLatitude(),location.getLongitude(),zyjx,dqcbz,dqbl);//当前坐标高斯平面坐标系的X,Y值
				String[] dqwzlb = dqwz.split("#");
				double dqzbx = Double.parseDouble(dqwzlb[0]);
				double dqzby = Double.parseDouble(dqwzlb[1]);
				//目标点
				double mbjd, mbwd;
				try {
					// dfmzd throws NumberFormatException on non-numeric parts and
					// ArrayIndexOutOfBoundsException when there are fewer than three parts, and
					// both are caught below. The target is re-read on every fix, so edits take
					// effect without restarting navigation.
					mbjd = Double.parseDouble(dfmzd(dh_jd.getText().toString()));
					mbwd = Double.parseDouble(dfmzd(dh_wd.getText().toString()));
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					//目标点不是"度 分 秒"数字时提示，不再计算
					tv_gps_dist.setText("目标数据格式输入错误");
					return;
				}
				String mbwz = ddzb_zs(mbwd,mbjd,zyjx,dqcbz,dqbl);//目标点高斯平面坐标系的X,Y值
				String[] mbwzlb = mbwz.split("#");
				double mbzbx = Double.parseDouble(mbwzlb[0]);
				double mbzby = Double.parseDouble(mbwzlb[1]);
				//计算距离
				double dist = new BigDecimal(Math.abs(Math.sqrt(Math.pow(mbzbx-dqzbx,2)+Math.pow(mbzby-dqzby,2)))).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
				if(dist<=10){tv_gps_dist.setTextColor(Color.RED);}else{tv_gps_dist.setTextColor(Color.BLACK);}
				tv_gps_dist.setText("距离目标点 "+String.valueOf(dist)+" 米");
				//计算目标指方位角
				double ychzb = mbzby-dqzby;
				double xchzb = mbzbx-dqzbx;
				float fwj = 0;
				// X is northing and Y is easting, so atan2(dY, dX) gives a bearing clockwise from
				// grid north. For dX=0 and dY=-100 it gives -90, which the next line turns into
				// 270 (west).
				double dqfwj = new BigDecimal(180*(Math.atan2(ychzb, xchzb))/3.1415926).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
				fwj = (float)(dqfwj<0 ? 360+dqfwj : dqfwj);//atan2已含象限，负角加360
				//旋转指南针方向
				RotateAnimation ra = new RotateAnimation(predegree,fwj, Animation.RELATIVE_TO_SELF,
							0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(1000);// 动画时长
				ra.setFillAfter(true);// 是否保持动画结束时的位置
				iv_fwj.startAnimation(ra);// 播放动画
				predegree = fwj;
				// The (int) cast truncates, so 359.99 shows as 359.
				tv_fwj.setText("目标方位角:"+String.valueOf((int)fwj));
			}
			
		}else{
			et_show.setText("未能获取到GPS信号！");
			tv_gps_xx.setText("");
			tv_gps_zt.setText("");
		}
	}
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.bt_hqwz:
			et_show.setText("");
			//重新获取位置
			location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			updateview(location);
			break;
		case R.id.bt_jwd:
			// Saving is enabled only in DMS mode, because save_jingdu, save_weidu and
			// save_gaocheng are written only when updateview formats DMS.
			if(gpsbs==1){
				bt_jwd.setText("显示为十进制度");
				bt_savemyposition.setEnabled(true);
				tv_save.setTextColor(Color.BLACK);
				gpsbs = 2;
			}else{
				bt_savemyposition.setEnabled(false);
				tv_save.setTextColor(Color.GRAY);
				bt_jwd.setText("显示为度分秒");
				gpsbs = 1;
			}
			//重新获取位置
			location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Redraws at once in the new mode from the last known fix instead of waiting for the
			// next update.
			updateview(location);
			break;
		}
	}
	//度分秒转度
	public String dfmzd(String du){
		String[] dfm = du.split(" ");
		int d = Integer.parseInt(dfm[0]);
		double f = Double.parseDouble(dfm[1]);
		double m = Double.parseDouble(dfm[2]);
		double jd = d+f/60+m/3600;
		return String.valueOf(jd);
	}
	//根据经纬度和椭球参数计算高斯平面坐标
	public String ddzb_zs(double LAT_B,double LONG_L,double cen_L0,double dqa,double dqf){//dqa为椭球参数长半轴，dqf为椭球扁率,即为1/f
		// dqf is used as inverse flattening, so b = a - a/f.
		double dqb = dqa-(dqa/dqf);//短半轴，椭球参数扁率f=1/((a-b)/a)
		double dqe1 = new BigDecimal(Math.sqrt(Math.pow(dqa,2)-Math.pow(dqb,2))/dqa).setScale(15,BigDecimal.ROUND_HALF_UP).doubleValue();//第一偏心率，小数点保留15位，四舍五入
		double dqe2 = new BigDecimal(Math.sqrt(Math.pow(dqa,2)-Math.pow(dqb,2))/dqb).setScale(15,BigDecimal.ROUND_HALF_UP).doubleValue();//第二偏心率，小数点保留15位，四舍五入
		double pi = 3.14159265358979;
		double pp = 206264.8062471;//1弧度秒表示的值
		double B = (LAT_B)*pi/180;//度转弧度
		double L = LONG_L;
		double L0 = cen_L0;
		// For 116.4 against meridian 117 this gives -2160 seconds. The sign marks the side of the
		// meridian, so points to the west get Y below 500000.
		double ll = (L-L0)*3600;//经差，单位秒
		double t = Math.tan(B);//t
		double nn2 = Math.pow(dqe2, 2)*Math.pow(Math.cos(B), 2);// η的平方
		double nn = Math.sqrt(nn2);//η 
		double w = Math.sqrt(1-Math.pow(dqe1, 2)*Math.pow(Math.sin(B),2));//ω
		double w2 = Math.sqrt(1+Math.pow(dqe2, 2)*Math.pow((Math.cos(B)), 2));//ω2
		double W3 = Math.pow(w, 3);//ω的三次方
		double M = new BigDecimal((dqa*(1-Math.pow(dqe1, 2)))/W3).setScale(3,BigDecimal.ROUND_HALF_UP).doubleValue();//M子午圈曲率半径，小数点保留3位，四舍五入
		double N = dqa/w;//卯酉圈曲率半径
		double R = Math.sqrt(M*N);//平均曲率半径 
		double H=0;//椭球高（目前为0）
		double K=M*N/((N*Math.pow(Math.cos(H),2))+(M*Math.pow(Math.sin(H),2)));//高程参数 
		// The m and n series feed a0 to a8, the coefficients of the meridian arc length formula.
		double m0 = dqa*(1-Math.pow(dqe1, 2));//中间系数
		double m2=3*Math.pow(dqe1,2)*m0/2;
		double m4=5*Math.pow(dqe1,2)*m2/4;
		double m6=7*Math.pow(dqe1,2)*m4/6;
		double m8=9*Math.pow(dqe1,2)*m6/8;
		double n0=dqa;
		double n2=Math.pow(dqe1,2)*n0/2;
		double n4=3*Math.pow(dqe1,2)*n2/4;
		double n6=5*Math.pow(dqe1,2)*n4/6;
		double n8=7*Math.pow(dqe1,2)*n6/8;
		double a0=(m0+m2/2+3*m4/8+5*m6/16+35*m8/128);//中间系数a0
		double a2=(m2/2+m4/2+15*m6/32+7*m8/16);//中间系数a2
		double a4=(m4/8+3*m6/16+7*m8/32);//中间系数a4
		double a6=(m6/32+m8/16);//中间系数a6
		double a8=(m8/128);//中间系数a8
		// Meridian arc from the equator to latitude B. The first term applies a0, taken per
		// radian, to the latitude converted from degrees.
		double X = a0/(180/pi)*LAT_B-Math.sin(2*B)*a2/2+Math.sin(4*B)*a4/4-Math.sin(6*B)*a6/6+Math.sin(8*B)*a8/8;//大地弧长
		double d2 = Math.cos(B)*N*Math.abs(ll)/pp;//弧长，第一项近似值
		// Series in powers of ll/pp, up to the sixth power for X and the fifth for Y. The higher
		// terms grow with distance from the central meridian.
		double ZX =X+(N/(2*Math.pow(pp,2)))*Math.sin(B)*Math.cos(B)*Math.pow(ll, 2)+(N/(24*Math.pow(pp,4)))*Math.sin(B)*Math.pow(Math.cos(B), 3)*(5-Math.pow(t, 2)+9*Math.pow(nn, 2)+4*Math.pow(nn, 4))*Math.pow(ll, 4)+N/(720*Math.pow(pp,6))*Math.sin(B)*Math.pow(Math.cos(B), 5)*(61-58*Math.pow(t, 2)-Math.pow(t, 4))*Math.pow(ll, 6);//ZX计算
		double ZY =N/pp*Math.cos(B)*ll+N/(6*Math.pow(pp,3))*Math.pow(Math.cos(B), 3)*(1-Math.pow(t, 2)+Math.pow(nn, 2))*Math.pow(ll, 3)+N/(120*Math.pow(pp,5))*Math.pow(Math.cos(B), 5)*(5-18*Math.pow(t, 2)+Math.pow(t, 4)+14*Math.pow(nn, 2)-58*Math.pow(nn, 2)*Math.pow(t, 2))*Math.pow(ll, 5);//ZY计算		
		ZX = new BigDecimal(ZX).setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
		// Adds the 500000 m false easting so Y stays positive on both sides of the central
		// meridian.
		ZY = new BigDecimal(500000+ZY).setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
		return String.valueOf(ZX)+"#"+String.valueOf(ZY);
	}
	/**
	 * Removes both listeners registered in onCreate so no callbacks reach this activity's views
	 * after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		//关闭界面时停止GPS监听
		locationmanager.removeUpdates(locationlistener);
		locationmanager.removeGpsStatusListener(gpsstatuslistener);
		super.onDestroy();
	}
}
