/*
 * Converts between geographic coordinates and screen pixels for a map view by calling the view's
 * pixel/geo conversions and rescaling by its map scale. fromPixels and toPixels work in integer E6
 * degrees through GeoPoint, dividing or multiplying by getMapScale, so the view's own conversions
 * work in unscaled units. toPixels then applies the engine's current mode-dependent pan or scale
 * to the result. metersToEquatorPixels measures the pixel span of a 0.1-degree longitude step at
 * the map centre and turns it into pixels per meter using a haversine distance.
 */
package com.fenvalio.android.maps;

import android.graphics.Point;

/**
 * 地图投影。负责地图上指定坐标到指定位置的像素点的转换。 
 */
public final class MapViewProjection implements Projection {
	/**
	 *  地图视图 
	 */
	private MapView mapView=null;

	/**
	 * Every conversion reads the view and its engine at call time, so mapView must be non-null
	 * before any method is called.
	 */
	public MapViewProjection(MapView mapView)
	{
		this.mapView = mapView;
	}
	
	@Override
	public final GeoPoint fromPixels(int x, int y) {
		int latCor;
		int lonCor;
		double  [] lonlat = new double[2];
		lonlat[0] = 0;
        lonlat[1] = 0;
		// Screen pixels are divided by the map scale before conversion, e.g. x 300 at scale 1.5
		// becomes 200.
		mapView.pixelsToGeo(new Point((int) (x / mapView.getMapScale()), (int) (y / mapView.getMapScale())), lonlat);		
		// Degrees become E6 integers by truncation toward zero, e.g. 116.3975 gives 116397500. The
		// engine fills lonlat[0] with longitude and lonlat[1] with latitude.
		lonCor = (int) (lonlat[0] * 1000000);
		latCor = (int) (lonlat[1] * 1000000);	
        // GeoPoint takes latitude first, so the pair is swapped back from the engine's lon/lat
        // order.
        return new GeoPoint(latCor, lonCor);
	}
	
	/**
	 * 将度转换为弧度
	 * @param x 度 
	 * @return 与x对应的弧度
	 */
	private static double toRadians(double x) { return (x*(Math.PI))/180; }
	
	@Override
	public final float metersToEquatorPixels(float meters) {
		double  [] leftTopLL = new double[2];
		leftTopLL[0] = 0;
		leftTopLL[1] = 0;
		double  [] rightBottomLL = new double[2];
		rightBottomLL[0] = 0;
		rightBottomLL[1] = 0;
		double dx = 0.1;// 将水平坐标多取0.1的点为为起点去求两点间的经纬度距离
		GeoPoint center = mapView.mapEngine.getMapCenterGeo();
		leftTopLL[0] = center.getLongitudeE6() / 1e6;
		leftTopLL[1] = center.getLatitudeE6() / 1e6;
		//越界处理
		rightBottomLL[0] = leftTopLL[0] + dx;				
		rightBottomLL[1] = leftTopLL[1];
		// Near the antimeridian the second point steps west instead of east, e.g. a centre of
		// 179.5 gives 179.4, so its longitude stays within range.
		if (leftTopLL[0]>=179)
		{
			rightBottomLL[0] = leftTopLL[0] - dx;
		}

		float difPixels = 0.0f;

		Point leftTopPT = new Point();
		Point rightBottomPT = new Point();			

		leftTopPT = mapView.geoToPixels(leftTopLL[0], leftTopLL[1]);
		rightBottomPT = mapView.mapEngine.mapToScreen(rightBottomLL[0], rightBottomLL[1]);

		// Only the horizontal pixel gap is used, because both points share the same latitude.
		difPixels =  Math.abs(leftTopPT.x - rightBottomPT.x);
		
		double meterDistance = dbGetDistanceBetweenTwoPoint(
				leftTopLL[1], leftTopLL[0], rightBottomLL[1], rightBottomLL[0] );
		
		// This is pixels per meter times meters, then times the map scale; e.g. a 40-pixel gap
		// over 10000 m gives 0.004 px/m, so 500 m is 2 pixels before scaling.
		return meters * difPixels / (float) meterDistance * mapView.getMapScale();
	}
	
    /**
     * 根据经纬度得到两个地理坐标点之间的距离，返回米
     */
	protected  double dbGetDistanceBetweenTwoPoint(	double la0, double lo0, 
			double la1,  double lo1)
	{
	       // Haversine formula on a sphere with the equatorial radius in km, converted to meters
	       // at the end; each point is passed as latitude then longitude, in degrees.
	       double EARTH_RADIUS = 6378.137;//地球半径
	       double radLa0 = toRadians(la0);
	       double radLa1 = toRadians(la1);
	       double a = radLa0 - radLa1;
	       double b = toRadians(lo0) - toRadians(lo1);
	       double distancekm = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLa0)*Math.cos(radLa1)* Math.pow(Math.sin(b/2),2)));
	       distancekm = distancekm * EARTH_RADIUS;
	       double distancem = distancekm*1000;
	       return distancem;
	}
	
	@Override
	public final Point toPixels(GeoPoint in, Point out) {
		double lon,lat;
		Point biasPt=new Point();
		lon = in.getLongitudeE6() / 1000000.0 ;
		lat = in.getLatitudeE6() / 1000000.0 ;
		
		Point gk = mapView.geoToPixels(lon,lat);	
		gk.x = (int)(gk.x * mapView.getMapScale());
		gk.y = (int)(gk.y * mapView.getMapScale());
		
		// Mode 1 shifts by the engine's pan offset; mode 2 scales about the view centre, e.g.
		// scaleFactor 2 and centre x 240 map x 300 to 2*300 - 240 = 360; mode 3 scales about the
		// engine pivot; any other mode leaves the scaled point unchanged.
		if (mapView.mapEngine.mode == 1)
		{
			gk.x += mapView.mapEngine.panX;
			gk.y += mapView.mapEngine.panY;
		}
		
		else if (mapView.mapEngine.mode == 2)
		{
			biasPt.x = mapView.getWidth()/2;
			biasPt.y = mapView.getHeight()/2;
			gk.x = (int) ((mapView.mapEngine.scaleFactor)*gk.x + (1-mapView.mapEngine.scaleFactor)*biasPt.x);
			gk.y = (int) ((mapView.mapEngine.scaleFactor)*gk.y + (1-mapView.mapEngine.scaleFactor)*biasPt.y);
		}
		
		else if (mapView.mapEngine.mode == 3)
		{
			// Type 3 scales about the engine's zoom pivot, not the view centre.
			gk.x = (int) ((mapView.mapEngine.scaleFactor)*gk.x + (1-mapView.mapEngine.scaleFactor)*mapView.mapEngine.pivotX);
			gk.y = (int) ((mapView.mapEngine.scaleFactor)*gk.y + (1-mapView.mapEngine.scaleFactor)*mapView.mapEngine.pivotY);
		}

		// The result is copied into out when it is given and also returned, so callers may pass
		// null.
		if (out != null) {
			out.x = gk.x ;
			out.y = gk.y ;
		}
		return gk;
	}
}
