// Stand-in for the Cheetah Mobile (cmcm) ad SDK: the native ad list loader; it serves no ad, every load ends, on the main thread, in adFailedToLoad.
package com.cmcm.adsdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class NativeAdListManager {
    /** Code for "no ad to fill this request". */
    public static final int ERROR_NO_FILL = 10002;

    private final INativeAdListListener listener;
    private final List<a_2> ads = new ArrayList<>();

    public NativeAdListManager(Context context, String posId, INativeAdListListener listener) {
        this.listener = listener;
    }

    public void loadAds(int count) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.adFailedToLoad(ERROR_NO_FILL));
        }
    }

    public List<a_2> getAdList() {
        return ads;
    }
}
