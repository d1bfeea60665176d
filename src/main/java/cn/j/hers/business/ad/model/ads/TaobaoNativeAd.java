/*
 * Wraps either a catalog Entry or a CPTAd as a native and splash ad. Each constructor dereferences
 * its source, so exactly one of ad and cptAd is set, and onExpose and onClick test cptAd first to
 * pick the matching tracking URLs. Text, icon, image and click URL fields are filled once at
 * construction and read by the getters, with getTitle using a different fallback chain for the
 * splash seat. Impression and click URLs go to the TanxNativeAdLoader. After the click reports,
 * onClickTracking may end the click; otherwise the base class click-through runs, with a Taobao
 * deep link only for Entry ads.
 */
package cn.j.hers.business.ad.model.ads;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import app.catalog.Catalog.Response.Slot.Entry;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.SplashAdModel;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.adapters.TanxNativeAdLoader;
import cn.j.hers.business.ad.channel.AdConfig;

import java.util.ArrayList;
import java.util.List;

public class TaobaoNativeAd extends BaseAdModel implements NativeAdModel, SplashAdModel {
    private Entry ad;
    private long showMillis;
    private TanxNativeAdLoader taobaoAdService;
    private List<String> imgUrls = new ArrayList<>();
    private AdConfig.Channel adChannel;
    private String title;
    private String short_title;
    private String ad_words;
    private String desc;
    private String iconUrl;

    private CPTAd cptAd;
    private String clickUrl;
    /**
     * Supplied from outside through setDrawable; getDrawable returns null until it is set.
     */
    private Bitmap adPic;

    public TaobaoNativeAd(TanxNativeAdLoader taobaoAdService, Entry ad, AdConfig.Channel adChannel) {
        this.taobaoAdService = taobaoAdService;
        this.ad = ad;
        this.adChannel = adChannel;
        // Entry ads always use the configured splash duration.
        showMillis = AdManager.getInstance().getConfig().getSplashShowMillis();
        Entry.Info info = ad.getInfo();
        if (info != null) {
            List<Entry.Info.Tag> tagList = info.getTagsList();
            if (tagList != null) {
                // Images go into fixed slots by tag name, so the list order is img_url, img_url2,
                // img_url3 whatever order the tags arrive in. A repeated tag name overwrites the
                // earlier value, and unknown names are ignored.
                String[] imgUrls = new String[3];
                for (Entry.Info.Tag tag : tagList) {
                    String tagName = tag.getName();
                    String tagValue = tag.getValue();
                    if ("title".equals(tagName)) {
                        title = tagValue;
                    } else if ("short_title".equals(tagName)) {
                        short_title = tagValue;
                    } else if ("ad_words".equals(tagName)) {
                        ad_words = tagValue;
                    } else if ("description".equals(tagName)) {
                        desc = tagValue;
                    } else if ("img_sm".equals(tagName)) {
                        iconUrl = tagValue;
                    } else if ("img_url".equals(tagName)) {
                        imgUrls[0] = tagValue;
                    } else if ("img_url2".equals(tagName)) {
                        imgUrls[1] = tagValue;
                    } else if ("img_url3".equals(tagName)) {
                        imgUrls[2] = tagValue;
                    }

                }
                // Empty slots are skipped. For example, tags img_url3 and img_url alone give a
                // two-item list in the order img_url, img_url3, which getTemplate treats as
                // three-image.
                for (String s : imgUrls) {
                    if (s != null) {
                        this.imgUrls.add(s);
                    }
                }

            }
        }

        // The Entry's summary serves as the click URL.
        clickUrl = ad.getSummary();

    }

    public TaobaoNativeAd(TanxNativeAdLoader taobaoAdService, CPTAd cptAd, AdConfig.Channel adChannel) {
        this.taobaoAdService = taobaoAdService;
        this.cptAd = cptAd;
        this.adChannel = adChannel;
        // A positive CPT duration wins; zero or a negative value falls back to the configured
        // splash duration.
        showMillis = this.cptAd.getShowMillis() > 0 ? this.cptAd.getShowMillis() : AdManager.getInstance().getConfig().getSplashShowMillis();
        // The CPT title lands in short_title and the CPT description in title. desc stays null for
        // CPT ads, so getDesc returns the CPT description through its fallback.
        short_title = this.cptAd.getTitle();
        title = this.cptAd.getDesc();
        imgUrls.addAll(this.cptAd.getImgUrls());
        iconUrl = this.cptAd.getIconUrl();
        clickUrl = this.cptAd.getClickUrl();
        // The extra report tracker is registered only for a positive report flag.
        if (cptAd.getReportFlag() > 0) {
            registerTracker(cptAd.getReportFlag(), cptAd.getReportPvUrl(), cptAd.getReportClkUrl());
        }

    }

    public AdConfig.Channel getAdChannel() {
        return adChannel;
    }

    public Entry getAd() {
        return ad;
    }

    @Override
    public String getTitle() {
        // Splash prefers title, then short_title; every other seat prefers short_title, then
        // ad_words. For example, an Entry carrying only title and ad_words shows ad_words outside
        // the splash.
        if (getAdSeat() == AdConfig.Area.splash) {
            return !TextUtils.isEmpty(title) ? title : short_title;
        } else {
            return !TextUtils.isEmpty(short_title) ? short_title : ad_words;
        }
    }

    @Override
    public String getDesc() {
        return !TextUtils.isEmpty(desc) ? desc : title;
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public int getBizType() {
        return 0;
    }

    @Override
    public String getMainImgUrl() {
        return imgUrls.size() > 0 ? imgUrls.get(0) : null;
    }

    @Override
    public Bitmap getDrawable() {
        return adPic;
    }

    public void setDrawable(Bitmap drawable) {
        this.adPic = drawable;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getType() {
        // Any channel other than taobao reports its type as dongfeng.
        return adChannel == AdConfig.Channel.taobao ? "taobao" : "dongfeng";
    }

    @Override
    public List<String> getImgUrls() {
        return imgUrls;
    }

    @Override
    public List<String> getTextIcons() {
        // The checks run in order: no description gives null, the post-content slot gives its own
        // icon even for app ads, an app ad gives the download icon, and anything else gives null.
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

        // Exactly one image selects the one-image template; zero, two or three images all select
        // three.
        return imgUrls.size() == 1 ? TEMPLATE_ONE_IMG : TEMPLATE_THREE_IMG;
    }

    @Override
    public void onExpose(View adView) {
        super.onExpose(adView);
        if (cptAd != null) {
            if (!ListUtils.isEmpty(cptAd.getImpressionTrackingUrls())) {
                for (String url : cptAd.getImpressionTrackingUrls()) {
                    taobaoAdService.recordImpression(url);
                }
            }
        } else if (ad != null) {
            // For Entry ads, every string in the Entry's tag list is sent as an impression URL.
            int size = ad.getTagsCount();
            if (size > 0) {
                for (String url : ad.getTagsList()) {
                    taobaoAdService.recordImpression(url);
                }
            }
        }
    }

    @Override
    public void onClick(View adView, AdModel.AdClickCallback adClickCallback) {
        super.onClick(adView, adClickCallback);
        if (cptAd != null) {
            if (!ListUtils.isEmpty(cptAd.getClickTrackingUrls())) {
                for (String url : cptAd.getClickTrackingUrls()) {
                    taobaoAdService.recordClick(url);
                }
            }
            // Tracking URLs are sent before this check, so they are recorded even when
            // onClickTracking returns true and the click-through is skipped.
            if (onClickTracking(adView))
                return;
            handleClickThrough(adView, null);

        } else if (ad != null) {
            if (ad.getRefsCount() > 0) {
                for (String url : ad.getRefsList()) {
                    taobaoAdService.recordClick(url);
                }
            }
            if (onClickTracking(adView))
                return;
            // The deep link is built from the Entry's owner with the Taobao package name. CPT
            // clicks pass no deep link.
            DeepLink deepLink = new DeepLink(ad.getOwner(), "com.taobao.taobao");
            handleClickThrough(adView, deepLink);
        }
    }

    @Override
    public long getShowMillis() {
        return showMillis;
    }

    @Override
    public void onSkip(View adView) {
        // Skipping only logs a splash event tagged with getType.
        AdUtils.logSplashEvent("_skip", getType());
    }

    @Override
    public String getVideoUrl() {
        return null;
    }


}
