/*
 * Hosts a tiled map as an Android view group with these children: the map engine view, a logo
 * image, built-in zoom controls and any number of caller views pinned to geographic points or
 * screen positions. Construction requires the context to be a MapActivity. It reads saved
 * settings, centres the engine on the stored or default location, builds the logo and zoom
 * controls, and registers the view with that activity. Each layout pass re-inserts the engine at
 * index 0 and positions the overlay children through the projection, then the logo and the zoom
 * controls. Most public calls delegate to the engine, to the layer configuration (zoom limits per
 * map type) or to the shared tile grid that holds the current zoom and centre tile.
 */
package com.fenvalio.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.fenvalio.android.layers.LayerManager;
import com.fenvalio.android.layers.TileGrid;
import com.fenvalio.android.layers.TileCache;
import com.fenvalio.android.layers.TileMapView;
import com.fenvalio.android.layers.MapSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MapView对象用于在Android应用中显示地图，负责处理地图状态，响应用户交互事件。
 * <p>
 * 调用setDoubleTapEnable(true)启用双击放大地图功能, 调用
 * getDoubleEnable()判断是否已启用双击放大地图功能  
 * <p>
 * 可调用{@link #setCachePath(String)}设置离线地图数据存放目录。
 * <p>
 * 
 * @see MapActivity
 */
public class MapView extends ViewGroup {

  /**
   * Screen density factor, read once in initMap; zoomInAtPoint and zoomOutAtPoint multiply pivot
   * coordinates by it before handing them to the engine.
   */
  private float density = 1.0F;
  /**
   * Corner used by onLayout to place the logo; setLogoPos only accepts the four LOGO_ constants,
   * so it stays one of them.
   */
  private int logoPosition = LOGO_LEFT_BOTTOM;
  private boolean satellite = false;
  private boolean placeNameShown = true;
  /**
   * Created once here and never reassigned, so getLatitudeSpan and getLongitudeSpan can safely
   * cast it to MapViewProjection.
   */
  private Projection projection = new MapViewProjection(this);
  private MapController controller = null;
  // 地图引擎类对象,负责地图绘制,便于调用
  TileMapView mapEngine = null;
  private MapActivity mapActivity = null;
  private ImageView logoView = null;
  // mapState 对象:在TileMap内更新地图状态
  TileGrid mapState = new TileGrid();
  private ZoomControls zoomControls = null;
  /**
   * Only stored and returned by the getter below; nothing else in this view reads it.
   */
  private boolean doubleTapEnabled = true;
  /**
   * Set by displayZoomControls and cleared by setBuiltInZoomControls(false); onLayout re-adds the
   * zoom controls only while it is true.
   */
  private boolean zoomControlsShown = false;
  /**
   * Overwritten in initMap with the saved type, and later changed only through setMapType, which
   * accepts just the three TMapType map constants.
   */
  private int mapType = TMapType.MAP_TYPE_VEC;
  private LayerManager mapConfig = null;// 从叠加层监控对象取得叠加层信息(地图的大小、级别以及最大值、最小值)

  /**地图类型常量类**/
  public static class TMapType {
    /** 卫星图**/
    public final static int MAP_TYPE_IMG = 1;
    /** 电子地图**/
    public final static int MAP_TYPE_VEC = 2;
    /** 地形图**/
    public final static int MAP_TYPE_TERRAIN = 3;
    /**不支持的地图类型，错误**/
    public final static int MAP_TYPE_UNSUPPOTED = -1;
  }

  /**
   * 构造函数，使用默认参数实例化MapView对象
   * @param context 使用该控件的应用的上下文
   */
  public MapView(Context context, String appid) {
    // initMap must run before initConfig, so mapConfig is still null during initMap and the
    // zoom-limit getters fall back to their fixed defaults there.
    super(context);
    initMap(context);
    initConfig(context);
  }

  /**
   * 构造函数，返回一个继承AttributeSet的MapView对象
   * @param context 载入地图的上下文
   * @param attrs 传入XML中MapView的属性值
   */
  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initMap(context);
    initConfig(context);
  }

  /**
   * 构造函数，构建含defStyle主题的MapView对象
   * @param context 地图中的上下文
   * @param attrs 传入XML中MapView的属性值
   * @param defStyle 主题样式
   */
  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initMap(context);
    initConfig(context);
  }

  /**
   * Not called directly here; notifyScaleChanged passes it to the engine together with the zoom
   * controls.
   */
  private OnScaleChangeListener scaleChangeListener = null;

  /**
   * 设置地图比例尺改变时的回调监听器
   * @param onScaleChangeListener 该监听器传入后，在地图比例尺发生改变时回调其中的onScaleChange方法
   */
  public void setScaleChangeListener(OnScaleChangeListener onScaleChangeListener) {
    this.scaleChangeListener = onScaleChangeListener;
  }

  private void initConfig(Context context) {
    mapConfig = new LayerManager(context);
  }

  /**
   * 获取地图状态
   * @return 返回{@link TileGrid}类的对象
   */
  public final TileGrid getMapState() {
    return mapState;
  }

  private void initMap(Context context) {
    Log.v("tiandituSDK", "tianditu android sdk 2.1");
    
    // 获得当前设备的屏幕密度
    DisplayMetrics metric = new DisplayMetrics();
    ((MapActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
    // The density stored here is used to scale pivot points; for example, on a display with
    // density 1.5, a pivot at (100,200) becomes (150,300).
    density = metric.density;
    mapType = MapSettings.getMapType();
    
	// sdk有时效性：首次使用后超过180天即不可用
	long saveFirstTime=MapSettings.getFirstTime();
	// The first start stores the current time and skips the check; any later start compares
	// against that stored time.
	if(saveFirstTime==0){
		MapSettings.saveFirstTime();
	}else{
		long passedTime=System.currentTimeMillis()-saveFirstTime;
		// 180 days in milliseconds is 15,552,000,000. The final 1000L makes the product a long,
		// and an older timestamp aborts construction with UnsupportedOperationException.
		if(passedTime > 180 * 24 * 3600 * 1000L){
			Log.v("tiandituSDK", "SDK已过期！");
			throw new UnsupportedOperationException();			
		}	
	}
 
	    
    // 生成Mapcontroller对象
    controller = new MapController(this);
    
    // The same cast was already needed above for the window manager, so a context that is not a
    // MapActivity fails earlier with ClassCastException.
    mapActivity = (MapActivity) context;
    mapEngine = new TileMapView(context, this);
    double[] location = new double[2];
    // Fills location with the saved longitude (index 0) and latitude (index 1) and returns the
    // saved zoom, which is copied into mapState before the engine moves.
    int zoom = MapSettings.getMapCenter(location);// 分别获得上次地图中心点坐标、当前缩放级别
    mapState.setZoom(zoom);
    // A stored centre of exactly (0,0) counts as unsaved and is replaced by fixed default
    // coordinates.
    if (location[0] == 0 && location[1] == 0) { // 没有保存的中心点时使用默认位置
      location[0]=116.267395;
      location[1]=39.893402;
    }
    if (location[0] != 0 && location[1] != 0) { // 中心位置坐标有效时移动地图到该位置
      mapEngine.moveMapTo(location[0], location[1], zoom);
    }
    // Created before setEnabled and the listeners. It is not added as a child here; onLayout,
    // displayZoomControls or setBuiltInZoomControls do that.
    zoomControls = new ZoomControls(context);
    setEnabled(true);
    
    Bitmap logo = null;
    // If opening the asset fails, logoView is never assigned, and the stack trace is the only
    // trace of the failure.
    try {
      InputStream open = context.getAssets().open("logo.png");//logo位置
	  if(open!=null){
		  logo=BitmapFactory.decodeStream(open);
	  }
      open.close();
      logoView = new ImageView(context);
      logoView.setImageBitmap(logo);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The button handlers pass false to the engine, while the pivot-based zoom methods below pass
    // true after setting a pivot point.
    zoomControls.setOnZoomInClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mapEngine.startZoomIn(false);
      }
    });

    zoomControls.setOnZoomOutClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mapEngine.startZoomOut(false);
      }

    });
    // 将该MapView添加到他的父Activity中去。
    this.mapActivity.setMapView(this);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    ViewGroup.LayoutParams mapViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    // Removing and re-adding the engine at index 0 on every layout keeps it first in drawing
    // order, so the logo, the zoom controls and the overlays draw over the map.
    removeView(mapEngine);
    addView(mapEngine, 0, mapViewParams);
    mapEngine.setVisibility(View.VISIBLE);
    mapEngine.measure(right - left, bottom - top);
    mapEngine.layout(0, 0, right - left, bottom - top);

    // Overlays are placed right after the engine is laid out, so their projected positions use the
    // current map state.
    layoutOverlays();
    
    logoView.setVisibility(View.VISIBLE);
    logoView.measure(logoView.getWidth(), logoView.getHeight());

    // Coordinates are relative to this view, so the view width is right-left. For
    // LOGO_RIGHT_BOTTOM in a 480x800 view with a 60x20 logo, the bounds become (420,780,480,800).
    switch (logoPosition){
    case LOGO_LEFT_TOP:
    	logoView.layout(0, 0, logoView.getMeasuredWidth(), logoView.getMeasuredHeight());
	    break;
    case LOGO_LEFT_BOTTOM:
	    logoView.layout(0, bottom - logoView.getMeasuredHeight() - top, logoView.getMeasuredWidth() + left, bottom - top);
	    break;
    case LOGO_RIGHT_TOP:
	    logoView.layout(right - logoView.getMeasuredWidth() - left, 0, (right - left),
    				      logoView.getMeasuredHeight());
	    break;
    case LOGO_RIGHT_BOTTOM:
   	    logoView.layout(right - logoView.getMeasuredWidth() - left, bottom - logoView.getMeasuredHeight() - top,
	    		       (right - left), (bottom - top));
    }
    
    // The logo is laid out before being re-added, and re-adding always uses wrap-content params,
    // replacing the ones set by setLogoPos.
    ViewGroup.LayoutParams logoParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    removeView(logoView);
    addView(logoView, logoParams);

    zoomControls.setVisibility(View.VISIBLE);
    zoomControls.setFocusable(true);
    zoomControls.measure(zoomControls.getWidth(), zoomControls.getHeight()); 
    zoomControls.layout(right - zoomControls.getMeasuredWidth() - left, bottom
        - zoomControls.getMeasuredHeight() - top, right - left, bottom - top);

    // The controls are measured and placed on every pass, but they become a child again only when
    // the shown flag is set.
    if (zoomControlsShown) {
      removeView(zoomControls);
      addView(zoomControls);
    }
  }

  // 得到地图显示比例
  final float getMapScale() {
    return mapEngine.getDisplayScale();
  }

  // 按MapView.LayoutParams布局除地图、logo和缩放控件外的子视图
  public final void layoutOverlays() {
    // The engine, the logo and the zoom controls are skipped, as are children that are not shown;
    // each remaining child is sized and positioned from its layout params.
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child != mapEngine && child != logoView && child != zoomControls && child.isShown()) {
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Only a WRAP_CONTENT dimension takes the child's measured size; any other value,
        // including an explicit pixel size, gets the full measured size of this view.
        child.measure(width, height);
        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
          height = child.getMeasuredHeight();
        }
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
          width = child.getMeasuredWidth();
        }
        int x;
        int y;
        // Children whose params are not MapView.LayoutParams are pinned to (0,0) at their computed
        // size.
        if (checkLayoutParams(layoutParams)) {
          MapView.LayoutParams params = (MapView.LayoutParams) layoutParams;
          x = params.x;
          y = params.y;
          // 跟随地图的视图以地理坐标点对应的屏幕位置为基准
          if (params.mode == LayoutParams.MODE_MAP && params.point != null) {
            // In map mode the geographic point is converted to a screen pixel, and x and y act as
            // offsets from it; in view mode x and y are used as screen coordinates directly.
            Point point = projection.toPixels(params.point, null);
            x += point.x;
            y += point.y;
          }
          // The alignment is matched by exact value, not by bit tests, so TOP_LEFT, TOP, LEFT or
          // any combined gravity falls to the default case and leaves the anchor at the top-left.
          // For example, CENTER with a 40x20 child anchored at (100,200) lays it out at
          // (80,190)-(120,210).
          switch (params.alignment) {
            case LayoutParams.CENTER_HORIZONTAL:
              x -= width / 2;
              break;
            case LayoutParams.RIGHT:
              x -= width;
              break;
            case LayoutParams.CENTER_VERTICAL:
              y -= height / 2;
              break;
            case LayoutParams.CENTER:
              x -= width / 2;
              y -= height / 2;
              break;
            case LayoutParams.BOTTOM:
              y -= height;
              break;
            case LayoutParams.BOTTOM_CENTER:
              x -= width / 2;
              y -= height;
              break;
            default:
              break;
          }
        } else {
          y = 0;
          x = 0;
        }
        child.layout(x, y, x + width, height + y);
      }
    }
  }

  /**
   * 判断当前中心瓦片是否已有可显示的图层数据
   * @return 有则返回true
   */
  public boolean canCoverCenter() {
    boolean covered = false;
    TileGrid.Tile[] tiles = mapState.tiles;
    int count = mapState.tileCount;
    // The scan stops at tileCount or at the first null slot. It returns true as soon as the tile
    // matching the grid's centre tile has any loaded layer flag; otherwise covered stays false.
    for (int index = 0; index < count && tiles[index] != null; index++) {
      if (tiles[index].tileX == mapState.tileX && tiles[index].tileY == mapState.tileY) {
        for (int layer = 0; layer < tiles[index].loaded.length; layer++) {
          if (tiles[index].loaded[layer]) {
            return true;
          }
        }
      }
    }
    return covered;
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
    return params instanceof MapView.LayoutParams;
  }

  @Override
  public void computeScroll() {
    super.computeScroll();
  }

  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return super.generateDefaultLayoutParams();
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Views inflated from XML get MapView.LayoutParams built against the hosting activity; these
    // default to map mode with no point, so they land at (0,0).
    return new MapView.LayoutParams(mapActivity, attrs);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
    return new MapView.LayoutParams(params);
  }

  /**显示MapView操作按钮
   *@param requestFocus 是否让缩放控件获得焦点
   */
  public void displayZoomControls(boolean requestFocus) {
    // 先移除图层,再添加上去
    removeView(zoomControls);
    // Removing first keeps the zoom controls from being added twice if they are already a child.
    addView(zoomControls);
    zoomControlsShown = true;
    if (requestFocus)
      requestChildFocus(zoomControls, zoomControls);
  }

  /**
   * 返回地图控制器对象，用来操作移动、缩放地图
   * @return 地图的MapController对象
   */
  public MapController getController() {
    return controller;
  }

  /**
   * 获得当前地图的纬度跨度， 单位：1e-6度
   * @return 返回当前MapView的纬度跨度
   */
  public int getLatitudeSpan() {
    // The span is measured between the top-left and bottom-right corner pixels, in 1e-6 degree
    // units; an empty (zero-size) view gives 0.
    MapViewProjection mapViewProjection = (MapViewProjection) getProjection();
    GeoPoint top = mapViewProjection.fromPixels(0, 0);
    GeoPoint bottom = mapViewProjection.fromPixels(this.getWidth(), this.getHeight());
    return Math.abs(bottom.getLatitudeE6() - top.getLatitudeE6());
  }

  /**
   * 获得当前地图的经度跨度， 单位：1e-6度
   * @return 返回当前MapView的经度跨度
   */  public int getLongitudeSpan() {
    MapViewProjection mapViewProjection = (MapViewProjection) getProjection();
    GeoPoint left = mapViewProjection.fromPixels(0, 0);
    GeoPoint right = mapViewProjection.fromPixels(this.getWidth(), this.getHeight());
    return Math.abs(right.getLongitudeE6() - left.getLongitudeE6());
  }

  /**
   *获得地图中心点
   *@return 当前地图中心点位置
   */ public GeoPoint getMapCenter() {
    if (mapEngine != null) {
      return mapEngine.getMapCenterGeo();
    }
    return null;
  }

  /**
   * 获取当前地图类型支持的最大缩放级别
   * @return 当前地图类型提供的最大zoom值
   */
  public int getMaxZoomLevel() {
    // mapConfig is null only while initMap is running, so the fixed limits 18 and 1 apply only
    // during construction.
    if (mapConfig != null) {
      return mapConfig.getMaxLevel(getMapType());
    }
    return 18;
  }

  /**
   * 获取当前地图类型支持的最小缩放级别
   * @return 当前地图类型提供的最小zoom值
   */
  public int getMinZoomLevel() {
    if (mapConfig != null) {
      return mapConfig.getMinLevel(getMapType());
    }
    return 1;
  }

  /**
   * 返回MapView的overlay对象。这些overlay对象定义一些图层显示在地图上。
   * @return MapView中的图层的List
   */
  public final List<Overlay> getOverlays() {
    return mapEngine.getOverlays();
  }

  /**
   * 获取MapView的Projection对象
   * @return Projection类的对象
   */
  public Projection getProjection() {
    return projection;
  }

  /**
   * 获得当前地图缩放级别
   * @return 返回当前MapView的缩放级别
   */
  public int getZoomLevel() {
    return mapEngine.getZoomLevel();
  }

  /**
   *  地标显示状态判断:显示为 True 不显示为false
   *  @return 当前地标显示状态
   */
  public boolean isPlaceNameShow() {
    return placeNameShown;
  }

  /**
   * 当前地图的场景是否为卫星地图
   * @return 当前MapView是否显示卫星，是返回TRUE，否返回FALSE
   */
  public boolean isSatellite() {
    return satellite;
  }

  /**
   * 当前地图是否显示街景图，即将取消支持
   * @return 目前为false,未使用
   */
  public boolean isStreetView() {
    return false;
  }

  /**
   * 当前地图否是显示路况图，即将取消支持
   * @return 目前为false,未使用
   */
  public boolean isTraffic() {
    return false;
  }

  // 从窗口分离时移除缩放控件、logo和地图引擎视图
  @Override
  protected void onDetachedFromWindow() {
    // Only the three built-in children are removed; caller overlay views stay attached.
    removeView(zoomControls);
    removeView(logoView);
    removeView(mapEngine);
  }

  // 焦点改变时先通知地图引擎
  @Override
  public void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
    // The engine is notified before the framework's own focus handling runs.
    mapEngine.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
  }

  // 当某个按键被按下时被调用
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The engine gets the first chance at each key; the framework's default handling runs only
    // when the engine does not consume it.
    if (this.mapEngine.onKeyDown(keyCode, event)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  // 当某个按键被释放时被调用
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (this.mapEngine.onKeyUp(keyCode, event)) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch is forwarded to the engine and reported as consumed, whatever the engine does
    // with it.
    this.mapEngine.handleTouch(event);
    return true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    if (this.mapEngine.onTrackballEvent(event)) {
      return true;
    }
    return super.onTrackballEvent(event);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  /**
   * 从Bundle恢复地图中心点和缩放级别
   */
  public void onRestoreInstanceState(Bundle state) {

    // Missing keys read as 0. The centre is restored only when both coordinates are non-zero, so a
    // point on the equator or the prime meridian is not restored.
    int lat = state.getInt("lat");
    int lng = state.getInt("lon");
    if (lat != 0 && lng != 0) {
      GeoPoint centerPoint = new GeoPoint(lat, lng);
      setCenter(centerPoint);
    }

    // The zoom is applied after the centre move and is clamped to the current type's range; for
    // example, a missing zoom of 0 becomes the minimum level, and a saved 25 with a maximum of 18
    // becomes 18.
    int levelValue = state.getInt("zoom");
    if (levelValue < getMinZoomLevel())
      levelValue = getMinZoomLevel();
    if (levelValue > getMaxZoomLevel())
      levelValue = getMaxZoomLevel();
    setZoomLevel(levelValue);
  }
  
  /**
   * 将地图中心点和缩放级别保存到Bundle
   */
  public void onSaveInstanceState(Bundle state) {
    // Writes the same three keys that onRestoreInstanceState reads, with the centre in 1e-6 degree
    // integers.
    GeoPoint mapCenter = getMapCenter();
    state.putInt("lat", mapCenter.getLatitudeE6());
    state.putInt("lon", mapCenter.getLongitudeE6());

    int zoom = getZoomLevel();
    state.putInt("zoom", zoom);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
	// Registers this view with both search classes again on every size change, not only the first.
	PoiSearch.setMapView(this);
	TBusLineSearch.setMapView(this);
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
  }

  /**
   * 预加载地图，目前为空实现
   */
  public void preLoad() {
  }
  
  /**
   * 设置是否显示内置的缩放控件
   * @param open 是否启用内置缩放控件，为TRUE表示调用缩放控件，为FALSE则不显示
   */
  public void setBuiltInZoomControls(boolean open) {
    // Enabling adds the controls without setting zoomControlsShown; disabling removes them and
    // clears the flag, so the next layout pass does not bring them back.
    if (open) {
      removeView(zoomControls);
      addView(zoomControls);
    } else {
      removeView(zoomControls);
      zoomControlsShown = false;
    }
  }

  /**
   * 设置是否启用双击放大地图. 
   * 与{@link #setBuiltInZoomControls(boolean) setBuiltInZoomControls}的区别是：
   * 该方法设置手势触屏功能，而后者是设置屏幕上显示的缩放控件
   * @param enable true:启用， false:禁用
   */
  public void setDoubleTapEnable(boolean enable) {
    doubleTapEnabled = enable;
  }

  /**
   * 判断是否已启用双击放大地图功能
   * @return true：已启用， false：未启用
   */
  public boolean getDoubleEnable(){
    return doubleTapEnabled;
  }
  
  /**
   * 地图区域选中框的绘制方式，作为setReticleDrawMode的参数，目前未定义取值
   */
  public enum ReticleDrawMode
  {
	;
  }
  
  /**
   * 设置地图区域选中框的绘制方式，目前为空实现
   * @param reticleDrawMode 选中框的绘制方式
   */
  public void setReticleDrawMode(ReticleDrawMode reticleDrawMode) {
  }

  /**
   * 设置地图场景为卫星
   * @param satellite 是否支持卫星地图，true为支持，false为不支持
   */
  public void setSatellite(boolean satellite) {
    // setMapType sets the satellite flag again from the chosen type, keeping the flag and mapType
    // consistent.
    this.satellite = satellite;
    // 选择的是卫星地图
    if (satellite) {
      setMapType(TMapType.MAP_TYPE_IMG);
    } else {
      setMapType(TMapType.MAP_TYPE_VEC);
    }
  }

  /**
   * 地标显示状态设置:显示为 True 不显示为false
   * @param enabled 是否显示地标
   */
  public void setPlaceName(boolean enabled) {
    placeNameShown = enabled;
    // The flag returned by isPlaceNameShow is updated first, then the engine is told to show or
    // hide labels.
    mapEngine.setShowLabels(enabled);
  }

  /**
   * 是否启用街景图支持，该功能取消支持
   * @param enabled 取消支持，任意值后台均为false
   */
  public void setStreetView(boolean enabled) {
  }

  /**
   * 是否启用路况功能支持，该功能取消支持
   * @param enabled 取消支持，任意值后台均为false
   */
  public void setTraffic(boolean enabled) {
  }

  /**
   * 获得离线地图的存储目录
   * @return 返回当前MapView离线地图存储的目录
   */
  public String getCachePath() {
    return TileCache.getCachePath();
  }

  /**
   * 设置离线地图的存储目录
   * @param path 离线地图数据目录
   * @return 路径配置成功则返回TRUE
   */
  public boolean setCachePath(String path) {
    return TileCache.setCachePath(path);
  }
  
  private ArrayList<TOfflineMapInfo> offlineMaps = null;

  /**
   * 设置离线地图配置信息
   * @param offlineMaps 传入的离线地图配置信息列表map
   */
  public void setOfflineMaps(ArrayList<TOfflineMapInfo> offlineMaps){
    this.offlineMaps = offlineMaps;
  }
  
  /**
   * 获取离线地图的配置信息
   * @return 配置的所有离线地图的参数列表
   */
  public final ArrayList<TOfflineMapInfo> getOfflineMaps(){
    return offlineMaps;
  }
  
  /**左上角**/
  public final static int LOGO_LEFT_TOP = 1;
  /**左下角**/
  public final static int LOGO_LEFT_BOTTOM = 2;
  /**右上角**/
  public final static int LOGO_RIGHT_TOP = 3;
  /**右下角**/
  public final static int LOGO_RIGHT_BOTTOM = 4;
    
  /**
   * 设置天地图logo的位置
   * @param position logo位置，取值为LOGO_开头的常量
   */
  public void setLogoPos(int position){
	  
	// Any value other than the four LOGO_ constants is ignored and leaves the current corner
	// unchanged.
	if (position != LOGO_RIGHT_BOTTOM && 
			position != LOGO_RIGHT_TOP && 
			position != LOGO_LEFT_TOP && 
			position != LOGO_LEFT_BOTTOM)							
		return;
	else
	{
		logoPosition = position;
		
		ViewGroup.LayoutParams logoParams = null;
		
		// The numbers in these RelativeLayout params are passed unchanged. onLayout later re-adds
		// the logo with wrap-content params and places it from logoPosition.
		switch(logoPosition){
		case LOGO_LEFT_TOP:
			logoParams = new RelativeLayout.LayoutParams(10, 9);
			break;

		case LOGO_LEFT_BOTTOM:
			logoParams = new RelativeLayout.LayoutParams(12, 9);
			break;

		case LOGO_RIGHT_TOP:
			logoParams = new RelativeLayout.LayoutParams(10, 11);
			break;
			
		case LOGO_RIGHT_BOTTOM:
			logoParams = new RelativeLayout.LayoutParams(12, 11);
			break;
			
		default:
			break;
		}
		MapView.this.removeView(logoView);
		MapView.this.addView(logoView, logoParams);	
	}
 
  }
  
  // 获得缩放控制器
  @Deprecated
  public View getZoomControls() {
    return zoomControls;
  }

  // 通知ScaleChangeListener缩放发生变化，由内部调用，外部请勿调用
  public final void notifyScaleChanged() {
    // The engine receives both the listener, which may be null, and the zoom controls, so
    // scale-change handling stays inside the engine.
    mapEngine.updateZoomControls(scaleChangeListener, zoomControls);
  }

  // 地图绘制完成后，按新的投影重新布局跟随地图的子视图
  public final void onDrawFinished() {
    layoutOverlays();
  }

  // 设置当前地图的缩放级别
  final void setZoomLevel(int level) {
    mapEngine.setZoomLevel(level);
  }

  // 设置地图进行缩放操作前先将叠加物绘制在瓦片上
  public void setDrawOverlayWhenZooming(boolean drawOnZoom) {
    mapEngine.overlayOnTile = drawOnZoom;
  }

  // 地图放大一级
  final boolean zoomIn() {
    return mapEngine.startZoomIn(false);
  }

  // 以指定屏幕点为中心放大地图，点坐标按屏幕密度换算
  final boolean zoomInAtPoint(Point pivot) {
    // The caller's Point is changed in place, so after the call it holds the density-scaled
    // coordinates.
    pivot.x = (int) (pivot.x * density);
    pivot.y = (int) (pivot.y * density);

    mapEngine.pivotX = pivot.x;
    mapEngine.pivotY = pivot.y;

    double[] geo = new double[2];
    // The geographic point computed for the pivot is stored on the engine next to the pixel pivot
    // before the zoom starts; the third argument is 1 here and 2 in zoomOutAtPoint.
    mapEngine.computeScaledPoint(pivot, geo, 1);
    mapEngine.pivotLon = (float) geo[0];
    mapEngine.pivotLat = (float) geo[1];

    // Passing true makes the engine zoom around the pivot set above, unlike the button and zoomIn
    // paths, which pass false.
    return mapEngine.startZoomIn(true);
  }

  // 地图缩小一级
  final boolean zoomOut() {
    return mapEngine.startZoomOut(false);
  }

  // 以指定屏幕点为中心缩小地图，点坐标按屏幕密度换算
  final boolean zoomOutAtPoint(Point pivot) {
    pivot.x = (int) (pivot.x * density);
    pivot.y = (int) (pivot.y * density);

    mapEngine.pivotX = pivot.x;
    mapEngine.pivotY = pivot.y;

    double[] geo = new double[2];
    mapEngine.computeScaledPoint(pivot, geo, 2);
    mapEngine.pivotLon = (float) geo[0];
    mapEngine.pivotLat = (float) geo[1];

    return mapEngine.startZoomOut(true);
  }

  // 设定显示中心
  final void setCenter(GeoPoint center) {
    // Converts 1e-6 degree integers to degrees, for example 30500000 to 30.5, and keeps the zoom
    // currently held in mapState.
    mapEngine.moveMapTo(center.getLongitudeE6() / 1e6,
        center.getLatitudeE6() / 1e6, mapState.zoom);
  }

  // 设定缩放跨度
  final void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
    // 地图将要进行缩放,还未进行
    int currentLevel = mapState.zoom;
    // Uses the current on-screen spans; if the view has no size yet, either span is 0 and the zoom
    // is simply re-applied.
    int spanX = getLongitudeSpan(); // x方向上跨度
    int spanY = getLatitudeSpan(); // y方向上跨度

    if (spanX == 0 || spanY == 0) {
      setZoomLevel(currentLevel);
      return;
    } else if (latitudeSpanE6 != 0 || longitudeSpanE6 != 0) {
      // 当两者中有一个值不为0时进入
      float ratio = 1;
      float ratioX = 1, ratioY = 1;
      // The larger of the two ratios decides the level, so the whole requested area fits in both
      // directions.
      if (spanX != 0 && latitudeSpanE6 != 0) {
        ratioX = (float) longitudeSpanE6 / spanX;
        ratioY = (float) latitudeSpanE6 / spanY;

        ratio = ratioX > ratioY ? ratioX : ratioY;
      } else {
        ratio = longitudeSpanE6 > latitudeSpanE6 ? ratioX : ratioY;
      }
      // The ratio is inverted before taking log base 2. For example, requesting a quarter of the
      // current spans gives 0.25, which becomes 4, and the zoom goes up 2 levels.
      ratio = 1.0f / ratio;
      float level = (float) ((Math.log(ratio) / Math.log(2))); // 放大级别
      // Negative levels are shifted down before truncating; a request for three times the current
      // span gives -1.585, and (int)(-2.585) is -2, so the zoom goes down 2 levels.
      int intLevel = level < 0 ? ((int) (level - 1)) : ((int) level); // 放大级别整数
      // The target is clamped to the current map type's limits before being applied, and then the
      // engine is refreshed.
      int targetZoom = currentLevel + intLevel;
      if (targetZoom > getMaxZoomLevel())
        targetZoom = getMaxZoomLevel();
      else if (targetZoom < getMinZoomLevel())
        targetZoom = getMinZoomLevel();
      setZoomLevel(targetZoom);
      mapEngine.refresh();
    } else {
      setZoomLevel(currentLevel);
    }
  }

  // 设置地图背景偏移量
  final void setMapOffset(int xPixel, int yPixel) {
    // Delegates the pixel offset to the shared tile grid, which holds the map position.
    mapState.pan(xPixel, yPixel);
  }

  // 平移到初始位置
  final void animateCenter(final GeoPoint point, Message onDestination,
      Runnable every10px) {
    GeoPoint center = getMapCenter();
    // The start point is stored as {longitude, latitude} in 1e-6 degrees, the same order used for
    // the target.
    int[] start = new int[2];
    start[0] = center.getLongitudeE6();
    start[1] = center.getLatitudeE6();

    // The arrival message and the per-step runnable must be registered on the engine before the
    // pan starts, so they are in place from the first step.
    mapEngine.setPending(onDestination, every10px);
    mapEngine.setPanTarget(start, point.getLongitudeE6(),
        point.getLatitudeE6());
    mapEngine.startPan();
  }

  /**
   * 获取当前地图类型
   * 
   * @return 见{@link TMapType}中的常量
   */
  public int getMapType() {
    return mapType;
  }

  /**
   * 设置地图类型
   * 
   * @param type {@link TMapType}中的常量
   */
  public void setMapType(int type) {
    // Any other value, including MAP_TYPE_UNSUPPOTED, is ignored with no change to state.
    if (type == TMapType.MAP_TYPE_IMG || type == TMapType.MAP_TYPE_VEC
        || type == TMapType.MAP_TYPE_TERRAIN) {

      if (type == TMapType.MAP_TYPE_IMG) {
        satellite = true;
      } else {
        satellite = false;
      }

      mapType = type;
      // All tile load flags are cleared, so every tile is fetched again for the new type;
      // postInvalidate then requests a redraw.
      mapEngine.resetTileFlags();
      postInvalidate();
    }
  }

  // 返回地图文件的配置信息
  public final LayerManager getMapConfig() {
    return mapConfig;
  }

  // 地图资源管理,设置地图的图层并且更新地图
  final void setMapSources(String[] sources) {
    mapConfig.setNames(sources); // 设置地图资源
    mapEngine.resetTileFlags(); // 置所有标志为未加载
    postInvalidate(); // 重绘
  }

  // 返回地图资源名称
  final String[] getMapSources() {
    return mapConfig.getNames();
  }

  // geo (256x256 tile coordinates) to screen coordinates (map pivot)
  final Point geoToPixels(double lon, double lat) {
    return mapEngine.mapToScreen(lon, lat);
  }

  // screen coordinates (map pivot) to geo (256x256 tile coordinates)
  final boolean pixelsToGeo(Point screen, double[] lonlat) {
    return mapEngine.screenToMap(screen, lonlat);
  }

  /**
  * MapView中子视图的布局参数。
  */
  public static class LayoutParams extends ViewGroup.LayoutParams {

	/** 位置跟随地图移动 调用
	 * {@link MapView.LayoutParams#LayoutParams(int, int, GeoPoint, int, int, int)}
	 * 或
	 * {@link MapView.LayoutParams#LayoutParams(int, int, GeoPoint, int)}  */
	public static final int MODE_MAP = 0;

	/** 位置根据屏幕坐标调整 调用
	 * {@link MapView.LayoutParams#LayoutParams(int, int, int, int, int)}  */
	public static final int MODE_VIEW = 1;

    /**
     * These values equal the matching android.view.Gravity constants, but layoutOverlays compares
     * them one by one rather than as bit flags.
     */
    public static final int TOP = 48;//0x30

    public static final int TOP_LEFT = 51;//0x33

    public static final int LEFT = 3; //0x03

    public static final int RIGHT = 5; //0x05

    public static final int CENTER_HORIZONTAL = 1;//0x01

    public static final int CENTER_VERTICAL = 16;//0x10

    public static final int CENTER = 17;//0x11

    public static final int BOTTOM = 80;//0x50

    public static final int BOTTOM_CENTER = 81;//0x51

	/** 布局起点位置 */
	public int x = 0, y = 0;

	/** 布局点对齐方式 * @see Gravity */
	public int alignment = TOP_LEFT;

	/** 位置定位点 */
    public GeoPoint point = null;
    
    /** 视图方式布局 */
	public int mode = MODE_MAP;

	/** 基于地图的视图布局方式 */
    public LayoutParams(int width, int height, GeoPoint point, int alignment) {
      // The offsets default to 0, so the child's anchor is exactly the projected pixel of the
      // point.
      this(width, height, point, 0, 0, alignment);
    }

	/** 基于地图的视图布局方式，更精确的设置位置
     * @param x 相对于由地图坐标点转换成的屏幕坐标的水平偏移量 */
	public LayoutParams(int width, int height, GeoPoint point, int x,
        int y, int alignment) {
      // Sets map mode explicitly; if point is null, layoutOverlays uses x and y as plain screen
      // coordinates.
      super(width, height);
      this.x = x;
      this.y = y;
      this.alignment = alignment;
      this.point = point;
      this.mode = MODE_MAP;
    }

	/** 基于屏幕（View）坐标的视图布局 */
	public LayoutParams(int width, int height, int x, int y, int alignment) {
      // Leaves point null; layoutOverlays ignores the point in view mode in any case.
      super(width, height);
      this.x = x;
      this.y = y;
      this.alignment = alignment;
      this.mode = MODE_VIEW;
    }
    /**
     * These two constructors leave the defaults: map mode, no point, offset (0,0) and TOP_LEFT
     * alignment.
     */
    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
    }
    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }
  }
  
  
  /**
   *  地图缩放状态监听接口，继承该接口，在地图需要的地方传入实现类，
   *  在地图缩放是将回调OnScaleChange方法通知调用者。
   */
  public interface OnScaleChangeListener{
	  /** 当比例尺改变时通知方法 */
	  public void onScaleChange();
  }
}
