/*
 * Loads native ads for one ad area through a bid request to a remote ad endpoint, and reports
 * impressions and clicks back. A load first looks up the device IP. buildRequest then assembles
 * app, device and network details, loadAds adds one slot entry per requested ad, and JdAdRequest
 * sends the result. Returned ads go to addAds and are wrapped in JdNativeAd by bindAd. A shared
 * last-load time decides when cached ads expire, and a configured CPT ad is offered as the
 * fallback ad.
 */
package cn.j.hers.business.ad.adapters;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.j.guang.library.net.IpUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.net.JdAdRequest;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.ad.model.ads.JdNativeAd;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.HttpRequestQueue;
import cn.j.hers.business.request.TextRequest;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

public class JdAdProvider extends NativeAdService implements NativeAdProvider {
    /**
     * The log tag for every message from this provider.
     */
    public static final String TAG = "g";

    /**
     * Passed to every slot entry that loadAds builds.
     */
    private String placementId = "YOUR_JD_SLOT_ID";

    /**
     * Selects the fallback CPT ad and keys the request-count logs.
     */
    private AdConfig.Area adPosition;
    /**
     * elapsedRealtime of the last reply that returned ads. It stays 0 until then, which keeps
     * every ad unexpired.
     */
    private long lastLoadTime;

    public JdAdProvider(Context context, AdManager adManager, AdConfig.Area adPosition) {
        super(context, adManager);
        this.adPosition = adPosition;
    }

    /**
     * The data string is requested as the URL; the reply and any error are only logged under TAG.
     */
    @Override
    public void recordImpression(String data) {
        HttpClient.enqueueRequest(new TextRequest(data, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            public void logResponse(String response) {
                Logger.logInfo(TAG, "recordImpression:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo(TAG, "recordImpression:error");
            }
        }), this);
    }

    /**
     * Works like recordImpression, with its log lines tagged recordClick.
     */
    @Override
    public void recordClick(String data) {
        HttpClient.enqueueRequest(new TextRequest(data, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            public void logResponse(String response) {
                Logger.logInfo(TAG, "recordClick:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo(TAG, "recordClick:error");
            }
        }), this);
    }

    /**
     * Casts to the type in which the reply's ads arrive; any other object throws
     * ClassCastException.
     */
    @Override
    protected boolean isAdExpired(Object nativeAd) {
        return isCacheExpired((com.d.a.a.a.a_2.c_2.a_3) nativeAd);
    }

    @Override
    protected NativeAdModel toModel(Object nativeAd) {
        return bindAd((com.d.a.a.a.a_2.c_2.a_3) nativeAd);
    }

    /**
     * Ignores the ad: all cached ads expire together once more than 3600000 ms (one hour) has
     * passed since the last reply with ads. For example, a load at elapsed time 500,000 ms expires
     * after 4,100,000.
     */
    protected boolean isCacheExpired(com.d.a.a.a.a_2.c_2.a_3 nativeAd) {
        long currentTime = SystemClock.elapsedRealtime();
        if (lastLoadTime > 0 && currentTime - lastLoadTime > 1 * 3600000) {
            return true;
        }
        return false;
    }

    /**
     * Supplies a fallback ad by wrapping the CPT ad configured for this area and this provider's
     * channel. It returns null when none is configured.
     */
    @Override
    protected NativeAdModel getFallbackAd() {
        CPTAd cptAd = getCptAd(adPosition, AdConfig.Channel.jingdong.name());
        if (cptAd != null) {
            return new JdNativeAd(this, cptAd);
        }
        return null;
    }

    /**
     * Wraps the raw ad instead of returning it, so callers always get a JdNativeAd bound to this
     * service, the same wrapper type used for CPT fallbacks.
     */
    protected NativeAdModel bindAd(com.d.a.a.a.a_2.c_2.a_3 nativeAd) {
        return new JdNativeAd(this, nativeAd);
    }

    @Override
    protected void loadAds(final int batchSize) {
        // Returns without sending a request while the inherited loading state is set.
        if (isLoading()) return;
        // Handles network errors: prints the stack trace, fails the load and logs a count of 0.
        final Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                onLoadFailed("onADError");

                AdUtils.logAdRequest("ad_count_jd_", adPosition, getBatchSize(), 0);
            }
        };

        // buildRequest needs the IP, so everything is built inside the success callback. A failed
        // lookup fails the load without logging a count.
        HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
            @Override
            public void onSuccess(String ip) {
                com.d.a.a.a.a_2.a_3.c_2 requestBuilder = buildRequest(ip);

                // One slot template, built once and reused by every slot entry added below.
                com.d.a.a.a.a_2.a_3.d_2.b_2 slotBuilder = com.d.a.a.a.a_2.a_3.d_2.b_2.f()
                        //        设置标题
                        .a(com.d.a.a.a.a_2.e_2.TITLE)
                        //        设置描述
                        .a(com.d.a.a.a.a_2.e_2.DESC)
                        //        设置Icon
                        .a(com.d.a.a.a.a_2.e_2.ICON)
                        //        设置大图
                        .a(com.d.a.a.a.a_2.e_2.IMGS)
                        //        设置落地页
                        .a(com.d.a.a.a.a_2.e_2.CLICK_URL)
                        .a(10)
                        .b(35)
                        .e(3)
                        .c(300)
                        .d(300)
                        .e();

                // one slot per requested ad
                for (int i = 0; i < batchSize; i++) {
                    requestBuilder.a(com.d.a.a.a.a_2.a_3.d_2.m()
                            .a("YOUR_JD_PID")
                            .b(placementId)
                            .c("990x554")
                            .a(206)
                            .a(slotBuilder)
                            .e());
                }

                // The builder is finalized only after all slot entries are added, so the request
                // carries batchSize entries. With the size of 1 returned below, that is a single
                // entry.
                com.d.a.a.a.a_2.a_3 bidRequest = requestBuilder
                        .e();
                JdAdRequest request = new JdAdRequest("http://adx.jd.com/ssp/common", bidRequest,
                        new Response.Listener<com.d.a.a.a.a_2.c_2>() {
                            @Override
                            public void onResponse(com.d.a.a.a.a_2.c_2 jdResponse) {
                                handleResponse(jdResponse);
                            }

                            // A reply succeeds only when it is non-null and i() is positive. In
                            // that case the load time is stamped, h() goes to addAds, and i() is
                            // logged as the count. Null and zero-count replies log a warning, fail
                            // the load and log 0.
                            private void handleResponse(com.d.a.a.a.a_2.c_2 jdResponse) {
                                if (jdResponse != null) {
                                    if (jdResponse.i() > 0) {
                                        lastLoadTime = SystemClock.elapsedRealtime();
                                        addAds(jdResponse.h());
                                        AdUtils.logAdRequest("ad_count_jd_", adPosition, getBatchSize(), jdResponse.i());
                                        return;
                                    } else {
                                        Logger.logWarn(TAG, "NOADReturn");
                                    }
                                } else {
                                    Logger.logWarn(TAG, "onADError:");
                                }
                                onLoadFailed("onADError");
                                AdUtils.logAdRequest("ad_count_jd_", adPosition, getBatchSize(), 0);
                            }
                        }, listener);
                HttpClient.enqueueWithRetry(request, 1, this);
            }

            @Override
            public void onFailure() {
                onLoadFailed("onADError");
            }
        });
    }

    /**
     * Fills the request builder with device, app and locale details. The caller still adds the
     * slots and finalizes it.
     */
    private com.d.a.a.a.a_2.a_3.c_2 buildRequest(String remoteIP) {
        // Screen size is truncated to ints and also sent as a height-by-width string, so a 1080 by
        // 1920 portrait screen gives "1920x1080". Coordinates not saved in preferences are sent as
        // empty strings.
        com.d.a.a.a.a_2.a_3.a_4.b_2.a_5 deviceBuilder = com.d.a.a.a.a_2.a_3.a_4.b_2.G()
                .c("android")
                .a("android")
                .b(Build.VERSION.RELEASE)
                .d(Build.BRAND)
                .e(Build.HARDWARE)
                .c(NetworkUtils.getNetworkType(getContext()).getCode())
                .b(NetworkUtils.getOperator(getContext()).getCode())
                .l(NetworkUtils.getMacAddress(getContext()))
                .k(ScreenUtils.getImei(getContext()))
                .m(ScreenUtils.getAdId(getContext()))
                .a(1).e((int) ScreenUtils.getScreenWidth())
                .d((int) ScreenUtils.getScreenHeight())
                .f((int) ScreenUtils.getScreenHeight() + "x" + (int) ScreenUtils.getScreenWidth())
                .g(PrefUtils.getString("Location_Longitude", ""))
                .h(PrefUtils.getString("Location_Latitude", ""));
        // the address goes to one of two device fields depending on its form
        if (!TextUtils.isEmpty(remoteIP)) {
            // An empty or null address sets neither field, but it is still passed whole to the
            // request below.
            if (IpUtils.isValidIpv6(remoteIP)) {
                deviceBuilder.j(remoteIP);
            } else {
                deviceBuilder.i(remoteIP);
            }
        }
        com.d.a.a.a.a_2.a_3.a_4.b_2 device = deviceBuilder
                .e();

        com.d.a.a.a.a_2.a_3.a_4 appInfo = com.d.a.a.a.a_2.a_3.a_4.g()
                .a(ScreenUtils.getAppName(getContext()))
                .b(getContext().getPackageName())
                .a(device)
                .e();

        // Fields are set on the builder returned here. The time comes from DateFormatUtil in
        // milliseconds, and the IP is set again on the request itself, even when empty.
        com.d.a.a.a.a_2.a_3.c_2 bidRequest = com.d.a.a.a.a_2.a_3.v();
        bidRequest.a(1);
        bidRequest.b("YOUR_JD_APP_ID");
        bidRequest.a(DateFormatUtil.getCurrentMillis());

        bidRequest.d(ScreenUtils.getUserAgent());

        bidRequest.e(Locale.getDefault().getLanguage());
        bidRequest.a(appInfo);
        bidRequest.c(remoteIP);
        bidRequest.b(101201);
        bidRequest.c(100801);
        return bidRequest;
    }

    /**
     * One ad per request, so loadAds adds a single slot entry. The same value is logged as the
     * requested count.
     */
    @Override
    protected int getBatchSize() {
        return 1;
    }
}
