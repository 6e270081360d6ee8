/*
 * Shows a route description that arrives as one "#"-separated string in the "miaosu" intent extra.
 * The leading parts fill a list view and the last three parts fill three labels. Two buttons pass
 * the whole unsplit string on: one to the SMS composer and one to any app that accepts plain text.
 * All state is set up in onCreate, and the route string is kept in a field so the click handlers
 * can reach it.
 */
package com.example.measuretool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvalio.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

public class Mylocationlujingguihua extends MapActivity {

    TextView tv_ghljms,tv_ghqidian,tv_ghzhongdian;
    ListView lv_lujingmiaosu;
    List miaosulb;
    Button bt_drivingsms,bt_drivingemail;
    String sjstr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tianditulujingguihua);
        tv_ghljms=(TextView)findViewById(R.id.tv_ghljms);
        tv_ghqidian=(TextView)findViewById(R.id.tv_ghqidian);
        tv_ghzhongdian=(TextView)findViewById(R.id.tv_ghzhongdian);
        sjstr=getIntent().getStringExtra("miaosu");
        // The last three "#"-separated parts are the summary, start and end; the rest are the route steps
        String sjlb[]=sjstr.split("#");
        miaosulb=new ArrayList();
        // For example, "a#b#S#A#B" splits into 5 parts, so the loop runs for hh = 0 and 1 and adds
        // "a" and "b". The labels then get "S", "A" and "B". The string needs at least three parts
        // for the indexes below to be valid.
        for(int hh=0;hh<sjlb.length-3;hh++){
        	miaosulb.add(sjlb[hh]);
        }
        tv_ghljms.setText("路径描述:"+sjlb[sjlb.length-3]);
        tv_ghqidian.setText("起点:"+sjlb[sjlb.length-2]);
        tv_ghzhongdian.setText("终点:"+sjlb[sjlb.length-1]);
        lv_lujingmiaosu=(ListView)findViewById(R.id.lv_ljms);
        ArrayAdapter shiadapter=new ArrayAdapter(Mylocationlujingguihua.this, android.R.layout.simple_list_item_1, miaosulb);
        lv_lujingmiaosu.setAdapter(shiadapter);
        bt_drivingsms=(Button)findViewById(R.id.bt_drivingsms);
        bt_drivingsms.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent smsintent=new Intent(Intent.ACTION_VIEW);
				// The message body is the raw string, "#" separators included, not the split list.
				smsintent.putExtra("sms_body", sjstr);
				// This MIME type sends the intent to the messaging app with "sms_body" prefilled.
				smsintent.setType("vnd.android-dir/mms-sms");
				startActivity(smsintent);
			}
        	
        });
        bt_drivingemail=(Button)findViewById(R.id.bt_drivingemail);
        bt_drivingemail.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent emailintent=new Intent(Intent.ACTION_SEND);
				emailintent.putExtra(Intent.EXTRA_TEXT,sjstr);
				emailintent.setType("text/plain");
				startActivity(emailintent);
			}
        	
        });
    }

    /**
     * Reports to the map base class that no route is drawn on a map.
     */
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

}
