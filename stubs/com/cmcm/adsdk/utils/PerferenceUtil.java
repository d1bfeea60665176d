// Stand-in for the Cheetah Mobile (cmcm) ad SDK: small int settings kept in the SDK's own SharedPreferences (nothing kept before CMAdManager.applicationInit).
package com.cmcm.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.adsdk.CMAdManager;

public class PerferenceUtil {
    private static SharedPreferences prefs() {
        Context context = CMAdManager.getContext();
        return context == null ? null : context.getSharedPreferences("cmadsdk_pref", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences p = prefs();
        return p == null ? defValue : p.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putInt(key, value).apply();
        }
    }
}
