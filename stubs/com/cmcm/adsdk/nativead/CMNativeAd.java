// Stand-in for the Cheetah Mobile (cmcm) ad SDK: a native ad wrapping the ad of one network (the stand-in never hands one out).
package com.cmcm.adsdk.nativead;

import android.view.View;

import com.cmcm.a.a.a_2;
import com.cmcm.adsdk.base.CMBaseNativeAd;

import java.util.Map;

public class CMNativeAd implements a_2 {
    private final CMBaseNativeAd mAd;
    private final String title;
    private final String body;
    private final String coverUrl;
    private final String iconUrl;
    private final boolean app;
    private final long expiresAt;

    public CMNativeAd(CMBaseNativeAd ad, String title, String body, String coverUrl, String iconUrl, boolean app,
                      long expiresAt) {
        this.mAd = ad;
        this.title = title;
        this.body = body;
        this.coverUrl = coverUrl;
        this.iconUrl = iconUrl;
        this.app = app;
        this.expiresAt = expiresAt;
    }

    @Override public String getAdTitle() { return title; }

    @Override public String getAdBody() { return body; }

    @Override public String getAdCoverImageUrl() { return coverUrl; }

    @Override public String getAdIconUrl() { return iconUrl; }

    @Override public boolean isDownLoadApp() { return app; }

    @Override public boolean hasExpired() { return System.currentTimeMillis() > expiresAt; }

    @Override public void unregisterView() { }

    public void setExtraReportParams(Map<String, String> params) {
    }

    /** The ad's view was clicked. */
    public void onClick(View view) { }
}
