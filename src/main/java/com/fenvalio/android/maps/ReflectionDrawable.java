package com.fenvalio.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Builds a half-height, skewed, translucent black shadow of a drawable as a bitmap.
 */
public final class ReflectionDrawable {
	private Canvas canvas;
	private Bitmap bitmap;
	
	/**
	 * Effectively forces a height reduction of 50%.
	 * @param d - Drawable to reflect
	 */
	public ReflectionDrawable(Drawable d) {
		canvas = null;
		bitmap = null;
		//Effectively force a height reduction of 50%
		bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), 
				d.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		Rect b = d.copyBounds();
		// The bounds are moved to the origin for drawing into the bitmap, then put back at the end
		// so the caller's drawable keeps its position.
		d.setBounds(0,0,b.width(),b.height());
		
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// SRC_IN with 0x7f000000 turns every opaque pixel into half-transparent black.
		d.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
		canvas.skew(-0.9f,0);
		canvas.scale(1,.5f);
		d.draw(canvas);
		d.clearColorFilter();
		canvas.restore();
		d.setBounds(b);
	}
	
	public Drawable getDrawable() {
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Assumes the same reduction as in the ctor.
	 * @param r - Drawable of reflected Drawable
	 * @param orig - Drawable reflected
	 */
	public static void positionReflection(Drawable r, Drawable orig) {
		// Offsets must match the constructor: 0.5 for the scale, and 0.9 × 0.5 for the skew at the
		// scaled height. For a 100×40 icon the shift is 18 right and 20 down.
		Rect o = orig.getBounds();
		int norTop = (int)(o.height()*.5f);
		int norLeft = (int)(o.height()*.9f*.5f);
		r.setBounds(o.left+norLeft, o.top+norTop, o.right+norLeft, o.bottom+norTop);
	}
}
