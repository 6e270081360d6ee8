/*
 * Robolectric tests of the GPS tool and the coordinate-conversion tool, both opened by their
 * launcher positions. Tests set a fix through Menu.fix and then reopen the screen. They check the
 * position text formats and the GPS-off dialog. They also check saving a point to position.db and
 * picking it back as the target, and navigation distance and bearing against the test's own
 * ddzb_zs calculation. The last tests cover managing stored points and sharing by SMS and mail.
 */
package com.example.measuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Position 3 in MainActivity's tools array is MainActivitygps.
	 */
	private static MainActivitygps openGps() throws Exception {
		return Menu.<MainActivitygps>open(3).setup().get();
	}

	/**
	 * Idling the main looper runs the work the click posted, so its effects are visible to the
	 * next assertion.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void positionInBothFormatsAndWithoutFix() throws Exception {
		MainActivitygps a = openGps();
		assertEquals("未能获取到GPS信号！", text(a, R.id.tv_jwd));

		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.41);
		fix.setLatitude(39.9);
		fix.setAltitude(43.5);
		fix.setSpeed(1.235f);
		fix.setBearing(90f);
		fix.setAccuracy(5f);
		Menu.fix(fix);
		a = openGps();
		// 116.41° is 116° plus 0.41*60 = 24.6′, that is 24′ and 0.6*60 = 36.0″. 39.9° is 39° 54′
		// 0″.
		assertTrue(text(a, R.id.tv_jwd).startsWith("经度:116°24′36.0"));
		assertTrue(text(a, R.id.tv_jwd).contains("纬度:39°54′0"));
		assertTrue(text(a, R.id.tv_jwd).endsWith("高度:43.5 米"));
		// bt_jwd switches the display to decimal degrees with seven places. Speed 1.235 is shown
		// rounded to 1.24.
		a.findViewById(R.id.bt_jwd).performClick();
		assertEquals("经度:116.4100000\n纬度:39.9000000\n高度:43.5 米", text(a, R.id.tv_jwd));
		assertEquals("速度:1.24 m/s 方向:90.0 精度:±5.0米", text(a, R.id.tv_gpsxx));
	}

	@Test
	public void gpsOffOffersLocationSettings() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		// With the GPS provider disabled, opening the screen shows a confirm dialog whose positive
		// button opens the location settings.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivitygps a = openGps();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前GPS未打开，确认进入GPS设置界面？",
				shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(a).getNextStartedActivity().getAction());
	}

	private static void fill(View form, String name, String miaosu) {
		((EditText) form.findViewById(R.id.et_savename)).setText(name);
		((EditText) form.findViewById(R.id.et_savemiaosu)).setText(miaosu);
		((EditText) form.findViewById(R.id.et_savebeizhu)).setText("备注");
	}

	/**
	 * Every form field sits under the same root view, so finding one field gives the whole form.
	 */
	private static View form(AlertDialog dialog) {
		return dialog.findViewById(R.id.et_savename).getRootView();
	}

	@Test
	public void saveThenChooseFillsTarget() throws Exception {
		Menu.fix(116.41, 39.9, 43.5);
		MainActivitygps a = openGps();
		a.findViewById(R.id.bt_save).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		fill(form(dialog), "天安门", "广场");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getFilesDir() + "/position.db", null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select name, weizhi, miaosu, beizhu from myposition", null);
		assertTrue(c.moveToFirst());
		assertEquals("天安门", c.getString(0));
		// weizhi holds degrees, minutes and seconds separated by spaces, then the altitude, with
		// the three parts joined by commas. The pattern accepts any two digits after 36.0 and
		// after 0.0.
		assertTrue(c.getString(1).matches("116 24 36\\.0\\d\\d,39 54 0\\.0\\d\\d,43\\.5"));
		assertEquals("广场", c.getString(2));
		assertEquals("备注", c.getString(3));
		c.close();
		db.close();

		a.findViewById(R.id.button_xuanze).performClick();
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_choose);
		// Builds row 0's view from the adapter and clicks it, which copies the stored longitude
		// and latitude into the target fields.
		View item = lv.getAdapter().getView(0, null, lv);
		lv.performItemClick(item, 0, 0);
		assertTrue(text(a, R.id.editText_jd).startsWith("116 24 36.0"));
		assertTrue(text(a, R.id.editText_wd).startsWith("39 54 0.0"));
	}

	@Test
	public void navigateToTarget() throws Exception {
		MainActivitygps a = openGps();
		// Without a fix, navigation refuses to start. With a fix but empty target fields, it asks
		// for input.
		a.findViewById(R.id.button_begin).performClick();
		assertEquals("未能定位当前位置，无法导航！", ShadowToast.getTextOfLatestToast());

		Menu.fix(116.39, 39.9, 40);
		a = openGps();
		EditText jd = (EditText) a.findViewById(R.id.editText_jd);
		EditText wd = (EditText) a.findViewById(R.id.editText_wd);
		a.findViewById(R.id.button_begin).performClick();
		assertEquals("请输入目标点数据", ShadowToast.getTextOfLatestToast());
		// "116 23" has only degrees and minutes, so it is rejected as badly formatted, and the
		// activity stays shown.
		jd.setText("116 23");
		wd.setText("39 54 33.2");
		a.findViewById(R.id.button_begin).performClick();
		assertEquals("目标数据格式输入错误", ShadowToast.getTextOfLatestToast());
		Menu.assertShown(a);
		jd.setText("116 23 50.5");
		a.findViewById(R.id.button_begin).performClick();
		assertEquals("停止导航", text(a, R.id.button_begin));

		// Converts the target to decimal degrees: 116 + 23/60 + 50.5/3600 ≈ 116.39736.
		double lon = 116 + 23 / 60.0 + 50.5 / 3600, lat = 39 + 54 / 60.0 + 33.2 / 3600;
		// The test treats the first two #-separated fields as north and east coordinates in
		// metres.
		String[] there = a.ddzb_zs(lat, lon, 117, 6378137, 298.257223563).split("#");
		// 目标在西南，再在东南
		for (double[] fix : new double[][] { { 116.4, 39.91 }, { 116.39, 39.92 } }) {
			// Advances the looper clock one second before each new fix, then idles so the fix is
			// handled.
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			Menu.fix(fix[0], fix[1], 40);
			ShadowLooper.idleMainLooper();
			String[] here = a.ddzb_zs(fix[1], fix[0], 117, 6378137, 298.257223563).split("#");
			double north = Double.parseDouble(there[0]) - Double.parseDouble(here[0]);
			double east = Double.parseDouble(there[1]) - Double.parseDouble(here[1]);
			// The distance is rounded to two decimals; for example, 1234.5678 becomes 1234.57.
			assertEquals("距离目标点 " + Math.round(Math.hypot(north, east) * 100) / 100.0 + " 米",
					text(a, R.id.textView_dist));
			// atan2(east, north) gives a bearing clockwise from north. Adding 360 and taking the
			// remainder maps it into 0..360; for example, east = north = -100 gives -135, then
			// 225. The int cast truncates.
			double azimuth = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
			assertEquals("目标方位角:" + (int) azimuth, text(a, R.id.textView_fwj));
		}
		Menu.assertShown(a);
		// 导航中目标改成非数字：下一次定位只提示，不崩溃
		jd.setText("东经 二十三 五十");
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Menu.fix(116.4, 39.91, 40);
		ShadowLooper.idleMainLooper();
		// A non-numeric target during navigation puts the format error in the distance text
		// instead of a result.
		assertEquals("目标数据格式输入错误", text(a, R.id.textView_dist));

		a.findViewById(R.id.button_begin).performClick();
		assertEquals("导航终止...", text(a, R.id.textView_dist));
		assertEquals("开始导航", text(a, R.id.button_begin));
	}

	private static ListAdapter list(MainActivitygps_guanli g) {
		return ((ListView) g.findViewById(R.id.lv_guanliposition)).getAdapter();
	}

	@Test
	public void managePositionsAddEditDelete() throws Exception {
		MainActivitygps a = openGps();
		a.findViewById(R.id.bt_guanli).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The management screen is built from the Intent that bt_guanli started, so it receives
		// whatever that Intent carries.
		MainActivitygps_guanli g = Robolectric.buildActivity(MainActivitygps_guanli.class, intent)
				.setup().get();
		assertEquals(0, list(g).getCount());
		for (String name : new String[] { "甲", "乙" }) {
			g.findViewById(R.id.bt_guanli_add).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			fill(form(dialog), name, "点" + name);
			((EditText) dialog.findViewById(R.id.et_saveposition)).setText("116 0 0,39 0 0,10");
			press(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		ListView lv = (ListView) g.findViewById(R.id.lv_guanliposition);
		assertEquals(2, list(g).getCount());
		View first = list(g).getView(0, null, lv);
		assertEquals("名称:甲", ((TextView) first.findViewById(R.id.tv_guanli_name)).getText().toString());

		// Tapping a row opens an edit dialog prefilled with that row's fields, and saving updates
		// the row in place.
		lv.performItemClick(first, 0, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) edit.findViewById(R.id.et_savename);
		assertEquals("甲", name.getText().toString());
		name.setText("丙");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		first = list(g).getView(0, null, lv);
		assertEquals("名称:丙", ((TextView) first.findViewById(R.id.tv_guanli_name)).getText().toString());

		// The long click is consumed and opens a delete confirmation. Confirming removes the
		// renamed first row, so 乙 moves to index 0.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, first, 0, 0));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list(g).getCount());
		assertEquals("名称:乙", ((TextView) list(g).getView(0, null, lv)
				.findViewById(R.id.tv_guanli_name)).getText().toString());
	}

	@Test
	public void shareByMessageAndMail() throws Exception {
		Menu.fix(116.41, 39.9, 43.5);
		MainActivitygps a = openGps();
		a.findViewById(R.id.bt_sms).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		// The SMS body and the mail's EXTRA_TEXT both begin with the position text shown on
		// screen.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith(text(a, R.id.tv_jwd)));
		a.findViewById(R.id.bt_email).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(a, R.id.tv_jwd)));

		// Position 6 is MainActivitytfh. After the calculation, both share buttons send exactly
		// the result text.
		MainActivitytfh t = Menu.<MainActivitytfh>open(6).setup().get();
		((EditText) t.findViewById(R.id.et_tfh_jd)).setText("116.4");
		((EditText) t.findViewById(R.id.et_tfh_wd)).setText("39.5");
		t.findViewById(R.id.bt_tfh_js).performClick();
		t.findViewById(R.id.bt_tfhsms).performClick();
		assertEquals(text(t, R.id.TextView_tfh_jg),
				shadowOf(t).getNextStartedActivity().getStringExtra("sms_body"));
		t.findViewById(R.id.bt_tfhemail).performClick();
		assertEquals(text(t, R.id.TextView_tfh_jg),
				shadowOf(t).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
