/*
 * Serves both feed-style native ads and splash ads from the app's own forum server. Native ads are
 * fetched as a JSON list sized by the ad area, tagged with the server they came from, and handed
 * to addAds. Exposure and click reports are then sent per ad, through URLs built by JcnNativeAd.
 * Splash ads come first from a CPT ad configured for the splash area, then from SplashCache, then
 * from a network request. The caller's listener is told once, then dropped. Boolean flags keep
 * native loads, exposure reports and splash fetches from overlapping.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.login.SplashCache;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.ad.model.ads.JcnNativeAd;
import cn.j.hers.business.ad.model.ads.JcnSplashAd;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.TextRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class JcnAdProvider extends NativeAdService implements NativeAdProvider, SplashAd {

    /**
     * Chooses the batch size and the ad id in the ads URL, and keys the request-count logs.
     */
    private AdConfig.Area adPosition;
    /**
     * Set while a native list request is in flight and cleared by both response callbacks, so
     * loadAds calls in between are dropped.
     */
    private boolean requesting;

    /**
     * Only JcnNativeAd objects may reach this method; any other object throws ClassCastException.
     */
    @Override
    protected NativeAdModel toModel(Object nativeAd) {
        return bindAd((JcnNativeAd) nativeAd);
    }

    public JcnAdProvider(Context context, AdManager adManager, AdConfig.Area adPosition) {
        super(context, adManager);
        this.adPosition = adPosition;
    }

    /**
     * Guards recordExposure so that only one exposure report per provider runs at a time, across
     * all ads.
     */
    private boolean impressing;

    /**
     * Reports that an ad was shown until the server confirms it. A call is ignored while another
     * report is pending or once the ad is marked exposed. A missing session string is sent as
     * empty.
     */
    public synchronized void recordExposure(final JcnNativeAd ad, int region, int adId) {
        if (impressing) {
            return;
        }
        impressing = true;
        if (ad.isExposed()) {
            impressing = false;
            return;
        }

        String data = ad.adSessionData == null ? "" : ad.adSessionData;
        final String url = JcnNativeAd.buildImpressionUrl(ad.environment, region, adId, data);
        TextRequest request = new TextRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            public void logResponse(String response) {
                // Only a reply that reads ok once quotes are stripped, such as "ok" in quotes,
                // marks the ad exposed. Any other reply leaves it unmarked, so a later call
                // reports again. The guard is released either way.
                if (!TextUtils.isEmpty(response) && "ok".equals(response.replace("\"", ""))) {
                    ad.setExposed(true);
                }
                impressing = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                impressing = false;
            }
        });
        HttpClient.enqueueWithRetry(request, 1, this);
    }

    /**
     * Unlike exposures, clicks are not deduplicated: each call sends a report.
     */
    public synchronized void recordClick(final JcnNativeAd ad, int region, int adId) {
        String data = ad.adSessionData == null ? "" : ad.adSessionData;
        final String url = JcnNativeAd.buildClickUrl(ad.environment, region, adId, data);
        // the click report's result is ignored
        TextRequest request = new TextRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            public void logResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        HttpClient.enqueueWithRetry(request, 1, this);
    }

    /**
     * The value chosen per area is also the requested count logged with each load result.
     */
    @Override
    protected int getBatchSize() {
        if (adPosition == AdConfig.Area.homescreen) {
            return 1;
        } else if (adPosition == AdConfig.Area.postrecomm) {
            return 2;
        } else if (adPosition == AdConfig.Area.postcontent) {
            return 2;
        } else if (adPosition == AdConfig.Area.stream) {
            return 3;
        } else if (adPosition == AdConfig.Area.streamfixed) {
            return 1;
        }
        return super.getBatchSize();
    }

    /**
     * Synchronized so the check and set of requesting happen as one step. A second call before the
     * reply arrives is dropped, not queued.
     */
    @Override
    public synchronized void loadAds(int batchSize) {
        if (requesting) return;
        requesting = true;
        startLoad(batchSize);
    }

    protected NativeAdModel bindAd(JcnNativeAd nativeAd) {
        nativeAd.setJcnAdService(this);
        return nativeAd;
    }

    private void startLoad(int batchSize) {
        // This server base is stored on each ad as its environment, and later exposure and click
        // URLs are built from it.
        final String adsUrl = AppConfig.forumUrl;

        // The ad id is the upper bits of the area's offset: an offset of 196613 (0x30005) shifted
        // right by 16 gives 3. With no area it stays 1.
        int adId = 1;
        if (adPosition != null) {
            adId = ((int) adPosition.getOffset()) >> 16;
        }

        final String url = JcnNativeAd.buildAdsUrl(adsUrl, adId, batchSize);

        TextRequest request = new TextRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            // requesting is cleared after parsing, whether or not parsing produced ads.
            public void logResponse(String response) {
                parseAds(adsUrl, response);

                requesting = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                AdUtils.logAdRequest("ad_count_jcn_", adPosition, getBatchSize(), 0);
            }
        });
        HttpClient.enqueueWithRetry(request, 1, this);
    }

    /**
     * An empty body, a body Gson cannot map, or a null list (Gson returns null for the text
     * "null") ends in the catch or the final line. These paths only log a count of 0; they do not
     * call onLoadFailed.
     */
    private void parseAds(String environment, String data) {
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            try {
                ArrayList<JcnNativeAd> arrayList = gson.fromJson(data, new TypeToken<List<JcnNativeAd>>() {
                }.getType());
                for (JcnNativeAd ad : arrayList) {
                    ad.environment = environment;
                }

                addAds(arrayList);

                AdUtils.logAdRequest("ad_count_jcn_", adPosition, getBatchSize(), arrayList.size());
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AdUtils.logAdRequest("ad_count_jcn_", adPosition, getBatchSize(), 0);
    }


    /**
     * Set while a splash ad is being fetched, for either preload or show. It is cleared when a
     * result is delivered or the request fails.
     */
    private boolean splashLoading;
    /**
     * The listener from the latest show call. It is cleared after receiving one result, so it is
     * never called twice.
     */
    private SplashAd.Listener splashListener;

    /**
     * Drops the listener so a reply arriving later notifies no one, and clears the loading flag so
     * a later show can start a new fetch.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        splashLoading = false;
        splashListener = null;
    }

    private volatile boolean cancelled;

    private SplashAd.Listener getSplashListener() {
        return splashListener;
    }

    /**
     * Fetches a splash ad ahead of time only when the cache holds none or an expired one, and no
     * fetch is already running.
     */
    @Override
    public void preload(Context context) {
        JcnSplashAd splashAd = SplashCache.getInstance().loadSplashAd();
        if (splashAd != null && !splashAd.isExpired()) {
            return;
        }
        if (splashLoading) return;
        splashLoading = true;
        requestSplash(true);
    }

    /**
     * The listener is stored before the loading check. If a preload is still in flight, its result
     * reaches this listener through onSplashReady.
     */
    @Override
    public void show(Activity activity, ViewGroup adContainer, Listener listener) {
        cancelled = false;

        this.splashListener = listener;

        if (splashLoading) {
            return;
        }

        splashLoading = true;
        // A CPT ad configured for the splash area on the self channel wins over both the cache and
        // the network.
        CPTAd cptAd = getCptAd(AdConfig.Area.splash, AdConfig.Channel.self.name());
        JcnSplashAd splashAd = null;
        if (cptAd != null) {
            splashAd = new JcnSplashAd(this, cptAd);
        }

        if (splashAd != null) {
            onSplashReady(splashAd);
        } else {
            splashAd = SplashCache.getInstance().loadSplashAd();
            if (splashAd != null && !splashAd.isExpired()) {
                onSplashReady(splashAd);
            } else {
                requestSplash(false);
            }
        }
    }


    /**
     * A valid reply is cached, and a preload also caches its main image. Both then go through
     * onSplashReady, so a listener set by show during a preload gets the fetched ad. A null or
     * expired reply is handled like an error.
     */
    private void requestSplash(final boolean preload) {
        HttpClient.getObject(JcnSplashAd.buildSplashAdUrl(), JcnSplashAd.class, new Response.Listener<JcnSplashAd>() {
            @Override
            public void onResponse(JcnSplashAd ad) {
                if (ad == null || ad.isExpired()) {
                    splashLoading = false;

                    if (getSplashListener() != null) {
                        getSplashListener().onAdFailed("onFail");
                        splashListener = null;
                    }
                } else {
                    JcnSplashAd.cacheAd(ad, false);
                    if (preload) {
                        cacheImage(ad.getMainImgUrl());
                        onSplashReady(ad);
                    } else {
                        onSplashReady(ad);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                splashLoading = false;
                if (getSplashListener() != null) {
                    getSplashListener().onAdFailed("onFail");
                    splashListener = null;
                }
            }
        }, this);
    }

    /**
     * The single exit for a ready splash ad: it clears the loading flag and hands the ad to the
     * pending listener, if there is one, exactly once.
     */
    private void onSplashReady(JcnSplashAd ad) {
        splashLoading = false;
        if (getSplashListener() != null) {
            getSplashListener().onAdLoaded(ad);
            splashListener = null;
        }
    }
}
