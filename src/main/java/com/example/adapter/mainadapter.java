/*
 * Supplies a fixed list of ten tool entries, each made from a main_screen_item view. Each view
 * shows the label from names and the drawable at the same index in icons.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.measuretool.R;

public class mainadapter extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * The count comes from names, so icons needs at least as many entries, in the same order; for
	 * example, position 2 pairs the flashlight label with meaiconsdt.
	 */
	private static String[] names = {"指南针", "水平仪", "手电筒", "GPS定位",
			"天地图导航", "坐标转换", "图幅号计算", "检查更新", "帮助", "关于"};
	private static int[] icons = { R.drawable.meaicon1, R.drawable.meaiconspy,
			R.drawable.meaiconsdt, R.drawable.meaicon2, R.drawable.tdtdh,
			R.drawable.meaicon3, R.drawable.meaicon4, R.drawable.meaiconzxgx,
			R.drawable.meaiconhelp, R.drawable.meaiconabout };
	private Context context;
	public mainadapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	

	@Override
	public int getCount() {
		
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.main_screen_item, null);
		ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_main_icon);
		TextView tv_text = (TextView) view.findViewById(R.id.tv_main_name);
		iv_icon.setImageResource(icons[position]);
		tv_text.setText(names[position]);
		return view;
	}

}
