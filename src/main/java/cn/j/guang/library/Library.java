/*
 * Application subclass that, in onCreate, publishes itself, the default SharedPreferences and the
 * display metrics through static fields for the rest of the app. The static getters return null
 * until onCreate has run. It also fixes two screen scale factors on first launch: the shorter
 * screen side over 640 and the longer side over 960. Both are stored through PrefUtils, and later
 * launches reuse the stored values instead of measuring again.
 */
package cn.j.guang.library;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import cn.j.guang.library.util.PrefUtils;

public class Library extends MultiDexApplication {
  private static Library instance;
  public static DisplayMetrics displayMetrics;
  public static float density;

  public static Library getInstance() {
    return instance;
  }

  public static android.content.Context getContext() {
    return instance;
  }

  public static android.content.Context getAppContext() {
    return instance;
  }

  public static SharedPreferences preferences;
  public static String channel;

  public static float screenWidthScale = 1.0f;
  public static float screenHeightScale = 1.0f;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    preferences = PreferenceManager.getDefaultSharedPreferences(instance);
    displayMetrics = getResources().getDisplayMetrics();
    density = displayMetrics.density;

    // -1f marks a value not yet stored. Worked example: a 1080x1920 portrait screen picks the
    // shorter side, 1080/640 = 1.6875, and saves it.
    if(PrefUtils.getPref("screenWidthScale",-1f)==-1f){
      screenWidthScale=displayMetrics.widthPixels<displayMetrics.heightPixels ? displayMetrics.widthPixels/640f : displayMetrics.heightPixels/640f;
      PrefUtils.putPref("screenWidthScale",screenWidthScale);
    }else{
      // The fallback 1f is only used if the stored value disappears between the two reads.
      screenWidthScale=PrefUtils.getPref("screenWidthScale",1f);
    }
    if(PrefUtils.getPref("screenHeightScale",-1f)==-1f){
      // The longer side is divided by 960: a long side of 1920 px gives 2.0.
      if(displayMetrics.widthPixels<displayMetrics.heightPixels){
        screenHeightScale=displayMetrics.heightPixels/960f;
      }else{
        screenHeightScale=displayMetrics.widthPixels/960f;
      }
      PrefUtils.putPref("screenHeightScale",screenHeightScale);
    }else{
      screenHeightScale=PrefUtils.getPref("screenHeightScale",1f);
    }
  }
}
