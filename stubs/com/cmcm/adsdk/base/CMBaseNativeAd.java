// Stand-in for the Cheetah Mobile (cmcm) ad SDK: the ad of one network inside a CMNativeAd.
package com.cmcm.adsdk.base;

import android.view.View;

import com.cmcm.adsdk.nativead.CMNativeAd;

import java.util.Map;

public class CMBaseNativeAd {
    private Map<String, String> extraReportParams;
    private CMNativeAd clickListener;
    private View registeredView;

    public void setExtraReportParams(Map<String, String> params) {
        extraReportParams = params;
    }

    /** Returns true when the SDK takes the view's clicks itself. */
    public boolean registerViewForInteraction(View view) {
        registeredView = view;
        return false;
    }

    public void setAdOnClickListener(CMNativeAd listener) {
        clickListener = listener;
    }
}
