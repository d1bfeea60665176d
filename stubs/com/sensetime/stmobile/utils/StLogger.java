// Stand-in for the SenseTime face SDK: its log, formatted with String.format and written to the platform log.
package com.sensetime.stmobile.utils;

import android.util.Log;

public class StLogger {
    public static void log(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }
}
