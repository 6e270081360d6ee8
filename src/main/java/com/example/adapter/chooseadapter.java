/*
 * Loads every row of the myposition table in position.db, under the app's files directory, into
 * three parallel lists once, in the constructor, and shows each row's id, name and weizhi as one
 * list item. Nothing reloads the lists later, so a caller sees new data only by building a new
 * adapter. If the database file is absent, the lists stay empty and the list shows nothing.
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

public class chooseadapter extends BaseAdapter{

	private LayoutInflater inflater;

	private Context context;
	
	SQLiteDatabase db;
	Cursor cursor;
	
	/**
	 * Index i of idlist, namelist and weizhilist describes the same row, because the loop appends
	 * to all three together; getCount uses idlist's size for all of them.
	 */
	List idlist = new ArrayList();
	List namelist = new ArrayList();
	List weizhilist = new ArrayList();
	public chooseadapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		File dbsjk = new File(context.getFilesDir().toString()+"/position.db");
		// Checking for the file first keeps the constructor from creating an empty database, which
		// openOrCreateDatabase would otherwise do.
		if(!dbsjk.exists()){
		}else{
			db = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().toString()+"/position.db", null);
			cursor = db.rawQuery("select * from myposition" ,null);
			cursor.moveToFirst();
			// On an empty table moveToFirst finds no row and isAfterLast is already true, so the
			// loop body never runs.
			while(!cursor.isAfterLast()){
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String weizhi = cursor.getString(cursor.getColumnIndex("weizhi"));
				
				idlist.add(id);
				namelist.add(name);
				weizhilist.add(weizhi);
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
		View view = inflater.inflate(R.layout.choosemyposition_item, null);
		TextView tv_choose_id = (TextView) view.findViewById(R.id.tv_choose_id);
		TextView tv_choose_name = (TextView) view.findViewById(R.id.tv_choose_name);
		TextView tv_choose_weizhi = (TextView) view.findViewById(R.id.tv_choose_weizhi);
		tv_choose_id.setText(idlist.get(position).toString());
		tv_choose_name.setText(namelist.get(position).toString());
		tv_choose_weizhi.setText(weizhilist.get(position).toString());
		return view;
	}

}
