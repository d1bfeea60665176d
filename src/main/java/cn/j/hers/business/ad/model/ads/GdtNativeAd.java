/*
 * Wraps a GDT (Tencent) ad in one of two forms. One is self-rendered unified ad data, whose title,
 * text and images feed the app's own layout. The other is an express view that the SDK draws
 * itself and that getAdView returns. The constructor used decides which field is set. The reported
 * type, the content getters and the expose behaviour all branch on that. onADClosed tears down the
 * express view and clears it.
 */
package cn.j.hers.business.ad.model.ads;

import android.view.View;
import android.view.ViewGroup;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.talrolor.hers.business.ResourceIds;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.ArrayList;
import java.util.List;

/**
 * 广点通广告
 *
 */
public class GdtNativeAd extends BaseAdModel implements NativeAdModel {
    private NativeUnifiedADData nativeADDataRef;
    private NativeExpressADView nativeExpressADView;

    /**
     * Returns null for the self-rendered form and after onADClosed.
     */
    @Override
    public View getAdView() {
        return nativeExpressADView;
    }

    public GdtNativeAd(NativeUnifiedADData nativeADDataRef) {
        this.nativeADDataRef = nativeADDataRef;
    }

    /**
     * Tags the express view with this model under the native-ad tag, so code holding only the view
     * can find its model again.
     */
    public GdtNativeAd(NativeExpressADView nativeExpressADView) {
        this.nativeExpressADView = nativeExpressADView;
        this.nativeExpressADView.setTag(ResourceIds.ViewIds.tag_native_ad,this);
    }

    @Override
    public String getType() {
        if (nativeExpressADView != null) {
            return "gdtr";
        }
        return "gdt";
    }

    @Override
    public String getTitle() {
        return nativeADDataRef != null ? nativeADDataRef.getTitle() : null;
    }

    @Override
    public String getDesc() {
        return nativeADDataRef != null ? nativeADDataRef.getDesc() : null;
    }

    @Override
    public List<String> getImgUrls() {
        // The express form returns null here, not an empty list.
        return nativeADDataRef != null ? ListUtils.asList(new String[]{nativeADDataRef.getImgUrl()}) : null;
    }

    @Override
    public String getIconUrl() {
        return nativeADDataRef != null ? nativeADDataRef.getIconUrl() : null;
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
        return nativeADDataRef != null ? nativeADDataRef.isAppAd() : false;
    }


    @Override
    public void onClick(View view, AdModel.AdClickCallback callback) {
        super.onClick(view, callback);
    }

    @Override
    public void onExpose(View view) {
        super.onExpose(view);
        // Express views are rendered on first exposure instead of at construction, and only when
        // there is no unified data.
        if (nativeADDataRef == null && nativeExpressADView != null) {
            nativeExpressADView.render();
        }
    }

    /**
     * Removes the express view from its parent if it is still attached, then destroys it and drops
     * the reference. Calling this on a self-rendered ad only sets the field to null again.
     */
    public void onADClosed() {
        if (nativeExpressADView != null) {
            ViewGroup parent = (ViewGroup) nativeExpressADView.getParent();
            if (parent != null) {
                parent.removeView(nativeExpressADView);
            }
            nativeExpressADView.destroy();
        }
        nativeExpressADView = null;
    }
}
