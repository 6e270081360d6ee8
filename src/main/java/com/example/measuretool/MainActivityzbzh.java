/*
 * Converts survey coordinates in four modes picked from a spinner: decimal degrees to
 * degree-minute-second text, "d m s" text back to decimal degrees, and, on one chosen ellipsoid,
 * geodetic latitude and longitude to Gauss plane coordinates and back. The mode spinner's listener
 * relabels the two input boxes and turns the ellipsoid spinner, the central meridian box and the
 * GPS button on or off. The convert button parses the inputs and calls dzdfm, dfmzd, ddzb_zs or
 * ddzb_fs, which fill the two result TextViews. A GPS listener registered in onCreate keeps the
 * location field current for the GPS button, and onDestroy unregisters it.
 */
package com.example.measuretool;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.Locale;

public class MainActivityzbzh extends Activity {
	Button button_zh;
	Button bt_hqwz;
	/**
	 * zq_jd and zq_wd are the two inputs for every mode: longitude and latitude in degrees, or X
	 * and Y in metres in the plane-to-geodetic mode.
	 */
	EditText zq_jd;
	EditText zq_wd;
	EditText et_zyjx;
	TextView tv_zq_jd;
	TextView tv_zq_wd;
	/**
	 * tv_zh_jd and tv_zh_wd receive the results of all four conversions.
	 */
	TextView tv_zh_jd;
	TextView tv_zh_wd;
	/**
	 * Both spinners are compared by their displayed text, so each branch depends on the exact
	 * strings in the adapter arrays.
	 */
	Spinner spinner_lb, spinner_zbx;
	private LocationManager locationmanager;
	private LocationListener listener;
	/**
	 * Starts as the last known GPS fix and is replaced on each update; it can stay null if there
	 * has been no fix.
	 */
	Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zbzh);
		zq_jd = (EditText) findViewById(R.id.editText_zbzh_zqjd);
		zq_wd = (EditText) findViewById(R.id.editText_zbzh_zqwd);
		et_zyjx = (EditText) findViewById(R.id.et_zyjx);
		bt_hqwz = (Button) findViewById(R.id.button_zbzh_hqwz);
		tv_zq_jd = (TextView) findViewById(R.id.textView_zqjd);
		tv_zq_wd = (TextView) findViewById(R.id.TextView_zqwd);
		tv_zh_jd = (TextView) findViewById(R.id.TextView_zhjd);
		tv_zh_wd = (TextView) findViewById(R.id.TextView_zhwd);
		spinner_lb = (Spinner) findViewById(R.id.spinner_lb);
		// These labels are matched word for word in both listeners; renaming one here means
		// changing every equals check that tests it.
		String[] lb = { "度转度分秒", "度分秒转度", "同一椭球大地转平面", "同一椭球平面转大地" };
		ArrayAdapter<String> lb_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, lb);
		spinner_lb.setAdapter(lb_adapter);
		spinner_lb.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The GPS button is enabled only in the two modes whose inputs are decimal
				// degrees, because it writes longitude and latitude into the boxes.
				if (spinner_lb.getSelectedItem().toString().equals("度转度分秒")) {
					tv_zq_jd.setText("经度(L):");
					tv_zq_wd.setText("纬度(B):");
					zq_jd.setHint("输入单位为十进制度");
					zq_wd.setHint("输入单位为十进制度");
					spinner_zbx.setEnabled(false);
					et_zyjx.setEnabled(false);
					bt_hqwz.setEnabled(true);
				} else if (spinner_lb.getSelectedItem().toString()
						.equals("度分秒转度")) {
					tv_zq_jd.setText("经度(L):");
					tv_zq_wd.setText("纬度(B):");
					zq_jd.setHint("输入格式:度 分 秒");
					zq_wd.setHint("输入格式:度 分 秒");
					spinner_zbx.setEnabled(false);
					et_zyjx.setEnabled(false);
					bt_hqwz.setEnabled(false);
				} else if (spinner_lb.getSelectedItem().toString()
						.equals("同一椭球大地转平面")) {
					spinner_zbx.setEnabled(true);
					et_zyjx.setEnabled(true);
					tv_zq_jd.setText("经度(L):");
					tv_zq_wd.setText("纬度(B):");
					zq_jd.setHint("输入单位为十进制度");
					zq_wd.setHint("输入单位为十进制度");
					bt_hqwz.setEnabled(true);

					/*
					 * 根据经度推算三度带中央子午线
					 */
					if (!zq_jd.getText().toString().equals("")
							&& et_zyjx.getText().toString().equals("")) {
						// Runs only when a longitude is typed and the meridian box is empty, so a
						// meridian the user entered is never overwritten; the other UI changes
						// above are already applied if parsing fails.
						double mqjd;
						try {
							mqjd = Double.parseDouble(zq_jd.getText().toString());
						} catch (NumberFormatException e) {
							// 经度不是十进制度（如度分秒）时不推算
							return;
						}
						// The 3-degree zone number is longitude/3 rounded half-up, and the
						// meridian is three times it: 116.4 gives 38.8, rounded to 39, so 117 is
						// filled in.
						int jxdh = new BigDecimal(mqjd / 3).setScale(0,
								BigDecimal.ROUND_HALF_UP).intValue();
						int zyjx = 3 * jxdh;
						et_zyjx.setText(zyjx + "");
					}

				} else if (spinner_lb.getSelectedItem().toString()
						.equals("同一椭球平面转大地")) {
					spinner_zbx.setEnabled(true);
					et_zyjx.setEnabled(true);
					tv_zq_jd.setText("横坐标(X):");
					tv_zq_wd.setText("纵坐标(Y):");
					zq_jd.setHint("输入单位为米");
					zq_wd.setHint("输入单位为米");
					bt_hqwz.setEnabled(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// This listener is already attached to spinner_lb above and reads spinner_zbx, so this
		// field must be set before the first selection callback reaches it.
		spinner_zbx = (Spinner) findViewById(R.id.spinner_zbx);
		String[] zbx = { "北京54坐标系", "西安80坐标系", "国家2000坐标系" };
		ArrayAdapter<String> zbx_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, zbx);
		spinner_zbx.setAdapter(zbx_adapter);
		button_zh = (Button) findViewById(R.id.button_zh);
		button_zh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is rejected here; text that is not a number is caught below.
				if (zq_jd.getText().toString().equals("")
						|| zq_wd.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入数据",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The mode branch is chosen from the spinner's text at click time, not
						// from the state the selection listener left behind.
						if (spinner_lb.getSelectedItem().toString().equals("度转度分秒")) {
							double jd = Double.parseDouble(zq_jd.getText()
									.toString());
							double wd = Double.parseDouble(zq_wd.getText()
									.toString());
							tv_zh_jd.setText("经度:" + dzdfm(jd));
							tv_zh_wd.setText("纬度:" + dzdfm(wd));
						} else if (spinner_lb.getSelectedItem().toString()
								.equals("度分秒转度")) {
							String jd = zq_jd.getText().toString();
							String wd = zq_wd.getText().toString();

							tv_zh_jd.setText("经度:" + dfmzd(jd));
							tv_zh_wd.setText("纬度:" + dfmzd(wd));
						} else if (spinner_lb.getSelectedItem().toString()
								.equals("同一椭球大地转平面")) {
							// 椭球体系
							double dqa = 6378245;
							// These defaults equal the Beijing 54 values and stay in effect if no
							// ellipsoid label matches.
							double dqf = 298.3;
							if (spinner_zbx.getSelectedItem().toString()
									.equals("北京54坐标系")) {
								// 北京54参数
								dqa = 6378245.0;
								dqf = 298.3;
							} else if (spinner_zbx.getSelectedItem().toString()
									.equals("西安80坐标系")) {
								// 西安80参数
								dqa = 6378140.0;
								dqf = 298.257;
							} else if (spinner_zbx.getSelectedItem().toString()
									.equals("国家2000坐标系")) {
								// 国家2000参数
								dqa = 6378137.0;
								dqf = 298.257222101;
							}
							// The central meridian box must hold a number in decimal degrees, or
							// the format error below is shown.
							double l0 = Double.parseDouble(et_zyjx.getText()
									.toString());
							double jd = Double.parseDouble(zq_jd.getText()
									.toString());
							double wd = Double.parseDouble(zq_wd.getText()
									.toString());
							// ddzb_zs takes latitude first, then longitude, then the central
							// meridian, all in decimal degrees.
							ddzb_zs(wd, jd, l0, dqa, dqf);
						} else if (spinner_lb.getSelectedItem().toString()
								.equals("同一椭球平面转大地")) {
							// 椭球体系
							double dqa = 6378245;
							double dqf = 298.3;
							if (spinner_zbx.getSelectedItem().toString()
									.equals("北京54坐标系")) {
								// 北京54参数
								dqa = 6378245.0;
								dqf = 298.3;
							} else if (spinner_zbx.getSelectedItem().toString()
									.equals("西安80坐标系")) {
								// 西安80参数
								dqa = 6378140.0;
								dqf = 298.257;
							} else if (spinner_zbx.getSelectedItem().toString()
									.equals("国家2000坐标系")) {
								// 国家2000参数
								dqa = 6378137.0;
								dqf = 298.257222101;
							}
							double l0 = Double.parseDouble(et_zyjx.getText()
									.toString());
							double xx = Double.parseDouble(zq_jd.getText()
									.toString());
							double yy = Double.parseDouble(zq_wd.getText()
									.toString());
							// The first box is X (northing) and the second Y, which still carries
							// the 500000 m false easting.
							ddzb_fs(xx, yy, l0, dqa, dqf);
						}
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						// 输入不是数字，或度分秒不是“度 分 秒”三部分
						Toast.makeText(getApplicationContext(), "数据格式输入错误",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		/* GPS 自动定位 */
		// 获取LocationManager引用
		locationmanager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// 获取最后一个已知位置
		location = locationmanager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Updates are requested at most every 1000 ms and 8 m; the listener is kept in a field so
		// onDestroy can pass the same object to removeUpdates.
		locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 8, listener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					// The parameter shadows the field, so the field is assigned through
					// MainActivityzbzh.this.
					@Override
					public void onLocationChanged(Location location) {
						// 获取坐标按钮用最新的定位
						MainActivityzbzh.this.location = location;
					}
				});

		/*
		 * 获取坐标点击事件
		 */
		bt_hqwz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no fix yet, a toast is shown and the input boxes are left as they are.
				if (location != null) {
					String jingdu = location.getLongitude() + "";
					String weidu = location.getLatitude() + "";
					zq_jd.setText(jingdu);
					zq_wd.setText(weidu);
				} else {
					Toast.makeText(getApplicationContext(), "未能获取到GPS信号！",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		// 关闭界面时停止GPS监听
		locationmanager.removeUpdates(listener);
		// listener was assigned inline in the requestLocationUpdates call in onCreate.
		super.onDestroy();
	}

	/*
	 * 度转度分秒。输入格式： （如：131.51292/40.66490）
	 */
	public String dzdfm(double du) {
		// The value is split by truncation: 131.51292 gives d=131, ff=30.7752, f=30 and mm=46.512,
		// so the result is 131°30′46.512″.
		int d = (int) du;
		double ff = (du - d) * 60;
		int f = (int) ff;
		double mm = (ff - f) * 60;
		String fs = String.valueOf(f);
		DecimalFormat df = new DecimalFormat("#00.000", new DecimalFormatSymbols(Locale.US));// 秒保留三位小数，小数点不随系统语言变为逗号
		// 格式化数字
		String mms = df.format(mm, new StringBuffer(), new FieldPosition(0))
				.toString();
		// The formatted seconds are split at the decimal point; the US symbols guarantee that
		// separator.
		String[] mmlb = mms.split("\\.");
		String mmss;
		// 保证秒不为个位数，高位自动补零
		if (mmlb[0].length() == 1) {
			mmss = "0" + mmlb[0] + "." + mmlb[1];
		} else {
			mmss = mms;
		}
		// 秒满60进位到分
		if (Double.parseDouble(mmss) == 60) {
			// Example: 10.99999999 gives f=59 and mm=59.999964, which formats as 60.000, so
			// seconds become 00.000 and the minutes become 60; the check below then gives
			// 11°00′00.000″.
			mmss = "00.000";
			fs = String.valueOf((Integer.parseInt(fs)) + 1);
		}
		// 分补零，满60进位到度
		if (fs.length() == 1) {
			fs = "0" + fs;
		}
		if (Integer.parseInt(fs) == 60) {
			fs = "00";
			d = d + 1;
		}
		return String.valueOf(d) + "°" + fs + "′" + mmss + "″";
	}

	/*
	 * 度分秒转度。输入格式（空格隔开）
	 */
	public String dfmzd(String du) {
		/* 输入参数 */
		String[] dfm = du.split(" ");
		// Input must be exactly space-separated "d m s" with an integer degree: "40 39 53.64"
		// gives 40 + 39/60 + 53.64/3600 = 40.66490. Fewer parts throw
		// ArrayIndexOutOfBoundsException and non-numbers NumberFormatException, both shown as a
		// format error by the click handler.
		int d = Integer.parseInt(dfm[0]);
		double f = Double.parseDouble(dfm[1]);
		double m = Double.parseDouble(dfm[2]);
		double jd = d + f / 60 + m / 3600;
		return String.valueOf(jd);
	}

	/*
	 * 由大地经纬度正算高斯平面坐标
	 */
	public void ddzb_zs(double LAT_B, double LONG_L,
			double cen_L0, double dqa, double dqf) {
		// b = a(1 - 1/f); the first eccentricity is sqrt(a²-b²)/a and the second is sqrt(a²-b²)/b,
		// each rounded to 15 decimals.
		double dqb = dqa - (dqa / dqf);// 椭球体短轴
		double dqe1 = new BigDecimal(Math.sqrt(Math.pow(dqa, 2)
				- Math.pow(dqb, 2))
				/ dqa).setScale(15, BigDecimal.ROUND_HALF_UP).doubleValue();// 第一偏心率
		double dqe2 = new BigDecimal(Math.sqrt(Math.pow(dqa, 2)
				- Math.pow(dqb, 2))
				/ dqb).setScale(15, BigDecimal.ROUND_HALF_UP).doubleValue();// 第二偏心率
		double pi = 3.14159265358979;// 圆周率
		double pp = 206264.8062471;// 每弧度的秒数
		double B = LAT_B * pi / 180;// 纬度（弧度）
		double L = LONG_L;// 经度（单位：度，十进制）
		double L0 = cen_L0;// 中央子午线
		// The longitude difference from the central meridian is kept in arc seconds, so ll/pp in
		// the series below is in radians; 116.4 with meridian 117 gives ll = -2160.
		double ll = (L - L0) * 3600;
		double t = Math.tan(B);
		// Taking the square root of a square makes n the non-negative e'·cos B.
		double n = Math.sqrt(Math.pow(dqe2, 2) * Math.pow(Math.cos(B), 2));
		double w = Math.sqrt(1 - Math.pow(dqe1, 2)
				* Math.pow(Math.sin(B), 2));
		double v = Math.sqrt(1 + Math.pow(dqe2, 2)
				* Math.pow(Math.cos(B), 2));

		double W3 = Math.pow(w, 3);
		// M is the meridian radius of curvature a(1-e²)/W³, rounded to millimetres; N = a/W is the
		// prime vertical radius and drives the series below.
		double M = new BigDecimal((1 - Math.pow(dqe1, 2)) * dqa / W3)
				.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
		double N = (dqa / w);
		double MN = Math.sqrt(M * N);
		double Ok = 0;
		double dq = ((M * N) / (N * Math.pow(Math.cos(Ok), 2) + M
				* Math.pow(Math.sin(Ok), 2)));
		// m0..m8 and n0..n8 are built recursively, each from the previous term times e².
		double m0 = dqa * (1 - Math.pow(dqe1, 2));
		double m2 = 3 * m0 * Math.pow(dqe1, 2) / 2;
		double m4 = 5 * m2 * Math.pow(dqe1, 2) / 4;
		double m6 = 7 * m4 * Math.pow(dqe1, 2) / 6;
		double m8 = 9 * m6 * Math.pow(dqe1, 2) / 8;
		double n0 = dqa;
		double n2 = n0 * Math.pow(dqe1, 2) / 2;
		double n4 = 3 * n2 * Math.pow(dqe1, 2) / 4;
		double n6 = 5 * n4 * Math.pow(dqe1, 2) / 6;
		double n8 = 7 * n6 * Math.pow(dqe1, 2) / 8;

		// a0..a8 are the coefficients of the meridian arc series; a0/(180/pi)·LAT_B equals a0·B in
		// radians.
		double a0 = m0 + m2 / 2 + 3 * m4 / 8 + 5 * m6 / 16 + 35 * m8 / 128;
		double a2 = m2 / 2 + m4 / 2 + 15 * m6 / 32 + 7 * m8 / 16;
		double a4 = m4 / 8 + 3 * m6 / 16 + 7 * m8 / 32;
		double a6 = m6 / 32 + m8 / 16;
		double a8 = m8 / 128;

		// 子午线弧长
		double X = a0 / (180 / pi) * (LAT_B) - (a2 * Math.sin(2 * B)) / 2
				+ (a4 * Math.sin(4 * B)) / 4 - (a6 * Math.sin(6 * B)) / 6
				+ (a8 * Math.sin(8 * B)) / 8;
		double d2 = (N * Math.abs(ll) / pp) * Math.cos(B);
		// The northing is the meridian arc plus terms in even powers of ll/pp; the easting below
		// uses odd powers, so its sign follows ll.
		double ZX = X
				+ N
				/ (2 * Math.pow(pp, 2)) * Math.sin(B) * Math.cos(B)
				* Math.pow(ll, 2)
				+ N
				/ (24 * Math.pow(pp, 4)) * Math.sin(B)
				* Math.pow(Math.cos(B), 3)
				* (5 - Math.pow(t, 2) + 9 * Math.pow(n, 2) + 4 * Math.pow(n, 4))
				* Math.pow(ll, 4)
				+ N
				/ (720 * Math.pow(pp, 6)) * Math.sin(B)
				* Math.pow(Math.cos(B), 5)
				* (61 - 58 * Math.pow(t, 2) - Math.pow(t, 4)) * Math.pow(ll, 6);
		double ZY = (N / pp) * Math.cos(B)
				* (ll)
				+ N
				/ (6 * Math.pow(pp, 3)) * Math.pow(Math.cos(B), 3)
				* (1 - Math.pow(t, 2) + Math.pow(n, 2)) * Math.pow(ll, 3)
				+ N
				/ (120 * Math.pow(pp, 5)) * Math.pow(Math.cos(B), 5)
				* (5 - 18 * Math.pow(t, 2) + Math.pow(t, 4) + 14 * Math.pow(n, 2)
						- 58 * Math.pow(n, 2) * Math.pow(t, 2)) * Math.pow(ll, 5);
	
		
		ZX=new BigDecimal(ZX)
				.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		// 500000 m is added to the easting so points west of the meridian stay positive; no zone
		// number is prefixed.
		ZY=new BigDecimal(500000+ZY)
		.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		
		// The first result line shows northing as X, matching the input labels of the inverse
		// mode.
		tv_zh_jd.setText("横坐标(X):" + String.valueOf(ZX));
		tv_zh_wd.setText("纵坐标(Y):" + String.valueOf(ZY));
	}

	/*
	 * 由高斯平面坐标反算大地经纬度
	 */
	public void ddzb_fs(double LAT_X, double LAT_Y,
			double cen_L0, double dqa, double dqf) {
		// 椭球短半径
		double dqb = dqa - (dqa / dqf);
		// 第一偏心率
		double dqe1 = new BigDecimal(Math.sqrt(Math.pow(dqa, 2)
				- Math.pow(dqb, 2))
				/ dqa).setScale(15, BigDecimal.ROUND_HALF_UP).doubleValue();
		// 第二偏心率
		double dqe2 = new BigDecimal(Math.sqrt(Math.pow(dqa, 2)
				- Math.pow(dqb, 2))
				/ dqb).setScale(15, BigDecimal.ROUND_HALF_UP).doubleValue();

		// p is arc seconds per radian, used to turn radian results into seconds.
		double p = 206264.8062471;
		// a1..g1 are the coefficients, in powers of e² up to e¹², of the meridian arc length as a
		// series in latitude.
		double a1 = 1 + 3 * Math.pow(dqe1, 2) / 4 + 45 * Math.pow(dqe1, 4) / 64
				+ 175 * Math.pow(dqe1, 6) / 256
				+ 11025 * Math.pow(dqe1, 8) / 16384
				+ 43659 * Math.pow(dqe1, 10) / 65536
				+ 693693 * Math.pow(dqe1, 12) / 1048576;
		double b1 = ((3 * Math.pow(dqe1, 2)) / 8) + ((15 * Math.pow(dqe1, 4)) / 32)
				+ ((525 * Math.pow(dqe1, 6)) / 1024)
				+ ((2205 * Math.pow(dqe1, 8)) / 4096)
				+ ((72765 * Math.pow(dqe1, 10)) / 131072)
				+ ((297297 * Math.pow(dqe1, 12)) / 524288);
		double c1 = ((15 * Math.pow(dqe1, 4)) / 256) + ((105 * Math.pow(dqe1, 6)) / 1024)
				+ ((2205 * Math.pow(dqe1, 8)) / 16384)
				+ ((10395 * Math.pow(dqe1, 10)) / 65536)
				+ ((1486485 * Math.pow(dqe1, 12)) / 8388608);
		double d1 = ((35 * Math.pow(dqe1, 6)) / 3072) + ((105 * Math.pow(dqe1, 8)) / 4096)
				+ ((10395 * Math.pow(dqe1, 10)) / 262144)
				+ ((55055 * Math.pow(dqe1, 12)) / 1048576);
		double e1 = ((315 * Math.pow(dqe1, 8)) / 131072) + ((3465 * Math.pow(dqe1, 10)) / 524288)
				+ ((99099 * Math.pow(dqe1, 12)) / 8388608);
		double f1 = ((693 * Math.pow(dqe1, 10)) / 1310720) + ((9009 * Math.pow(dqe1, 12)) / 5242880);
		double g1 = (1001 * Math.pow(dqe1, 12)) / 8388608;

		double x = LAT_X;
		// Removing the false easting gives y as the signed distance from the central meridian.
		double y = LAT_Y - 500000;
		// The meridian is converted to arc seconds so it can be added to ll, which is also in
		// seconds.
		double L0 = (cen_L0) * 3600;
		double bit;
		double b1t;
		// Starting guess in radians, from treating the arc as a0-scaled latitude; bl1 starts at 0
		// so the loop body runs unless this guess is exactly 0.
		double b0 = (x / ((1 - Math.pow(dqe1, 2)) * dqa)) * a1;
		double bl1 = 0;

		// 迭代求底点纬度
		while (Math.abs(bl1 - b0) >= 0.000000000048) {
			// b1t is the meridian arc length at bl1 and bit is used as its slope, giving a
			// Newton-style correction toward the latitude whose arc equals x.
			bl1 = b0;
			b1t = (1 - Math.pow(dqe1, 2))
					* dqa
					* (a1 * bl1 - b1 * Math.sin(2 * bl1) + c1
							* Math.sin(4 * bl1) - d1
							* Math.sin(6 * bl1) + e1 * Math.sin(8 * bl1) - f1
							* Math.sin(10 * bl1) + g1 * Math.sin(12 * bl1));
			bit = (1 - Math.pow(dqe1, 2))
					* dqa
					* (a1 - 2 * b1 * Math.sin(2 * bl1) + 4 * c1 * Math.cos(4 * bl1)
							- 6 * d1 * Math.cos(6 * bl1) + 8 * e1
							* Math.cos(8 * bl1) - 10 * f1 * Math.cos(10 * bl1) + 12
							* g1 * Math.cos(12 * bl1));
			// The loop ends once a step changes latitude by less than 4.8e-11 rad, about 1e-5 arc
			// seconds, so b0 and bl1 are interchangeable below.
			b0 = bl1 + (x - b1t) / bit;
		}

		// n is the prime vertical radius and yy is e'²cos² at the foot-point latitude.
		double n = dqa / (Math.sqrt(1 - (Math.pow(dqe1, 2))
				* (Math.pow(Math.sin(b0), 2))));

		double t = Math.tan(b0);
		double yy = (Math.pow(dqe2, 2) * (Math.pow(Math.cos(b0), 2)));
		// w and m give the meridian radius a(1-e²)/W³ at the foot-point latitude.
		double w = Math.sqrt(1 - (Math.pow(dqe1, 2))
				* (Math.pow(Math.sin(bl1), 2)));
		double a0 = dqa * (1 - (Math.pow(dqe1, 2)));
		double m = a0 / (Math.pow(w, 3));
		// 大地纬度
		double B = bl1*p - (p * t) / (2 * m)
		* y
		* (y / n)
		* (1 - ((5 + 3 * Math.pow(t, 2) + yy - 9 * yy * Math.pow(t, 2)) * Math.pow(y / n, 2))/12 + ((61 + 90 * Math.pow(t, 2) + 45 * Math.pow(t, 4)) * Math.pow(y / n, 4)) / 360);

		// 大地经度
		double ll = (p / Math.cos(bl1))
		* (y / n)
		* (1 - ((1 + 2 * Math.pow(t, 2) + yy) * Math.pow(y / n, 2))/6 + ((5 + 28 * Math.pow(t, 2) + 24 * Math.pow(t, 4) + 6 * yy + 8 * yy* Math.pow(t, 2)) * Math.pow(y / n, 4)) / 120);
		// B and ll are in arc seconds; dividing by 3600 gives decimal degrees, and the meridian is
		// added back to obtain absolute longitude.
		B = B / 3600;
		double L = (ll + L0) / 3600;

		// Results are shown unrounded in decimal degrees, longitude on the first line.
		tv_zh_jd.setText("经度:" + String.valueOf(L));
		tv_zh_wd.setText("纬度:" + String.valueOf(B));

	}

}
