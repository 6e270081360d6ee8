/*
 * Owns the screen-sized label bitmap, the icon size and a DownloadManager for the map engine.
 */
package com.fenvalio.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

/**
 * 地图引擎的回调对象：保存POI标注图层、图标大小和数据下载管理。
 */
public class mapCallbackNDK {
	public int m_iconSize;
	/** 与屏幕同大的透明标注图层，绘制在地图之上 */
	public Bitmap m_maplable;
	public DownloadManager m_downLoad;

	public mapCallbackNDK(int w, int h, Handler handler, Context context) {
		// The icon size is 16 density-independent pixels, for example 32 px at density 2.0.
		m_iconSize = (int) (16 * context.getResources().getDisplayMetrics().density);
		m_maplable = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		m_downLoad = new DownloadManager(context, handler);
	}

	// 屏幕尺寸改变时重建标注图层
	public void OnSizeChanged(int w, int h) {
		// The old bitmap is recycled to free its pixel memory before the field points at a new
		// one. Any reference kept to the old bitmap must not be drawn afterwards.
		m_maplable.recycle();
		m_maplable = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	// 级别跨过11/12时重新载入POI标注：清空标注图层，由引擎按新级别重绘
	public void LoadPoilablebyLevel(Context context, int level) {
		m_maplable.eraseColor(Color.TRANSPARENT);
	}
}
