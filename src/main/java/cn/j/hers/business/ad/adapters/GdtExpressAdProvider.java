/*
 * Supplies GDT template (express) ad views for an area. Each load builds a new NativeExpressAD
 * against the main or top activity and applies the same download-confirmation config as
 * GdtAdProvider. It always asks for three ads, and its listener adds them to the inherited pool or
 * reports failure through onLoadFailed. Render, click and close callbacks look up the GdtNativeAd
 * stored on each view under tag_native_ad. They then notify that model or publish AdRenderEvents
 * keyed by its key on the EventBus, so other code can react to one specific ad.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.channel.AdConfig.Area;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.GdtNativeAd;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.obrovel.business.service.ActivityStackManager;
import cn.j.hers.business.util.EventBus;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class GdtExpressAdProvider extends NativeAdService implements NativeAdProvider {
    public static final String TAG = "d";
    private Area adType;

    public GdtExpressAdProvider(Context context, AdManager adManager, Area type) {
        super(context, adManager);
        this.adType = type;
    }

    @Override
    public Context getContext() {
        Activity activity = ActivityStackManager.getInstance().getMainActivity();
        return activity == null ? ActivityStackManager.getInstance().getTopActivity() : activity;
    }

    @Override
    protected void loadAds(int count) {
        // Skips the request while the inherited isLoading reports a load in progress; this class
        // keeps no loading flag of its own.
        if (isLoading()) {
            return;
        }
        SimpleConfig config = ConfigManager.getInstance().getConfig("STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK");
        // Only the exact value "1" turns on download confirmation; this is re-read on every load,
        // so config changes apply to the next request.
        boolean needDoubleCheck = config != null && !TextUtils.isEmpty(config.value) && config.value.equals("1");
        ADSize adSize = new ADSize(-1, -2);
        NativeExpressAD ad = new NativeExpressAD(getContext(), adSize, "YOUR_GDT_EXPRESS_POS_ID", expressListener);
        ad.setDownAPPConfirmPolicy(needDoubleCheck ? DownAPPConfirmPolicy.Default : DownAPPConfirmPolicy.NOConfirm);
        // always requests a fixed batch of three, whatever count is asked for
        ad.loadAD(3);
    }

    @Override
    protected int getBatchSize() {
        // Matches the fixed request of three and is used as the requested count in logging.
        return 3;
    }

    private NativeExpressAD.NativeExpressADListener expressListener = new NativeExpressAD.NativeExpressADListener() {

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            // Here an empty list is treated as a failure and reported through onLoadFailed,
            // whereas GdtAdProvider only logs it.
            if (list.size() > 0) {
                addAds(list);
                AdUtils.logAdRequest("ad_count_gdtr_", adType, getBatchSize(), list.size());
            } else {
                onLoadFailed("onADError");
                AdUtils.logAdRequest("ad_count_gdtr_", adType, getBatchSize(), 0);
                Logger.logVerbose(TAG, "NOADReturn");
            }
        }

        @Override
        public void onRenderSuccess(NativeExpressADView view) {
            // Views with no model stored under the tag are ignored.
            final GdtNativeAd adModel = (GdtNativeAd) view.getTag(ResourceIds.ViewIds.tag_native_ad);
            if (adModel != null) {
                // The Handler binds to the calling thread's looper, and the success event is
                // posted 300 ms after the render callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.post(new AdRenderEvents.AdRenderSuccessEvent(adModel.getKey()));
                    }
                }, 300);
            }
        }

        @Override
        public void onRenderFail(NativeExpressADView view) {
            GdtNativeAd adModel = (GdtNativeAd) view.getTag(ResourceIds.ViewIds.tag_native_ad);
            if (adModel != null) {
                EventBus.post(new AdRenderEvents.AdRenderFailEvent(adModel.getKey()));
            }
        }

        @Override
        public void onADExposure(NativeExpressADView view) {
        }

        @Override
        public void onADClicked(NativeExpressADView view) {
            final GdtNativeAd adModel = (GdtNativeAd) view.getTag(ResourceIds.ViewIds.tag_native_ad);
            if (adModel != null) {
                // Forwards the click to the model with a null second argument, as the Baidu splash
                // does.
                adModel.onClick(view, null);
            }
        }

        @Override
        public void onADClosed(NativeExpressADView view) {
            final GdtNativeAd adModel = (GdtNativeAd) view.getTag(ResourceIds.ViewIds.tag_native_ad);
            if(adModel!=null){
                // The model is notified before the close event is published.
                adModel.onADClosed();
                EventBus.post(new AdRenderEvents.AdClosedEvent(adModel.getKey()));
            }
        }

        @Override
        public void onADLeftApplication(NativeExpressADView view) {
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView view) {
        }

        @Override
        public void onADCloseOverlay(NativeExpressADView view) {
        }

        @Override
        public void onNoAD(AdError error) {
            // Unlike the empty-list path, this failure is not logged through logAdRequest.
            onLoadFailed("onADError");
        }
    };

    @Override
    protected NativeAdModel toModel(Object ad) {
        return createExpressAd((NativeExpressADView) ad);
    }

    protected NativeAdModel createExpressAd(NativeExpressADView omidAd) {
        // Wraps the view itself; GdtNativeAd also has a constructor taking NativeUnifiedADData,
        // used by GdtAdProvider.
        return new GdtNativeAd(omidAd);
    }
}
