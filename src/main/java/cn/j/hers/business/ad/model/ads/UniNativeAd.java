/*
 * Wraps either a CPTAd or a UniAd response item as a native and splash ad, copying title,
 * description, images, icon and click URL into fields at construction. For UniAd items, the link
 * type decides the click URL and whether the ad counts as an app, and the deep link is read from
 * the link. Impression and click URLs go to the UniSplashAdService, with the timestamp macro
 * filled only for UniAd URLs. Clicks then pass through onClickTracking and the base class
 * click-through with the stored deep link.
 */
package cn.j.hers.business.ad.model.ads;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.SplashAdModel;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.adapters.UniSplashAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.ads.uniad.UniAdResponse;
import cn.j.hers.business.util.UrlSigner;

import java.util.ArrayList;
import java.util.List;

public class UniNativeAd extends BaseAdModel implements NativeAdModel, SplashAdModel {

    private UniAdResponse.UniAd ad;
    private long showMillis;
    private UniAdResponse.UniAd.Link link;
    private UniSplashAdService adService;
    private List<String> imgUrls = new ArrayList<>();
    private String adChannel;
    private String title;
    private String desc;
    private String clickUrl;
    private String iconUrl;
    private DeepLink deepLink;
    private CPTAd cptAd;
    /**
     * Set to true only by a UniAd link of type 1; CPT ads and UniAds without a link keep false.
     */
    private boolean isApp;

    public UniNativeAd(UniSplashAdService adService, CPTAd cptAd, String adChannel) {
        this.adService = adService;
        this.cptAd = cptAd;
        this.adChannel = adChannel;
        // A positive CPT duration wins; zero or a negative value falls back to the configured
        // splash duration.
        showMillis = this.cptAd.getShowMillis() > 0 ? this.cptAd.getShowMillis() : AdManager.getInstance().getConfig().getSplashShowMillis();
        title = this.cptAd.getTitle();
        desc = this.cptAd.getDesc();
        imgUrls.addAll(this.cptAd.getImgUrls());
        iconUrl = this.cptAd.getIconUrl();
        clickUrl = this.cptAd.getClickUrl();
        // The extra report tracker is registered only for a positive report flag.
        if (cptAd.getReportFlag() > 0) {
            registerTracker(cptAd.getReportFlag(), cptAd.getReportPvUrl(), cptAd.getReportClkUrl());
        }

    }

    /**
     * The adChannel argument is overwritten by the response's own channel, which getType then
     * returns.
     */
    public UniNativeAd(UniSplashAdService adService, UniAdResponse.UniAd ad, String adChannel) {
        this.adService = adService;
        this.adChannel = adChannel;
        this.ad = ad;
        title = ad.getTitle();
        desc = ad.getDesc();
        imgUrls = ad.getImgs();
        iconUrl = ad.getIcon();
        this.adChannel = ad.getChannel();
        showMillis = AdManager.getInstance().getConfig().getSplashShowMillis();
        link = ad.getLink();
        // Without a link, the ad keeps a null click URL and deep link, and isApp stays false.
        if (link == null) {
            return;
        }

        deepLink = link.getDeepLink();
        int clickType = link.getType();
        String uri = link.getUri();
        isApp = this.link.getType() == 1;
        // Type 1 appends the signed common parameters to the URI. Type 3 uses the deep link's web
        // URL, or an empty string when there is no deep link. Any other type uses the URI
        // unchanged.
        if (isApp()) {
            clickUrl = UrlSigner.appendCommonParams(uri);
        } else if (clickType == 3) {
            clickUrl = deepLink != null ? deepLink.webUrl : "";
        } else {
            clickUrl = uri;
        }
    }

    @Override
    public long getShowMillis() {
        return showMillis;
    }


    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public List<String> getImgUrls() {
        return imgUrls;
    }

    @Override
    public List<String> getTextIcons() {
        if (TextUtils.isEmpty(getDesc())) {
            return null;
        }

        long key = getKey();
        if (AdUtils.parseSlot(key) == AdConfig.Area.postcontent) {
            return ListUtils.asList(FileUtils.getDrawableUri(ResourceIds.DrawableIds.ltj_tzxq_gg));
        }

        if (isApp()) {
            return ListUtils.asList(FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon));
        }

        return null;
    }

    @Override
    public int getTemplate() {
        // Exactly one image selects the one-image template; any other count selects three.
        return getImgUrls().size() == 1 ? TEMPLATE_ONE_IMG : TEMPLATE_THREE_IMG;
    }

    @Override
    public String getType() {
        return adChannel;
    }

    @Override
    public String getTypeName() {
        // UniAd items show their channel description; CPT ads fall back to the base name.
        return ad != null ? ad.getChannelDesc() : super.getTypeName();
    }

    @Override
    public String getClickUrl() {
        // The stored URL keeps its macro, so the timestamp is substituted again on every call.
        return replaceMacroTs(clickUrl);
    }

    @Override
    public boolean isApp() {
        return isApp;
    }

    @Override
    public String getMainImgUrl() {
        // Returns an empty string, not null, when there are no images.
        return !ListUtils.isEmpty(getImgUrls()) ? getImgUrls().get(0) : "";
    }

    @Override
    public int getBizType() {
        return 0;
    }


    @Override
    public void onSkip(View adView) {
        AdUtils.logSplashEvent("_skip", getType());
    }

    @Override
    public Bitmap getDrawable() {
        return null;
    }

    @Override
    public void onExpose(View adView) {
        super.onExpose(adView);
        // CPT impression URLs are sent unchanged; UniAd URLs get their timestamp macro filled
        // first.
        if (cptAd != null) {
            if (!ListUtils.isEmpty(cptAd.getImpressionTrackingUrls())) {
                for (String url : cptAd.getImpressionTrackingUrls()) {
                    adService.recordImpression(url);
                }
            }
        } else if (ad != null && !ListUtils.isEmpty(ad.getImpTrackingUrls())) {
            for (String url : ad.getImpTrackingUrls()) {
                adService.recordImpression(replaceMacroTs(url));
            }
        }
    }

    @Override
    public void onClick(View adView, AdModel.AdClickCallback adClickCallback) {
        super.onClick(adView, adClickCallback);
        if (cptAd != null) {
            if (!ListUtils.isEmpty(cptAd.getClickTrackingUrls())) {
                for (String url : cptAd.getClickTrackingUrls()) {
                    adService.recordClick(url);
                }
            }
            // Tracking is sent before this check. CPT ads pass a null deep link, because only the
            // UniAd constructor sets one.
            if (onClickTracking(adView))
                return;
            handleClickThrough(adView, deepLink);

        } else if (ad != null) {
            if (!ListUtils.isEmpty(ad.getClkTrackingUrls())) {
                for (String url : ad.getClkTrackingUrls()) {
                    adService.recordClick(replaceMacroTs(url));
                }
            }

            if (onClickTracking(adView))
                return;

            handleClickThrough(adView, deepLink);
        }
    }

    @Override
    public String getVideoUrl() {
        return null;
    }
}
