/*
 * Base class for map layers. Subclasses override the drawing and input hooks; each default hook
 * does nothing or returns false. drawAt is a helper for subclasses that draws a Drawable shifted
 * by (x, y).
 */
package com.fenvalio.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 地图上的叠加层。默认实现不绘制任何内容，也不处理任何事件。
 */
public abstract class Overlay {

  /**
   * 可将点击位置吸附到叠加物上的叠加层
   */
  public interface Snappable {
    boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
  }

  // 以(x, y)为原点绘制drawable
  protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
    if (drawable == null) {
      return;
    }
    // The save/restore pair around the translate keeps the offset from shifting anything drawn
    // later on the same canvas.
    canvas.save();
    canvas.translate(x, y);
    drawable.draw(canvas);
    canvas.restore();
  }

  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
  }

  public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
    return false;
  }

  public boolean onTap(GeoPoint p, MapView mapView) {
    return false;
  }

  public boolean onLongPress(GeoPoint p, MapView mapView) {
    return false;
  }

  public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    return false;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
    return false;
  }

  public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
    return false;
  }
}
