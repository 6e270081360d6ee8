/*
 * Reads and writes map start-up values kept in the app's shared preferences, reached through one
 * MapActivity held statically. setActivity must be called first; until then each getter returns
 * its fallback (scale 2, map type 2, first time 0, data path null) and saveFirstTime does nothing.
 */
package com.fenvalio.android.layers;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.fenvalio.android.maps.MapActivity;

public final class MapSettings {
  private static MapActivity mapActivity = null;

  public static void setActivity(MapActivity activity) {
    mapActivity = activity;
  }
  
  /**
   * Fills center[0] and center[1] from the stored strings and returns the stored scale, or 12 when
   * none is saved; the array needs at least two slots. Float.valueOf throws NumberFormatException
   * on a non-numeric stored value. With no activity or a null array, the array is left untouched
   * and 2 is returned.
   */
  public static int getMapCenter(double center[]) {
    int scale = 2;
    if (mapActivity != null && center != null) {
      SharedPreferences settings = mapActivity.getSharedPreferences(
              "settings",
              0); 
      //get default center point
      String dx = settings.getString("mapcenterx", "116.40");//默认配置
      Log.i("tianditu", "GetMapCenter dx = " + dx);
      center[0] = Float.valueOf(dx);
      String dy = settings.getString("mapcentery", "39.90");//默认配置
      Log.i("tianditu", "GetMapCenter dy = " + dy);
      center[1] = Float.valueOf(dy);
      scale = settings.getInt("mapscale", 12);
      Log.i("tianditu", "GetMapCenter iScale = " + scale);
    }
    return scale;
  }
  public static int getMapType() {
	    int result = 2;
	    if (mapActivity != null) {
	      SharedPreferences settings = mapActivity.getSharedPreferences(
	                "layer",
	                0); 
	      // Read from the separate "layer" preferences file, not from "settings".
	      result = settings.getInt("maptype", 2);
	    }
	    return result;
  }
  public static void saveFirstTime(){
	  if(mapActivity != null){
		  SharedPreferences settings = mapActivity.getSharedPreferences(
	                "settings",
	                0); 
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putLong("firsttime", System.currentTimeMillis());
		  // commit writes synchronously, so getFirstTime sees the new value as soon as this
		  // returns.
		  editor.commit();
	  }
  }
  public static long getFirstTime(){
	  long firsttime = 0;
	  if(mapActivity != null){
		  SharedPreferences settings = mapActivity.getSharedPreferences(
	                "settings",
	                0); 
		  firsttime = settings.getLong("firsttime", 0);
	  }
	  return firsttime;
  }
  public static String getDataPath(){
	  if(mapActivity == null)
		  return null;
	  String dataPath = Environment.getDataDirectory().toString();
	  dataPath += "/data/";
	  dataPath += mapActivity.getPackageName();
	  dataPath += "/files/";
	  return dataPath;
  }
}
