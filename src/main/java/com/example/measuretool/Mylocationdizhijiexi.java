/*
 * Shows the text that arrives in the "jiexi" intent extra and offers to pass that text on by SMS
 * or by any app that accepts plain text.
 */
package com.example.measuretool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvalio.android.maps.MapActivity;

public class Mylocationdizhijiexi extends MapActivity {
	TextView tv_jiexijg;
	Button bt_jiexisms;
	Button bt_jiexiemail;
	String sjstr;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tianditudizhijiexi);
		// Read once here; both share buttons send this stored string, not the TextView content.
		sjstr = this.getIntent().getStringExtra("jiexi");
		tv_jiexijg = (TextView) findViewById(R.id.tv_jiexijg);
		tv_jiexijg.setText(sjstr);
		
		bt_jiexisms = (Button) findViewById(R.id.bt_jiexisms);
		bt_jiexisms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent smsintent = new Intent(Intent.ACTION_VIEW);
				// The messaging app receives the text prefilled through the sms_body extra.
				smsintent.putExtra("sms_body", sjstr);
				smsintent.setType("vnd.android-dir/mms-sms");
				startActivity(smsintent);

			}
		});
		bt_jiexiemail = (Button) findViewById(R.id.bt_jiexiemail);
		bt_jiexiemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailintent = new Intent(Intent.ACTION_SEND);
				// 在这里把文本数据进行传递
				emailintent.putExtra(Intent.EXTRA_TEXT, sjstr);
				emailintent.setType("text/plain");
				startActivity(emailintent);

			}
		});

	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this screen, so the map activity is told false.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
