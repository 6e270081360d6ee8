/*
 * Lists the search results passed in the "mslb" string-array extra and lets the user pick one. A
 * tap puts the item's position into the "xh" extra of the launching intent, sets result code 0 and
 * finishes. Back does the same with "-1", so the caller must tell a choice from a cancel by "xh",
 * not by the result code. All results are also joined into one string for the SMS and email
 * buttons.
 */
package com.example.measuretool;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvalio.android.maps.MapActivity;

import java.util.List;

public class Mylocationsearchresult extends MapActivity {
	TextView tv_searchms;
	ListView lv_searchmiaosu;
	List miaosulb;
	String sjstr;
	Button bt_searchsms,bt_searchemail;
String[] miaosu=null;
/**
 * Starts empty so the joining loop in onCreate builds only the results.
 */
String dqms="";
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tianditusearchresult);
    tv_searchms=(TextView)findViewById(R.id.tv_searchms);
    tv_searchms.setText("查找结果如下:");
    // The caller must supply "mslb"; it is used without a null check.
    miaosu=getIntent().getExtras().getStringArray("mslb");
    lv_searchmiaosu=(ListView)findViewById(R.id.lv_searchms);
    ArrayAdapter searchadapter=new ArrayAdapter(Mylocationsearchresult.this, android.R.layout.simple_list_item_1, miaosu);
    lv_searchmiaosu.setAdapter(searchadapter);
    lv_searchmiaosu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Return the index of the chosen result to the caller
			Intent intent=getIntent();
			// The position is zero-based and sent as a string, so the third item gives "2".
			intent.putExtra("xh", String.valueOf(arg2));
			setResult(0, intent);
			Mylocationsearchresult.this.finish();	
		}
  	
  });
    // Results are joined with no separator, so ["A","B"] becomes "AB".
    for(int ee=0;ee<miaosu.length;ee++){
    	dqms=dqms+miaosu[ee];
    }
    bt_searchsms=(Button)findViewById(R.id.bt_searchsms);
    bt_searchsms.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent smsintent=new Intent(Intent.ACTION_VIEW);
			smsintent.putExtra("sms_body", dqms);
			smsintent.setType("vnd.android-dir/mms-sms");
			startActivity(smsintent);
		}
    	
    });
    bt_searchemail=(Button)findViewById(R.id.bt_searchemail);
    bt_searchemail.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent emailintent=new Intent(Intent.ACTION_SEND);
			emailintent.putExtra(Intent.EXTRA_TEXT,dqms);
			emailintent.setType("text/plain");
			startActivity(emailintent);
		}
    	
    });
}

@Override
protected boolean isRouteDisplayed() {
    return false;
}
protected void onResume(){
	super.onResume();
	}
protected void onPause(){
	super.onPause();
}
public boolean onKeyDown(int keyCode,KeyEvent event){
	// Back key: report that no result was chosen
	if (keyCode==KeyEvent.KEYCODE_BACK){
		Intent intent=getIntent();
		intent.putExtra("xh", String.valueOf(-1));
		setResult(0, intent);
		Mylocationsearchresult.this.finish();	
	}
	// Returns false for every key, including Back after finishing.
	return false;
}

}
