// Stand-in for the SenseTime face SDK (short names): its log switch and log calls.
package com.sensetime.stmobile.a;

import android.util.Log;

public class b_2 {
    private static boolean enabled;

    /** Turns the debug log on or off. */
    public static void a(boolean on) {
        enabled = on;
    }

    /** Debug log, formatted. */
    public static void b(String tag, String format, Object... args) {
        if (enabled) Log.d(tag, String.format(format, args));
    }

    /** Error log; always written. */
    public static void d(String tag, String msg) {
        Log.e(tag, msg);
    }
}
