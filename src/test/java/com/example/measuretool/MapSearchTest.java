/*
 * Exercises the place search, reverse geocoding and driving route panels of the map screen,
 * against the map services that Menu.openMap starts. Each feature follows one path: fill the
 * panel's fields, click its button, wait with Menu.started for the activity the map screen
 * launches, and read a string extra ("mslb", "jiexi" or "miaosu"). That same Intent then builds
 * the matching result screen, whose text is checked, and assertShares checks its SMS and e-mail
 * buttons. The @Before method opens a fresh map screen for every test, so a and map always belong
 * to the same activity.
 */
package com.example.measuretool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
	private MyLocation a;
	private MapView map;

	@Before
	public void openMap() throws Exception {
		a = Menu.openMap();
		map = (MapView) a.findViewById(R.id.mapview);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Types the keyword, clicks the given search button and waits for the results screen to start.
	 * It returns the "mslb" array handed to that screen, one entry per result, with the place name
	 * on each entry's first line.
	 */
	private String[] search(int button, String keyword) throws Exception {
		((EditText) a.findViewById(R.id.main_search_poi_edit_name)).setText(keyword);
		click(button);
		return Menu.started(a).getStringArrayExtra("mslb");
	}

	/**
	 * Keeps only the first line of each entry and ends each name with a comma. Three results
	 * therefore give "天安门,天安门西,天安门东,", and an empty array gives "".
	 */
	private static String names(String[] results) {
		StringBuilder names = new StringBuilder();
		for (String result : results) {
			names.append(result.split("\n")[0]).append(',');
		}
		return names.toString();
	}

	/** Shares the screen's text by SMS and e-mail. */
	private static void assertShares(Activity screen, int sms, int email, String text) {
		screen.findViewById(sms).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", intent.getType());
		assertEquals(text, intent.getStringExtra("sms_body"));
		screen.findViewById(email).performClick();
		assertEquals(text, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void placeSearchByNameListsAndPicksAResult() throws Exception {
		// Before any search, the list button only shows a toast and starts nothing.
		click(R.id.sousuo_ms);
		assertEquals("当前无搜索结果", ShadowToast.getTextOfLatestToast());
		String[] results = search(R.id.search_byName, "天安门");
		assertEquals("天安门,天安门西,天安门东,", names(results));
		assertEquals("天安门西\n经过该站的公交:1路,52路", results[1]);
		// 位置图层、点击图层和结果标记
		assertEquals(3, map.getOverlays().size());

		// Builds the results list from an Intent carrying the same array, in the way the map
		// screen starts it.
		Intent list = new Intent(a, Mylocationsearchresult.class).putExtra("mslb", results);
		Mylocationsearchresult screen = Robolectric.buildActivity(Mylocationsearchresult.class, list)
				.setup().get();
		// The shared text is all result entries concatenated with no separator.
		assertShares(screen, R.id.bt_searchsms, R.id.bt_searchemail, String.join("", results));
		ListView lv = (ListView) screen.findViewById(R.id.lv_searchms);
		// Picking the third entry sets a result. receiveResult feeds that result back to the map
		// screen, which must then move to 116.4018, 39.9077 and toast the picked name.
		lv.performItemClick(null, 2, 2);
		shadowOf(a).receiveResult(list, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Menu.await(() -> Menu.centredOn(map, 116.4018, 39.9077));
		assertTrue(Menu.centredOn(map, 116.4018, 39.9077));
		assertEquals("天安门东", ShadowToast.getTextOfLatestToast());

		screen = Robolectric.buildActivity(Mylocationsearchresult.class, list).setup().get();
		// Leaving with the back key also returns a result, and the map must stay centred on the
		// place picked before.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(a).receiveResult(list, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertTrue(Menu.centredOn(map, 116.4018, 39.9077));

		click(R.id.sousuo_ms);
		// The list button reopens the last results unchanged rather than searching again.
		assertArrayEquals(results, shadowOf(a).getNextStartedActivity().getStringArrayExtra("mslb"));
	}

	@Test
	public void placeSearchAreasAndRefusals() throws Exception {
		// The same keyword "站" gives eight names from search_byName, four each from search_byId
		// and search_byGbcode in different orders, and two from search_inView.
		assertEquals("北京站,北京西站,北京西站南广场,北京站东,成都东站,成都站,火车北站,宽窄巷子站,",
				names(search(R.id.search_byName, "站")));
		assertEquals("北京站,北京站东,北京西站,北京西站南广场,", names(search(R.id.search_byId, "站")));
		assertEquals("北京站,北京西站,北京西站南广场,北京站东,", names(search(R.id.search_byGbcode, "站")));
		assertEquals("北京站,北京站东,", names(search(R.id.search_inView, "站")));
		// After four searches the overlay count is still three, so each search replaces the
		// earlier result marker instead of adding another.
		assertEquals(3, map.getOverlays().size());

		((EditText) a.findViewById(R.id.main_search_poi_edit_name)).setText("");
		// With an empty keyword, every one of the four buttons shows the same toast.
		for (int button : new int[] { R.id.search_byName, R.id.search_byId, R.id.search_byGbcode,
				R.id.search_inView }) {
			click(button);
			assertEquals("请输入您要查的地点", ShadowToast.getTextOfLatestToast());
		}
		((EditText) a.findViewById(R.id.main_search_poi_edit_name)).setText("不存在的地方");
		click(R.id.search_byName);
		// A keyword with no match gets its toast only after the request answers, so the toast is
		// awaited, and no results screen may start.
		Menu.await(() -> "没有找到结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("没有找到结果", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Fills the longitude and latitude fields as plain strings and clicks the reverse geocoding
	 * button.
	 */
	private void geocode(String lon, String lat) {
		((EditText) a.findViewById(R.id.longtitude)).setText(lon);
		((EditText) a.findViewById(R.id.latitude)).setText(lat);
		click(R.id.search_geodecode);
	}

	@Test
	public void reverseGeocodingShowsTheAddress() throws Exception {
		click(R.id.jiexi_jgms);
		assertEquals("当前无解析结果", ShadowToast.getTextOfLatestToast());
		// The inputs are refused in this order: missing longitude, then missing latitude, then a
		// value such as "-" that fails number parsing, which gives the format toast.
		geocode("", "39.9");
		assertEquals("请输入经度", ShadowToast.getTextOfLatestToast());
		geocode("116.4", "");
		assertEquals("请输入纬度", ShadowToast.getTextOfLatestToast());
		geocode("116.4", "-");
		assertEquals("经纬度格式输入错误", ShadowToast.getTextOfLatestToast());

		geocode("116.3975", "39.9085");
		Intent intent = Menu.started(a);
		// The "jiexi" text has ten lines of the form label:value. The checks read the nearest POI
		// name, its direction, its distance 81, the city at index 3 and the road name at index 8.
		String[] lines = intent.getStringExtra("jiexi").split("\n");
		assertEquals(10, lines.length);
		assertEquals("最近的poi名称:天安门", lines[0]);
		assertEquals("最近poi的方位:北", lines[1]);
		assertEquals("最近poi的距离:81", lines[2]);
		assertEquals("城市名称:北京市", lines[3]);
		assertEquals("最近的道路名称:长安街", lines[8]);
		Mylocationdizhijiexi screen = Robolectric.buildActivity(Mylocationdizhijiexi.class, intent)
				.setup().get();
		assertEquals(intent.getStringExtra("jiexi"),
				((TextView) screen.findViewById(R.id.tv_jiexijg)).getText().toString());
		assertShares(screen, R.id.bt_jiexisms, R.id.bt_jiexiemail, intent.getStringExtra("jiexi"));
		click(R.id.jiexi_jgms);
		assertEquals(intent.getStringExtra("jiexi"), Menu.started(a).getStringExtra("jiexi"));

		// 数据范围之外
		geocode("10", "10");
		// A point outside the data range gets the failure text stored in a.jiexijg and starts no
		// screen, but the map is still moved onto 10, 10.
		Menu.await(() -> a.jiexijg.equals("获取地址失败！") && Menu.centredOn(map, 10, 10));
		assertEquals("获取地址失败！", a.jiexijg);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(Menu.centredOn(map, 10, 10));
	}

	/**
	 * Arms the given button (start, waypoint or end) and then taps the map at pixel (x, y), with
	 * down and up events 50 ms apart. It then idles the main looper for 400 ms so the tap is
	 * handled before the next step.
	 */
	private void tap(int button, int x, int y) {
		click(button);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private String route(int button) throws Exception {
		click(button);
		return Menu.started(a).getStringExtra("miaosu");
	}

	/**
	 * The regex replaces the whole description with the digits between "时间:" and "秒", and (?s)
	 * lets .* run across line breaks. For example, "...\n时间:1234秒\n..." becomes "1234". If that
	 * pattern is absent, the text stays whole and parseInt throws.
	 */
	private static int seconds(String miaosu) {
		return Integer.parseInt(miaosu.replaceAll("(?s).*时间:(\\d+)秒.*", "$1"));
	}

	@Test
	public void drivingRouteFromMapTaps() throws Exception {
		search(R.id.search_byName, "天安门");
		click(R.id.driving_ljms);
		assertEquals("当前无路径描述", ShadowToast.getTextOfLatestToast());
		click(R.id.route);
		assertEquals("请选择起点", ShadowToast.getTextOfLatestToast());
		// Clearing the recorded toasts makes sure the next assertion reads a toast shown by the
		// shortest button, not the earlier one.
		ShadowToast.reset();
		click(R.id.shortest);
		assertEquals("请先选择起点和终点", ShadowToast.getTextOfLatestToast());
		// Three taps at different pixels set the start, waypoint one and end. Only after the start
		// tap does the route button move on to asking for the end point.
		tap(R.id.start, 60, 150);
		click(R.id.route);
		assertEquals("请选择终点", ShadowToast.getTextOfLatestToast());
		tap(R.id.one, 160, 200);
		tap(R.id.end, 260, 350);

		String fastest = route(R.id.route);
		// The "miaosu" text splits on '#' into five parts. The first two are step descriptions
		// beginning at the start and at waypoint 1, and parts[2] is what the route screen shows
		// after "路径描述:".
		String[] parts = fastest.split("#");
		assertEquals(5, parts.length);
		assertTrue(parts[0].startsWith("从起点向东南行驶"));
		assertTrue(parts[1].startsWith("从途经点1向东南行驶"));
		assertTrue(parts[1].endsWith("到达终点\n街道名称:王府井大街"));
		// A planned route adds a fourth overlay to the location, click and result layers.
		assertEquals(4, map.getOverlays().size());
		Mylocationlujingguihua screen = Robolectric.buildActivity(Mylocationlujingguihua.class,
				new Intent().putExtra("miaosu", fastest)).setup().get();
		assertEquals(2, ((ListView) screen.findViewById(R.id.lv_ljms)).getAdapter().getCount());
		assertEquals("路径描述:" + parts[2],
				((TextView) screen.findViewById(R.id.tv_ghljms)).getText().toString());
		assertShares(screen, R.id.bt_drivingsms, R.id.bt_drivingemail, fastest);

		// Route kinds are compared by the travel time parsed from each description. The default
		// route button gives the same time as fastest, and fastest < no-highway < shortest.
		int shortest = seconds(route(R.id.shortest));
		int noHighway = seconds(route(R.id.not_highway));
		assertEquals(seconds(fastest), seconds(route(R.id.fastest)));
		assertTrue(seconds(fastest) < noHighway && noHighway < shortest);
		click(R.id.driving_ljms);
		assertEquals(fastest, Menu.started(a).getStringExtra("miaosu"));

		// 数据范围之外的点
		Menu.settle();
		// Settling first keeps a running animation from moving the map away from (0, 0) after
		// setCenter, so the two taps fall outside the data range.
		map.getController().setCenter(new GeoPoint(0, 0));
		tap(R.id.start, 60, 150);
		tap(R.id.end, 260, 350);
		click(R.id.route);
		// The planning error comes back asynchronously, so its toast is awaited.
		Menu.await(() -> "规划出错！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("规划出错！", ShadowToast.getTextOfLatestToast());
	}
}
