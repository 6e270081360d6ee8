/*
 * Converts between longitude/latitude degrees and pixel positions on a spherical Mercator world
 * whose width doubles at each level, starting at 256 pixels for level 0. The constructor
 * precomputes per-level scale factors and the world centre. toPixel and fromPixel invert each
 * other apart from rounding and the latitude clamp.
 */
package com.fenvalio.android.layers;

import android.graphics.Point;
import android.graphics.PointF;

public final class MercatorProjection {
    private double []worldSizes;
    private Point []origins;
    private double []pixelsPerDegree;
    private double []pixelsPerRadian;
    private int size;
    private double pi;
    private double degToRad;
    private double radToDeg;

    public MercatorProjection() {
    	size = 20;
    	pi = Math.PI;
        degToRad = pi / 180;
        radToDeg = 180 / pi;
        pixelsPerDegree = new double[size];
    	pixelsPerRadian = new double[size];
    	origins = new Point[size];
    	worldSizes = new double[size];
    	// Level i gets world size 256·2^i; e.g. level 2 is 1024 pixels wide, centred at (512,512),
    	// with 1024/360 ≈ 2.84 pixels per degree.
    	int worldSize = 256;
    	for (int i=0;i<size-1;i++){
    		Point point = new Point();
    		int centre = worldSize / 2;
    		point.x = centre;
            point.y = centre;
            pixelsPerDegree[i]=worldSize / 360.0;
            pixelsPerRadian[i]=worldSize / (2.0 * pi);
            origins[i]=point;
            worldSizes[i]=worldSize;
            worldSize *= 2;
        }
    }
    public final Point toPixel(PointF degrees, int level) {
        Point pixel = new Point();
        Point origin = origins[level];

        pixel.x = (int) round(origin.x + degrees.x * pixelsPerDegree[level]);

        // The sine is clamped to ±0.9999 so the log stays finite near the poles, and the y term is
        // negated so north maps to smaller y; at level 0, (0°,0°) gives (128,128).
        double sinLat = Math.min(Math.max(Math.sin(degToRad * degrees.y), -0.9999), 0.9999);
        pixel.y = (int) round(origin.y + 0.5 * Math.log((1 + sinLat) / (1 - sinLat))
                * (-pixelsPerRadian[level]));
        return pixel;
      }
    
    private static double round(double value) {
        // Rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
        return Math.floor(0.5 + value);
      }
    public final PointF fromPixel(Point pixel, int level) {
        PointF degree = new PointF();
        Point origin = origins[level];

        degree.x = (float) ((pixel.x - origin.x) / pixelsPerDegree[level]);
        
        double mercatorY = (pixel.y - origin.y) / (-pixelsPerRadian[level]);
        degree.y = (float) (radToDeg * (2 * Math.atan(Math.exp(mercatorY)) - 0.5 * pi));
        return degree;
      }
}
