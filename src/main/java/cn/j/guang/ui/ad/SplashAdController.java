/*
 * Shows a splash ad in a SplashNativeAdView while racing it against a 2500 ms timeout. show()
 * makes the view visible, tags the container with the timeout, asks AdManager's splash proxy to
 * show the ad, and then starts a background TimeoutThread. The ad callback cancels that thread on
 * load, skip or failure, and it forwards events to the listener. If the thread reaches 2500 ms, it
 * destroys the ad and posts onError(0) to the main thread. release() destroys the ad, cancels the
 * thread and clears the activity, view and listener, so later callbacks find null and do nothing.
 */
package cn.j.guang.ui.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.view.ad.SplashNativeAdView;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.model.SplashAdModel;

/**
 * 开屏广告控制器
 */

public class SplashAdController {

    public final String tag = getClass().getSimpleName();

    private Handler mainHandler;
    private SplashNativeAdView adView;
    private SplashNativeAdView.SplashAdListener listener;
    private SplashAd adManager;
    private Activity activity;
    private TimeoutThread timeoutThread;
    /**
     * Load, skip and failure stop the timeout; shown, clicked and closed only forward to the
     * listener, and closed is reported as a skip.
     */
    private SplashAd.Listener adCallback = new SplashAd.Listener() {
        @Override
        public void onAdLoaded(SplashAdModel adModel) {
            cancelTimeout();
            if (adView != null) {
                adView.bindAd(adModel);
            }
        }

        @Override
        public void onAdSkipped() {
            cancelTimeout();
            if (listener != null) {
                listener.onSkip();
            }
        }

        @Override
        public void onAdFailed(String errMsg) {
            cancelTimeout();
            if (listener != null) {
                // This reports code 0, the same code the timeout sends, and errMsg is not passed
                // on.
                listener.onError(0);
            }
        }

        @Override
        public void onAdShown() {
            if (listener != null) {
                listener.onShow(adView);
            }
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onAdClick(adView);
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onSkip();
            }
        }
    };

    public SplashAdController(Activity activity, SplashNativeAdView adView, SplashNativeAdView.SplashAdListener listener) {
        // The handler is bound to the main looper so the timeout's listener call runs on the UI
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.activity = activity;
        this.adView = adView;
        this.listener = listener;
        adManager = AdManager.getInstance().getSplashProxy();
        // One thread is created per controller, and a Thread starts only once, so a second call to
        // show() throws IllegalThreadStateException.
        timeoutThread = new TimeoutThread();
    }

    public void show() {
        adView.setVisibility(View.VISIBLE);
        // The tag value 2500 matches the limit in TimeoutThread.
        adView.getSplashContainer().setTag(R.id.splash_ad_timeout, 2500);
        adManager.show(activity, adView.getSplashContainer(), adCallback);
        // The thread starts after adManager.show, so a callback that fires during show sets
        // cancelled first, and run() then returns at its first check.
        startTimeout();
    }

    public void release() {
        adManager.onDestroy();
        timeoutThread.cancel();
        activity = null;
        adView = null;
        listener = null;
    }

    //自定义广告超时
    private class TimeoutThread extends Thread {

        /**
         * The field is volatile so the loop sees a cancel() call made from the main thread.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
            // interrupt wakes the 100 ms sleep, and the empty catch lets the loop re-check
            // cancelled at once.
            interrupt();
        }

        @Override
        public void run() {
            super.run();
            long startTime = SystemClock.elapsedRealtime();
            long timeOut = 2500L;
            //休眠直到超时
            while (SystemClock.elapsedRealtime() - startTime < timeOut) {
                if (cancelled) {
                    return;
                }
                Logger.log(tag, "splash ad loading...");
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                }
            }

            //广告超时
            Logger.log(tag, "splash ad timeout.");
            // The ad is destroyed on this background thread; only the listener call is posted to
            // the main thread.
            adManager.onDestroy();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is null after release(), so a timeout that runs late reports
                    // nothing.
                    if (listener != null) {
                        listener.onError(0);
                    }
                }
            });
        }
    }

    private void startTimeout() {
        timeoutThread.start();
    }

    private void cancelTimeout() {
        if (timeoutThread != null) {
            timeoutThread.cancel();
        }
    }
}
