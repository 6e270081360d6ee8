/*
 * Spirit-level screen. While resumed, it listens to the orientation sensor, and each reading goes
 * to moveBubble. moveBubble turns pitch and roll into a bubble position inside the dial view and
 * asks the view to redraw. The listener is registered in onResume and removed in onPause, so no
 * readings arrive while the screen is paused.
 */
package com.example.measuretool;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * 水平仪: the bubble of MainActivityspyview moves from the middle of back towards the higher side
 * in proportion to the tilt that the orientation sensor reports.
 */
public class MainActivityspy extends Activity {
	// 气泡移到表盘边缘时的倾角
	static final float MAX_ANGLE = 30;
	MainActivityspyview show;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spy);
		show = (MainActivityspyview) findViewById(R.id.show);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		moveBubble(0, 0);
	}

	@Override
	protected void onResume() {
		// 注册方向传感器
		sensorManager.registerListener(listener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(listener);
		super.onPause();
	}

	// pitch为正时手机底边抬高，roll为正时右边抬高，气泡移向高的一边
	void moveBubble(float pitch, float roll) {
		// Each range is the distance from the dial edge to the centred bubble position, so the
		// bubble moves within 0..2*range. For example, back 300 px wide and bubble 40 px give
		// rangeX 130, and roll 15 gives 130 + 130*15/30 = 195.
		int rangeX = (show.back.getWidth() - show.bubble.getWidth()) / 2;
		int rangeY = (show.back.getHeight() - show.bubble.getHeight()) / 2;
		show.bubbleX = rangeX + (int) (rangeX * limit(roll) / MAX_ANGLE);
		show.bubbleY = rangeY + (int) (rangeY * limit(pitch) / MAX_ANGLE);
		show.invalidate();
	}

	/**
	 * Clamps to ±MAX_ANGLE, so a steep tilt such as -45 is treated as -30 and the bubble stops at
	 * the edge instead of leaving the dial.
	 */
	private float limit(float angle) {
		return Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
	}

	private SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				// For the orientation sensor, values[1] is pitch and values[2] is roll.
				moveBubble(event.values[1], event.values[2]);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
