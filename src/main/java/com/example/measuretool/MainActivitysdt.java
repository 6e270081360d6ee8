/*
 * Toggles the device flashlight from a single image button. Switching on opens the camera and sets
 * torch flash mode; switching off stops the preview and releases the camera. The isopen flag
 * records which state holds, so onDestroy can release a camera that is still open.
 */
package com.example.measuretool;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class MainActivitysdt extends Activity implements View.OnClickListener{
	ImageView imgbt;
	private boolean isopen = false;
	/**
	 * Refers to a usable camera only while isopen is true; after release the reference remains but
	 * must not be used again, so the next switch-on opens a new one.
	 */
	private Camera camera;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdt);
		imgbt = (ImageView) this.findViewById(R.id.iv_sdt);
		imgbt.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(!isopen){
			imgbt.setImageResource(R.drawable.meaiconsdt);
			Toast.makeText(getApplicationContext(), "您已经打开了手电筒", Toast.LENGTH_SHORT).show();
			camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			camera.startPreview();
			isopen = true;
		}else{
			imgbt.setImageResource(R.drawable.meaiconsdt2);
			Toast.makeText(getApplicationContext(), "您已经关闭了手电筒", Toast.LENGTH_SHORT).show();
			camera.stopPreview();
			camera.release();
			isopen = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		// 关闭界面时关掉手电筒，释放摄像头
		if(isopen){
			camera.stopPreview();
			camera.release();
			isopen = false;
		}
		super.onDestroy();
	}
}
