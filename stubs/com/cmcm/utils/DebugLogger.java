// Stand-in for the Cheetah Mobile (cmcm) SDK utilities: debug logging, off.
package com.cmcm.utils;

import android.util.Log;

public class DebugLogger {
    public static final boolean DEBUG = false;
    public static boolean isDebug = DEBUG;
    public static boolean enabled = DEBUG;

    public static void log(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }
}
