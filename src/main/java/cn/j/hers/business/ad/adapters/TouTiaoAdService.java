/*
 * Supplies feed ads and a splash ad from the TTAdSdk ad network to the NativeAdService base class
 * and the SplashAd listener. The constructor builds one feed AdSlot, using the post-content code
 * id for the postcontent area and the feed code id for any other area. The overridden hooks
 * loadAds, isAdExpired and toModel feed the base class: feedAdListener passes each non-empty batch
 * to addAds and stamps lastLoadTime, and that timestamp decides expiry for the whole batch. show
 * starts at most one splash request until onDestroy clears splashDone, and the paused flag set by
 * onDestroy makes a late splash result be dropped.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdException;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.TouTiaoNativeAd;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.obrovel.business.service.ActivityStackManager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import java.util.List;

public class TouTiaoAdService extends NativeAdService implements NativeAdProvider, SplashAd {

    public static final String TAG = "k";

    /**
     * Code id for the full-screen splash slot, used only when loadSplashAd builds its own AdSlot.
     */
    private final String splashCodeId = "YOUR_SPLASH_CODE_ID";
    private final String feedCodeId = "YOUR_FEED_CODE_ID";
    private final String postCodeId = "YOUR_POST_CODE_ID";
    private TTAdNative adNative;
    private final AdSlot adSlot;
    private AdConfig.Area scene;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so a batch counts as stale one hour after it loaded.
     */
    private final int cacheExpireMs = 60 * 60 * 1000;
    /**
     * True while a feed request is in flight, so loadAds starts at most one request at a time;
     * both listener callbacks clear it.
     */
    private volatile boolean loadingFeed;
    /**
     * Elapsed-realtime stamp of the last non-empty feed batch; it stays 0 until the first success,
     * and isExpired treats 0 as never expired.
     */
    private long lastLoadTime;

    /**
     * Set when a splash request starts and kept after it finishes, so repeated show calls do
     * nothing until onDestroy resets it.
     */
    private boolean splashDone;
    private volatile boolean paused;

    @Override
    protected boolean isAdExpired(Object o) {
        // The base class passes back only objects this service gave to addAds, so the cast to
        // TTFeedAd holds.
        return isExpired((TTFeedAd) o);
    }

    @Override
    protected NativeAdModel toModel(Object o) {
        return wrapFeedAd((TTFeedAd)o);
    }

    public TouTiaoAdService(Context context, AdManager adManager, AdConfig.Area areaType) {
        super(context, adManager);
        scene = areaType;
        adNative = TTAdSdk.getAdManager().createAdNative(context);

        String codeId = areaType == AdConfig.Area.postcontent ? postCodeId : feedCodeId;
        SimpleConfig simpleConfig = ConfigManager.getInstance().getConfig("STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK");
        boolean requiredDoubleCheck = false;
        // Only the exact value "1" turns on the download double check; a missing config, an empty
        // value or any other value leaves the download type at 0.
        if (simpleConfig != null && !TextUtils.isEmpty(simpleConfig.value) && simpleConfig.value.equals("1")) {
            requiredDoubleCheck = true;
        }
        // The ad count of 3 matches getBatchSize, so the logged requested count equals what the
        // slot asks for.
        adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(690, 388)
                .setAdCount(3)
                .setDownloadType(requiredDoubleCheck ? 1 : 0)
                .setSplashButtonType(2)
                .build();
    }

    protected boolean isExpired(TTFeedAd ad) {
        // Age is measured from the batch load, not from the ad itself; with lastLoadTime 10,000
        // and now 3,700,000, delta is 3,690,000 > 3,600,000, so the ad is expired.
        long delta = SystemClock.elapsedRealtime() - lastLoadTime;
        return (lastLoadTime > 0 && delta > cacheExpireMs);
    }

    @Override
    protected void loadAds(int count) {
        if (getContext() == null) {
            throw new AdException("context of NativeAdService is null.");
        }
        // A call made while loading is dropped, not queued; the caller gets the ads from the
        // request already in flight.
        if (!loadingFeed) {
            Logger.logDebug(TAG, "loadNativeAds");
            loadingFeed = true;
            adNative.loadFeedAd(adSlot, feedAdListener);
        } else {
            Logger.logDebug(TAG, "Loading");
        }
    }

    private TTAdNative.FeedAdListener feedAdListener = new TTAdNative.FeedAdListener() {
        @Override
        public void onFeedAdLoad(List<TTFeedAd> nativeAdDataLis) {
            // Only a non-empty list refreshes lastLoadTime, so an empty reply does not extend the
            // age of ads already held.
            if (nativeAdDataLis.size() > 0) {
                lastLoadTime = SystemClock.elapsedRealtime();
                AdUtils.logAdRequest("ad_count_csj_", scene, getBatchSize(), nativeAdDataLis.size());
                addAds(nativeAdDataLis);
            } else {
                AdUtils.logAdRequest("ad_count_csj_", scene, getBatchSize(), 0);
            }
            // Cleared after either branch so that the next loadAds can issue a new request.
            loadingFeed = false;
        }

        @Override
        public void onError(int code, String message) {
            Logger.logDebug(TAG, "广告加载失败。");
            loadingFeed = false;
            AdUtils.logAdRequest("ad_count_csj_", scene, getBatchSize(), 0);
        }
    };

    protected NativeAdModel wrapFeedAd(TTFeedAd ad) {
        return new TouTiaoNativeAd(ad);
    }

    @Override
    public void onDestroy() {
        // Marks the service paused so that a splash ad arriving later is not shown, and clears
        // splashDone so the next show can request again.
        paused = true;
        splashDone = false;
    }

    @Override
    protected int getBatchSize() {
        return 3;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void show(Activity activity, ViewGroup container, Listener listener) {
        // Clears paused before the guard, so a show after onDestroy lets a new splash result
        // through.
        paused = false;
        if (!splashDone) {
            splashDone = true;
            loadSplashAd(activity, container, listener);
        }
    }

    private void loadSplashAd(final Context context, final ViewGroup adContainer, final Listener listener) {
        // The accepted image is the full screen width by the screen height minus 100 dp.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(splashCodeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize((int)ScreenUtils.getScreenWidth(), (int)(ScreenUtils.getScreenHeight() - ActivityUtils.dip2px(context, 100f))).build();
        int timeout = 2500;
        try {
            // A missing tag unboxes null and throws, and a tag of another type fails the cast;
            // both are caught and leave the 2500 ms default.
            timeout = (int) adContainer.getTag(ResourceIds.ViewIds.splash_ad_timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {

            @MainThread
            @Override
            public void onError(int code, String message) {
                Logger.logInfo(TAG, message);
                splashDone = true;
                if (listener != null) {
                    listener.onAdFailed(message);
                }
                AdUtils.logAdRequest("ad_count_csj_", AdConfig.Area.splash, 1, 0);
            }

            @MainThread
            @Override
            public void onTimeout() {
                splashDone = true;
                if (listener != null) {
                    listener.onAdFailed("");
                }
                AdUtils.logAdRequest("ad_count_csj_", AdConfig.Area.splash, 1, 0);
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Logger.logInfo(TAG, "开屏广告请求成功");
                splashDone = true;
                // A null ad or a paused service shows nothing and never calls the listener.
                if (null == ad) {
                    return;
                }
                if (isPaused()) {
                    return;
                }
                AdUtils.logAdRequest("ad_count_csj_", AdConfig.Area.splash, 1, 1);
                View view = ad.getSplashView();
                // Old children are removed so the splash view is the only content of the
                // container.
                adContainer.removeAllViews();
                adContainer.addView(view);
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Logger.logInfo(TAG, "onAdClicked = " + type);
                        if (listener != null) {
                            listener.onAdClicked();
                            listener.onAdSkipped();
                            // Clicks whose interaction type is not 4 set clicked, so the next
                            // onAdShow reports onAdClosed instead of counting a new view.
                            if (ad.getInteractionType() != 4) {
                                clicked = true;
                            }
                        }
                        AdUtils.logSplashEvent("_click", "toutiao");
                    }

                    private boolean clicked;

                    @Override
                    public void onAdShow(View view, int type) {
                        Logger.logInfo(TAG, "onAdShow =" + clicked);
                        // The first show reports skipped and logs a view; a show after a click of
                        // that kind reports closed.
                        if (clicked) {
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        } else {
                            if (listener != null) {
                                listener.onAdSkipped();
                            }
                            AdUtils.logSplashEvent("_view", "toutiao");
                        }

                    }

                    @Override
                    public void onAdSkip() {
                        Logger.logInfo(TAG, "onAdSkip");
                        if (listener != null) {
                            listener.onAdClosed();
                        }
                        AdUtils.logSplashEvent("_skip", "toutiao");
                    }

                    @Override
                    public void onAdTimeOver() {
                        Logger.logInfo(TAG, "onAdTimeOver");
                        if (listener != null) {
                            // When the countdown ends with the app in the background, the listener
                            // gets onAdShown instead of onAdClosed.
                            if (ActivityStackManager.getInstance().isInBackground()) {
                                listener.onAdShown();
                            } else {
                                listener.onAdClosed();
                            }
                        }
                    }
                });
            }
        },
        // request timeout slightly below the container's configured timeout
        (int)(timeout * 0.95));
    }

    /**
     * Does nothing: splash ads are only requested from show.
     */
    @Override
    public void preload(Context context) {

    }
}
