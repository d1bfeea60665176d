// Stand-in for the DroidPlugin log helper: writes to the platform log.
package com.morgoo.helper;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
