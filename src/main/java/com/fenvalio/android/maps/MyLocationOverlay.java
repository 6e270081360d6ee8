/*
 * Draws the device's current position and a compass arrow on a MapView as an Overlay, fed by the
 * Android location service and orientation sensor. enableMyLocation seeds lastFix and myLocation
 * from the last known GPS or network fix and registers for updates; onLocationChanged and the GPS
 * status listener then keep those two fields current. draw() paints the icon with an accuracy
 * circle only while location is enabled. enableCompass registers for the orientation sensor, and
 * onSensorChanged stores each reading in orientation and requests a repaint. The disable methods
 * unregister these listeners, and touching the map turns off follow mode.
 */
package com.fenvalio.android.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 自定义Overlay描绘当前位置、指南针
 */
public class MyLocationOverlay extends Overlay implements SensorEventListener, LocationListener {

    /**
     * Used for assets and system services, and cast to Activity in onSensorChanged, so it must be
     * an Activity once the compass is enabled.
     */
    private Context   context                   = null;
    private MapView   mapView                   = null;
    /**
     * Both bitmaps stay null if their asset cannot be opened; the IOException is only printed.
     */
    private Bitmap    compassBitmap             = null;
    private Bitmap    myLocationBitmap          = null;

    private boolean   compassEnabled            = false;
    private Sensor    sensor                    = null;
    /**
     * Degrees from the orientation sensor's first value plus the screen rotation offset;
     * drawCompass rotates by its negative.
     */
    private float     orientation               = 0;

    private boolean   myLocationEnabled         = false;
    private GeoPoint  myLocation                = null;
    /**
     * Written only in drawMyLocation, so it holds the accuracy of the last fix that was drawn, not
     * the last one received.
     */
    private float     accuracy;
    private Location  lastFix                   = null;
    private Paint     accuracyPaint             = null;
    /**
     * Set by runOnFirstFix when no fix exists yet; the next non-null onLocationChanged runs it
     * once and then clears it.
     */
    private Runnable  firstFixAction            = null;

    /**
     * GPS updates go to this wrapper while network updates go to the overlay itself, so both must
     * be removed to stop all updates.
     */
    private LocationListener locationListener   = null;
    private GpsStatus.Listener gpsStatusListener = null;
    private LocationManager  locationManager    = null;
    private boolean   gpsFollow                 = false;         //地图是否随着定位更新而自动居中(默认false)

    /**
     * MyLocationOverlay构造函数
     *
     * @param context
     * @param mapView
     */
    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;

        //绘制定位圆圈
        accuracyPaint = new Paint();
        // Alpha 35 of 255 makes the accuracy disc a faint blue fill so the map stays visible
        // beneath it.
        accuracyPaint.setARGB(35, 0, 0, 128);
        accuracyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        accuracyPaint.setAntiAlias(true);

        try {
            AssetManager  am  = this.context.getAssets();
            // AssetManager.open throws for a missing file, so an IOException here jumps to the
            // catch and the location icon below is then not loaded either.
            InputStream is  = am.open("compass_pointer.png");
            if (is != null) {
                compassBitmap = BitmapFactory.decodeStream(is);
                is.close();
            } 

            is = am.open("icon_my.png");
            myLocationBitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException exception) {
            exception.printStackTrace();
        }

    }


    /**
     * 描绘指南针
     *
     * @param canvas
     * @param orientation
     */
    protected void drawCompass(Canvas canvas, float orientation) {
        //中心点坐标
        int x = (int)((this.compassBitmap.getWidth() / 2) + 2 * 10);
        // The pivot is the bitmap centre after the (20, 10) translation; for a 40x40 pointer, x =
        // 20 + 20 = 40 and y = 20 + 10 = 30.
        int y = (int)((this.compassBitmap.getHeight() / 2) + 10);

        Matrix matrix = new Matrix();
        matrix.postTranslate(20.0f, 10.0f);                                              //显示在左上角
        // Translating before rotating about the translated centre makes the arrow spin in place in
        // the top-left corner rather than around the canvas origin.
        matrix.postRotate(-orientation, x, y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(this.compassBitmap, matrix, paint);     //绘制指南针

    }


    /**
     * 描绘当前位置
     *
     * @param canvas
     * @param mapView
     * @param lastFix
     * @param myLocation
     * @param when
     */
    protected void drawMyLocation(Canvas canvas,
                                  MapView mapView,
                                  Location lastFix,
                                  GeoPoint myLocation,
                                  long when) {
        // draw() calls this only when lastFix is also non-null, so lastFix.hasAccuracy below
        // always has a fix to read.
        if (myLocation != null) {
            Point centerPoint = mapView.getProjection().toPixels(myLocation, null);

            //图片中心点显示
            int iconWidth = this.myLocationBitmap.getWidth();
            int iconHeight = this.myLocationBitmap.getHeight();
            // Offsets by half the icon size so the icon's centre sits on the fix; a 30x30 icon at
            // (200, 300) is drawn from (185, 285).
            int left = centerPoint.x - iconWidth / 2;
            int top = centerPoint.y - iconHeight / 2;
            canvas.drawBitmap(this.myLocationBitmap, left, top, null);       //绘制图标

            if (lastFix.hasAccuracy()) {
                accuracy = lastFix.getAccuracy();
                // The accuracy in meters is turned into a pixel radius by the projection, and the
                // disc is drawn after the icon, so it covers it translucently.
                float radius = mapView.getProjection().metersToEquatorPixels(accuracy);
                canvas.drawCircle(centerPoint.x, centerPoint.y, radius, accuracyPaint);         //绘制半径圆
            }

        }
    }


    /**
     * "监听"位置变化
     */
    public void onLocationChanged(Location location) {
        // A null location clears myLocation but keeps lastFix, and draw() stops painting the icon
        // because it needs both.
        if (location == null) {
            myLocation = null;
            mapView.invalidate();
        } else {
            lastFix = location;
            // Degrees are scaled to microdegrees and truncated to int; latitude 12.5 becomes
            // 12500000.
            myLocation = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
            // Clearing the action after running it keeps later fixes from running it again.
            if (firstFixAction != null) {
                firstFixAction.run();
                firstFixAction = null;
            }
            // myLocation was just assigned, so in practice only gpsFollow decides whether the map
            // recentres.
            if (gpsFollow && myLocation != null) {
                mapView.animateCenter(myLocation, null, null);
            }
            // 不跟随时也重绘，让定位图标移到新位置
            mapView.invalidate();
        }

    }


    /**
     * "监听"位置提供源禁用情况
     */
    public void onProviderDisabled(String provider) { }


    /**
     * "监听"位置提供源开启情况
     */
    public void onProviderEnabled(String provider) {
        // When GPS is switched back on while tracking, enableMyLocation runs again, removing the
        // old GPS listeners and registering new ones.
        if (myLocationEnabled && provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            enableMyLocation();
        }

    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) { }


    /**
     * "监听"Location状态变化
     */
    public void onStatusChanged(String provider, int status, Bundle extras) { }


    /**
     * "监听"感应器变化
     */
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
        orientation = event.values[0];

        //横屏view获取位置不同,做翻转处理
        int screenOrientation = ((Activity)this.context).getWindowManager().getDefaultDisplay().getOrientation();
        orientation += screenOrientation * 90;

        // disableCompass unregisters the sensor listener, so orientation stops updating then.
        if (compassEnabled) {         //重要:只有调用了enableCompass()才引起重绘
            mapView.postInvalidate();           //调用实现Overlay的draw()
        }
    }


    /**
     * 关闭指南针功能
     */
    public void disableCompass() {
        // Clearing the flag alone already stops draw() from painting the compass.
        compassEnabled = false;
        // 停止方向感应器监听；再次开启时重新注册
        if (sensor != null) {
            ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            // Nulling the sensor makes the next enableCompass look it up and register again.
            sensor = null;
        }
    }


    /**
     * 关闭定位功能，停止Location监听
     */
    public void disableMyLocation() {
        // locationManager is created only by enableMyLocation, so before the first enable there is
        // nothing to unregister.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }

        // With these cleared, getLastFix and getMyLocation return null, and runOnFirstFix waits
        // for a new fix after re-enabling.
        lastFix = null;
        myLocation = null;
        myLocationEnabled = false;

    }


    /**
     * 余下参见Overlay中相关函数
     */
    protected boolean dispatchTap() {
        // Hook for subclasses; returning false reports a tap on the icon as not handled.
        return false;
    }

    public boolean onTap(GeoPoint geoPoint, MapView mapView) {

        // Taps that miss the icon, or arrive with no known position, return false.
        boolean result = false;
        GeoPoint point = getMyLocation();
        if (point != null) {
            Point p = new Point();
            mapView.getProjection().toPixels(point, p);

            if (this.myLocationBitmap != null) {
                int w = this.myLocationBitmap.getWidth();
                int h = this.myLocationBitmap.getHeight();
                // The hit box is the icon's bounds centred on the position, matching where
                // drawMyLocation paints it; a 30x30 icon at (200, 300) spans (185, 285) to (215,
                // 315).
                Rect rect = new Rect(p.x - w / 2, p.y - h / 2, p.x + w / 2, p.y + h / 2);
                // The tap arrives as a GeoPoint, so it is projected back to pixels to compare with
                // the box.
                Point tapPoint = mapView.getProjection().toPixels(geoPoint, null);
                if (rect.contains(tapPoint.x, tapPoint.y)) {
                    return dispatchTap();
                }
            }
        }

        return result;
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        super.onTouchEvent(event, mapView);
        // Any touch on the map, such as a pan, turns off follow mode so animateCenter stops
        // pulling the map back; setGpsFollow(true) turns it on again.
        gpsFollow = false;
        return false;
    }

    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        return false;
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapTileView, boolean shadow, long when) {

        boolean result = false;
        // Nothing is drawn on the shadow pass, and only the normal pass returns true.
        if (shadow) {
            return result;
        }
        // myLocation can already be set from enableMyLocation's cached fix or the GPS status
        // listener, but the flag keeps the icon hidden after disableMyLocation.
        if (lastFix != null && myLocation != null && myLocationEnabled) {
            drawMyLocation(canvas, mapTileView, lastFix, myLocation, when);    //绘制定位
        }
        // The compass is painted after the location icon, so it lies on top where they overlap.
        if (compassEnabled) {
            drawCompass(canvas, orientation);                           //绘制指南针
        }
        result = true;

        return result;
    }

    /**
     * 开启指南针功能，开启Sensor监听
     */
    public boolean enableCompass() {
        boolean result =  false;
        // The sensor is looked up and registered once, and again after disableCompass. Later calls
        // just set the flag and repaint. Returns false when the device has no orientation sensor.
        if (sensor == null) {
            SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);                       //获取方向感应器
            if (sensor != null) {
                // SENSOR_DELAY_NORMAL sets how often onSensorChanged fires, and each call may post
                // a repaint.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);     //给监听器注册：每隔一定时间会返回sensor的数值信息
                compassEnabled = true;
                result = true;
            }
        } else {
            compassEnabled = true;
            mapView.postInvalidate();                            //重要：引起重绘
            result = true;
        }

        return result;
    }

    /**
     * 开启定位功能，开启Location监听, 注册GpsStatus监听
     */
    public boolean enableMyLocation() {

        // The manager is fetched once and reused by disableMyLocation and later enables.
        if (locationManager == null) {
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
        // 再次开启时先移除上次注册的监听，否则它们再也无法移除
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }

        Location location = null;
        // The GPS cached fix is preferred; the network one is tried only when GPS is off or has
        // none.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);    //返回GPS的最后一个已知位置
        }
        if ((location == null) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // Seeding from a cached fix lets draw() show a position before any new update arrives;
        // firstFixAction is not run for it.
        if (location != null) {
            lastFix = location;
            myLocation = new GeoPoint((int)(lastFix.getLatitude() * 1E6), (int)(lastFix.getLongitude() * 1E6));
        }

        //定位位置监听
        locationListener = new LocationListener() {
            // Forwards GPS updates to the overlay's own handlers, so GPS and network fixes go
            // through the same code.
            public final void onLocationChanged(Location location) {
                MyLocationOverlay.this.onLocationChanged(location);
            }
            public final void onStatusChanged(String provider, int status, Bundle extras) {
                MyLocationOverlay.this.onStatusChanged(provider, status, extras);
            }
            public final void onProviderEnabled(String provider) {
                MyLocationOverlay.this.onProviderEnabled(provider);
            }
            public final void onProviderDisabled(String provider) {
                MyLocationOverlay.this.onProviderDisabled(provider);
            }
        };

        //Gps状态监听
        gpsStatusListener = new GpsStatus.Listener() {
            public final void onGpsStatusChanged(int event) {
                switch (event) {
                    // Each satellite-status event re-reads the cached fix in the same
                    // GPS-then-network order and updates the fields without a repaint or first-fix
                    // action, so the next draw shows it.
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {          //当GPS卫星状态变化时
                        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                        Location location = null;
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            location = MyLocationOverlay.this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if ((location == null) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            location = MyLocationOverlay.this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if (location != null) {
                            lastFix = location;
                            myLocation = new GeoPoint((int)(lastFix.getLatitude() * 1E6), (int)(lastFix.getLongitude() * 1E6));
                        }
                        break;
                    }
                }
            }
        };

        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network updates come at most every 1000 ms with no minimum distance and go
                // straight to this overlay.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);     //设置位置变化监听器,最小时间间隔、最小距离变化
            }

            // getAllProviders also lists disabled providers, so this checks that the device has
            // GPS, not that it is switched on.
            boolean gpsEnabled = true;
            LocationManager locationManager1 = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (null == locationManager1) {
                gpsEnabled = false;
            } else {
                List<String> providers = locationManager1.getAllProviders();
                if (null == providers) {
                    gpsEnabled = false;
                } else if (!providers.contains(LocationManager.GPS_PROVIDER)) {
                    gpsEnabled = false;
                }
            }
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
        // Returns true whether or not any provider was registered.
        myLocationEnabled = true;
        mapView.invalidate();
        return true;
    }


    /**
     * 设置地图是否随着定位更新而自动居中
     * @param gpsFollow  默认false
     */
    public void setGpsFollow(boolean gpsFollow){
        this.gpsFollow = gpsFollow;
    }


    /**
     * 获取最近一次绘制时的定位精度（米）。
     * @return 精度米数
     */
    public float getAccuracy() {
        // Stays 0 until a fix that has accuracy has been drawn.
        return accuracy;
    }


    /**
     * 获取最后一次最近的定位信息，如果定位未使能则为<code>null</code>。
     * @return 位置信息
     */
    public Location getLastFix() {
        return this.lastFix;
    }


    /**
     * 获取当前位置的经纬度坐标，如果定位未使能则为<code>null</code>。
     * @return 经纬度点
     */
    public GeoPoint getMyLocation() {
        return this.myLocation;
    }


    /**
     * 获取当前方向的角度。
     * @return 角度
     */
    public float getOrientation() {
        return this.orientation;
    }

    /**
     * 指南针功能是否打开
     *
     * @return 功能已经打开
     */
    public boolean isCompassEnabled() {
        // Both the flag and a found sensor are required; on a device without an orientation sensor
        // this stays false.
        return compassEnabled && (sensor != null);
    }

    /**
     * 定位功能是否打开
     *
     * @return 功能已经打开
     */
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }


    /**
     * 第一次获取的定位
     */
    public boolean runOnFirstFix(Runnable runnable) {
        // With a fix already present, the runnable runs at once on the calling thread and true is
        // returned; otherwise it is stored, replacing any pending one, and a null runnable clears
        // it.
        if ((lastFix != null) && (runnable != null)) {
            runnable.run();
            return true;
        }
        this.firstFixAction = runnable;
        return false;
    }

}
