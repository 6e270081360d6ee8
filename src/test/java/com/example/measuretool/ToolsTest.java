/*
 * Drives the measuring tools under Robolectric: each test opens a tool through Menu.open with its
 * menu position, then feeds it simulated orientation events, clicks, spinner choices or location
 * fixes and checks views, toasts, camera state and location listeners. The sensor helpers register
 * a shadow orientation sensor before the activity starts and then push events to every registered
 * listener. The coordinate helpers fill the two input fields of MainActivityzbzh, click its
 * convert button and read each result back from the text after its colon.
 */
package com.example.measuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Callers call create() first; the sensor is added before start, resume and visible, so any
	 * lookup the activity makes in those steps already finds it.
	 */
	private static Sensor orientation(ActivityController<?> controller) {
		SensorManager manager = (SensorManager) controller.get()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(manager).addSensor(sensor);
		controller.start().resume().visible();
		return sensor;
	}

	/**
	 * Values follow the TYPE_ORIENTATION order of azimuth, pitch, roll.
	 */
	private static void send(ActivityController<?> controller, Sensor sensor, float... values) {
		SensorManager manager = (SensorManager) controller.get()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	/**
	 * Samples the middle pixel of the ImageView's bitmap, so a changed dial image shows up as a
	 * different colour; this throws ClassCastException if the drawable is not a BitmapDrawable.
	 */
	private static int centreColour(ImageView iv) {
		BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
		return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
	}

	@Test
	public void compassShowsAzimuthAndTapChangesDial() throws Exception {
		ActivityController<MainActivityznz> controller = Menu.open(0);
		controller.create();
		Sensor sensor = orientation(controller);
		MainActivityznz activity = controller.get();
		send(controller, sensor, 123.7f, 0, 0);
		// An azimuth of 123.7 must show as 123, so the display drops the fraction rather than
		// rounding.
		assertEquals("方位角:123", ((TextView) activity.findViewById(R.id.tv_fwj)).getText().toString());
		ImageView iv = (ImageView) activity.findViewById(R.id.iv);
		int before = centreColour(iv);
		iv.performClick();
		assertNotEquals(before, centreColour(iv));
	}

	@Test
	public void levelBubbleMovesToHigherSideAndBackToMiddle() throws Exception {
		ActivityController<MainActivityspy> controller = Menu.open(1);
		controller.create();
		Sensor sensor = orientation(controller);
		MainActivityspyview show = (MainActivityspyview) controller.get().findViewById(R.id.show);
		// The centred bubble position; for example, a 400-pixel back with a 50-pixel bubble gives
		// (400 - 50) / 2 = 175.
		int middleX = (show.back.getWidth() - show.bubble.getWidth()) / 2;
		int middleY = (show.back.getHeight() - show.bubble.getHeight()) / 2;
		// 右边和底边抬高
		send(controller, sensor, 0, 10, 20);
		assertTrue(show.bubbleX > middleX);
		assertTrue(show.bubbleY > middleY);
		// 倾角过大时气泡停在表盘内
		send(controller, sensor, 0, -170, -80);
		// With a tilt this large, both coordinates stop at 0, the dial's edge.
		assertEquals(0, show.bubbleX);
		assertEquals(0, show.bubbleY);
		// Zero tilt must return the bubble exactly to the centre computed above.
		send(controller, sensor, 0, 0, 0);
		assertEquals(middleX, show.bubbleX);
		assertEquals(middleY, show.bubbleY);
	}

	@Test
	public void torchTapsSwitchTheFlashOnAndOff() throws Exception {
		ActivityController<MainActivitysdt> controller = Menu.open(2);
		MainActivitysdt activity = controller.setup().get();
		ImageView iv = (ImageView) activity.findViewById(R.id.iv_sdt);
		iv.performClick();
		// The private camera field is read only after the first tap, because that tap is what
		// leads to a camera being held there.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals("您已经打开了手电筒", ShadowToast.getTextOfLatestToast());
		iv.performClick();
		// The second tap must release the camera, not just switch the flash mode back.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals("您已经关闭了手电筒", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closingAToolReleasesTheTorchAndGps() throws Exception {
		ActivityController<MainActivitysdt> torch = Menu.open(2);
		torch.setup().get().findViewById(R.id.iv_sdt).performClick();
		Camera camera = ReflectionHelpers.getField(torch.get(), "camera");
		// Destroying the activity while the torch is still on must release the camera.
		torch.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());

		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS位置、坐标转换、图幅号
		for (int position : new int[] { 3, 5, 6 }) {
			// Each tool must register a location listener on setup and remove it on destroy; the
			// emptiness check also needs the previous tool to have been destroyed first.
			ActivityController<?> tool = Menu.open(position).setup();
			assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
			tool.pause().stop().destroy();
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		}
	}

	private static String text(MainActivityzbzh a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	private static void convert(MainActivityzbzh a, String first, String second) {
		((EditText) a.findViewById(R.id.editText_zbzh_zqjd)).setText(first);
		((EditText) a.findViewById(R.id.editText_zbzh_zqwd)).setText(second);
		a.findViewById(R.id.button_zh).performClick();
	}

	private static double value(MainActivityzbzh a, int id) {
		String s = text(a, id);
		// Parses everything after the first colon; with no colon, indexOf gives -1 and the whole
		// text is parsed.
		return Double.parseDouble(s.substring(s.indexOf(':') + 1));
	}

	@Test
	public void coordinateConversionModes() throws Exception {
		MainActivityzbzh a = Menu.<MainActivityzbzh>open(5).setup().get();
		Spinner lb = (Spinner) a.findViewById(R.id.spinner_lb);
		Spinner zbx = (Spinner) a.findViewById(R.id.spinner_zbx);
		convert(a, "", "40");
		assertEquals("请输入数据", ShadowToast.getTextOfLatestToast());

		// 0.51292° is 30.7752′, and 0.7752′ is 46.512″, which gives the expected 131°30′46.512″.
		convert(a, "131.51292", "40.66490");
		assertEquals("经度:131°30′46.512″", text(a, R.id.TextView_zhjd));
		Menu.assertShown(a);
		// 小数点为逗号的系统语言下结果相同
		Locale locale = Locale.getDefault();
		// GERMANY uses a comma as its decimal separator, so getting the same text shows the
		// conversion does not depend on the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			convert(a, "131.51292", "40.66490");
		} finally {
			// Restored in finally so that a throw inside convert cannot leave later tests in the
			// German locale.
			Locale.setDefault(locale);
		}
		assertEquals("经度:131°30′46.512″", text(a, R.id.TextView_zhjd));
		convert(a, "-", "40");
		assertEquals("数据格式输入错误", ShadowToast.getTextOfLatestToast());

		select(lb, 1);
		// 40 39 53.64 is 40 + 39/60 + 53.64/3600 = 40 + 0.65 + 0.0149 = 40.6649.
		convert(a, "131 30 46.512", "40 39 53.64");
		assertEquals(40.6649, value(a, R.id.TextView_zhwd), 0.00005);
		// 度分秒少一部分，或两部分间多一个空格
		convert(a, "131 30", "40 39 53.64");
		assertEquals("数据格式输入错误", ShadowToast.getTextOfLatestToast());
		// Without the reset, the next assertion could pass on the toast that is already showing.
		ShadowToast.reset();
		convert(a, "131  30 46.512", "40 39 53.64");
		assertEquals("数据格式输入错误", ShadowToast.getTextOfLatestToast());
		// 度分秒的经度不推算中央子午线，平面转大地时中央子午线空着只提示
		select(lb, 2);
		assertEquals("", ((EditText) a.findViewById(R.id.et_zyjx)).getText().toString());
		select(lb, 3);
		ShadowToast.reset();
		convert(a, "4419000", "540000");
		// The plane-to-geodetic mode with an empty central meridian must stop at the format toast.
		assertEquals("数据格式输入错误", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.editText_zbzh_zqjd)).setText("118.49");
		select(lb, 2);
		// 117 is the multiple of 3 nearest to 118.49.
		assertEquals("117", ((EditText) a.findViewById(R.id.et_zyjx)).getText().toString());
		// For each of the first three zbx entries, converts forward in mode 2, then back in mode
		// 3, and expects the original degrees within 1e-8. lb is selected again after each zbx
		// change so the meridian is filled in anew.
		for (int e = 0; e < 3; e++) {
			select(zbx, e);
			select(lb, 2);
			convert(a, "118.49", "39.9");
			double x = value(a, R.id.TextView_zhjd);
			double y = value(a, R.id.TextView_zhwd);
			assertTrue(x > 4400000 && y > 500000);
			select(lb, 3);
			// String.valueOf(double) always writes '.', whatever the default locale.
			convert(a, String.valueOf(x), String.valueOf(y));
			assertEquals(118.49, value(a, R.id.TextView_zhjd), 1e-8);
			assertEquals(39.9, value(a, R.id.TextView_zhwd), 1e-8);
		}
	}

	@Test
	public void getPositionFillsFieldsFromLastFix() throws Exception {
		MainActivityzbzh a = Menu.<MainActivityzbzh>open(5).setup().get();
		a.findViewById(R.id.button_zbzh_hqwz).performClick();
		// No fix has arrived yet, so both tools must show the no-signal toast.
		assertEquals("未能获取到GPS信号！", ShadowToast.getTextOfLatestToast());
		MainActivitytfh t = Menu.<MainActivitytfh>open(6).setup().get();
		t.findViewById(R.id.bt_tfh_hqwz).performClick();
		assertEquals("未能获取到GPS信号！", ShadowToast.getTextOfLatestToast());

		// 界面打开后才来的定位也用得上
		Menu.fix(116.4, 39.5, 50);
		// Runs the main looper so the fix reaches the listeners of the tools that were already
		// open.
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.button_zbzh_hqwz).performClick();
		assertEquals("116.4", ((EditText) a.findViewById(R.id.editText_zbzh_zqjd)).getText().toString());
		// A tool opened after the fix must also be able to use it.
		a = Menu.<MainActivityzbzh>open(5).setup().get();
		a.findViewById(R.id.button_zbzh_hqwz).performClick();
		assertEquals("116.4", ((EditText) a.findViewById(R.id.editText_zbzh_zqjd)).getText().toString());
		assertEquals("39.5", ((EditText) a.findViewById(R.id.editText_zbzh_zqwd)).getText().toString());
		t.findViewById(R.id.bt_tfh_hqwz).performClick();
		assertEquals("116.4", ((EditText) t.findViewById(R.id.et_tfh_jd)).getText().toString());
		assertEquals("39.5", ((EditText) t.findViewById(R.id.et_tfh_wd)).getText().toString());
	}

	@Test
	public void mapSheetNumbers() throws Exception {
		MainActivitytfh t = Menu.<MainActivitytfh>open(6).setup().get();
		// The checks come in this order: longitude missing, then latitude missing, then a value
		// that does not parse, such as ".".
		t.findViewById(R.id.bt_tfh_js).performClick();
		assertEquals("请输入经度值", ShadowToast.getTextOfLatestToast());
		((EditText) t.findViewById(R.id.et_tfh_jd)).setText("116.4");
		t.findViewById(R.id.bt_tfh_js).performClick();
		assertEquals("请输入纬度值", ShadowToast.getTextOfLatestToast());
		((EditText) t.findViewById(R.id.et_tfh_wd)).setText(".");
		t.findViewById(R.id.bt_tfh_js).performClick();
		assertEquals("经纬度格式输入错误", ShadowToast.getTextOfLatestToast());
		((EditText) t.findViewById(R.id.et_tfh_wd)).setText("39.5");
		t.findViewById(R.id.bt_tfh_js).performClick();
		// For the 1:1,000,000 sheet, 39.5/4 gives nine full bands, so the band is the tenth
		// letter, J, and 116.4/6 gives 19, so the column is 19 + 31 = 50.
		assertEquals("100万:J50\n50  万:J50B001001\n25  万:J50C001002\n10  万:J50D002005"
				+ "\n5    万:J50E003010\n2.5 万:J50F006020\n1    万:J50G012039"
				+ "\n5    千:J50H024077\n中央子午线(3):117",
				((TextView) t.findViewById(R.id.TextView_tfh_jg)).getText().toString());
	}
}
