/*
 * Manages saved positions stored in the myposition table of position.db. The list shows every row
 * through guanliadapter; a tap opens an edit dialog prefilled from that row, a long press asks to
 * delete it, and the add button opens an empty form that inserts a new row. Each path opens the
 * database into the shared db field, writes from a dialog button and closes it. It then sets a new
 * guanliadapter, because the adapter reads rows only in its constructor. The row being edited or
 * deleted is identified by dqid, the id text taken from the pressed item's view.
 */
package com.example.measuretool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.adapter.guanliadapter;

import java.io.File;

public class MainActivitygps_guanli extends Activity{
	
	ListView lv_guanli;
	
	/**
	 * Replaced rather than refreshed after each write; the field holds the adapter currently set
	 * on lv_guanli.
	 */
	guanliadapter guanliadapter;
	
	/**
	 * Shared by all three dialogs: each handler opens it before its dialog shows or on confirm,
	 * and a dialog button or the cancel handler closes it.
	 */
	SQLiteDatabase db;
	Cursor cursor;
	
	
	Button bt_guanli_add;
	
	/**
	 * Id of the row the last tap or long press hit, kept as text so it can be passed straight as
	 * the ? argument of the select, update and delete queries.
	 */
	String dqid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guanliposition);
		lv_guanli = (ListView) findViewById(R.id.lv_guanliposition);
		guanliadapter = new guanliadapter(this);
		lv_guanli.setAdapter(guanliadapter);
		
		// One builder is reused for every delete prompt; each long press sets its title, message
		// and both buttons again before creating a new dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		lv_guanli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemview,
					int position, long id) {
				final LinearLayout saveform = (LinearLayout) getLayoutInflater().inflate(R.layout.savemyposition, null);
				TextView tv_guanli_id = (TextView) itemview.findViewById(R.id.tv_guanli_id);
				// Reading the id from the item's TextView, rather than using position, ties the
				// action to the stored primary key, which can have gaps after deletes, e.g. rows 1
				// and 3 remaining after row 2 is deleted.
				dqid = tv_guanli_id.getText().toString();
				
				AlertDialog.Builder buildersave = new AlertDialog.Builder(
						MainActivitygps_guanli.this);
				File dbsjk = new File(getFilesDir().toString()+"/position.db");
				// Opened here and left open while the dialog shows; each dialog button, or cancelling,
				// closes it after use.
				db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/position.db", null);
				cursor = db.rawQuery("select * from myposition where id= ?" , new String[] { dqid });
				
				final EditText et_name = (EditText) saveform.findViewById(R.id.et_savename);
				final EditText et_weizhi = (EditText) saveform.findViewById(R.id.et_saveposition);
				final EditText et_miaosu = (EditText) saveform.findViewById(R.id.et_savemiaosu);
				final EditText et_beizhu = (EditText) saveform.findViewById(R.id.et_savebeizhu);
				
				// The query matches on the primary key, so the cursor holds at most one row, whose
				// values fill the form.
				cursor.moveToFirst();
				cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String weizhi = cursor.getString(cursor.getColumnIndex("weizhi"));
				String miaosu = cursor.getString(cursor.getColumnIndex("miaosu"));
				String beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
				et_name.setText(name);
				et_weizhi.setText(weizhi);
				et_miaosu.setText(miaosu);
				et_beizhu.setText(beizhu);
				
				// The cursor is no longer needed once its values are copied into the fields.
				cursor.close();
				
				buildersave.setIcon(R.drawable.bt_gps_guanlismall);
				buildersave.setTitle("编辑位置点");
				buildersave.setView(saveform);
				// The hint only shows the expected format, degrees minutes seconds for two
				// coordinates then elevation; the text is stored as typed, without parsing.
				et_weizhi.setHint("度 分 秒,度 分 秒,高程");
				buildersave.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String save_name = et_name.getText().toString();
						String save_weizhi = et_weizhi.getText().toString();		
						String save_miaosu = et_miaosu.getText().toString();
						String save_beizhu = et_beizhu.getText().toString();
						
						ContentValues values = new ContentValues();
						values.put("name",save_name);
						values.put("weizhi",save_weizhi);
						values.put("miaosu",save_miaosu);
						values.put("beizhu",save_beizhu);
						// Only the four text columns are set, so the row keeps its id; SQLite
						// accepts == as equality in the where clause.
						db.update("myposition", values, "id == ?",  
							    new String[] { dqid });
						db.close();
						// Rebuilding the adapter rereads the table so the edited values appear.
						guanliadapter = new guanliadapter(MainActivitygps_guanli.this);
						lv_guanli.setAdapter(guanliadapter);
					}
				});
				buildersave.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						db.close();
					}
				});
				// Back or a touch outside cancels the dialog; the connection is closed then too.
				buildersave.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						db.close();
					}
				});
				buildersave.create().show();
			}
		});
		
		lv_guanli.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemview,
					int position, long id) {
				TextView tv_guanli_id = (TextView) itemview.findViewById(R.id.tv_guanli_id);
				dqid = tv_guanli_id.getText().toString();
				builder.setTitle("位置管理");
				builder.setMessage("确认删除当前位置点？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The connection is opened only once the user confirms and is closed right
						// after the delete, so cancelling needs no cleanup.
						db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/position.db", null);
							
						db.delete("myposition", "id == ?", new String[] {dqid });
						db.close();
						guanliadapter = new guanliadapter(MainActivitygps_guanli.this);
						lv_guanli.setAdapter(guanliadapter);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
				builder.create().show();
				// The long press is consumed, so the tap's edit dialog doesn't open over the question.
				return true;
			}
		});
		
		bt_guanli_add = (Button) findViewById(R.id.bt_guanli_add);
		bt_guanli_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				
				AlertDialog.Builder buildersave = new AlertDialog.Builder(
						MainActivitygps_guanli.this);
				File dbsjk = new File(getFilesDir().toString()+"/position.db");
				// A missing file means the table does not exist yet, so it is created right after
				// openOrCreateDatabase makes the file; both adapters read these exact column
				// names.
				if(!dbsjk.exists()){
					db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/position.db", null);
					String sql = "create table myposition (id integer primary key autoincrement, name varchar(255), weizhi varchar(255), miaosu varchar(255), beizhu varchar(255))";
					db.execSQL(sql);
				}else{
					db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/position.db", null);
				}
				
				buildersave.setIcon(R.drawable.bt_gps_guanlismall);
				buildersave.setTitle("增加位置点");
				final LinearLayout saveform = (LinearLayout) getLayoutInflater().inflate(R.layout.savemyposition, null);
				buildersave.setView(saveform);
				// et_weizhi is looked up before the dialog so its hint can be set; the other
				// fields are read from the same inflated form only when OK is pressed.
				final EditText et_weizhi = (EditText) saveform.findViewById(R.id.et_saveposition);
				et_weizhi.setHint("度 分 秒,度 分 秒,高程");
				buildersave.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						EditText et_name = (EditText) saveform.findViewById(R.id.et_savename);
						String save_name = et_name.getText().toString();
						
						String save_weizhi = et_weizhi.getText().toString();		
						EditText et_miaosu = (EditText) saveform.findViewById(R.id.et_savemiaosu);
						String save_miaosu = et_miaosu.getText().toString();
						EditText et_beizhu = (EditText) saveform.findViewById(R.id.et_savebeizhu);
						String save_beizhu = et_beizhu.getText().toString();
						ContentValues values = new ContentValues();
						values.put("name",save_name);
						values.put("weizhi",save_weizhi);
						values.put("miaosu",save_miaosu);
						values.put("beizhu",save_beizhu);
						// No id is put, so SQLite assigns the next autoincrement id, which the
						// list then shows.
						db.insert("myposition", null, values);
						db.close();
						guanliadapter = new guanliadapter(MainActivitygps_guanli.this);
						lv_guanli.setAdapter(guanliadapter);
					}
				});
				buildersave.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						db.close();
					}
				});
				// Back or a touch outside cancels the dialog; the connection is closed then too.
				buildersave.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						db.close();
					}
				});
				buildersave.create().show();
			}
		});
	}
}
