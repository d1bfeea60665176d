/*
 * Builds an ad's click and show report URLs once, at construction, and sends them as Volley text
 * requests when the ad is clicked or shown. Each URL first goes through resolveMacros, which fills
 * the fixed device placeholders, and then through the subclass hooks replaceMacros and finishUrl.
 * The __IP__ placeholder is left until report time. At that point onClick and onShow fetch the IP
 * asynchronously, write it back into the stored URL and call sendReport, which removes any
 * remaining __...__ tokens before sending.
 */
package cn.j.hers.business.ad.action;

import android.text.TextUtils;
import android.view.View;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.HttpRequestQueue;
import cn.j.hers.business.request.TextRequest;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class BaseAdTracker implements AdTracker {
    /**
     * Log tag taken from the runtime subclass's simple name, so reports are logged under the
     * concrete tracker.
     */
    public final String tag = getClass().getSimpleName();

    private int type;
    private BaseAdModel model;
    private String showUrl;
    private String clickUrl;

    public BaseAdTracker(BaseAdModel model, int type, String clickUrl, String showUrl) {
        this.model = model;
        this.type = type;
        // An empty or null URL leaves the field null, which later makes onClick and onShow return
        // false without reporting. Base macros are resolved before processUrl, so the subclass
        // hooks see a URL in which __OS__, __IMEI__, __MAC__ and __MAC1__ are already filled.
        if (!TextUtils.isEmpty(clickUrl)) {
            String macroUrl = resolveMacros(clickUrl);
            this.clickUrl = processUrl(macroUrl);
        }
        if (!TextUtils.isEmpty(showUrl)) {
            String macroUrl = resolveMacros(showUrl);
            this.showUrl = processUrl(macroUrl);
        }
    }

    public BaseAdModel getModel() {
        return model;
    }

    @Override
    public int getType() {
        return type;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }

    /**
     * Replaces each base placeholder in turn. IP has no branch here, so __IP__ survives until
     * report time; for example "x?os=__OS__&ip=__IP__" becomes "x?os=0&ip=__IP__".
     */
    private String resolveMacros(String url) {
        for (AdMacro macro : AdMacro.values()) {
            if (macro == AdMacro.OS) {
                url = url.replace(macro.getPlaceholder(), "0");
            } else if (macro == AdMacro.IMEI) {
                // __IMEI__ is filled with the MD5 of the value returned by ScreenUtils.getOaid.
                url = url.replace(macro.getPlaceholder(),
                    Md5Utils.md5(ScreenUtils.getOaid(JcnBizApplication.getInstance())));
            } else if (macro == AdMacro.MAC) {
                // __MAC__ hashes the MAC address with its colons removed, while __MAC1__ below
                // hashes it with the colons kept, so the two placeholders give different digests
                // for the same address.
                String mac = NetworkUtils.getMacAddress(JcnBizApplication.getInstance()).replaceAll(":", "");
                url = url.replace(macro.getPlaceholder(), Md5Utils.md5(mac));
            } else if (macro == AdMacro.MAC1) {
                url = url.replace(macro.getPlaceholder(),
                    Md5Utils.md5(NetworkUtils.getMacAddress(JcnBizApplication.getInstance())));
            }
        }
        return url;
    }

    /**
     * Removes any leftover __token__ whose body contains none of the characters ( & | , ), so
     * "a=__IP__&b=1" becomes "a=&b=1". The lazy match stops one token from swallowing the next.
     * Null or empty input is returned unchanged.
     */
    protected String stripPlaceholders(String url) {
        return !TextUtils.isEmpty(url) ? url.replaceAll("__[^(&|,)]+?__", "") : url;
    }

    @Override
    public boolean onClick(View view) {
        if (TextUtils.isEmpty(getClickUrl())) {
            return false;
        }
        // When the URL still holds __IP__, the report waits for the asynchronous IP lookup. Both
        // callbacks report, so a failed lookup still sends the URL, with the placeholder stripped
        // to empty.
        if (getClickUrl().contains(AdMacro.IP.getPlaceholder())) {
            requestIp(new HttpRequestQueue.ConfigCallback() {
                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        // The resolved URL is stored back, so a later click reuses it without a
                        // new lookup.
                        setClickUrl(getClickUrl().replace(AdMacro.IP.getPlaceholder(), result));
                    }
                    sendReport(getClickUrl());
                }

                @Override
                public void onFailure() {
                    sendReport(getClickUrl());
                }
            });
        } else {
            sendReport(getClickUrl());
        }
        // The report does not handle the click, so the caller still opens the ad.
        return false;
    }

    @Override
    public boolean onShow(View view) {
        if (TextUtils.isEmpty(getShowUrl())) {
            return false;
        }
        // Same IP handling as onClick, applied to the show URL and stored back for later shows.
        if (getShowUrl().contains(AdMacro.IP.getPlaceholder())) {
            requestIp(new HttpRequestQueue.ConfigCallback() {
                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        setShowUrl(getShowUrl().replace(AdMacro.IP.getPlaceholder(), result));
                    }
                    sendReport(getShowUrl());
                }

                @Override
                public void onFailure() {
                    sendReport(getShowUrl());
                }
            });
        } else {
            sendReport(getShowUrl());
        }
        return false;
    }

    /**
     * Runs the subclass hooks in a fixed order: replaceMacros first, then finishUrl on its result.
     */
    protected String processUrl(String url) {
        return finishUrl(replaceMacros(url));
    }

    protected abstract String replaceMacros(String url);

    protected abstract String finishUrl(String url);

    private void requestIp(HttpRequestQueue.ConfigCallback callback) {
        HttpRequestQueue.getInstance().getIpAsync(callback);
    }

    /**
     * Only URLs accepted by UrlSigner.isHttpUrl are sent; any other URL is dropped without a
     * request. Responses and errors are only logged and never retried.
     */
    private void sendReport(String url) { // 上报：展示、点击也用这个请求
        if (!UrlSigner.isHttpUrl(url)) {
            return;
        }
        url = stripPlaceholders(url);
        // 直接Volley请求
        TextRequest request = new TextRequest(url, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logDebug(tag, "doReport:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug(tag, "doReport:" + "error");
            }
        });
        HttpClient.enqueueRequest(request, this);
    }

    /**
     * Placeholders recognised in report URLs. The first four are filled at construction; IP is
     * filled only when a report is sent.
     */
    public enum AdMacro {
        OS("__OS__"),
        IMEI("__IMEI__"),
        MAC("__MAC__"),
        MAC1("__MAC1__"),
        IP("__IP__");

        private String placeholder;

        AdMacro(String placeholder) {
            this.placeholder = placeholder;
        }

        public String getPlaceholder() {
            return placeholder;
        }
    }
}
