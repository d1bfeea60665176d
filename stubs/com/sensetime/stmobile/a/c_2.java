// Stand-in for the SenseTime face SDK (short names): the licence check. No licence can be verified here, so it always refuses.
package com.sensetime.stmobile.a;

import android.content.Context;

public class c_2 {
    /** Whether the installed licence allows use of the SDK. */
    public static boolean a(Context context) {
        return false;
    }
}
