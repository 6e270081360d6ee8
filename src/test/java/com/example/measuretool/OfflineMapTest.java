/*
 * Drives the offline map screen Mylocationdown, opened from the map's options menu, through
 * listing, downloading, pausing, resuming, deleting and a dropped connection. The province and
 * city lists pick the map, and the spinner picks its kind: 0 gives a _vec file and 1 an _img file.
 * The start and pause buttons drive the TOfflineMapManager read by reflection from
 * "offlineMapMng", whose records report progress and state. Finished files land under MAPS, and
 * MapServices.lastRange shows the byte range each request asked for. Both @Before and @After
 * delete /sdcard/tianditu and the SDK data folder, so every test starts with no map on disk.
 */
package com.example.measuretool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvalio.android.layers.MapSettings;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.TOfflineMapInfo;
import com.fenvalio.android.maps.TOfflineMapManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mapservices.MapServices;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
	/**
	 * The directory the tests expect finished map files to be written to.
	 */
	private static final String MAPS = "/sdcard/tianditu/staticmap/";
	private Mylocationdown d;

	/**
	 * Deletes children before their parent, because File.delete does not remove a directory that
	 * still has entries. listFiles gives null for a plain file or a missing path, which ends the
	 * recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Opens 离线底图下载 from the map's options menu, with no map downloaded yet. */
	@Before
	public void openDownloads() throws Exception {
		// The old maps are removed before the map opens, and the SDK data folder after it opens.
		delete(new File("/sdcard/tianditu"));
		MyLocation map = Menu.openMap();
		delete(new File(MapSettings.getDataPath() + "tiandituSDK"));
		// Selects the download item through a fake menu item, builds the downloads screen from the
		// Intent the map started, and waits until the province list has an adapter.
		map.onOptionsItemSelected(new RoboMenuItem(map.ITEM_DOWNLOAD));
		d = Robolectric.buildActivity(Mylocationdown.class, Menu.started(map)).setup().get();
		Menu.await(() -> list(R.id.listView_shengfen).getAdapter() != null);
	}

	/** The screens' progress timers keep running: with no map left they show nothing more. */
	@After
	public void removeMapsAndRestartServices() throws Exception {
		// Restarts the services, because some tests stop them partway through.
		delete(new File("/sdcard/tianditu"));
		delete(new File(MapSettings.getDataPath() + "tiandituSDK"));
		MapServices.start();
	}

	private ListView list(int id) {
		return (ListView) d.findViewById(id);
	}

	/**
	 * Clicks the entries whose text matches. The province comes first because the city list is
	 * filled from the chosen province, and a name that matches nothing leaves that list unclicked.
	 */
	private void choose(String province, String city) {
		ListView provinces = list(R.id.listView_shengfen);
		for (int i = 0; i < provinces.getAdapter().getCount(); i++) {
			if (provinces.getAdapter().getItem(i).equals(province)) {
				provinces.performItemClick(null, i, i);
			}
		}
		ListView cities = list(R.id.listView_chengshi);
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			if (cities.getAdapter().getItem(i).equals(city)) {
				cities.performItemClick(null, i, i);
			}
		}
	}

	private int progress() {
		return ((ProgressBar) d.findViewById(R.id.offlinemap_progress)).getProgress();
	}

	/**
	 * Toasts are reset first so that shownToastCount counts only this download. After the file
	 * appears with the completion toast, settling leaves time for a repeated toast, and exactly
	 * one must have been shown.
	 */
	private void download(int kind, String file) throws Exception {
		((Spinner) d.findViewById(R.id.spinner_downlb)).setSelection(kind);
		ShadowToast.reset();
		d.findViewById(R.id.offlinemap_btn_start).performClick();
		Menu.await(() -> new File(MAPS + file).exists()
				&& "恭喜你，下载完成！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, progress());
		assertEquals("恭喜你，下载完成！", ShadowToast.getTextOfLatestToast());
		// 完成的提示只出现一次
		Menu.settle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Starts or continues the chosen image map and waits until more of it is written. */
	private void startAndReceiveSome(TOfflineMapManager manager, String city) throws Exception {
		((Spinner) d.findViewById(R.id.spinner_downlb)).setSelection(1);
		d.findViewById(R.id.offlinemap_btn_start).performClick();
		// Polls the same record object fetched before waiting, so the wait ends once the download
		// thread has written more bytes into it.
		TOfflineMapInfo current = manager.getDownloadInfo(city, 1);
		int from = current.getDownloadedSize();
		Menu.await(() -> current.getDownloadedSize() > from);
	}

	@Test
	public void leavingTheScreenStopsItsProgressTimer() throws Exception {
		// Builds the screen without an Intent and reads its "mUpdateHandler". After destroy, any
		// pending message 1 is removed; if none is posted again within 1.5 s, the timer has
		// stopped rescheduling itself.
		ActivityController<Mylocationdown> screen = Robolectric.buildActivity(Mylocationdown.class).setup();
		Handler updates = ReflectionHelpers.getField(screen.get(), "mUpdateHandler");
		screen.pause().stop().destroy();
		updates.removeMessages(1);
		Thread.sleep(1500);
		assertFalse(updates.hasMessages(1));
	}

	@Test
	public void listsProvincesAndCities() throws Exception {
		ListView provinces = list(R.id.listView_shengfen);
		// The lists hold two provinces and, for 四川省, two cities. Picking city 0 writes 成都 into the
		// city field.
		assertEquals(2, provinces.getAdapter().getCount());
		assertEquals("北京市", provinces.getAdapter().getItem(0));
		assertEquals("四川省", provinces.getAdapter().getItem(1));
		provinces.performItemClick(null, 1, 1);
		ListView cities = list(R.id.listView_chengshi);
		assertEquals(2, cities.getAdapter().getCount());
		assertEquals("绵阳", cities.getAdapter().getItem(1));
		cities.performItemClick(null, 0, 0);
		assertEquals("成都", ((TextView) d.findViewById(R.id.offlinemap_et_city)).getText().toString());
	}

	@Test
	public void downloadsBothKindsAndTheImageMapFeedsTheMap() throws Exception {
		choose("北京市", "北京");
		download(0, "beijing_vec.map");
		// A finished vector map holds at least 16 KiB, which is 16,384 bytes.
		long size = new File(MAPS + "beijing_vec.map").length();
		assertTrue(size >= 16 * 1024);
		// 再次开始：请求文件末尾之后的范围，已下载的地图不变，也不再占着下载
		d.findViewById(R.id.offlinemap_btn_start).performClick();
		// Starting again asks for the range from the end of the file, for example "bytes=16384-"
		// for a 16,384-byte map, and the file must keep its length.
		Menu.await(() -> ("bytes=" + size + "-").equals(MapServices.lastRange));
		Menu.settle();
		assertEquals(size, new File(MAPS + "beijing_vec.map").length());
		choose("四川省", "成都");
		download(1, "chengdu_img.map");
		// The saved image map must match, byte for byte, what the service serves at
		// /maps/chengdu_img.map.
		try (InputStream served = new URL("http://localhost:" + MapServices.PORT + "/maps/chengdu_img.map").openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(MAPS + "chengdu_img.map").toPath()));
		}

		TOfflineMapManager manager = ReflectionHelpers.getField(d, "offlineMapMng");
		// Nothing was fetched for 绵阳, so it has no record of kind 2. The local search finds 成都 as
		// kind 1, the image map.
		assertNull(manager.getDownloadInfo("绵阳", 2));
		ArrayList<TOfflineMapInfo> local = manager.searchLocalMaps("成都");
		assertEquals(1, local.get(0).getType());

		// 瓦片服务不可用，也没有缓存的瓦片
		MapServices.stop();
		// With the service stopped and the tile cache removed, the reopened map can take its
		// imagery only from the downloaded offline file.
		delete(new File("/sdcard/tianditu/map"));
		MyLocation map = Menu.openMap();
		map.onOptionsItemSelected(new RoboMenuItem(map.ITEM_DOWNLOAD));
		d = Robolectric.buildActivity(Mylocationdown.class, Menu.started(map)).setup().get();
		MapView mapView = (MapView) d.findViewById(R.id.offlinemap_mapview);
		Menu.settle();
		// 地图在界面下部：地图引擎的大小与地图控件相同
		assertEquals(mapView.getHeight(), ((View) ReflectionHelpers.getField(mapView, "mapEngine")).getHeight());
		// In satellite mode the centre must turn bluish, and image tiles must appear under the
		// level 10 cache directory.
		mapView.setSatellite(true);
		Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		Menu.await(() -> {
			mapView.draw(new Canvas(shot));
			int centre = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
			return Color.blue(centre) > Color.red(centre) + 40;
		});
		int centre = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
		assertTrue(Color.blue(centre) > Color.red(centre) + 40);
		assertTrue(String.join(",", new File("/sdcard/tianditu/map/10").list()).contains("img&x="));
	}

	@Test
	public void pauseAndContinueFromWhereItStopped() throws Exception {
		choose("四川省", "成都");
		TOfflineMapManager manager = ReflectionHelpers.getField(d, "offlineMapMng");
		startAndReceiveSome(manager, "成都");
		d.findViewById(R.id.offlinemap_btn_pause).performClick();
		// 记录由下载线程写下，只读一次，免得读到写了一半的记录
		Menu.await(() -> {
			ArrayList<TOfflineMapInfo> records = manager.getPausedMaps();
			return records != null && records.get(0).getDownloadedSize() > 0;
		});
		// The record is read once and then checked: it is for 成都, it differs from an empty record,
		// and its saved size is below the full size.
		TOfflineMapInfo paused = manager.getPausedMaps().get(0);
		assertEquals("成都", paused.getCity());
		assertFalse(paused.equals(new TOfflineMapInfo()));
		int saved = paused.getDownloadedSize();
		assertTrue(saved < paused.getSize());
		Menu.await(() -> progress() > 0);
		int before = progress();
		// The bar shows an integer percentage, saved * 100 / size, so for example 3,000 of 12,000
		// bytes gives 25.
		assertEquals(saved * 100 / paused.getSize(), before);

		// Resuming must never show less than the paused percentage and must request the range from
		// the saved offset. It must end with a file whose length is the full size.
		d.findViewById(R.id.offlinemap_btn_start).performClick();
		int[] lowest = { 100 };
		Menu.await(() -> {
			lowest[0] = Math.min(lowest[0], progress());
			return progress() == 100;
		});
		assertEquals(100, progress());
		assertTrue(lowest[0] >= before);
		assertEquals("bytes=" + saved + "-", MapServices.lastRange);
		assertEquals(paused.getSize(), new File(MAPS + "chengdu_img.map").length());
		assertNotNull(manager.searchLocalMaps("成都"));
	}

	@Test
	public void anotherDownloadAfterAPauseDeletingOneAndALostConnection() throws Exception {
		TOfflineMapManager manager = ReflectionHelpers.getField(d, "offlineMapMng");
		choose("北京市", "北京");
		startAndReceiveSome(manager, "北京");
		// The first thread is captured before pausing, and joining it after 成都 starts shows that
		// the paused download ends while the new one stays in the downloading state.
		Thread paused = ReflectionHelpers.getField(manager, "downloadThread");
		d.findViewById(R.id.offlinemap_btn_pause).performClick();
		choose("四川省", "成都");
		startAndReceiveSome(manager, "成都");
		paused.join();
		assertEquals(TOfflineMapManager.OFFLINEMAP_DOWNLOADING, manager.getDownloadInfo("成都", 1).getState());

		// 删除正在下载的地图：不再留下下载记录
		Thread deleted = ReflectionHelpers.getField(manager, "downloadThread");
		// The thread is captured before the delete and joined afterwards, so the record is checked
		// only after that thread has ended.
		manager.deleteMap("成都", 1);
		deleted.join();
		assertNull(manager.getDownloadInfo("成都", 1));

		// 继续下载北京时连接中断：记录留下已下载的位置
		choose("北京市", "北京");
		startAndReceiveSome(manager, "北京");
		// Stopping the services mid-download ends the thread. The paused record's saved size must
		// then equal the length of the .tmp file, below the full size.
		Thread broken = ReflectionHelpers.getField(manager, "downloadThread");
		MapServices.stop();
		broken.join();
		TOfflineMapInfo record = manager.getPausedMaps().get(0);
		assertEquals(new File(MAPS + "beijing_img.map.tmp").length(), record.getDownloadedSize());
		assertTrue(record.getDownloadedSize() < record.getSize());
	}
}
