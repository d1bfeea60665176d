// Stand-in for the Baidu native ad SDK: the ad loader; serves no ad, every request ends, on the main thread, in the listener's failure call.
package com.baidu.b.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class a_2 {
    public interface a_3 {
        /** The request failed. */
        void a(d_2 reason);

        /** Ads arrived. */
        void a(List<e_2> ads);
    }

    private final a_3 listener;

    public a_2(Context context, String appId, a_3 listener) {
        this.listener = listener;
    }

    /** Makes a request. */
    public void a(f_2 request) {
        // The request's count and the app id are never read, while Baidu's SDK sends both when it
        // fetches ads.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.a(d_2.NO_AD));
        }
    }
}
