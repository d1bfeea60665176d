// Stand-in for the Cheetah Mobile (cmcm) ad SDK: the ad of one network inside a CMNativeAd.
package com.cmcm.adsdk.base;

import android.view.View;

import com.cmcm.adsdk.nativead.CMNativeAd;

import java.util.Map;

public class CMBaseNativeAd {
    public void setExtraReportParams(Map<String, String> params) {
    }

    /** Returns true when the SDK takes the view's clicks itself; the stand-in leaves them to the app. */
    public boolean registerViewForInteraction(View view) {
        return false;
    }

    public void setAdOnClickListener(CMNativeAd listener) {
    }
}
