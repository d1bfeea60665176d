/*
 * Adapts one ad from the Shunfei response into the app's native ad model, exposing its title,
 * text, icon and images and always asking for the three-image template. Exposure and click are
 * each reported in two passes. The first pass uses the shared action URLs with an action code
 * filled in. The second uses the event's own exposure or click URL list. Every URL goes to the
 * loader's impression or click recorder after its macros are filled, and once the click reports
 * are handed off, the base class click-through takes over.
 */
package cn.j.hers.business.ad.model.ads;

import android.text.TextUtils;
import android.view.View;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.adapters.ShunfeiNativeAdLoader;
import cn.j.hers.business.ad.model.ads.shunfei.Response;
import cn.j.hers.business.util.UrlSigner;

import java.util.ArrayList;
import java.util.List;

public class ShunfeiNativeAd extends BaseAdModel implements NativeAdModel {
    /**
     * These three macro tokens are replaced inside tracking and click URLs before sending.
     * {action} takes 5 on exposure and 6 on click, {time} takes the current millis at the moment
     * of substitution, and {play_time} is always 0.
     */
    private static final String MACRO_ACTION = "{action}";
    private static final String MACRO_TIME = "{time}";
    private static final String MACRO_PLAY_TIME = "{play_time}";
    private Response.Ad ad;
    private List<String> imgUrls = new ArrayList<>();
    private List<String> actionUrls = new ArrayList<>();
    private String clickUrl;
    private ShunfeiNativeAdLoader service;

    /**
     * Only the first entry of the response's click URL list is kept for click-through, and it is
     * null when that list is empty. The image and action lists come from the response object and
     * replace the empty lists from the field initializers.
     */
    public ShunfeiNativeAd(Response.Ad ad, ShunfeiNativeAdLoader service) {
        this.ad = ad;
        this.service = service;
        imgUrls = ad.getImgs();
        actionUrls = ad.getAction_url();
        clickUrl = !ListUtils.isEmpty(ad.getClick_url()) ? ad.getClick_url().get(0) : null;
    }

    @Override
    public String getTitle() {
        return ad.getTitle();
    }

    @Override
    public String getDesc() {
        return ad.getDesc();
    }

    @Override
    public String getIconUrl() {
        return ad.getIcon();
    }

    @Override
    public List<String> getImgUrls() {
        return imgUrls;
    }


    @Override
    public List<String> getTextIcons() {
        // There are three distinct results: null when there is no description, the download icon
        // for app-type ads, and an empty list for any other ad.
        if (!TextUtils.isEmpty(getDesc())) {
            return isApp() ? (ListUtils.asList(FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon))) : new ArrayList<String>();
        } else return null;
    }

    @Override
    public int getTemplate() {
        return TEMPLATE_THREE_IMG;
    }

    @Override
    public String getClickUrl() {
        // The timestamp-substituted URL is written back into the field. Only the returned value of
        // an app-type ad gets the signed common parameters appended; the field never holds that
        // appended form.
        clickUrl = replaceMacro(clickUrl, MACRO_TIME, String.valueOf(DateFormatUtil.getCurrentMillis()));
        return isApp() ? UrlSigner.appendCommonParams(clickUrl) : clickUrl;
    }

    @Override
    public boolean isApp() {
        // Click type 1 marks an app ad, which selects the signed click URL and the download text
        // icon.
        return ad.getClick_type() == 1;
    }

    @Override
    public String getType() {
        return "shunfei";
    }

    @Override
    public void onExpose(View adView) {
        super.onExpose(adView);
        //1.行为上报
        if (!ListUtils.isEmpty(actionUrls)) {
            // Each action URL is substituted into a loop-local copy, so the stored list keeps its
            // macros and a later click can still fill {action} with 6.
            for (String actionUrl : actionUrls) {
                actionUrl = replaceMacro(actionUrl, MACRO_ACTION, String.valueOf(5));
                actionUrl = replaceMacro(actionUrl, MACRO_TIME, String.valueOf(DateFormatUtil.getCurrentMillis()));
                actionUrl = replaceMacro(actionUrl, MACRO_PLAY_TIME, String.valueOf(0));
                service.recordImpression(actionUrl);
            }
        }
        //2.曝光上报
        if (!ListUtils.isEmpty(ad.getExposure())) {
            for (String exposureUrl : ad.getExposure()) {
                exposureUrl = replaceMacro(exposureUrl, MACRO_TIME, String.valueOf(DateFormatUtil.getCurrentMillis()));
                service.recordImpression(exposureUrl);
            }
        }
    }

    @Override
    public void onClick(View adView, AdModel.AdClickCallback adClickCallback) {
        super.onClick(adView, adClickCallback);
        //1.行为上报
        if (!ListUtils.isEmpty(actionUrls)) {
            for (String actionUrl : actionUrls) {
                actionUrl = replaceMacro(actionUrl, MACRO_ACTION, String.valueOf(6));
                actionUrl = replaceMacro(actionUrl, MACRO_TIME, String.valueOf(DateFormatUtil.getCurrentMillis()));
                actionUrl = replaceMacro(actionUrl, MACRO_PLAY_TIME, String.valueOf(0));
                service.recordClick(actionUrl);
            }
        }
        //2.点击上报
        if (!ListUtils.isEmpty(ad.getClick())) {
            for (String clickUrl : ad.getClick()) {
                clickUrl = replaceMacro(clickUrl, MACRO_TIME, String.valueOf(DateFormatUtil.getCurrentMillis()));
                service.recordClick(clickUrl);
            }
        }
        //3.产生点击跳转
        handleClickThrough(adView, null);
    }
}
