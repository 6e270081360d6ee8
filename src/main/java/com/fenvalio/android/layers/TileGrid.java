/*
 * Tracks a map view's center as a tile index plus a pixel offset at a zoom level, and lists the
 * 256-pixel tiles needed to cover the view rectangle. setCenter converts longitude and latitude to
 * tile coordinates through TileMath and refills the list; setBounds sizes the reusable tile array
 * and fills it. toPixel and pan convert between geographic and screen positions using the stored
 * center tile, offset and view center.
 */
package com.fenvalio.android.layers;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * 瓦片网格类
 */
public final class TileGrid{
    /**
     * 瓦片对象类
     */
    public static final class Tile {
    	public int tileX;
    	public int tileY;
    	/**
    	 * One flag per zoom level from 0 to 20; reset clears them all and zeroes the tile indices.
    	 */
    	public boolean loaded[];
    	
    	public Tile() {
    		reset();
    	}

    	public final void reset() {
    		tileX = 0;
    		tileY = 0;

    		// 图层最大支持20级
    		loaded = new boolean[20+1];
    		for (int i=0; i<loaded.length; i++)
    			loaded[i] = false;
    	}
    };
    
    // 地图内容区域的中心点像素坐标
    public int centerX = 0, centerY = 0; 
    
    /**
     * Kept apart from the tile form so getCenter, setZoom and pan reuse the exact coordinates.
     */
    private double centerLng = 0, centerLat = 0; // 中心点所在的经纬度
    
    // 中心点所在的瓦片标识和偏移量
    public int tileX = 0, tileY = 0;
    /**
     * Pixel position of the center inside its tile.
     */
    public int offsetX = 0, offsetY = 0;
    
    // 当前地图显示级别
    public int zoom;
    
    // 地图内容区域
    public Rect bounds = null; 
    
    // 数组，保存需要显示的瓦片
    public Tile[] tiles = null;
    
    // 保存正在显示的瓦片个数
    public int tileCount = 0;

    /**
     * 获取地图中心点坐标
     */
    public final boolean getCenter(double center[]) {
    	if (centerLng > 180 || centerLng < -180 || centerLat > 90 || centerLat < -90)
    		return false;
    	
    	center[0] = centerLng;
    	center[1] = centerLat;
    	
    	return true;
    }
    
    /**
     * 设置地图的中心
     */
    public final boolean setCenter(double lng, double lat, int zoomLevel) {
    	if (lng > 180 || lng < -180 || lat > 90 || lat < -90)
    		return false;
    	
    	// Zoom must be 1 to 20; rejected input leaves every field unchanged.
    	if (zoomLevel <= 0 || zoomLevel > 20)
    		return false;
    	
    	double s[] = new double[2];
    	
    	centerLng = lng;
    	centerLat = lat;
    	zoom = zoomLevel;
    	
    	// 反算瓦片X、Y值
    	int c[] = new int[2];
    	// c receives the tile indices and s the fractional position inside that tile, which the
    	// offsets scale to pixels, e.g. 0.5 gives 128.
    	TileMath.lonLatToTile(lng, lat, zoomLevel, c, s);
    	
    	tileX = c[0];
    	tileY = c[1];
    	
    	// 定位偏移量offsetX、offsetY
    	offsetX = (int)(256.0 * s[0]);
    	offsetY = (int)(256.0 * s[1]);

    	// 瓦片数组已分配时重新填充
    	if (tiles != null)
        	tileCount = fillTiles(tiles);
    	
    	return true;
    }
    
    // 设置Bounds，该bound是地图内容区域
    final void setBounds(Rect bound) {
    	bounds = bound;
    	
    	// 根据瓦片的高和宽来动态申请tiles数组
    	int t = ((bounds.width() + 256) / 256 + 3) * 
    			((bounds.height() + 256) / 256 + 3);
    	// Room for the covered tiles plus a margin, e.g. an 800x480 view gives
    	// (1056/256+3)*(736/256+3) = 7*5 = 35 slots.
    	tiles = new Tile[t];
    	
    	if (tiles != null)
        	tileCount = fillTiles(tiles);
    }
    
    // 计算中心点在bound矩形中的位置，并填充需要显示的瓦片
    private int fillTiles(Tile[] tiles) {
    	int index = 0; //返回每个瓦片的序列号，以供刷新使用
    	// View center in screen pixels, e.g. bounds 0 to 800 give 400.
    	int cX = (bounds.left + bounds.right) / 2;
    	int cY = (bounds.bottom + bounds.top) / 2;
    	
    	centerX = cX;
    	centerY = cY;
    	
    	// With cX 400 and offsetX 128 this asks for (400-128)/256+1 = 2 tiles left and
    	// (400+128)/256+1 = 3 right of the center tile.
    	int countX1 = (cX - offsetX) / 256 + 1;
    	int countX2 = (cX + offsetX) / 256 + 1;
    	
    	int startX = tileX - countX1;
    	int endX = tileX + countX2;
    	
    	int countY1 = (cY - offsetY) / 256 + 1;
    	int countY2 = (cY + offsetY) / 256 + 1;
    	
    	int startY = tileY - countY1;
    	int endY = tileY + countY2;

    	// Ranges are clamped to indices 0 up to maxTileIndex for the zoom.
    	if (startX < 0) startX = 0;
    	if (startY < 0) startY = 0;

    	Point p = TileMath.maxTileIndex(zoom);
    	if (endX > p.x) endX = p.x;
    	if (endY > p.y) endY = p.y;

    	// Fills column by column, resetting and reusing existing Tile objects; the count filled is
    	// returned as tileCount.
    	for (long x = startX; x <= endX; ++x) {
			for (long y = startY; y <= endY; ++y) {
				if (tiles[index] == null) {
					tiles[index] = new Tile();
				}
				else {
					tiles[index].reset();
				}
				tiles[index].tileX = (int)x;
				tiles[index].tileY = (int)y;
				index++;
			}
		}
    	
    	return index;
    }
    
    /**
     * 将经纬度值转换为像素值
     * @param lng 经度
     * @param lat 纬度
     * @return 像素点
     */
    public final Point toPixel(double lng, double lat) {
    	// Coordinates out of range return (0, 0).
    	Point p = new Point();
    	
    	if (lng > 180 || lng < -180 || lat > 90 || lat < -90)
    		return p;
    	
    	double s[] = new double[2];
    	
    	// 反算瓦片X、Y值
    	int c[] = new int[2];
    	// The screen position is the tile difference times 256 (shift by 8), minus the center
    	// offset, plus the point's offset in its tile, plus the view center; e.g. one tile right
    	// at the same fraction gives centerX + 256.
    	TileMath.lonLatToTile(lng, lat, zoom, c, s);
    	
    	// 先找到x对应的瓦片，再根据实际偏移值设置实际位置
    	p.x = ((c[0] - tileX) << 8) - offsetX + (int)(256.0 * s[0]) + centerX;    	
    	p.y = ((c[1] - tileY) << 8) - offsetY + (int)(256.0 * s[1]) + centerY;
    	
    	return p;
    }
    
    /**
     * 设置地图级别
     */
    public final boolean setZoom(int zoomLevel) {
    	// Recenters on the stored coordinates at the new level; returns true even when setCenter
    	// rejects the level.
    	setCenter(centerLng, centerLat, zoomLevel);
    	
    	return true;
    }
    
    /**
     * 平移
     * @param dx
     * @param dy
     * @return
     */
    public final boolean pan(int dx, int dy) {
    	// 首先，计算出当前中心点对应的像素坐标
    	Point pixel = new Point();
    	// Global pixel position of the center at this zoom: tile index times 256 plus the offset.
    	pixel.x = (tileX << 8) + offsetX;
    	pixel.y = (tileY << 8) + offsetY;
    	
    	// 对像素点进行移动
    	pixel.x += dx;
    	// dy is subtracted, so a positive dy moves the center toward smaller pixel y.
    	pixel.y -= dy;
    	
    	// 将像素坐标转换为经纬度坐标
    	PointF ll = TileMath.projection.fromPixel(pixel, zoom);
    	
    	// 重新设置中心点，将会重新刷新数据
    	boolean ret = setCenter(ll.x, ll.y, zoom);
    	
    	// The stored center takes the converted coordinates even when setCenter returned false.
    	centerLng = ll.x;
    	centerLat = ll.y;
    	
    	return ret;
    }
}
