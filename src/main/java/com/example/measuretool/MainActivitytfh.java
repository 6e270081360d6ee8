/*
 * Works out map sheet codes for a longitude and latitude, either typed in or read from the last
 * known GPS fix. It shows the codes for eight scales, from 100万 down to 5千, plus the central
 * meridian of the 3-degree zone. The GPS listener is registered in onCreate and removed in
 * onDestroy. The result text in tv_tfh can be passed on to an SMS or email app.
 */
package com.example.measuretool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;

public class MainActivitytfh extends Activity implements View.OnClickListener {
	TextView tv_tfh;
	
	Button bt_hqwz;
	Button bt_js;
	/**
	 * Holds the last known GPS fix. It is null when the provider has none, and it is refreshed
	 * each time the get-position button is pressed.
	 */
	Location location;
	private LocationManager locationmanager;
	/**
	 * Kept in a field because onDestroy must pass this same instance to removeUpdates.
	 */
	private LocationListener listener;
	private EditText et_jd;
	private EditText et_wd;
	private Toast toast = null;
	Button smsfenxiang;// 短信
	Button emailfenxiang;// 邮件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tfh);
		tv_tfh = (TextView) findViewById(R.id.TextView_tfh_jg);
		bt_hqwz = (Button) findViewById(R.id.bt_tfh_hqwz);
		bt_hqwz.setOnClickListener(this);
		bt_js = (Button) findViewById(R.id.bt_tfh_js);
		bt_js.setOnClickListener(this);
		et_jd = (EditText) findViewById(R.id.et_tfh_jd);
		et_wd = (EditText) findViewById(R.id.et_tfh_wd);

		// 从服务中获取地址管理者
		locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 从gps中获取精确位置
		location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);// 通过GPS获取位置
		// Updates every 1000 ms or 8 m. The callbacks are empty; the registration only keeps the
		// provider producing fixes until onDestroy removes it.
		locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 8, listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		});

		// Opens the messaging app with whatever tv_tfh currently shows as the sms_body text.
		smsfenxiang = (Button) findViewById(R.id.bt_tfhsms);
		smsfenxiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent smsintent = new Intent(Intent.ACTION_VIEW);
				smsintent.putExtra("sms_body", tv_tfh.getText().toString());
				smsintent.setType("vnd.android-dir/mms-sms");
				startActivity(smsintent);
			}
		});
		emailfenxiang = (Button) findViewById(R.id.bt_tfhemail);
		emailfenxiang.setOnClickListener(new View.OnClickListener() {
			@Override
			//这里分享给朋友
			public void onClick(View v) {
				// ACTION_SEND with text/plain lets the user pick any app that accepts plain text,
				// not only email.
				Intent emailintent = new Intent(Intent.ACTION_SEND);
                //在这里文本数据
				emailintent.putExtra(Intent.EXTRA_TEXT,
						tv_tfh.getText().toString());
				emailintent.setType("text/plain");
				startActivity(emailintent);

			}
		});
	}

	/**
	 * Copies the fix into the input fields as decimal degrees, longitude first, so that the
	 * compute button can parse them back. A null fix only raises a toast and leaves the fields
	 * unchanged.
	 */
	private void updateview(Location l) {
		String jingdu;
		String weidu;
		if (l != null) {
			jingdu = String.valueOf(l.getLongitude());
			weidu = String.valueOf(l.getLatitude());
			et_jd.setText(jingdu);
			et_wd.setText(weidu);

		} else {
			Toast.makeText(this, "未能获取到GPS信号！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes decimal degrees and rejects a value of exactly 0 for either input with a toast. Each
	 * scale finer than 100万 is numbered by its row and column inside the 100万 sheet that holds the
	 * point.
	 */
	private void updatetfh(double jdd, double wdd) {
		if (jdd != 0) {
			if (wdd != 0) {
				// 各比例尺图幅的经差(l)、纬差(b)，单位：秒
				double l100w = 21600;
				double b100w = 14400;
				double l50w = 21600 / 2;
				double b50w = 14400 / 2;
				double l25w = 21600 / 4;
				double b25w = 14400 / 4;
				double l10w = 21600 / 12;
				double b10w = 14400 / 12;
				double l5w = 21600 / 24;
				double b5w = 14400 / 24;
				double l2w5 = 21600 / 48;
				double b2w5 = 14400 / 48;
				double l1w = 21600 / 96;
				double b1w = 14400 / 96;
				// Only the 5千 longitude step, 112.5 s, is not a whole number of seconds, so it
				// alone needs floating division. The other divisions are exact in int.
				double l5q = 21600.0 / 192;
				double b5q = 14400 / 192;
				// Converts degrees to seconds so they can be compared with the sheet sizes above.
				Double bn = 3600 * wdd;
				Double ln = 3600 * jdd;
				// Example: latitude 39.9 gives bn = 143640, and 143640 / 14400 = 9.975, so h = 10.
				// Longitude 116.4 gives ln = 419040, and 419040 / 21600 = 19.4, so l = 50.
				int h = (int) (bn / b100w) + 1;
				int l = (int) (ln / l100w) + 31;
				// Turns the 1-based row into a letter, so 1 gives A and 10 gives J. The example
				// point therefore gets the code J50.
				String hh = String.valueOf((char) (h + 'A' - 1));
				String th_100w = hh + String.valueOf(l).trim();

				Double dy = b50w;
				Double dx = l50w;
				// Rows count from the north of the 100万 sheet, columns from the west, both
				// starting at 1. Example at 50万: 14040 / 7200 = 1.95, so h1 = 2 - 1 = 1. Then
				// 30240 / 10800 = 2.8, so l1 = 3.
				Double h1 = b100w / dy - (int) ((bn % b100w) / dy);
				int l1 = (int) ((ln % l100w) / dx) + 1;
				// Pads each number to three digits, so the 50万 example gives "001" + "003" =
				// "001003".
				DecimalFormat df = new DecimalFormat("#000");
				String th_50w = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				dy = b25w;
				dx = l25w;
				h1 = b100w / dy - (int) ((bn % b100w) / dy);
				l1 = (int) ((ln % l100w) / dx) + 1;
				String th_25w = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				dy = b10w;
				dx = l10w;
				h1 = b100w / dy - (int) ((bn % b100w) / dy);
				l1 = (int) ((ln % l100w) / dx) + 1;
				String th_10w = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				dy = b5w;
				dx = l5w;
				h1 = b100w / dy - (int) ((bn % b100w) / dy);
				l1 = (int) ((ln % l100w) / dx) + 1;
				String th_5w = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				dy = b2w5;
				dx = l2w5;
				h1 = b100w / dy - (int) ((bn % b100w) / dy);
				l1 = (int) ((ln % l100w) / dx) + 1;
				String th_2w5 = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				dy = b1w;
				dx = l1w;
				h1 = b100w / dy - (int) ((bn % b100w) / dy);
				l1 = (int) ((ln % l100w) / dx) + 1;
				String th_1w = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				dy = b5q;
				dx = l5q;
				h1 = b100w / dy - (int) ((bn % b100w) / dy);
				l1 = (int) ((ln % l100w) / dx) + 1;
				String th_5q = df.format(h1, new StringBuffer(),
						new FieldPosition(0)).toString()
						+ df.format(l1, new StringBuffer(), new FieldPosition(0))
								.toString();

				// 3度带中央子午线经度
				int zyjx = 3 *  new BigDecimal(jdd/3).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				// Each finer code is the 100万 code, a scale letter from B to H and the six-digit
				// row/column part. The meridian is 3 times the rounded longitude/3, so 116.4 / 3 =
				// 38.8 rounds to 39, giving 117.
				String result = "100万:" + th_100w + "\n50  万:" + th_100w
						+ "B" + th_50w + "\n25  万:" + th_100w + "C" + th_25w
						+ "\n10  万:" + th_100w + "D" + th_10w + "\n5    万:"
						+ th_100w + "E" + th_5w + "\n2.5 万:" + th_100w + "F"
						+ th_2w5 + "\n1    万:" + th_100w + "G" + th_1w
						+ "\n5    千:" + th_100w + "H" + th_5q
						+ "\n中央子午线(3):" + zyjx;

				tv_tfh.setText(result);

			} else {
				Toast.makeText(this, "请输入纬度值", Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, "请输入经度值", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_tfh_hqwz:
			// Reads the stored fix without waiting for a new one, so it can be null if the
			// provider has not produced a fix yet.
			location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);// 通过GPS获取位置
			updateview(location);
			break;
		case R.id.bt_tfh_js:
			try {
				if (!et_jd.getText().toString().equals("")) {
					// Empty text is checked for first; text that is not a number is caught below.
					double jd = Double.parseDouble(et_jd.getText().toString());
					if (!et_wd.getText().toString().equals("")) {
						double wd = Double.parseDouble(et_wd.getText().toString());
						updatetfh(jd, wd);
					} else {
						Toast.makeText(this, "请输入纬度值", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "请输入经度值", Toast.LENGTH_SHORT).show();
				}
			} catch (NumberFormatException e) {
				Toast.makeText(this, "经纬度格式输入错误", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops GPS updates before the activity goes away, using the listener saved in onCreate.
		locationmanager.removeUpdates(listener);
		super.onDestroy();
	}
}
