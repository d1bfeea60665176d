/*
 * Adapts a Baidu native response, held as nativeResponse, to both the native-feed and splash ad
 * interfaces. Content getters forward to that response, and they return null, an empty list or
 * false when it is absent. Expose and click events first run the base-class handling, then hand
 * the view to the response. The splash side gives only a fixed five-second display time and a skip
 * log.
 */
package cn.j.hers.business.ad.model.ads;

import android.graphics.Bitmap;
import android.view.View;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.SplashAdModel;
import cn.talrolor.hers.business.ResourceIds;

import com.baidu.b.a.e_2;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度原生广告
 *
 */

public class BaiduNativeAd extends BaseAdModel implements NativeAdModel, SplashAdModel {
    /**
     * Splash display time in milliseconds: 5 * 1000 = 5000.
     */
    private static final int SPLASH_AD_TIME = 5 * 1000;
    private e_2 nativeResponse;
    private long showMillis;

    public BaiduNativeAd(e_2 nativeResponse) {
        this.nativeResponse = nativeResponse;
        this.showMillis = SPLASH_AD_TIME;
    }

    @Override
    public String getType() {
        return "baidu";
    }

    @Override
    public String getTitle() {
        return nativeResponse != null ? nativeResponse.a() : null;
    }

    @Override
    public String getDesc() {
        return nativeResponse != null ? nativeResponse.b() : null;
    }

    @Override
    public List<String> getImgUrls() {
        // With no response this returns an empty list rather than null, unlike the other getters.
        return nativeResponse != null ? ListUtils.asList(new String[]{nativeResponse.d()}) : ListUtils.asList(new String[0]);
    }

    @Override
    public String getIconUrl() {
        return nativeResponse != null ? nativeResponse.c() : null;
    }

    @Override
    public String getClickUrl() {
        return null;
    }

    @Override
    public int getTemplate() {
        return TEMPLATE_ONE_IMG;
    }


    @Override
    public String getTypeName() {
        return super.getTypeName();
    }

    @Override
    public List<String> getTextIcons() {
        if (isApp()) {
            return ListUtils.asList(new String[]{FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon)});
        } else {
            return new ArrayList<>();
        }
    }


    @Override
    public boolean isApp() {
        return nativeResponse != null ? nativeResponse.e() : false;
    }


    @Override
    public void onClick(View view, AdModel.AdClickCallback callback) {
        super.onClick(view, callback);
        if (nativeResponse != null) {
            nativeResponse.b(view);
        }
    }

    @Override
    public void onExpose(View view) {
        super.onExpose(view);
        if (nativeResponse != null) {
            nativeResponse.a(view);
        }
    }

    /**
     * The splash content getters return null and the business type returns 0, so a splash shown
     * from this model has no drawable, main image or video of its own.
     */
    @Override
    public Bitmap getDrawable() {
        return null;
    }


    @Override
    public String getMainImgUrl() {
        return null;
    }

    @Override
    public String getVideoUrl() {
        return null;
    }

    @Override
    public long getShowMillis() {
        return showMillis;
    }

    @Override
    public int getBizType() {
        return 0;
    }

    @Override
    public void onSkip(View view) {
        AdUtils.logSplashEvent("_skip",getType());
    }


}
