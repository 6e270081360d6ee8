package com.example.measuretool;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import mapservices.MapServices;

/**
 * The start command (see README): runs the launcher, or -Dactivity=NAME, under Robolectric and
 * writes a PNG of its window to target/NAME.png. The map services stand-in is started first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before the activity is set up, so map requests made while it starts reach the
		// server; a repeated start does nothing.
		MapServices.start();
		String name = System.getProperty("activity", "MainActivity");
		// NAME is a simple class name in com.example.measuretool; a class that is not an Activity
		// fails here with ClassCastException.
		Class<? extends Activity> type = Class.forName("com.example.measuretool." + name)
				.asSubclass(Activity.class);
		Activity activity = Robolectric.setupActivity(type);
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target folder must exist, or FileOutputStream throws FileNotFoundException.
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
