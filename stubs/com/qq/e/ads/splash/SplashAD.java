// Stand-in for the Tencent GDT ad SDK: a splash ad request; it serves no ad, so the listener hears onNoAD on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public SplashAD(Activity activity, ViewGroup container, String posId, SplashADListener listener, int fetchDelay) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(AdError.noFill()));
        }
    }
}
