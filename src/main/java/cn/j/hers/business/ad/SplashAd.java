/*
 * Contract for a splash ad: preload it with a context, show it in an activity's container while a
 * Listener hears of load, failure, display, click, close and skip, then release it through
 * onDestroy.
 */
package cn.j.hers.business.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import cn.j.hers.business.ad.model.SplashAdModel;

public interface SplashAd {

    void preload(Context context);

    void show(Activity activity, ViewGroup container, Listener listener);

    void onDestroy();

    interface Listener {

        void onAdLoaded(SplashAdModel token);

        void onAdFailed(String error);

        void onAdShown();

        void onAdClicked();

        void onAdClosed();

        void onAdSkipped();

    }

}
