// Stand-in for the APK channel reader (short names): this build carries no channel mark, so the channel is empty and callers use their own default.
package com.e.a.a;

import android.content.Context;

public class a_2 {
    /** The channel written into the installed package; empty when there is none. */
    public static String a(Context context) {
        return "";
    }
}
