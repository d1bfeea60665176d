// Stand-in for the Hyphenate (Easemob) IM SDK: its debug log, written to the platform log.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
