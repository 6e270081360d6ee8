/*
 * Reads every row of the myposition table in position.db into five parallel lists when
 * constructed, and renders each row as one list item. The id is shown bare, and the name,
 * position, description and remark each follow a Chinese label. Data is loaded only once, so the
 * management screen builds a fresh adapter after each insert, update or delete. A missing database
 * file leaves all lists empty and the list blank.
 */
package com.example.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.measuretool.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class guanliadapter extends BaseAdapter{

	private LayoutInflater inflater;

	private Context context;
	
	SQLiteDatabase db;
	Cursor cursor;
	
	/**
	 * The five lists stay aligned by index because each loop pass appends one value to every list;
	 * getCount reads only idlist.
	 */
	List idlist = new ArrayList();
	List namelist = new ArrayList();
	List weizhilist = new ArrayList();
	List miaosulist = new ArrayList();
	List beizhulist = new ArrayList();
	public guanliadapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		File dbsjk = new File(context.getFilesDir().toString()+"/position.db");
		if(!dbsjk.exists()){
		}else{
			db = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().toString()+"/position.db", null);
			cursor = db.rawQuery("select * from myposition" ,null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String weizhi = cursor.getString(cursor.getColumnIndex("weizhi"));
				String miaosu = cursor.getString(cursor.getColumnIndex("miaosu"));
				// Columns are looked up by name, so these names must match the table created on
				// the management screen: id, name, weizhi, miaosu, beizhu.
				String beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
				
				idlist.add(id);
				namelist.add(name);
				weizhilist.add(weizhi);
				miaosulist.add(miaosu);
				beizhulist.add(beizhu);
				cursor.moveToNext();	
			}
			cursor.close();
			db.close();
		}
	}
	

	@Override
	public int getCount() {
		
		return idlist.size();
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
		View view = inflater.inflate(R.layout.guanliposition_item, null);
		TextView tv_guanli_id = (TextView) view.findViewById(R.id.tv_guanli_id);
		TextView tv_guanli_name = (TextView) view.findViewById(R.id.tv_guanli_name);
		TextView tv_guanli_weizhi = (TextView) view.findViewById(R.id.tv_guanli_weizhi);
		TextView tv_guanli_miaosu = (TextView) view.findViewById(R.id.tv_guanli_miaosu);
		TextView tv_guanli_beizhu = (TextView) view.findViewById(R.id.tv_guanli_beizhu);
		// The id is written without a label because the management screen reads this TextView's
		// text back as the row id for its select, update and delete queries.
		tv_guanli_id.setText(idlist.get(position).toString());
		tv_guanli_name.setText("名称:"+namelist.get(position).toString());
		tv_guanli_weizhi.setText("位置:"+weizhilist.get(position).toString());
		tv_guanli_miaosu.setText("描述:"+miaosulist.get(position).toString());
		tv_guanli_beizhu.setText("备注:"+beizhulist.get(position).toString());
		return view;
	}

}
