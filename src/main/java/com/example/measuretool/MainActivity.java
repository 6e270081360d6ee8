/*
 * Launcher screen: a GridView filled by mainadapter, where the tapped position decides what
 * happens. Positions inside tools start that activity with an explicit Intent. Positions 7, 8 and
 * 9 show the installed version name in a toast, or show a help or about dialog built from an
 * inflated layout. Any other position does nothing.
 */
package com.example.measuretool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.example.adapter.mainadapter;

/**
 * The launcher: a grid of the ten tools that mainadapter lists, opened by position.
 */
public class MainActivity extends Activity implements OnItemClickListener {
	GridView gv_main;
	// 前七项按mainadapter的顺序打开各工具界面
	private static Class<?>[] tools = { MainActivityznz.class,
			MainActivityspy.class, MainActivitysdt.class, MainActivitygps.class,
			MyLocation.class, MainActivityzbzh.class, MainActivitytfh.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		gv_main = (GridView) findViewById(R.id.gv_main);
		gv_main.setAdapter(new mainadapter(this));
		gv_main.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is used directly as the index into tools, so the array order must match
		// mainadapter's order. The early return keeps positions 0–6 out of the switch below.
		if (position < tools.length) {
			startActivity(new Intent(this, tools[position]));
			return;
		}
		switch (position) {
		case 7:// 检查更新
			String version;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, the toast shows the label followed by an empty
				// version.
				version = "";
			}
			Toast.makeText(this, "当前版本:" + version, Toast.LENGTH_SHORT).show();
			break;
		case 8:// 帮助
			new AlertDialog.Builder(this).setTitle("帮助")
					.setView(getLayoutInflater().inflate(R.layout.help, null))
					.setPositiveButton("确定", null).show();
			break;
		case 9:// 关于
			new AlertDialog.Builder(this).setTitle("关于")
					.setView(getLayoutInflater().inflate(R.layout.about, null))
					.setPositiveButton("确定", null).show();
			break;
		}
	}
}
