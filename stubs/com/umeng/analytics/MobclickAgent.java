// Stand-in for the Umeng analytics SDK: statistics calls are accepted and nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) { }

    public static void onEvent(Context context, String eventId, String label) { }

    public static void onEvent(Context context, String eventId, Map<String, String> params) { }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) { }

    public static void onResume(Context context) { }

    public static void onPause(Context context) { }

    public static void reportError(Context context, String error) { }

    public static void setDebugMode(boolean debug) { }

    public static void setCatchUncaughtExceptions(boolean enabled) { }
}
