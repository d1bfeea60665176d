/*
 * Fetches native and splash ads from the forum server's /api/fetchAds endpoint and delivers them
 * through the NativeAdService base class and a SplashAd listener. For native loading, one
 * impression per batch slot is posted and the parsed ads go to addAds, with a CPT ad as fallback.
 * For splash, show first uses a valid cached ad from memory or SharedPreferences. Otherwise it
 * arms timeoutTask to deliver a CPT fallback shortly before the container's timeout, then requests
 * a fresh ad, which is delivered at once on a cold start or cached for the next show on a warm
 * start or after a pause. The requesting, paused and listener fields are shared by every path:
 * deliverAd and notifyFail clear requesting and, unless paused, hand one result to the listener,
 * drop the listener and cancel the timer.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.ad.model.ads.UniNativeAd;
import cn.j.hers.business.ad.model.ads.uniad.UniAdRequest;
import cn.j.hers.business.ad.model.ads.uniad.UniAdResponse;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.HttpRequestQueue;
import cn.j.hers.business.request.JsonBodyRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class UniSplashAdService extends NativeAdService implements NativeAdProvider, SplashAd {

    private volatile boolean paused;
    /**
     * Set by show and cleared when a result is delivered, failed, cached or dropped, or by
     * onDestroy; while it is set, further show and preload calls make no new request.
     */
    private boolean requesting;
    /**
     * Set to null after the first onAdLoaded or onAdFailed, so one show call yields at most one
     * result.
     */
    private SplashAd.Listener listener;

    private String placeId;
    private Handler handler = new Handler();
    /**
     * Runs at 95% of the container timeout when no fresh ad has arrived: it delivers the CPT
     * fallback, then calls onDestroy so a later network reply sees paused and is cached instead of
     * shown.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isPaused()) {
                return;
            }
            UniNativeAd model = handlePendingAds();
            if (model != null) {
                deliverAd(model);
                onDestroy();
            }
        }
    };
    /**
     * In-memory copy of the ad stored in preferences; getValidCachedAd fills it from the stored
     * copy when needed.
     */
    private UniAdResponse.UniAd cachedAd;
    private AdConfig.Area scene;

    @Override
    protected boolean isAdExpired(Object o) {
        return isExpired((UniAdResponse.UniAd) o);
    }

    @Override
    protected NativeAdModel toModel(Object o) {
        return toUniNativeAd ((UniAdResponse.UniAd) o);
    }

    public UniSplashAdService(Context context, AdManager adManager, AdConfig.Area x, String placeId) {
        super(context, adManager);
        scene = x;
        this.placeId = placeId;
    }

    protected boolean isExpired(UniAdResponse.UniAd ad) {
        return ad.isExpired();
    }

    @Override
    protected void loadAds(int count) {
        if (isLoading()) return;
        // The string returned by getIpAsync is sent as the token of the ad request.
        HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
            @Override
            public void onSuccess(String gaId) {
                String url = AppConfig.forumUrl + "/api/fetchAds";
                UniAdRequest request = UniAdRequest.build(getContext(), placeId, gaId);
                // One impression per batch slot, each with id 0 and the slot type of the scene;
                // with a batch size of 1 the request carries one impression.
                for (int i = 0; i < getBatchSize(); i++) {
                    UniAdRequest.Imp imp = new UniAdRequest.Imp();
                    imp.setId(0);
                    imp.setSite(AdUtils.getSlotType(scene));
                    request.addImp(imp);
                }
                String json = new Gson().toJson(request);
                JsonBodyRequest req = new JsonBodyRequest(url, null, json, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response == null) {
                            Logger.logError(tag, "onADError:");
                        } else {
                            try {
                                UniAdResponse uniAdResponse = new Gson().fromJson(response.toString(), UniAdResponse.class);
                                // Only errCode 0 with a non-empty ad list counts as success; each
                                // ad gets the current wall-clock time as its creation time before
                                // it is stored.
                                if (uniAdResponse.getErrCode() == 0 && !ListUtils.isEmpty(uniAdResponse.getAds())) {
                                    for (UniAdResponse.UniAd ad : uniAdResponse.getAds()) {
                                        ad.setCreateTime(System.currentTimeMillis());
                                    }
                                    addAds(uniAdResponse.getAds());
                                    AdUtils.logAdCount(placeId, scene, getBatchSize(), uniAdResponse.getAds().size());
                                    return;
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            // A null response, a non-zero errCode, an empty list or malformed JSON
                            // all end here and report a failed load with a count of 0.
                            Logger.logError(tag, "NOADReturn");
                        }
                        onLoadFailed("onADError");
                        AdUtils.logAdCount(placeId, scene, getBatchSize(), 0);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onLoadFailed("onADError");
                        AdUtils.logAdCount(placeId, scene, getBatchSize(), 0);
                    }
                });
                req.setResolveHost(true);
                HttpClient.enqueueWithRetry(req, 1, this);
            }

            @Override
            public void onFailure() {
                onLoadFailed("onADError");
            }
        });
    }

    @Override
    protected NativeAdModel getFallbackAd() {
        // The CPT ad configured for this scene and place id stands in when the network yields
        // nothing.
        CPTAd cptAd = getCptAd(scene, placeId);
        return cptAd != null ? new UniNativeAd(this, cptAd, placeId) : null;
    }

    protected UniNativeAd toUniNativeAd(UniAdResponse.UniAd ad) {
        if (ad != null) {
            return new UniNativeAd(this, ad, placeId);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Besides pausing, clears the request flag and listener and cancels a pending timeout, so
        // nothing more reaches the previous caller.
        paused = true;
        requesting = false;
        listener = null;
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    protected int getBatchSize() {
        return 1;
    }

    @Override
    public void show(Activity activity, ViewGroup container, Listener listener) {
        // paused and listener are updated before the requesting check, so a show call during an
        // active request replaces the listener that will get its result.
        paused = false;
        this.listener = listener;
        if (requesting) return;
        requesting = true;

        // a valid cached ad is shown at once; otherwise a fallback ad is scheduled before the timeout
        boolean isWarmStart;
        int timeout = 0;
        UniAdResponse.UniAd cache = getValidCachedAd();
        if (cache != null) {
            isWarmStart = true;
            deliverAd(toUniNativeAd(cache));
            // The cached ad is consumed: it is cleared from memory and from preferences so it is
            // not shown twice, and the request below runs as a warm start to refill the cache.
            cacheAd(null);
        } else {
            timeout = 2500;
            try {
                // A missing or non-Integer tag throws and is caught, leaving the 2500 ms default.
                timeout = (int)container.getTag(ResourceIds.ViewIds.splash_ad_timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isWarmStart = false;
            // The timer is armed only when a CPT fallback exists and the timeout is positive; with
            // 2500 ms it fires after 2375 ms.
            if (handlePendingAds() != null && timeout > 0) {
                if (handler != null) {
                    handler.postDelayed(timeoutTask, (long)(timeout * 0.95f));
                }
            }
        }
        // Copied into an effectively final local so the anonymous callback can read it.
        boolean finalIsWarmStart = isWarmStart;
        HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
            @Override
            public void onSuccess(String gaId) {
                requestSplashAd(gaId, finalIsWarmStart);
            }

            @Override
            public void onFailure() {
                // Without a token, no request is made and the CPT fallback or a failure settles
                // the show.
                resolveSplashAd(finalIsWarmStart);
            }
        });
    }

    private void requestSplashAd(final String token, final boolean isWarmStart) {
        String url = AppConfig.forumUrl + "/api/fetchAds";
        UniAdRequest request = UniAdRequest.build(getContext(), placeId, token);
        UniAdRequest.Imp imp = new UniAdRequest.Imp();
        imp.setId(0);
        imp.setSite(AdUtils.getSlotType(AdConfig.Area.splash));
        // Splash impressions ask for an 800 by 1200 creative.
        imp.setWidth(800);
        imp.setHeight(1200);
        request.addImp(imp);
        String json = new Gson().toJson(request);
        JsonBodyRequest req = new JsonBodyRequest(url, null, json, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                if (response == null) {
                    Logger.logError(tag, "onADError:");
                } else {
                    try {
                        UniAdResponse uniAdResponse = new Gson().fromJson(response.toString(), UniAdResponse.class);
                        if (uniAdResponse.getErrCode() == 0 && !ListUtils.isEmpty(uniAdResponse.getAds())) {
                            UniAdResponse.UniAd ad = uniAdResponse.getAds().get(0);
                            ad.setCreateTime(System.currentTimeMillis());
                            // On a warm start or when paused, the ad is stored and its image
                            // prefetched for the next show; otherwise it is delivered now and a
                            // second, warm-start request refills the cache.
                            if (isWarmStart || isPaused()) {
                                cacheAd(ad);
                                cacheImage(toUniNativeAd(ad).getMainImgUrl());
                                requesting = false;
                            } else {
                                deliverAd(toUniNativeAd(ad));
                                requestSplashAd(token, true);
                            }
                            AdUtils.logAdCount(placeId, AdConfig.Area.splash, 1, 1);
                            return;
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    Logger.logError(tag, "NOADReturn");
                }
                // Every failed outcome goes through resolveSplashAd, which may still deliver the
                // CPT fallback on a cold start.
                resolveSplashAd(isWarmStart);
                AdUtils.logAdCount(placeId, AdConfig.Area.splash, getBatchSize(), 0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                resolveSplashAd(isWarmStart);
                AdUtils.logAdCount(placeId, AdConfig.Area.splash, getBatchSize(), 0);
            }
        });
        req.setResolveHost(true);
        HttpClient.enqueueWithRetry(req, 1, UniSplashAdService.this);
    }

    private UniNativeAd handlePendingAds() {
        CPTAd ad = getCptAd(AdConfig.Area.splash, placeId);
        return ad != null ? new UniNativeAd(this, ad, placeId) : null;
    }

    /**
     * Four cases: a CPT ad on a warm start or when paused only has its image prefetched; a CPT ad
     * on a cold start is delivered; no CPT ad on a warm start or when paused just ends the
     * request; no CPT ad on a cold start reports failure.
     */
    private void resolveSplashAd(boolean isWarmStart) {
        UniNativeAd ad = handlePendingAds();
        if (ad != null) {
            if (isWarmStart || isPaused()) {
                cacheImage(ad.getMainImgUrl());
                requesting = false;
            } else {
                deliverAd(ad);
            }
        } else if (isWarmStart || isPaused()) {
            requesting = false;
        } else {
            notifyFail();
        }
    }

    /**
     * requesting is cleared even when paused, so a later show can start a new request; the
     * listener and timer are left as they are in that case.
     */
    private void deliverAd(UniNativeAd model) {
        requesting = false;
        if (isPaused()) {
            return;
        }
        if (getListener() != null) {
            getListener().onAdLoaded(model);
            listener = null;
        }
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    private void notifyFail() {
        requesting = false;
        if (isPaused()) {
            return;
        }
        if (getListener() != null) {
            getListener().onAdFailed("onFail");
            listener = null;
        }
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public void preload(Context context) {
        // Does nothing when a valid cached ad exists or a show request is in flight; it does not
        // set requesting, although its failure branch clears it.
        UniAdResponse.UniAd cache = getValidCachedAd();
        if (cache != null) {
            return;
        }
        if (requesting) return;
        HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
            @Override
            public void onSuccess(String gaId) {
                requestSplashAd(gaId, true);
            }

            @Override
            public void onFailure() {
                requesting = false;
            }
        });
    }

    public boolean isPaused() {
        return paused;
    }

    private Listener getListener() {
        return listener;
    }

    /**
     * The in-memory ad is preferred. If it is missing or expired, the prefs copy is adopted only
     * when it has not expired. When neither copy is valid, null is returned.
     */
    private UniAdResponse.UniAd getValidCachedAd() {
        if (cachedAd != null && !cachedAd.isExpired()) return cachedAd;
        UniAdResponse.UniAd ad = loadCachedAd();
        if (ad != null && !ad.isExpired()) {
            cachedAd = ad;
            return cachedAd;
        }
        return null;
    }

    private void cacheAd(UniAdResponse.UniAd ad) {
        cachedAd = ad;
        // Clearing stores an empty string, which loadCachedAd reads as no cached ad.
        String json = ad == null ? "" : new Gson().toJson(ad);
        saveCache(json);
    }

    private UniAdResponse.UniAd loadCachedAd() {
        SharedPreferences prefs = getPrefs();
        String json = prefs.getString("splash_ad_cache", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                UniAdResponse.UniAd ad = new Gson().fromJson(json, UniAdResponse.UniAd.class);
                // A stored value that fails to parse is logged and treated as no cached ad.
                if (ad != null) {
                    return ad;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void saveCache(String json) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("splash_ad_cache", json);
        // commit writes synchronously, so the stored copy is in place when saveCache returns.
        editor.commit();
    }

    private SharedPreferences getPrefs() {
        // The application's shared preferences, not the activity's, hold the cache, so it survives
        // across show calls and instances.
        return JcnBizApplication.getInstance().getSharedPreferences("ad_cache_pref", Context.MODE_PRIVATE);
    }
}
