/*
 * Declares the static native entry points of the map engine library and loads that library when
 * the class is first used. The Java side passes arrays and bitmaps for the engine to fill or draw
 * into. GetMapCenter writes the centre into a two-element float array, and MapToScreen and
 * ScreenToMap exchange two-element int and float arrays. initcallback hands over the callback
 * object and target bitmap, which VecMapView does before InitMapEngine.
 */
package com.fenvalio.maps;

import android.graphics.Bitmap;
import android.util.Log;

public class AndroidJni  {	
	//初始化地图引擎
 	public static native int InitMapEngine(String strAppPath, String strStaticMapPath, String strOffLineMapPath, int iScreenWidth, int iScreenHeight);
 	//初始化地图引擎的回调
 	public static native int initcallback(Object callbackndk, Bitmap bitmap);
 	//测试地图文件头
 	public static native void TestMapHeader();
 	//销毁引擎
 	public static native void UnInitMapEngine();
 	//具体绘图
 	public static native int DrawMap();
 	//移动地图
 	public static native int MoveMap(int x, int y);
 	//合并数据数据
 	public static native int  CombineDownloadData(int tileID, byte[] data);	
 	
 	//改变地图的屏幕尺寸
 	public static native void  OnSizeChange(int newW, int newH, Bitmap bitmap);
 	/*获取设置地图中心点*/
 	public static native int  SetMapCenter(float lx, float ly);
 	public static native void  GetMapCenter(float[] lx_ly);
 	
 	/*设置和获取地图级别*/
 	public static native int  SetMapScale(int iLevel);
 	public static native int  GetMapScale();
 	//设置和获取地图旋转角度
 	public static native int  SetMapRotate(float angle);
 	public static native int  GetMapRotate();
 	//设置地图的显示密度
 	public static native void  SetScreenScale(float currentDensity);
 	public static native int  SetPoiIconSize(int Size);
 	//设置和获取是否显示地图的文字
 	public static native void SetShowLable(boolean bshow);
 	public static native boolean GetShowLable();
 	
 	//将地图坐标转屏幕坐标
 	public static native void MapToScreen(float[] pLonLat, int[] pos);
 	//将屏幕坐标转成地图坐标
 	public static native void ScreenToMap(int[] pix, float[] pos);
 	//设置离线地图
 	public static native void SetOfflineMap(String []strmap);
 	
	static {
		try {
			// If loading fails the error is only logged, so each native method then throws
			// UnsatisfiedLinkError when first called.
			System.loadLibrary("MapEngine");
		}catch (UnsatisfiedLinkError e) {
			Log.v("suxiangkui", e.getMessage());
		}
	}
}
