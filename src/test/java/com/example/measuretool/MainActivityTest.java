/*
 * Checks the launcher grid of MainActivity: ten entries with fixed labels, where the first seven
 * start a tool activity and the last three show a toast or a dialog instead. Each position is
 * clicked in order. The Intent the shadow records next must name the expected class, or must be
 * null when no activity should start.
 */
package com.example.measuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuShowsTenEntriesAndOpensEachTool() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		GridView gv = (GridView) activity.findViewById(R.id.gv_main);
		String[] names = { "指南针", "水平仪", "手电筒", "GPS定位", "天地图导航", "坐标转换",
				"图幅号计算", "检查更新", "帮助", "关于" };
		// The grid must hold exactly ten entries, so the loop below covers every position.
		assertEquals(10, gv.getAdapter().getCount());
		Class<?>[] tools = { MainActivityznz.class, MainActivityspy.class,
				MainActivitysdt.class, MainActivitygps.class, MyLocation.class,
				MainActivityzbzh.class, MainActivitytfh.class };
		for (int i = 0; i < names.length; i++) {
			TextView name = (TextView) gv.getAdapter().getView(i, null, gv)
					.findViewById(R.id.tv_main_name);
			assertEquals(names[i], name.getText().toString());
			gv.performItemClick(null, i, i);
			Intent started = shadowOf(activity).getNextStartedActivity();
			// Positions 0 to 6 have a class in tools. Positions 7 to 9 lie past the end of that
			// array, so no activity may start for them; for example, position 8 goes to
			// assertNull.
			if (i < tools.length && tools[i] != null) {
				assertEquals(tools[i].getName(), started.getComponent().getClassName());
			} else {
				assertNull(started);
			}
		}
		// The three entries that start no activity are clicked again to check what they show: a
		// version toast, a help dialog whose text begins with the compass entry, and an about
		// dialog with name and version.
		gv.performItemClick(null, 7, 7);
		assertEquals("当前版本:1.0", ShadowToast.getTextOfLatestToast());
		gv.performItemClick(null, 8, 8);
		TextView help = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView1);
		assertTrue(help.getText().toString().startsWith("指南针："));
		gv.performItemClick(null, 9, 9);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("野外测绘工具包", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
		assertEquals("版本:1.0", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
	}
}
