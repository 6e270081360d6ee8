/*
 * Shows a compass image that turns against the device's orientation-sensor azimuth and prints that
 * azimuth as a whole number. The sensor listener is registered in onResume and unregistered in
 * onPause, so readings arrive only while the screen is in front. Accelerometer readings are only
 * printed. Tapping the image cycles through the five drawables in images.
 */
package com.example.measuretool;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivityznz extends Activity implements View.OnClickListener {

	private ImageView iv;
	TextView tv_fwj;
	private SensorManager sensorManager;
	SensorManager manager;

	// 当前指南针选中的背景图片的位置
	int currentimg = 2;
	// 存放这五个图片的数组
	int[] images = { R.drawable.zn2, R.drawable.zn4, R.drawable.zn,
			R.drawable.zn5, R.drawable.zn3 };
	private SurfaceView svScreen;
	private Toast toast = null;
	Camera camera;
	private CheckBox cb_znz_open;// 指南针摄像开启

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.znz);
		// 实例化手机传感器服务管理者
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		iv = (ImageView) findViewById(R.id.iv);
		tv_fwj = (TextView) findViewById(R.id.tv_fwj);

		iv.setOnClickListener(this);
	}

	// 利用手机服务开启指南针
	@Override
	protected void onResume() {
		// 注册加速度传感器 ，以游戏速率获取
		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// One listener serves both sensors, and onSensorChanged separates them by sensor type.
		sensorManager.registerListener(listener, sensor,
				SensorManager.SENSOR_DELAY_GAME);

		// 注册方向传感器 ，以游戏速率获取
		Sensor sensor1 = sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(listener, sensor1,
				SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
	}

	// 取消手机传感器服务的绑定
	@Override
	protected void onPause() {
		sensorManager.unregisterListener(listener);
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 替换成其他的指南针图片
		case R.id.iv:
			// Advances first, then wraps with % 5. Starting from 2, the first tap shows index 3,
			// and after index 4 the next tap shows index 0.
			iv.setImageResource(images[(++currentimg) % 5]);
			break;
		
		}
	}

	// 定义了一个监听器
	private SensorEventListener listener = new SensorEventListener() {
		float degree;
		// The angle the last animation ended at, which is the start of the next one.
		float predegree = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {

			// Both sensor types deliver at least three values. For the orientation sensor, x is
			// the azimuth in degrees.
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.out.println("Accelerometer Sensor: " + x + ", " + y
						+ ", " + z);
				break;
			case Sensor.TYPE_ORIENTATION:
				// Truncates toward zero, so 123.7 displays as 123.
				int zs = (int) x;
				tv_fwj.setText("方位角:" + zs);
				// Rotates from the previous angle to -x about the image centre.
				RotateAnimation ra = new RotateAnimation(predegree, -x,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(200L);
				ra.setFillAfter(true);// 保持动画结束时的角度
				iv.startAnimation(ra);
				// Remembered so the next rotation starts where this one stopped, with no jump back
				// to 0.
				predegree = -x;
				System.out.println("Orientation Sensor: " + x + ", " + y + ", "
						+ z);
				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
