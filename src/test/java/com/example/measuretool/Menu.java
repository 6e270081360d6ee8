package com.example.measuretool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Opens a tool as the launcher does: a tap on its menu entry, then the started Intent. */
final class Menu {

	/**
	 * Unchecked cast: the caller must name the class that the entry at this position starts.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(int position) throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		GridView gv = (GridView) main.findViewById(R.id.gv_main);
		gv.performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Built but not created, so the caller drives the lifecycle, e.g. setup() or
		// pause().stop().destroy().
		return Robolectric.buildActivity(type, intent);
	}

	/** Opens the map screen (天地图导航) with the map services stand-in running. */
	static MyLocation openMap() throws Exception {
		// Started again for each test because some tests stop the services.
		mapservices.MapServices.start();
		// An earlier test's map animation still running would move the vector engine, which all
		// map views share: let it end first.
		settle();
		MyLocation map = Menu.<MyLocation>open(4).setup().get();
		ShadowLooper.idleMainLooper();
		return map;
	}

	/** Lets running map animations (36 steps of 20 ms at most) end. */
	static void settle() throws InterruptedException {
		// 60 rounds of 20 ms give 1.2 s, more than the 36 × 20 = 720 ms of the longest animation.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The map's centre lies within 0.0005° of the point. */
	static boolean centredOn(MapView map, double lon, double lat) {
		GeoPoint c = map.getMapCenter();
		// E6 values are millionths of a degree, e.g. 116404000 / 1e6 = 116.404.
		return Math.abs(c.getLongitudeE6() / 1e6 - lon) < 0.0005
				&& Math.abs(c.getLatitudeE6() / 1e6 - lat) < 0.0005;
	}

	/** Waits for the activity to start another one and returns its Intent. */
	static Intent started(Activity activity) throws InterruptedException {
		// peek leaves the Intent queued, so the get below still returns it.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Gives a GPS fix through the location shadow. */
	static Location fix(double lon, double lat, double alt) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAltitude(alt);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return fix(location);
	}

	static Location fix(Location location) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		return location;
	}

	/**
	 * Every shown view with an id has a nonzero size inside the window, below the action bar, once
	 * a scroll view above it has brought it into view.
	 */
	static void assertShown(Activity activity) {
		// Lets pending layout run before positions are measured.
		ShadowLooper.idleMainLooper();
		View content = activity.findViewById(android.R.id.content);
		int[] at = new int[2];
		content.getLocationInWindow(at);
		// The content area's top and bottom in window coordinates bound every view. Views above
		// it, such as the action bar, are outside.
		assertShown(content, at[1], at[1] + content.getHeight(), content.getWidth());
	}

	private static void assertShown(View view, int top, int bottom, int width) {
		// A hidden view and all of its children are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() != View.NO_ID) {
			// Scrolls the view into sight first. true asks for an immediate scroll instead of an
			// animated one.
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			// The failure message is the view's id name.
			assertTrue(view.getResources().getResourceEntryName(view.getId()), view.getWidth() > 0
					&& view.getHeight() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= width
					&& at[1] >= top && at[1] + view.getHeight() <= bottom);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				assertShown(((ViewGroup) view).getChildAt(i), top, bottom, width);
			}
		}
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms make the ten seconds. On a timeout this returns quietly, so callers
		// assert the condition again.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One more idle runs work posted by the step that met the condition.
		ShadowLooper.idleMainLooper();
	}
}
