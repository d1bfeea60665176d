/*
 * Adapts a TTNativeAd from the ByteDance open ad SDK into the native and splash ad models, with a
 * fixed 5000 ms splash duration. Title, description, images, icon and logo are read from the SDK
 * object. Click URL and main image come back as empty strings, because clicks reach this class
 * only through the SDK listener. onExpose registers the ad view with TTNativeAd, and the SDK's
 * click callbacks then run the base class click handling, so clicks on a view are seen only after
 * it has been exposed.
 */
package cn.j.hers.business.ad.model.ads;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.SplashAdModel;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.channel.AdConfig;

import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

public class TouTiaoNativeAd extends BaseAdModel implements NativeAdModel, SplashAdModel {
    public static final String TAG = "TouTiaoNativeAd";
    /**
     * Every instance uses this duration; no constructor path reads the configured splash duration.
     */
    public static final int SPLASH_AD_SHOW_TIME = 5000;
    private TTNativeAd ttNativeAd;
    private List<String> imgUrls = new ArrayList<>();
    private long showMillis;
    private List<View> clickViewList = new ArrayList<>();
    private List<View> creativeViewList = new ArrayList<>();

    public TouTiaoNativeAd(TTNativeAd ttNativeAd) {
        this.ttNativeAd = ttNativeAd;
        this.showMillis = SPLASH_AD_SHOW_TIME;
        // A null image list leaves imgUrls empty, which getTemplate maps to the three-image
        // template.
        List<TTImage> list = this.ttNativeAd.getImageList();
        if (list != null) {
            for (TTImage ttImage : list) {
                imgUrls.add(ttImage.getImageUrl());
            }
        }
    }

    @Override
    public String getTitle() {
        return ttNativeAd.getTitle();
    }

    @Override
    public String getClickUrl() {
        // Returns an empty string rather than null; clicks reach the model through the SDK
        // listener, not through a URL.
        return "";
    }

    @Override
    public int getBizType() {
        return 0;
    }

    @Override
    public String getMainImgUrl() {
        return "";
    }

    @Override
    public Bitmap getDrawable() {
        // The splash drawable is the SDK's ad logo bitmap.
        return ttNativeAd.getAdLogo();
    }

    @Override
    public String getDesc() {
        return ttNativeAd.getDescription();
    }

    @Override
    public long getShowMillis() {
        return this.showMillis;
    }

    @Override
    public int getTemplate() {
        return imgUrls.size() == 1 ? TEMPLATE_ONE_IMG : TEMPLATE_THREE_IMG;
    }

    @Override
    public List<String> getImgUrls() {
        return this.imgUrls;
    }


    @Override
    public String getIconUrl() {
        // Returns null when either the SDK object or its icon is null.
        return ttNativeAd != null && ttNativeAd.getIcon() != null ? ttNativeAd.getIcon().getImageUrl() : null;
    }

    @Override
    public String getType() {
        return "toutiao";
    }

    @Override
    public String getTypeName() {
        return super.getTypeName();
    }

    @Override
    public List<String> getTextIcons() {
        // Unlike the other ad types, there is no description check, and a non-app ad outside the
        // post-content slot gets an empty list rather than null.
        long key = getKey();
        if (AdUtils.parseSlot(key) == AdConfig.Area.postcontent) {
            return ListUtils.asList(FileUtils.getDrawableUri(ResourceIds.DrawableIds.ltj_tzxq_gg));
        }

        if (isApp()) {
            return ListUtils.asList(FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon));
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean isApp() {
        // interaction type 4: download
        return ttNativeAd.getInteractionType() == 4;
    }

    @Override
    public void onExpose(View adView) {
        super.onExpose(adView);
        Logger.logDebug(TAG, "onExpose");
        registerViewForInteraction(adView);
    }

    /**
     * The ad view is the only click view, and it is also the only creative view, but only for
     * download ads. Both lists are cleared first, so a repeated exposure replaces the earlier
     * registration instead of adding to it. adView must be a ViewGroup, or the cast throws
     * ClassCastException.
     */
    public void registerViewForInteraction(View adView) {
        if (clickViewList == null) {
            clickViewList = new ArrayList<>();
        }
        clickViewList.clear();
        clickViewList.add(adView);
        if (creativeViewList == null) {
            creativeViewList = new ArrayList<>();
        }
        creativeViewList.clear();
        if (isApp()) {
            creativeViewList.add(adView);
        }
        ttNativeAd.registerViewForInteraction((ViewGroup) adView, clickViewList, creativeViewList, adInteractionListener);
    }

    @Override
    public void onSkip(View adView) {
        AdUtils.logSplashEvent("_skip", getType());
    }

    @Override
    public String getVideoUrl() {
        return null;
    }

    /**
     * Both click callbacks call BaseAdModel's onClick directly with no click callback, and only
     * when the SDK passes a non-null ad; that parameter shadows the field. onAdShow only logs,
     * because exposure is reported from onExpose.
     */
    TTNativeAd.AdInteractionListener adInteractionListener = new TTNativeAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, TTNativeAd ttNativeAd) {
            Logger.logDebug(TAG, "onAdClicked");
            if (ttNativeAd != null) {
                TouTiaoNativeAd.super.onClick(view, null);
            }
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
            Logger.logDebug(TAG, "onAdCreativeClick");
            if (ttNativeAd != null) {
                TouTiaoNativeAd.super.onClick(view, null);
            }
        }

        @Override
        public void onAdShow(TTNativeAd ttNativeAd) {
            Logger.logDebug(TAG, "onAdShow");
        }

    };
}
