/*
 * Checks the map screen's drawing and lifecycle: the tile layers, judged by sampling the centre
 * pixel of a rendered bitmap, plus the zoom controls, location following, listener removal on
 * destroy, the options menu panels and the expiry check. Each test opens a fresh map through
 * Menu.openMap. Tiles, animations and service answers arrive asynchronously, so the tests wait
 * with Menu.await or Menu.settle, which idle the main looper and sleep in 20 ms steps.
 */
package com.example.measuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import com.fenvalio.android.layers.TileCache;
import com.fenvalio.android.maps.MapView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The exact ARGB colour of the centre pixel of the vector map at the opening view. It is
	 * compared for equality, so any rendering change at that point changes the outcome.
	 */
	private static final int VECTOR = 0xFFF7F3EF;
	private MyLocation a;
	private MapView map;

	@Before
	public void openMap() throws Exception {
		a = Menu.openMap();
		map = (MapView) a.findViewById(R.id.mapview);
	}

	/**
	 * Draws the whole map into a new ARGB_8888 bitmap the size of the view and reads its middle
	 * pixel. The map must already be laid out with a nonzero size, or createBitmap throws.
	 */
	private int centrePixel() {
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		return shot.getPixel(map.getWidth() / 2, map.getHeight() / 2);
	}

	@Test
	public void mapOpensOnVectorAndSwitchesToImageTiles() throws Exception {
		// The map opens at zoom 12, centred within 0.0005° of 116.404, 39.915.
		assertEquals(12, map.getZoomLevel());
		assertTrue(Menu.centredOn(map, 116.404, 39.915));
		assertEquals(VECTOR, centrePixel());

		// 缓存目录里瓦片过多时，首次下载前先清理
		File dir = new File(TileCache.getCachePath() + "12");
		// The directory is created if missing and then emptied, so the count starts from exactly
		// the 120 dummy files created next.
		dir.mkdirs();
		for (File tile : dir.listFiles()) {
			tile.delete();
		}
		for (int i = 0; i < 120; i++) {
			new File(dir, "old" + i + ".map").createNewFile();
		}
		// Switching to image tiles must give a bluish centre, with blue above red by more than 40,
		// and "cia&x=" files in the level 12 cache. Ending with fewer than 120 files shows that
		// the old files were removed before the new tiles were written.
		a.findViewById(R.id.mapview_image).performClick();
		Menu.await(() -> Color.blue(centrePixel()) > Color.red(centrePixel()) + 40
				&& dir.list() != null && String.join(",", dir.list()).contains("cia&x="));
		assertTrue(Color.blue(centrePixel()) > Color.red(centrePixel()) + 40);
		String[] tiles = dir.list();
		assertTrue(String.join(",", tiles).contains("img&x="));
		assertTrue(String.join(",", tiles).contains("cia&x="));
		assertTrue(tiles.length < 120);

		a.findViewById(R.id.mapview_vector).performClick();
		Menu.await(() -> centrePixel() == VECTOR);
		assertEquals(VECTOR, centrePixel());

		// 每次打开地图都从图层服务取得图层配置
		File layers = new File(Environment.getDataDirectory(), "data/" + a.getPackageName() + "/files/tianditu/layers.xml");
		// With layers.xml deleted, reopening the map must write it again with some content.
		layers.delete();
		Menu.openMap();
		Menu.await(() -> layers.length() > 0);
		assertTrue(layers.length() > 0);
	}

	@Test
	public void zoomControlsChangeLevelByOne() throws Exception {
		Resources system = Resources.getSystem();
		View controls = map.getZoomControls();
		// The zoom buttons are found by the platform's "zoomIn" and "zoomOut" ids in the system
		// resources, and each click changes the level by exactly one.
		controls.findViewById(system.getIdentifier("zoomIn", "id", "android")).performClick();
		Menu.await(() -> map.getZoomLevel() == 13);
		assertEquals(13, map.getZoomLevel());
		controls.findViewById(system.getIdentifier("zoomOut", "id", "android")).performClick();
		Menu.await(() -> map.getZoomLevel() == 12);
		assertEquals(12, map.getZoomLevel());

		// 缩放动画进行中再次放大：动画结束后不再有定时的动画步骤
		controls.findViewById(system.getIdentifier("zoomIn", "id", "android")).performClick();
		// The second zoom-in arrives while the first animation is still running.
		controls.findViewById(system.getIdentifier("zoomIn", "id", "android")).performClick();
		Menu.await(() -> map.getZoomLevel() == 13);
		Menu.settle();
		// Reads the private "animHandler" of "mapEngine" by reflection and clears its queue. If no
		// message 0 is posted again within 100 ms, nothing keeps scheduling animation steps once
		// the animation has ended.
		Handler steps = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mapEngine"), "animHandler");
		steps.removeCallbacksAndMessages(null);
		Thread.sleep(100);
		assertFalse(steps.hasMessages(0));

		// 关闭内置缩放控件后，重新布局也不再显示
		map.setBuiltInZoomControls(false);
		map.requestLayout();
		ShadowLooper.idleMainLooper();
		// Once built-in controls are turned off, a new layout must leave the controls view with no
		// parent.
		assertEquals(null, controls.getParent());
	}

	@Test
	public void locationButtonAndFollowMoveTheMap() throws Exception {
		// GPS关闭再打开：定位监听只注册一份
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// Turning the GPS provider off and on must leave the number of GPS listeners as it was
		// before.
		int listeners = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		// Settling ends any animation, and clearing the invalidation flag means the check below
		// sees only redraws caused by the new fix.
		Menu.settle();
		shadowOf(map).clearWasInvalidated();
		Menu.fix(116.3, 39.95, 0);
		ShadowLooper.idleMainLooper();
		// Without following, a fix leaves the centre where it was.
		assertTrue(Menu.centredOn(map, 116.404, 39.915));
		// 不跟随时定位图标也重绘到新位置
		assertTrue(shadowOf(map).wasInvalidated());
		// The location button moves the map to the last fix.
		a.findViewById(R.id.location).performClick();
		Menu.await(() -> Menu.centredOn(map, 116.3, 39.95));
		assertTrue(Menu.centredOn(map, 116.3, 39.95));

		((CheckBox) a.findViewById(R.id.mapview_automove)).setChecked(true);
		// 定位更新的最小间隔为1秒
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Idling two seconds first covers the one-second minimum update interval, so this fix is
		// delivered and moves the map while following is on.
		Menu.fix(116.35, 39.92, 0);
		Menu.await(() -> Menu.centredOn(map, 116.35, 39.92));
		assertTrue(Menu.centredOn(map, 116.35, 39.92));
	}

	@Test
	public void closingTheMapStopsLocationAndCompass() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Adding an orientation sensor lets the new screen register its compass listener, which is
		// checked as map.mMyLocation.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// Listeners already registered by the screen from @Before are counted first, so the new
		// screen is judged by the difference.
		int others = shadowOf(lm).getLocationUpdateListeners().size();
		ActivityController<MyLocation> screen = Menu.open(4);
		MyLocation map = screen.setup().get();
		assertTrue(shadowOf(sensors).hasListener(map.mMyLocation));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().size() > others);
		// A full pause, stop and destroy must remove the sensor listener and bring the location
		// listener count back to its earlier value.
		screen.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(map.mMyLocation));
		assertEquals(others, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void optionsMenuShowsOnePanelAtATime() throws Exception {
		// The fake RoboMenu receives the six items, which must come in this title order.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		String[] titles = { "地图浏览", "地名搜索", "行车导航", "地址解析", "离线底图下载", "退出天地图" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}
		int[] panels = { R.id.layout_mapview, R.id.layout_pointsearch, R.id.layout_driving,
				R.id.layout_geodecode };
		// Selecting each of the first four items shows only its own panel and hides the other
		// three. Menu.assertShown then requires every visible view with an id to fit on screen.
		for (int i = 0; i < panels.length; i++) {
			a.onOptionsItemSelected(menu.getItem(i));
			for (int j = 0; j < panels.length; j++) {
				assertEquals(i == j ? View.VISIBLE : View.GONE, a.findViewById(panels[j]).getVisibility());
			}
			Menu.assertShown(a);
		}
		// Item 4 starts Mylocationdown. Item 5 only asks for confirmation, so the activity is not
		// finishing.
		a.onOptionsItemSelected(menu.getItem(4));
		assertEquals(Mylocationdown.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onOptionsItemSelected(menu.getItem(5));
		assertEquals("确认是否退出天地图导航？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void expiredMapRefusesToOpen() throws Exception {
		// The first-run time is stored under "firsttime" in "settings" and is set back 181 days.
		// The L suffix keeps the product in long: 181 × 86,400,000 = 15,638,400,000 ms, which
		// would overflow int.
		long first = RuntimeEnvironment.getApplication()
				.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("firsttime", 0);
		assertTrue(first > 0);
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit().putLong("firsttime", System.currentTimeMillis() - 181L * 24 * 3600 * 1000)
				.commit();
		// Setup of an expired map must throw. The error may arrive wrapped, so the cause chain is
		// followed to its end, which must be an UnsupportedOperationException.
		try {
			Menu.<MyLocation>open(4).setup();
			throw new AssertionError("opened");
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause instanceof UnsupportedOperationException);
		}
	}
}
