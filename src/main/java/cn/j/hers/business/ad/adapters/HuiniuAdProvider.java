/*
 * Fetches native ads from a remote ad server and reports their impressions and clicks, plugging
 * into NativeAdService through the isAdExpired, toModel, loadAds and getBatchSize overrides.
 * loadAds first asks HttpRequestQueue for the device IP, then builds a parameter map from device,
 * app and locale data and sends it; the JSON reply is parsed into a single HuiniuNativeAd and
 * handed to addAds. All ads it supplies share one expiry clock, lastLoadTime, which is set on each
 * successful parse. Impression and click reporting only log the server's reply.
 */
package cn.j.hers.business.ad.adapters;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.HuiniuNativeAd;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.HttpRequestQueue;
import cn.j.hers.business.request.JsonParamsRequest;
import cn.j.hers.business.request.TextRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class HuiniuAdProvider extends NativeAdService implements NativeAdProvider {

    private String placementId = "YOUR_HUINIU_PID";

    private AdConfig.Area adPosition;

    /**
     * Elapsed-realtime milliseconds of the last successful parse; it stays zero until then, which
     * isCacheExpired treats as not expired.
     */
    private long lastLoadTime;

    public HuiniuAdProvider(Context context, AdManager adManager, AdConfig.Area adPosition) {
        super(context, adManager);
        this.adPosition = adPosition;
    }

    @Override
    public void recordImpression(String data) {
        // The reply is only logged; a failure is logged too and is neither retried nor reported to
        // the caller.
        HttpClient.enqueueRequest(new TextRequest(data, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            public void logResponse(String response) {
                Logger.logInfo(tag, "recordImpression:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo(tag, "recordImpression:error");
            }
        }), this);
    }

    @Override
    public void recordClick(String data) {
        // Same flow as recordImpression, differing only in the log prefix.
        HttpClient.enqueueRequest(new TextRequest(data, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                logResponse(data);
            }

            public void logResponse(String response) {
                Logger.logInfo(tag, "recordClick:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo(tag, "recordClick:error");
            }
        }), this);
    }

    @Override
    protected boolean isAdExpired(Object nativeAd) {
        return isCacheExpired((HuiniuNativeAd) nativeAd);
    }

    @Override
    protected NativeAdModel toModel(Object nativeAd) {
        return bindAd((HuiniuNativeAd) nativeAd);
    }

    /**
     * Ignores its argument: expiry depends only on the provider-wide lastLoadTime, so a fresh load
     * makes every cached ad count as new again. The limit is 2 × 3,600,000 ms, two hours; after a
     * load at elapsed time 1,000,000 ms, ads are expired from 8,200,001 ms on.
     */
    protected boolean isCacheExpired(HuiniuNativeAd nativeAd) {
        long currentTime = SystemClock.elapsedRealtime();
        if (lastLoadTime > 0 && currentTime - lastLoadTime > 2 * 3600000) {
            return true;
        }
        return false;
    }

    /**
     * Fills in the ad in place and returns the same object, so the model handed to callers is the
     * parsed ad itself, always set to the three-image template.
     */
    protected NativeAdModel bindAd(HuiniuNativeAd nativeAd) {
        nativeAd.setService(this);
        nativeAd.setTemplate(NativeAdModel.TEMPLATE_THREE_IMG);
        return nativeAd;
    }

    @Override
    protected void loadAds(final int batchSize) {
        // A load already in progress makes this call a no-op; batchSize is not used, since each
        // reply carries one ad.
        if (isLoading()) return;
        final Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadFailed("onADError");
                // The final argument records the outcome: 0 here and on parse failure, 1 on
                // success.
                AdUtils.logAdRequest("ad_count_hn_", adPosition, getBatchSize(), 0);
            }
        };

        // The request needs the device IP as a parameter, so it is only built once the IP lookup
        // succeeds.
        HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
            @Override
            public void onSuccess(String ip) {
                final String url = "https://ssp.1rtb.com/req_ad";
                JsonParamsRequest request = new JsonParamsRequest(url, buildRequestParams(ip),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                handleResponse(jsonObject);
                            }

                            private void handleResponse(JSONObject jsonObject) {
                                if (jsonObject != null) {
                                    try {
                                        Gson gson = new Gson();
                                        // The whole response object is mapped onto one ad; only
                                        // JsonSyntaxException is caught, so other exceptions
                                        // thrown here do not reach onLoadFailed.
                                        HuiniuNativeAd adData = gson.fromJson(jsonObject.toString(), HuiniuNativeAd.class);
                                        // Stamped before addAds so the new ads start with a fresh
                                        // expiry clock.
                                        lastLoadTime = SystemClock.elapsedRealtime();
                                        addAds(ListUtils.toList(adData));
                                        AdUtils.logAdRequest("ad_count_hn_", adPosition, getBatchSize(), 1);
                                        return;
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }
                                }
                                onLoadFailed("onADError");
                                AdUtils.logAdRequest("ad_count_hn_", adPosition, getBatchSize(), 0);
                            }
                        }, listener);
                HttpClient.enqueueWithRetry(request, 1, this);
            }

            @Override
            public void onFailure() {
                // Unlike the other failure paths, this one does not call logAdRequest.
                onLoadFailed("onADError");
            }
        });
    }

    private HashMap<String, String> buildRequestParams(String remoteIP) {
        HashMap<String, String> map = new HashMap<>();

        map.put("is_mobile", "1");//网络类型：1 手机；0：电脑
        map.put("pid", placementId);//广告位pid
        map.put("type", "api");

        map.put("ad_type", "2");//广告类型：1 PC图片广告；2 手机原生广告
        map.put("ad_w", "300");//广告宽度
        map.put("ad_h", "300");//广告高度
        map.put("app_package", getContext().getPackageName());//包名
        map.put("app_id", "YOUR_HUINIU_APP_ID");//应用id
        map.put("app_name", ScreenUtils.getAppName(getContext()));//应用名称

        map.put("device_imei", ScreenUtils.getImei(getContext()));//设备imei
        map.put("device_adid", ScreenUtils.getAdId(getContext()));//设备广告id
        map.put("device_mac", NetworkUtils.getMacAddress(getContext()));//设备mac地址

        map.put("device_type_os", Build.VERSION.RELEASE);//设备操作系统版本
        map.put("device_brand", Build.BRAND);//设备品牌
        map.put("device_model", Build.MODEL);//设备型号
        //设备宽度
        map.put("device_width", String.valueOf((int) ScreenUtils.getScreenWidth()));
        //设备高度
        map.put("device_height", String.valueOf((int) ScreenUtils.getScreenHeight()));

        // 运营商代码，由运营商序号推出
        int simOrdinal = NetworkUtils.getOperator(getContext()).ordinal();
        String imsi = "";
        if (simOrdinal > 0) {
            // Derived from the operator enum's position: ordinal 1 gives 46000 and ordinal 2 gives
            // 46001, while ordinal 0 leaves the field empty.
            imsi = "4600" + (simOrdinal - 1);
        }
        map.put("device_imsi", imsi);

        int network = NetworkUtils.getNetworkType(getContext()).getCode();
        if (network > 0) {
            // Even codes are reflected around 3 while odd ones pass through unchanged: 2 becomes
            // 4, 4 becomes 2, 6 becomes 0, and 3 stays 3.
            if (network % 2 == 0) {
                network += (3 - network) * 2;
            }
        } else {
            // Zero or negative codes are sent as 5.
            network = 5;
        }
        map.put("device_network", String.valueOf(network));//设备网络类型

        map.put("device_ip", remoteIP);  // 设备IP
        map.put("device_orientation", "0");  //0=竖屏，1=横屏
        // The cast truncates, so a density of 2.75 is sent as 2.
        map.put("device_density", String.valueOf((int) ScreenUtils.getDensity()));//请求时设备的pixel

        map.put("device_ua", ScreenUtils.getUserAgent());//设备请求时的UA

        map.put("device_lan", Locale.getDefault().getLanguage());//设备使用的语言 （ISO-639-1-alpha-2标准
        map.put("device_os", "Android");//设备操作系统 Android/IOS
        map.put("device_geo_lon", PrefUtils.getString("Location_Longitude", ""));//设备请求时的经纬度
        map.put("device_geo_lat", PrefUtils.getString("Location_Latitude", ""));//设备请求时的经纬度

        return map;
    }

    @Override
    protected int getBatchSize() {
        // One ad per load, matching the single object parsed from each reply; this is also the
        // count passed to logAdRequest.
        return 1;
    }
}
