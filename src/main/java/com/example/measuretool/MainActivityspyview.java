/*
 * A custom view that, on each onDraw, draws a background bitmap at its top-left corner and a
 * bubble bitmap at bubbleX, bubbleY. The coordinates start at 0 and are package-visible so outside
 * code can set them.
 */
package com.example.measuretool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MainActivityspyview extends View {
	//定义小球
	int bubbleX;
	int bubbleY;
	/**
	 * Field initializers run after super(context, set), so getResources() is available here; both
	 * bitmaps are decoded once per view.
	 */
	Bitmap back = BitmapFactory.decodeResource(getResources(), 
			R.drawable.back);
	Bitmap bubble = BitmapFactory.decodeResource(getResources(), 
			R.drawable.bubble);
	
	public MainActivityspyview(Context context, AttributeSet set) {
		super(context , set);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(back, 0, 0, null);
		canvas.drawBitmap(bubble, bubbleX, bubbleY, null);
	}
	
}
