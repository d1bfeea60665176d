/*
 * Carries one ad report request: its target url, an optional User-Agent, a delay, and the
 * placeholder strings to swap for device identifiers before the url is requested. Callers build
 * the request from getRequestHeaders and getTargetUrl; the other members are plain accessors.
 */
package cn.j.hers.business.ad.model;

import android.text.TextUtils;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AdReportInfo implements Serializable {

    private long id; // 广告id
    private String url;
    private String userAgent;
    private long delayMs;
    private String imeiPlaceholder; // imei占位符
    private String idfaPlaceholder; // idfa占位符
    private String macPlaceholder; // mac占位符

    /**
     * Builds a fresh map on each call. The map is empty when no User-Agent is set, and otherwise
     * holds just that one header.
     */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }

        return headers;
    }

    /**
     * A null or empty url gives an empty string. Each non-empty placeholder is replaced at every
     * occurrence, imei first and mac second. The result is written back into url, so later calls
     * and getUrl see the substituted value and no longer find the placeholder.
     */
    public String getTargetUrl() {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (!TextUtils.isEmpty(imeiPlaceholder)) {
            url = url.replace(imeiPlaceholder, ScreenUtils.getImei(JcnBizApplication.getContext()));
        }

        if (!TextUtils.isEmpty(macPlaceholder)) {
            url = url.replace(macPlaceholder, NetworkUtils.getMacAddress(JcnBizApplication.getContext()));
        }

        return url;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public long getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    public String getImeiPlaceholder() {
        return imeiPlaceholder;
    }

    public void setImeiPlaceholder(String imeiPlaceholder) {
        this.imeiPlaceholder = imeiPlaceholder;
    }

    public String getIdfaPlaceholder() {
        return idfaPlaceholder;
    }

    public void setIdfaPlaceholder(String idfaPlaceholder) {
        this.idfaPlaceholder = idfaPlaceholder;
    }

    public String getMacPlaceholder() {
        return macPlaceholder;
    }

    public void setMacPlaceholder(String macPlaceholder) {
        this.macPlaceholder = macPlaceholder;
    }
}
