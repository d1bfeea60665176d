// Stand-in for the Baidu splash ad SDK: serves no ad; the listener hears the failure on the main thread.
package com.baidu.mobads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class e_2 {
    public e_2(Activity activity, ViewGroup container, f_2 listener, String adPlaceId, boolean canClick) {
        // Nothing is ever put in the container; the SDK shows its splash ad there.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.a("no ad"));
        }
    }
}
