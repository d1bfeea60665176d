/*
 * Shared base for ad items: it keeps the item's slot key, an optional tracker and the click
 * callback, and turns show and click events into statistics, tracker reports and energy requests.
 * The ad slot is always derived from the key through AdUtils.parseSlot, so setKey must run before
 * onExpose, onClick or getAdSeat can give a meaningful area. Subclasses supply the type, title and
 * click url, register a tracker with report urls, and can call handleClickThrough to route a click
 * to a web view or an external scheme through the stored callback.
 */
package cn.j.hers.business.ad.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.action.AdTracker;
import cn.j.hers.business.ad.action.DefaultAdTracker;
import cn.j.hers.business.ad.model.ads.DeepLink;
import cn.j.hers.business.ad.model.ads.UniNativeAd;
import cn.j.hers.business.presenter.my.EnergyPresenter;
import cn.j.hers.business.util.UrlSigner;

public abstract class BaseAdModel implements AdModel {
    protected static final String MACRO_PARAM_TS = "__TS__";

    /**
     * Starts at -1 until setKey runs.
     */
    private long key = -1;
    private AdTracker adTracker;
    private AdClickCallback adClickListener;
    /**
     * Transient, so it is not serialized and reads back as false after deserialization.
     */
    private transient boolean isExposed;

    @Override
    public long getKey() {
        return key;
    }

    @Override
    public void setKey(long key) {
        this.key = key;
    }

    /**
     * This replaces any tracker registered earlier, and until it is called, tracking calls do
     * nothing. Callers pass the report flag, the show (pv) report url and the click report url.
     */
    protected void registerTracker(int flag, String showUrl, String clickUrl) {
        adTracker = new DefaultAdTracker(this, flag, clickUrl, showUrl);
    }

    @Override
    public void setExposed(boolean exposed) {
        this.isExposed = exposed;
    }

    @Override
    public boolean isExposed() {
        return this.isExposed;
    }

    /**
     * Returns 0 when no tracker is registered, otherwise the tracker's own type.
     */
    protected int getTrackFlag() {
        return adTracker == null ? 0 : adTracker.getType();
    }

    /**
     * Delegates to the tracker and returns its answer, or false when none is registered.
     */
    protected boolean onClickTracking(View adView) {
        if (adTracker != null) {
            return adTracker.onClick(adView);
        }

        return false;
    }

    public AdModel.AdClickCallback getAdClickCallback() {
        return adClickListener;
    }

    public void setAdClickCallback(AdClickCallback callback) {
        this.adClickListener = callback;
    }

    @Override
    public View getAdView() {
        return null;
    }

    @Override
    public boolean isApp() {
        return false;
    }

    public AdConfig.Area getAdSeat() {
        return AdUtils.parseSlot(key);
    }

    @Override
    public void onExpose(View adContainer) {
        // Splash slots log a splash view event, and UniNativeAd instances log an "imp" stat. Every
        // other ad logs a show event named by getUmengNativeEvent, which is null for common or
        // unlisted types. The tracker's show report runs after the statistics, and only when a
        // tracker is registered.
        AdConfig.Area adSeat = AdUtils.parseSlot(key);
        if (adSeat == AdConfig.Area.splash) {
            AdUtils.logSplashEvent("_view", getType());
        } else {
            if (this instanceof UniNativeAd) {
                AdUtils.logAdStats(adSeat, getType(), "imp");
            } else {
                AdUtils.logAdShow(adSeat, getUmengNativeEvent(getType()));
            }
        }

        if (adTracker != null) {
            adTracker.onShow(adContainer);
        }
    }

    @Override
    public void onClick(View adContainer, AdClickCallback callback) {
        // The callback is stored before logging, so handleClickThrough and getAdClickCallback use
        // the one passed here.
        this.adClickListener = callback;
        AdConfig.Area adSeat = AdUtils.parseSlot(key);
        if (adSeat == AdConfig.Area.splash) {
            AdUtils.logSplashEvent("_click", getType());
        } else {
            if (this instanceof UniNativeAd) {
                AdUtils.logAdStats(adSeat, getType(), "clk");
            } else {
                AdUtils.logAdClick(adSeat, getUmengNativeEvent(getType()));
            }
        }

        //发送广告能量
        String energyType = getType();
        if (AdModel.TYPE_HERS.equals(energyType) || AdModel.TYPE_COMMON.equals(energyType)) {
            energyType = "self";
        }

        // The slot's index is read directly, so parseSlot must return a non-null area for this
        // key.
        new EnergyPresenter().generateEnergy(0, 0, adSeat.getIndex(), energyType);
    }

    /**
     * Does nothing when the click url is null or empty, or when no callback is set. A url that
     * UrlSigner treats as http opens a web view with the title and the given deep link. Any other
     * url is passed to openScheme.
     */
    protected void handleClickThrough(View adContainer, DeepLink deepLink) {
        String clickUrl = getClickUrl();
        if (TextUtils.isEmpty(clickUrl)) {
            return;
        }

        if (UrlSigner.isHttpUrl(clickUrl)) {
            if (adClickListener != null) {
                adClickListener.openWebView(adContainer, getTitle(), clickUrl, deepLink, getAdSeat());
            }
        } else if (adClickListener != null) {
            adClickListener.openScheme(adContainer, clickUrl, getAdSeat());
        }
    }

    /**
     * Swaps every __TS__ in the url for the current time in milliseconds, so a url ending in
     * t=__TS__ ends in t= followed by that number. A null url throws NullPointerException from
     * String.replace.
     */
    protected String replaceMacroTs(String sourceUrl) {
        return replaceMacro(sourceUrl, MACRO_PARAM_TS, String.valueOf(System.currentTimeMillis()));
    }

    protected String replaceMacro(String sourceUrl, String macro, String value) {
        return sourceUrl.replace(macro, value);
    }

    @Override
    public boolean isExposeDelay() {
        return false;
    }

    public void destroy() {
    }

    /**
     * Lower-cases the type before matching, so GDT and gdt both give GDT_AD. Empty input, common
     * and any unlisted type give null.
     */
    private String getUmengNativeEvent(String adType) {
        if (TextUtils.isEmpty(adType)) {
            return null;
        }
        String event = null;
        switch (adType.toLowerCase()) {
            case TYPE_TOU_TIAO:
                event = "CSJ_AD";
                break;
            case TYPE_GDT:
                event = "GDT_AD";
                break;
            case TYPE_GDT_R:
                event = "GDT_R_AD";
                break;
            case TYPE_BAIDU:
                event = "BD_AD";
                break;
            case TYPE_WYYD:
                event = "YD_AD";
                break;
            case TYPE_SHUNFEI:
                event = "SF_AD";
                break;
            case TYPE_TAOBAO:
                event = "TB_AD";
                break;
            case TYPE_DONGFENG:
                event = "DF_AD";
                break;
            case TYPE_JD:
                event = "JD_AD";
                break;
            case TYPE_HUINIU:
                event = "HN_AD";
                break;
            case TYPE_LIEBAO:
                event = "LB_AD";
                break;
            case TYPE_ACELINK:
                event = "ACE_AD";
                break;
            case TYPE_HERS:
                event = "JCN_AD";
                break;
            case TYPE_INMOBI:
                event = "INMOBI_AD";
                break;
            case TYPE_DONGFENG_F:
                event = "DF_F_AD";
                break;

            case TYPE_COMMON:
            default:
                break;
        }

        return event;
    }

    @Override
    public String getTypeName() {
        Context context = JcnBizApplication.getContext();
        String type = getType();
        String name = "";
        if (context != null && !TextUtils.isEmpty(type)) {
            switch (type.toLowerCase()) {
                case TYPE_GDT:
                case TYPE_GDT_R:
                    name = context.getString(ResourceIds.StringIds.ad_tencent);
                    break;
                case TYPE_BAIDU:
                    name = context.getString(ResourceIds.StringIds.ad_baidu);
                    break;
                case TYPE_WYYD:
                    name = context.getString(ResourceIds.StringIds.ad_wyyd);
                    break;

                case TYPE_LIEBAO:
                    name = context.getString(ResourceIds.StringIds.ad_liebao);
                    break;
                case TYPE_SHUNFEI:
                    name = context.getString(ResourceIds.StringIds.ad_ad);
                    break;
                case TYPE_TAOBAO:
                    name = context.getString(ResourceIds.StringIds.ad_taobao);
                    break;
                case TYPE_DONGFENG:
                    name = context.getString(ResourceIds.StringIds.ad_dongfeng);
                    break;
                case TYPE_JD:
                    name = context.getString(ResourceIds.StringIds.ad_jd);
                    break;
                case TYPE_HUINIU:
                    name = context.getString(ResourceIds.StringIds.ad_huiniu);
                    break;
                case TYPE_ACELINK:
                    name = context.getString(ResourceIds.StringIds.ad_acelink);
                    break;
                case TYPE_INMOBI:
                    name = context.getString(ResourceIds.StringIds.ad_inmobi);
                    break;
                //自营 通用 使用通用名称
                case TYPE_HERS:
                case TYPE_COMMON:
                    name = context.getString(ResourceIds.StringIds.ad_ad);
                    break;
                case TYPE_TOU_TIAO:
                    name = context.getString(ResourceIds.StringIds.ad_toutiao);
                    break;
                default:
                    name = context.getString(ResourceIds.StringIds.ad_ad);
                    break;
            }
        }
        return name;
    }
}
