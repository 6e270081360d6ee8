/*
 * Renders a map view that can be panned and zoomed. It draws into an off-screen cache bitmap,
 * using raster tiles or, for the vector map type at zoom 11 and above, a shared vector renderer.
 * It then paints that cache scaled by the display density, with overlays on top. Touch input goes
 * to overlays first, then drives drag panning, pinch zooming and double-tap zooming. Programmatic
 * pans and zooms run as Timer tasks that post tick messages to a Handler, which advances the
 * animation on the view's thread and commits the final center and zoom to the owning map view's
 * grid state. The shared mode field ties these paths together, because onDraw, drawOverlays, the
 * touch code and the handler all branch on it.
 */
package com.fenvalio.android.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapActivity;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MyLocationOverlay;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.model.MarkerInfo;
import com.fenvalio.maps.VecMapView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class TileMapView extends View {

    /**
     * Static, so one vector renderer serves every instance in the process.
     */
    protected static VecMapView vecMapView = null;
    /**
     * One slot of the 20-entry decoded tile cache, keyed by the tile file's name without its
     * directory.
     */
    final class TileBitmap {
        public Bitmap bitmap = null;
        public String fileName = new String();
        public Point lastDrawPoint = new Point(-1, -1);

        public TileBitmap() {}
    }

    /**
     * Start of an animated pan as {longitude×1e6, latitude×1e6}, set by setPanTarget; startPan
     * reads it to find the pivot pixel, so it must be set before startPan runs.
     */
    private int[] centerCoords;
    /**
     * Number of 20 ms pan ticks taken, from 0 to 36; at 36 the pan has reached its target.
     */
    private int panStep;
    /**
     * Number of zoom animation ticks taken, from 0 to 20.
     */
    private int zoomStep;
    private TimerTask panTask;
    private TimerTask zoomTask;
    private Context context = null;
    private MapView mapView = null;
    private Paint paint = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Rendered map in cache pixels, i.e. the view size divided by displayScale; onDraw stretches
     * it back up through drawMatrix. It is replaced by a new bitmap after each committed pan or
     * zoom.
     */
    private Bitmap cacheBitmap = null;
    private Bitmap scaledBitmap = null;
    private TileCache tileLoader = null;
    private Canvas cacheCanvas = null;
    private List<Overlay> overlays = new ArrayList<Overlay>();
    private GestureDetector gestureDetector = null;

    /**
     * Interaction state: 0 idle, 1 panning (drag or animated), 2 zooming about the view center
     * (pinch or button), 3 zooming about pivotX/pivotY.
     */
    public int mode = 0;
    /**
     * Screen-pixel offset applied to the cache image while mode is 1; reset to 0 once a pan is
     * committed.
     */
    public int panX = 0;
    public int panY = 0;
    private float downX = 0;
    private float downY = 0;
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Screen pixel the fixed-pivot zoom scales around; startPan reuses it for the screen position
     * of the pan's start point.
     */
    public int pivotX = 0;
    public int pivotY = 0;
    /**
     * Longitude and latitude the map is recentered on when a fixed-pivot zoom finishes, computed
     * on double tap.
     */
    public float pivotLon = 0;
    public float pivotLat = 0;
    public boolean zoomingIn = true;
    /**
     * When true, drawScaledBitmap scales about pivotX/pivotY instead of the bitmap center; every
     * two-finger event clears it.
     */
    private boolean useFixedPivot = false;

    private Message pendingMessage = null;
    private Runnable pendingRunnable = null;

    private Timer zoomTimer = new Timer();
    private Timer panTimer = new Timer();

    private int pointerCount = 0;
    private TileBitmap[]  tileCache;

    /**
     * Finger distance at the first two-finger move of a pinch; 0 means no pinch baseline yet, and
     * it is cleared on each down and up.
     */
    private double initialSpread = 0;
    private PointF touchPoints[] = null;
    /**
     * Current magnification of the cache during a zoom, where 1 is unchanged and above 1 zooms in.
     */
    public float scaleFactor = 0;

    /**
     * This view's own zoom record, separate from the grid's zoom; setZoomLevelInternal compares
     * its old value with the new one to detect a crossing of level 11, where vector rendering
     * takes over.
     */
    private int zoomLevel = 1;
    private boolean showLabels = true;

    /**
     * When true, ordinary overlays keep drawing during modes 2 and 3 instead of being hidden while
     * the cache is shown scaled.
     */
    public boolean overlayOnTile = false;

    /**
     * Ratio from cache pixels to screen pixels: the screen density for raster tiles, 1 for the
     * vector renderer at zoom 11 and above. drawMatrix holds the same scale.
     */
    private float displayScale = 1;
    private Matrix drawMatrix = new Matrix();

    private float density = 1;
    private Handler animHandler;

    public TileMapView(Context context, MapView mapView) {
        super(context);
        this.context = context;

        DisplayMetrics dm = new DisplayMetrics();
        ((MapActivity)this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;

        this.mapView = mapView;

        double[] center = new double[2];
        // Fills center from saved settings and returns the saved zoom, which is applied to the
        // grid here.
        int zoomLevel = MapSettings.getMapCenter(center);
        this.mapView.getMapState().setZoom(zoomLevel);

        displayScale =  getDisplayScale();
        drawMatrix.reset();
        drawMatrix.postScale(displayScale, displayScale);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // Twenty slots ordered by load time for loadTile; slot 0 holds the newest tile.
        tileCache = new TileBitmap[20];
        touchPoints = new PointF[2];
        touchPoints[0] = new PointF();
        touchPoints[1] = new PointF();
        pointerCount = 0;

        // The no-argument Handler binds to the constructing thread's looper, so the Timer tasks
        // below never change view state themselves; they post messages and every animation step
        // runs here.
        animHandler = new Handler() {
            // 21: zoom animation step, 22: pan animation step, 51: tiles need redrawing
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.arg1) {
                    case 21:
                        if (zoomTask != null) {
                            // Each zoom tick changes scaleFactor by a fixed amount: 20 ticks take
                            // it from 1 to 1 + 20 × 0.05 = 2.0 when zooming in, or to 1 − 20 ×
                            // 0.025 = 0.5 when zooming out, one zoom level either way.
                            if (zoomStep < 20) {
                                if (zoomTask != null) {
                                    if (zoomingIn)
                                    	scaleFactor += 0.05;
                                    else
                                    	scaleFactor -= 0.025;

                                    zoomStep++;
                                    refresh();
                                }
                            } else {
                                // cancel returns true when it stopped a still-scheduled task; only
                                // then is the animation state cleared below.
                                boolean finishThis = zoomTask.cancel();
                                if (cacheBitmap != null) {
                                    // Bakes the final magnification into a fresh cache: the old
                                    // cache is drawn scaled by scaleFactor, with the pivot
                                    // converted to cache pixels, so the enlarged or shrunk image
                                    // stays on screen until new tiles are painted.
                                    Bitmap newCache = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    cacheCanvas = new Canvas(newCache);
                                    drawBackground(cacheCanvas, 0, 0);

                                    drawScaledBitmap(cacheCanvas, cacheBitmap, true);
                                    if (cacheBitmap != newCache && !cacheBitmap.isRecycled()) {
                                        cacheBitmap.recycle();
                                    }
                                    cacheBitmap = newCache;
                                }
                                int zoom = mapView.getMapState().zoom;
                                // In pivot mode the grid is first recentered on the point computed
                                // at double tap, so after the level change the tapped spot stays
                                // under the finger.
                                if (mode == 3) {
                                    moveMapTo(pivotLon, pivotLat, zoom);
                                }

                                // The new level is clamped by setZoomLevel; the loaded flags are
                                // then cleared so drawTiles paints tiles of the new level over the
                                // baked image.
                                if (zoomingIn) {
                                    setZoomLevel(zoom + 1);
                                } else {
                                    setZoomLevel(zoom - 1);
                                }

                                refreshMap();

                                if (finishThis) {
                                    zoomTimer.purge();
                                    zoomTask = null;
                                    mode = 0;
                                }
                                resetTileFlags();
                                refresh();
                            }
                        }
                        break;
                    case 22:
                        if (panTask != null) {
                            // 36 ticks at 20 ms give a pan of about 0.72 s; each tick recomputes
                            // panX/panY from the interpolated position.
                            if (panStep < 36) {
                                if (panTask != null) {
                                    applyPanStep(panStep);
                                    panStep++;
                                    refresh();
                                }
                            } else {
                                boolean finishThis = panTask.cancel();
                                if (finishThis) {
                                    // Pending work runs before the map is moved to the target, and
                                    // only when this cancel actually stopped the task.
                                    runPending();

                                    mode = 0;
                                    panTimer.purge();
                                    panTask = null;
                                    panX = 0;
                                    panY = 0;

                                    double[] centerPos = new double[2];
                                    drawBackground(cacheCanvas, 0, 0);
                                    // panStep is 36 here, so interpolateTarget returns the exact
                                    // target rather than a rounded step.
                                    interpolateTarget(centerPos, panStep);
                                    int zoom = mapView.getMapState().zoom;
                                    moveMapTo(centerPos[0], centerPos[1], zoom);
                                    // Keeps the vector renderer's center in step with the grid, so
                                    // later mode switches start from the same place.
                                    if (vecMapView != null) {
                                    	vecMapView.SetMapCenter((float) centerPos[0], (float) centerPos[1]);
                                    }
                                    refresh();

                                    panStep = 0;
                                }
                            }
                        }
                        break;
                    case 51:
                        // Clearing the loaded flags makes the next drawTiles paint every visible
                        // tile again.
                        resetTileFlags();
                        refresh();
                        break;
                    default:
                        break;
                }
            }
        };
        // The tile loader receives animHandler, so its messages reach the same switch above.
        tileLoader = new TileCache(this.context, mapView, animHandler);
        try {
            InputStream bkg = this.context.getAssets().open("blackmap.jpg");
            if (bkg != null) {
                backgroundBitmap = BitmapFactory.decodeStream(bkg);
            }

            Matrix matrix = new Matrix();
            // The background pattern is scaled once by displayScale at load; the original is
            // recycled only when createBitmap returned a different object.
            matrix.postScale(displayScale, displayScale);
            Bitmap scaledBackground = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), matrix, true);
            if (scaledBackground != backgroundBitmap && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }
            backgroundBitmap = scaledBackground;
            bkg.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap zooms in only while below the maximum level; otherwise it returns
                // false so the detector treats the tap as unhandled.
                if (mapView.getDoubleEnable() && getZoomLevel() < mapView.getMaxZoomLevel())
                {
                    pivotX = (int)e.getX();
                    pivotY = (int)e.getY();

                    Point point = new Point();
                    // Converts the tap to cache pixels before asking for map coordinates.
                    point.set((int)(pivotX/displayScale),(int)(pivotY/displayScale));

                    double[] xy = new double[2];
                    // With zoom 1, computeScaledPoint yields the point halfway between the current
                    // center and the tapped spot, which becomes the center after one level of zoom
                    // about the tap.
                    computeScaledPoint(point,xy,1);
                    pivotLon = (float) xy[0];
                    pivotLat = (float) xy[1];
                    startZoomIn(true);
                    return super.onDoubleTap(e);
                }

                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Overlays are asked in reverse list order, last added first, and the first that
                // handles the tap ends the search; a redraw is requested whether or not any
                // overlay took it.
                if (overlays != null && overlays.size() != 0) {
                    GeoPoint geoPoint = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
                    for (int i = overlays.size() - 1; i >= 0; --i) {
                        Overlay overlay = overlays.get(i);
                        if (overlay.onTap(geoPoint, mapView)) {
                            refresh();
                            return true;
                        }
                    }
                    refresh();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (overlays == null || overlays.size() == 0) {
                    return;
                }
                // Long presses use the same reverse-order dispatch as single taps.
                GeoPoint geoPoint = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
                for (int i = overlays.size() - 1; i >= 0; --i) {
                    Overlay overlay = overlays.get(i);
                    if (overlay.onLongPress(geoPoint, mapView)) {
                        refresh();
                        return;
                    }
                }
                refresh();
            }

        });
    }



    @Override
    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The first sized instance creates the vector renderer and gives it the current zoom
        // record and the grid center; later size changes, including those of other instances, only
        // resize it.
        if (vecMapView == null) {
			vecMapView = new VecMapView(context, mapView);

			vecMapView.InitMapView(context, w, h);
			vecMapView.SetMapScale(zoomLevel);

			double[] pos = new double[2];
		    mapView.getMapState().getCenter(pos);
			vecMapView.SetMapCenter((float)pos[0], (float)pos[1]);

		} else {
			vecMapView.OnSizeChange(w, h);
		}

        // The cache is the view size in cache pixels, e.g. a 1080×1920 view at density 3 gives a
        // 360×640 cache. The grid bounds use the same size, so tile placement and screenToMap work
        // in cache pixels.
        cacheBitmap = Bitmap.createBitmap((int) (w/displayScale), (int) (h/displayScale), Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        drawBackground(cacheCanvas,  0, 0);

        {
            Rect box = new Rect(0, 0, (int)(w/displayScale), (int)(h/displayScale));
            mapView.getMapState().setBounds(box);
        }

    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // While panning, the whole cache is shifted by panX/panY through the shared matrix, which
        // is translated back afterwards so drawMatrix keeps only the display scale.
        if (mode == 1 && cacheBitmap != null) {
            drawMatrix.postTranslate(panX, panY);

            // The background tiling start is pulled to zero or below so the pattern covers the
            // left and top edges: with a 256-pixel pattern and panX 300, x becomes 44 − 256 =
            // −212, while a negative remainder such as −44 is kept as it is.
            int x = panX % backgroundBitmap.getWidth();
            if (x > 0) {
                x -= backgroundBitmap.getWidth();
            }

            int y = panY % backgroundBitmap.getHeight();
            if (y > 0) {
                y -= backgroundBitmap.getHeight();
            }

            drawBackground(canvas, x, y);
            canvas.drawBitmap(cacheBitmap, drawMatrix, paint);

            drawMatrix.postTranslate(-panX, -panY);
        } else if ((2 == mode || mode == 3) && cacheBitmap != null) {
            drawBackground(canvas, 0, 0);
            if (displayScale == 1) {
                drawScaledBitmap(canvas, cacheBitmap, false);
            } else {
                scaledBitmap = Bitmap.createBitmap(cacheBitmap, 0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight(), drawMatrix, true);
                drawScaledBitmap(canvas, scaledBitmap, false);
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
        } else {
            // When idle, newly drawable tiles are painted into the cache, then the cache is drawn
            // at display scale.
            if (cacheCanvas != null) {
                    drawTiles(cacheCanvas);
                    canvas.drawBitmap(cacheBitmap, drawMatrix, paint);
            }
        }

        // Overlays are drawn on top in every mode, then the map view is told the frame is
        // finished.
        drawOverlays(canvas);

        mapView.onDrawFinished();
    }

    /**
     * Tiles the pattern from (orgX, orgY) rightwards and downwards until the canvas is covered;
     * does nothing while the pattern or the canvas is missing.
     */
    private void drawBackground(Canvas canvas, int orgX, int orgY) {
        if (backgroundBitmap == null || canvas == null) {
        	return;
        }
        int imgWidth = backgroundBitmap.getWidth();
        int imgHeight = backgroundBitmap.getHeight();
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        for (int x = orgX; x < canvasWidth; x += imgWidth) {
            for (int y = orgY; y < canvasHeight; y += imgHeight) {
                canvas.drawBitmap(backgroundBitmap, x, y, paint);
            }
        }
    }

    /**
     * Returns map coordinates shifted toward the center by a zoom-dependent ratio: zoom 1 uses 0.5
     * and any other value uses zoom × 2. Example with zoom 1: center longitude 116.0 and a tap at
     * 117.0 give relX 1.0 and a result of 117.0 − 0.5 = 116.5.
     */
    public final boolean computeScaledPoint(Point pt,double[] xy,int zoom)
    {
        screenToMap(pt,xy);

        GeoPoint geo = getMapCenterGeo();
        double relX = xy[0] - (float)geo.getLongitudeE6()/1e6;
        double relY = xy[1] - (float)geo.getLatitudeE6()/1e6;

        float scaleRatio = zoom == 1 ? (float)((1.f/2.f)*zoom) : zoom * 2;

        xy[0] -= relX*scaleRatio;
        xy[1] -= relY*scaleRatio;

        return true;
    }

	/**
	 * Only a real change triggers a redraw; drawTiles reads the flag to select the label layer or
	 * to pass it to the vector renderer.
	 */
	public final void setShowLabels(boolean show) {
		if (show != showLabels) {
			showLabels = show;
			postInvalidate();
		}
	}

    /**
     * Looks up the decoded bitmap for a tile file by name, decoding it and inserting it at slot 0
     * on a miss. A hit returns without moving the entry, so the order reflects load time, not use.
     */
    private TileBitmap loadTile(String filePath) {
        TileBitmap data = null;
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        for (int i = 0; i < 20; ++i) {
            if (tileCache[i] != null
            	&& tileCache[i].fileName.equals(fileName)
            	&& !tileCache[i].bitmap.isRecycled()) {
            	data = tileCache[i];
                return data;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
            // On a miss the bitmap in slot 19 is recycled, the entries shift one slot toward the
            // end, and the new tile takes slot 0.
            int start = 19;
            TileBitmap tail = tileCache[19];
            if ( tail != null && tail.bitmap != null) {
                tail.bitmap.recycle();
                tail.bitmap = null;
            }
            while (start > 0) {
                tileCache[start] = tileCache[start - 1];
                --start;
            }
            tileCache[0] = tail;
            tileCache[0] = new TileBitmap();
            tileCache[0].bitmap = bitmap;
            tileCache[0].fileName = fileName;

            return tileCache[0];
        } else {
            // A file that does not decode is deleted from storage and null is returned.
            new File(filePath).delete();
            return null;
        }
    }

    /**
     * Paints into the cache either the vector renderer's output or, for raster types, each visible
     * tile of each enabled layer that qualifies and has not been drawn since the last
     * resetTileFlags.
     */
    private void drawTiles(Canvas canvas) {
        final Rect scaledRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        final Rect temp = new Rect();

        Log.v("tile", "----------------------drawtiles-----------------------");

        TileGrid.Tile[] tiles = mapView.getMapState().tiles;
        int tileCount = mapView.getMapState().tileCount;
        TileCache.TileEntry e;

        LayerManager lm = mapView.getMapConfig();

        MarkerInfo[] layers = lm.getLayersOf(mapView.getMapType(), mapView.getMapState().zoom);

        // The vector type at zoom 11 or higher hands the whole canvas to the vector renderer.
        if(mapView.getMapType() == MapView.TMapType.MAP_TYPE_VEC && mapView.getMapState().zoom >= 11) {

        	if (showLabels != vecMapView.GetShowLable()) {
        		vecMapView.SetShowLable(showLabels);
        	}

        	vecMapView.draw(canvas);

        }
        else if (layers != null && layers.length > 0) {
            for (int i = 0; i < layers.length && layers[i] != null; i++) {
                // A layer is drawn when it is the fixed-title label layer and labels are on, or
                // when hasName accepts its title.
                if ((showLabels && layers[i].getTitle().equals("地名")) || lm.hasName(layers[i].getTitle())) {
                    int layer_id = lm.getLayerIdByName(layers[i].getTitle());

                    for (int index = 0; index < tileCount && tiles[index] != null; index ++) {
                        e = tileLoader.requestTile(layer_id, mapView.getMapType(), tiles[index].tileX, tiles[index].tileY, mapView.getMapState().zoom);

                        Point offsetPT = new Point();
                        // Tile position in cache pixels is the view center plus 256 per tile step
                        // from the center tile, minus the center tile's internal offset. For
                        // example, centerX 180, a tile two to the right and offsetX 100 give 180 +
                        // 512 − 100 = 592.
                        offsetPT.x = mapView.getMapState().centerX + ((tiles[index].tileX - mapView.getMapState().tileX) << 8) - mapView.getMapState().offsetX ;
                        offsetPT.y = mapView.getMapState().centerY + ((tiles[index].tileY - mapView.getMapState().tileY) << 8) - mapView.getMapState().offsetY ;

                        temp.left = offsetPT.x;
                        temp.right = offsetPT.x+256;

                        temp.top = offsetPT.y;
                        temp.bottom = offsetPT.y+256;
                        // Tiles wholly outside the cache are skipped before any file is loaded.
                        if (!Rect.intersects(temp, scaledRect)) {
                            continue;
                        }
                        // Draws only when the loader's entry has state 2 and the tile's loaded
                        // flag for this layer is still false; setting the flag makes each tile
                        // paint once into the cache until resetTileFlags clears it.
                        if (e != null && e.state == 2 && tiles[index].loaded[layer_id] == false) {
                            TileBitmap d = loadTile(e.path);
                            if (d != null && d.bitmap != null && offsetPT != d.lastDrawPoint) {
                                canvas.drawBitmap(d.bitmap, offsetPT.x, offsetPT.y, paint);
                                d.lastDrawPoint = offsetPT;
                                tiles[index].loaded[layer_id] = true;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws location overlays first, each called with both flag values and a time from
     * System.nanoTime, then all other overlays in list order.
     */
    private void drawOverlays(Canvas canvas) {
        int length = overlays.size();

        for (int i = 0; i < length; ++i) {
            Overlay item = overlays.get(i);
            if (item instanceof MyLocationOverlay) {
                long when = System.nanoTime() * 1000 / 1000000000;
                item.draw(canvas, mapView, true, when);
                item.draw(canvas, mapView, false, when);
            }
        }

        for (int i = 0; i < length; ++i) {
            Overlay item = overlays.get(i);
            if (item instanceof MyLocationOverlay) {
                continue;
            }

            // While the cache is shown magnified, ordinary overlays are skipped unless
            // overlayOnTile is set.
            if ((2 == mode || mode == 3) && cacheBitmap != null && !overlayOnTile) {
                continue;
            }
            item.draw(canvas, mapView, true);
            item.draw(canvas, mapView, false);
        }

    }

    /**
     * Returns the live list, so adding or removing entries changes drawing and event dispatch
     * directly.
     */
    public final List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * Overlays see every event first, last added first; one that returns true consumes it before
     * panning, zooming or the gesture detector.
     */
    public final boolean handleTouch(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; --i) {
            Overlay item = overlays.get(i);
            if(item.onTouchEvent(event,mapView))
            	return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pointerCount = event.getPointerCount();
                if (pointerCount > 1) {
                    useFixedPivot = false;
                    touchPoints[0].x = event.getX(0);
                    touchPoints[0].y = event.getY(0);
                    touchPoints[1].x = event.getX(1);
                    touchPoints[1].y = event.getY(1);
                } else {
                    initialSpread = 0;
                    // With a cache, a single-finger down records the drag origin and clears the
                    // pan offset.
                    if (cacheBitmap != null) {
                        panX = 0;
                        panY = 0;
                        downX = (int) (event.getX());
                        downY = (int) (event.getY());
                    }
                    else
                    {

        	        	// Without a cache, the tap recenters the map: the grid is panned by the
        	        	// tap's offset from the bounds center, and the vector renderer is moved by
        	        	// the tap's offset from the center's screen position.
        	        	int clickX = (int)event.getX();
        	        	int clickY = (int)event.getY();
        	        	String s = "x=";
        	        	s += String.valueOf(clickX);
        	        	s += "y=";
            	  		s += String.valueOf(clickY);
            	  		Log.v("tianditu", s);

            	  		{

            	  			TileGrid grid = mapView.getMapState();

          	        		if (grid.bounds != null) {
          	        			grid.pan(clickX - grid.bounds.centerX(), clickY - grid.bounds.centerY());
          	        		}


          	        		GeoPoint geo = getMapCenterGeo();
                	        Point pt = mapToScreen(geo.getLongitudeE6()/1.0E6,geo.getLatitudeE6()/1.0E6);
                	        int panX = clickX - pt.x;
                	        int panY = clickY - pt.y;
                	        vecMapView.MoveMap(panX, panY);


                	        postInvalidate();
            	  		}
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                initialSpread = 0;
                // At the end of a drag, the finger's total travel is applied to the vector
                // renderer and to the grid, with the grid in cache pixels and the horizontal sign
                // flipped.
                if (mode == 1) {
                    mode = 0;
                    panX = (int) (event.getX() - downX);
                    panY = (int) (event.getY() - downY);
                    vecMapView.MoveMap(-panX, panY);
                    if (mapView.getMapState().pan((int) (-panX / displayScale), (int) (panY / displayScale))) {
                        // When the grid accepted the pan, the old cache is copied into a new one
                        // shifted by the same travel, so tiles already drawn stay in place until
                        // fresh ones are painted.
                        if (cacheBitmap != null) {
                            Bitmap newCache = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            cacheCanvas = new Canvas(newCache);
                            drawBackground(cacheCanvas,  0, 0);

                            cacheCanvas.drawBitmap(cacheBitmap, panX / displayScale, panY / displayScale, paint);
                            cacheBitmap.recycle();
                            cacheBitmap = newCache;
                        }

                    }
                    panX = 0;
                    panY = 0;
                    postInvalidate();
                } else if (mode == 2) {
                    mode = 0;
                    initialSpread = 0;
                    int newZoom = mapView.getMapState().zoom;
                    int zoomLevelDelta = 0;
                    float scaleOfCache = 1.f;
                    if (scaleFactor > 1) {
                        zoomLevelDelta = (int)((1.f + scaleFactor)/2.f);
                        newZoom += zoomLevelDelta;
                        scaleOfCache = (float) Math.pow(2, zoomLevelDelta);
                    	if(mapView.getMaxZoomLevel() < newZoom)
                        	newZoom = mapView.getMaxZoomLevel();
                    } else if (scaleFactor < 1) {
                        zoomLevelDelta = (int)((1.f + 1.f / scaleFactor)/2.f);
                        newZoom -= zoomLevelDelta;
                        scaleOfCache = (float) (1 / Math.pow(2, zoomLevelDelta));
                        if(mapView.getMinZoomLevel() > newZoom)
                        	newZoom = mapView.getMinZoomLevel();
                    }

                    if (zoomLevelDelta != 0)
                    	setZoomLevel(newZoom);

                    if (cacheBitmap != null) {
                        Bitmap newCache = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        cacheCanvas = new Canvas(newCache);
                        drawBackground(cacheCanvas,  0, 0);

                        // The cache is redrawn at the whole-level scale rather than the raw pinch
                        // factor.
                        scaleFactor = scaleOfCache;
                        drawScaledBitmap(cacheCanvas, cacheBitmap, true);
                        if (cacheBitmap != newCache && !cacheBitmap.isRecycled()) {
                            cacheBitmap.recycle();
                        }
                        cacheBitmap = newCache;
                    }


                    // Runs even with no level change; scaleFactor then returns to 1 for the next
                    // gesture.
                    setZoomLevelInternal(newZoom);

                    scaleFactor = 1;
                    mapView.notifyScaleChanged();
                    mapView.notifyScaleChanged();
                    postInvalidate();

                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {

                int moveCount = event.getPointerCount();
                // With two fingers, scaleFactor is the current finger distance divided by the
                // distance at the first two-finger move.
                if (moveCount > 1) {
                    useFixedPivot = false;
                    touchPoints[0].x = event.getX(0);
                    touchPoints[0].y = event.getY(0);
                    touchPoints[1].x = event.getX(1);
                    touchPoints[1].y = event.getY(1);

                    double dx = Math.pow(touchPoints[0].x - touchPoints[1].x, 2);
                    double dy = Math.pow(touchPoints[0].y - touchPoints[1].y, 2);
                    double spread = dx + dy;
                    Log.v("tianditu", spread +  "");
                    spread = Math.pow(spread, 0.5);

                    if (initialSpread == 0) {
                        scaleFactor = 1.f;
                        initialSpread = spread;
                    }
                    scaleFactor = (float) (spread / initialSpread);
						// Ratios strictly between 0.8 and 1.3 are a dead zone: mode stays
						// unchanged and nothing redraws. Scaling beyond the max or min level is
						// ignored as well.
						if(scaleFactor < 1.3&&scaleFactor>0.8){
							break;
						}
                    if((scaleFactor >=1 && mapView.getZoomLevel()>=mapView.getMaxZoomLevel())
                    		||(scaleFactor <=1 && mapView.getZoomLevel()<=mapView.getMinZoomLevel()))
                    		break;

                    mode = 2;
                    pointerCount = moveCount;
                    postInvalidate();
                } else {
                    // With one finger, movement under 5 pixels on both axes returns at once,
                    // before the gesture detector sees the event; larger movement switches to pan
                    // mode.
                    if (mode == 1 || mode == 0) {
                        panX =  (int) (event.getX() - downX);
                        panY = (int) (event.getY() - downY);
                        if (Math.abs(panX) < 5 && Math.abs(panY) < 5) {
                            return true;
                        }
                        mode = 1;

                    }
                    postInvalidate();
                }
            }
            break;
        }
        // Taps, double taps and long presses are recognized from the events that reach this point.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Draws the bitmap stretched by scaleFactor about its center or, when useFixedPivot is set,
     * about the pivot so that point stays put. Example: width 400, pivot 100 and factor 2 give
     * left 100 − 200 = −100 and right 100 + 300 × 2 = 700. fixedPivot true divides the pivot by
     * displayScale for drawing into the cache; false keeps screen pixels.
     */
    protected final void drawScaledBitmap(Canvas canvas, Bitmap bitmap, boolean fixedPivot) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
        final int centerX = bitmapWidth / 2;
        final int centerY = bitmapHeight / 2;
        RectF scaledRect = new RectF();
        float scale = 1.f;

        if(fixedPivot)
        	scale = displayScale;
        if (useFixedPivot) {
            final int bitmapPivotX = (int)(pivotX/scale);
            final int bitmapPivotY = (int)(pivotY/scale);
            scaledRect = new RectF(bitmapPivotX - bitmapPivotX * scaleFactor, bitmapPivotY - bitmapPivotY * scaleFactor,
            		bitmapPivotX + (bitmapWidth - bitmapPivotX) * scaleFactor,
                    bitmapPivotY + (bitmapHeight - bitmapPivotY) * scaleFactor);
        } else {
            scaledRect = new RectF(centerX - centerX * scaleFactor, centerY - centerY * scaleFactor,
            		centerX + centerX * scaleFactor,
                    centerY + centerY * scaleFactor);
        }
        canvas.drawBitmap(bitmap, src, scaledRect, paint);
    }

    /**
     * Starting a zoom first ends any running pan by jumping straight to its target, and stops an
     * earlier zoom's task. The task is only created here; callers schedule it on zoomTimer.
     */
    private boolean scheduleZoomTask() {
        if (panTask != null) {
            panTask.cancel();
            panTask = null;
            panStep = 0;
            finishPan(true);
        }
        // 上一次缩放的定时任务先停止，否则它一直运行下去
        if (zoomTask != null) {
            zoomTask.cancel();
        }
        zoomTask = new TimerTask() {
            @Override
            public final void run() {
                // Runs on the Timer thread, so it only posts tick messages; the handler cancels it
                // after tick 20.
                if (zoomStep <= 20) {
                    Message msg = animHandler.obtainMessage();
                    msg.arg1 = 21;
                    animHandler.sendMessage(msg);
                }
            }
        };
        return true;
    }
    /**
     * Starts an animated pan from centerCoords to the target set by setPanTarget, ticking every 20
     * ms. A running zoom is cut short and its level change committed at once. Returns false
     * without restarting if a pan is already running.
     */
    public final boolean startPan() {
        if (zoomTask != null) {
            zoomTask.cancel();
            zoomTask = null;

            int zoom = mapView.getMapState().zoom;
            if (zoomingIn) {
                ++zoom;
                setZoomLevel(zoom);
            } else {
                --zoom;
                setZoomLevel(zoom);
            }
            mapView.notifyScaleChanged();
        }
        if (panTask == null) {
            panStep = 0;
            // GeoPoint takes latitude first, hence index 1 then 0; the resulting screen pixel is
            // where applyPanStep keeps the moving point drawn.
            Point pixel = mapView.getProjection().toPixels(new GeoPoint(centerCoords[1], centerCoords[0]), null);
            pivotX = pixel.x;
            pivotY = pixel.y;

            panTask = new TimerTask() {
                @Override
                public final void run() {
                    // mode is set on the timer thread at each tick, keeping onDraw in pan mode.
                    mode = 1;
                    Message msg = animHandler.obtainMessage();
                    msg.arg1 = 22;
                    animHandler.sendMessage(msg);
                }
            };
            panTimer.schedule(panTask, 0, 20);
            return true;
        }
        return false;
    }

    /**
     * Zoom in is allowed from the min level up to one below max. A fixed pivot selects mode 3,
     * otherwise mode 2. scheduleZoomTask must run before schedule, since it creates the zoomTask
     * being scheduled.
     */
    public final boolean startZoomIn(boolean fixedPivot) {
        useFixedPivot = fixedPivot;
        int zoom = mapView.getMapState().zoom;
        zoomingIn = true;
        if (zoom >= mapView.getMinZoomLevel() && zoom < mapView.getMaxZoomLevel()) {
            if (useFixedPivot) {
                mode = 3;
            } else {
                mode = 2;
            }
            zoomStep = 0;
            scaleFactor = 1;
            scheduleZoomTask();

            zoomTimer.schedule(zoomTask, 0, 20);
            postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zoom out is allowed from one above the min level up to max, with the same mode choice and
     * ordering as startZoomIn.
     */
    public final boolean startZoomOut(boolean fixedPivot) {
        useFixedPivot = fixedPivot;
        int zoom = mapView.getMapState().zoom;
        zoomingIn = false;
        if (zoom > mapView.getMinZoomLevel() && zoom <= mapView.getMaxZoomLevel()) {
            if (useFixedPivot) {
                mode = 3;
            } else {
                mode = 2;
            }
            zoomStep = 0;
            scaleFactor = 1;
            scheduleZoomTask();

            zoomTimer.schedule(zoomTask, 0, 20);
            postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Crossing up to level 11 copies the grid center into the vector renderer, and crossing down
     * copies the renderer's center back to the grid, so both paths show the same place.
     */
    private void setZoomLevelInternal(int newZoomLevel) {

    	if(zoomLevel < 11 && newZoomLevel >= 11) {
    		double[] geo = new double[2];
        	mapView.getMapState().getCenter(geo);
        	if(vecMapView!=null)
        		vecMapView.SetMapCenter((float)geo[0],(float)geo[1]);
    	}

    	if(zoomLevel >= 11 && newZoomLevel < 11) {
    		if(vecMapView!=null) {
    			PointF pt = vecMapView.GetMapCenter();
    			mapView.getMapState().setCenter(pt.x,pt.y,newZoomLevel);
    		}
    	}

    	zoomLevel = newZoomLevel;
        // A display-scale change needs a cache of the new size and matching grid bounds; with a
        // view not yet laid out (width or height 0) it returns here, before the vector scale is
        // set.
        if (displayScale != getDisplayScale()) {
            displayScale = getDisplayScale();
            drawMatrix.reset();
            drawMatrix.postScale(displayScale, displayScale);

            int width = (int)(getWidth()/displayScale);
            int height = (int)(getHeight()/displayScale);
            if (width == 0 || height == 0) {
                return;
            }
            if (cacheBitmap != null) {
                cacheBitmap.recycle();
            }
            try
            {
            	cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            catch(OutOfMemoryError oe)
            {
            	 Toast.makeText(context, "内存不足", Toast.LENGTH_LONG).show();
            }
            cacheCanvas = new Canvas(cacheBitmap);

            drawBackground(cacheCanvas,0, 0);

            Rect box = new Rect(0, 0, width, height);
            mapView.getMapState().setBounds(box);
        }

        if(vecMapView!=null)
        	vecMapView.SetMapScale(newZoomLevel);
    }

    /**
     * Vector maps at zoom 11 and above use screen pixels (1); all other cases use density, so a
     * 256-pixel tile covers 256 × density screen pixels.
     */
    public final float getDisplayScale() {
    	if(mapView.getMapType() == MapView.TMapType.MAP_TYPE_VEC && mapView.getMapState().zoom >= 11)
    		return 1.f;
        return density;
    }

    public final int getZoomLevel() {
        return zoomLevel;
    }
    /**
     * Stores the pan endpoints in degrees×1e6: from is {lon, lat}, endX is longitude and endY
     * latitude.
     */
    public final void setPanTarget(int[] from, int endX, int endY) {
        centerCoords = from;
        targetX = endX;
        targetY = endY;
    }

    /**
     * Linear interpolation over 36 steps in integers: start 116000000, target 117000000 and step
     * 18 give 116000000 + 1000000×18/36 = 116500000, i.e. 116.5 degrees. Step 36 returns the exact
     * target.
     */
    public final void interpolateTarget(double[] retCoords, int step) {
        if (step == 36) {
            retCoords[0] = targetX / 1e6;
            retCoords[1] = targetY / 1e6;
        } else {
            retCoords[0] = centerCoords[0] + (targetX - centerCoords[0]) * step / 36;
            retCoords[0] /= 1e6;
            retCoords[1] = centerCoords[1] + (targetY - centerCoords[1]) * step / 36;
            retCoords[1] /= 1e6;
        }
    }

    /**
     * The resulting panX/panY move the cache so the interpolated point is drawn at pivotX/pivotY,
     * the start point's screen position.
     */
    public final void applyPanStep(int step) {
        int newX = centerCoords[0] + (targetX - centerCoords[0]) * step / 36;
        int newY = centerCoords[1] + (targetY - centerCoords[1]) * step / 36;
        Point result = mapToScreen(newX / 1e6, newY / 1e6);
        panX = pivotX - (int) (result.x * displayScale);
        panY = pivotY - (int) (result.y * displayScale);
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Uses postInvalidate, which may be called from threads other than the UI thread.
     */
    public final void refresh() {
        postInvalidate();
    }

    /**
     * Only notifies the map view of a scale change; it does not redraw this view.
     */
    public final void refreshMap() {
        mapView.notifyScaleChanged();
    }

    /**
     * Overlays get key events last added first; unhandled keys return false without the default
     * View handling.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        for (int i = overlays.size() - 1; i >= 0; --i) {
            Overlay item = overlays.get(i);
            if (item.onKeyUp(keyCode, event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        for (int i = overlays.size() - 1; i >= 0; --i) {
            Overlay item = overlays.get(i);
            if (item.onKeyDown(keyCode, event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent event) {
        // Trackball events go to overlays in the same order, falling back to the default View
        // handling.
        for (int i = overlays.size() - 1; i >= 0; --i) {
            Overlay item = overlays.get(i);
            if (item.onTrackballEvent(event, mapView)) {
                return true;
            }
        }
        return super.onTrackballEvent(event);
    }

    /**
     * Cancels any running pan and moves the grid to the interpolated point at panStep, or with
     * hardCorrect to the exact target. Does nothing more if no pan start was ever set.
     */
    public final void finishPan(boolean hardCorrect) {
        if (panTask != null) {
            panTask.cancel();
            panTask = null;
        }

        int zoom = mapView.getMapState().zoom;
        double[] newMapCenter = new double[2];
        if (centerCoords != null) {
            interpolateTarget(newMapCenter, panStep);
            if(hardCorrect)
            {
            	newMapCenter[0] = targetX /  1e6;
            	newMapCenter[1] = targetY /  1e6;
            }

            moveMapTo(newMapCenter[0], newMapCenter[1], zoom);
        }
    }

    /**
     * True when any overlay in the list is a location overlay.
     */
    public final boolean hasLocationOverlay() {

        for (int i = overlays.size() - 1; i >= 0; --i) {
            Overlay item = overlays.get(i);
            if (item instanceof MyLocationOverlay) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears every layer's loaded flag on each grid tile, skipping empty slots, so the next
     * drawTiles paints all visible tiles again.
     */
    public final void resetTileFlags() {
        TileGrid.Tile[] tiles = mapView.getMapState().tiles;

        int layer = 0;
        int tileCount = mapView.getMapState().tileCount;

        for (int index = 0; index < tileCount; ++ index) {
            if (tiles[index] == null) {
                continue;
            }
            for (layer = 0; layer < tiles[index].loaded.length; ++layer) {
                tiles[index].loaded[layer] = false;
            }
        }
    }

    /**
     * Applies the zoom first so a crossing of level 11 syncs the centers before the new center is
     * set. The center then goes to the vector renderer when it is active, or otherwise to the
     * grid.
     */
    public final void moveMapTo(double lon, double lat, int zoomlevel) {

    	setZoomLevelInternal(zoomlevel);

    	if(mapView.getMapType() == MapView.TMapType.MAP_TYPE_VEC && mapView.getMapState().zoom >= 11) {
    		if(vecMapView!=null) {
    			vecMapView.SetMapCenter((float)lon,(float)lat);
    		} else {
    			mapView.getMapState().setCenter(lon,lat,zoomlevel);
    		}

    	} else {
    		mapView.getMapState().setCenter(lon,lat,zoomlevel);
    	}
    }

    /**
     * Reads the center from whichever side is active and returns it as a GeoPoint (latitude first)
     * in degrees×1e6, truncated toward zero.
     */
    public final GeoPoint getMapCenterGeo() {
    	double[] xy = new double[2];
        if(mapView.getMapType() == MapView.TMapType.MAP_TYPE_VEC && mapView.getMapState().zoom >= 11) {
    		if(vecMapView!=null) {
    			PointF pt = vecMapView.GetMapCenter();
    			xy[0] = pt.x;
    			xy[1] = pt.y;
    		} else {
    			mapView.getMapState().getCenter(xy);
    		}
    	} else {
    		mapView.getMapState().getCenter(xy);
    	}
        return new GeoPoint((int)(xy[1]*1.0E6), (int)(xy[0]*1.0E6));
    }

    /**
     * Converts with the active projection; in vector mode with no renderer yet it returns (0, 0).
     */
    public final Point mapToScreen(double lon, double lat) {
    	Point ret = new Point();

    	if(mapView.getMapType() == MapView.TMapType.MAP_TYPE_VEC && mapView.getMapState().zoom >= 11) {
    		if(vecMapView!=null) {
    			ret = vecMapView.MapToScreen(lon, lat);
    		}
    	} else {
    		ret = mapView.getMapState().toPixel(lon,lat);
    	}

        return ret;
    }

    /**
     * Tile path: world pixel = tile × 256 + offset within the tile + the point's offset from the
     * bounds center, projected back at the grid zoom; tileX 10, offsetX 100 and a point 50 pixels
     * right of center give 2710. Returns false without bounds or, in vector mode, without a
     * renderer.
     */
    public final boolean screenToMap(Point pt,double[] xy) {
    	if(mapView.getMapType() == MapView.TMapType.MAP_TYPE_VEC && mapView.getMapState().zoom >= 11) {
    		if(vecMapView!=null) {
    			vecMapView.ScreenToMap(pt,xy);
    			return true;
    		}
    	} else {
    		TileGrid grid = mapView.getMapState();

    		if (grid.bounds == null) {
    			return false;
    		}

    		Point pointA = new Point();

    		pointA.x = (grid.tileX << 8) + grid.offsetX;
    		pointA.y = (grid.tileY << 8) + grid.offsetY;

    		int xOffset = pt.x - grid.bounds.centerX();
    		int yOffset = pt.y - grid.bounds.centerY();

    		pointA.x = xOffset + pointA.x;
    		pointA.y = yOffset + pointA.y;

    		PointF pointB = TileMath.projection.fromPixel(pointA,grid.zoom);

    		xy[0] = pointB.x;
    		xy[1] = pointB.y;

    		return true;

    	}
    	return false;
    }

    /**
     * Clamps to the allowed range; only a real change updates the grid zoom and notifies
     * listeners, but the internal sync runs either way.
     */
    public final void setZoomLevel(int newZoomLevel) {
        if (newZoomLevel < mapView.getMinZoomLevel()) {
        	newZoomLevel = mapView.getMinZoomLevel();
        }else if(newZoomLevel > mapView.getMaxZoomLevel()) {
        	newZoomLevel = mapView.getMaxZoomLevel();
        }

        if (mapView.getMapState().zoom != newZoomLevel) {
        	mapView.getMapState().setZoom(newZoomLevel);
            setZoomLevelInternal(newZoomLevel);
            mapView.notifyScaleChanged();
        } else {
        	setZoomLevelInternal(newZoomLevel);
        }
    }

    /**
     * Notifies the listener if one is given, then enables each button only while a step in its
     * direction stays within range.
     */
    public final void updateZoomControls(MapView.OnScaleChangeListener listener, ZoomControls controls) {
        if (listener != null) {
            listener.onScaleChange();
        }
        int zoom = mapView.getMapState().zoom;
        controls.setIsZoomOutEnabled(zoom > mapView.getMinZoomLevel());
        controls.setIsZoomInEnabled(zoom < mapView.getMaxZoomLevel());
    }

    /**
     * Stores work for runPending, which the handler calls when an animated pan completes.
     */
    public final void setPending(Message msg, Runnable runnable) {
        pendingMessage = msg;
        pendingRunnable = runnable;
    }

    /**
     * A stored message takes precedence: when one is set, the runnable is ignored, even if the
     * message has no target.
     */
    public final void runPending() {
        if (pendingMessage != null) {
            if (pendingMessage.getTarget() != null) {
                pendingMessage.getTarget().sendMessage(pendingMessage);
            }
        } else if (pendingRunnable != null) {
            pendingRunnable.run();
        }
    }
}
