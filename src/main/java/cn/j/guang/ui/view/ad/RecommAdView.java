/*
 * Shows one native ad as a tag line and an image, and reports its exposure at most once per ad
 * reference. Binding sets the content and, for most ad types, reports exposure at once. For the
 * types "acelink", "own" and "dongfeng_f" it waits until a layout pass or a scroll finds part of
 * the view on screen. The layout and scroll listeners are registered while the view is attached to
 * a window and removed on detach, and a click anywhere on the view forwards to the bound ad.
 */
package cn.j.guang.ui.view.ad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

public class RecommAdView extends RelativeLayout implements View.OnClickListener{

    private AdTagTextView tagView;
    private SimpleDraweeView imageView;

    /**
     * The exposed flag lives on this reference, not on the view, so rebinding or scrolling the
     * same ad back into view never reports it twice.
     */
    private NativeAdRef<NativeAdModel> nativeAdRef;

    public RecommAdView(Context context) {
        super(context);
    }

    public RecommAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These children are found only here, so setNativeAd expects the view to come from a
        // layout that holds these ids.
        tagView = findViewById(R.id.tv_content);
        imageView = findViewById(R.id.iv_img);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
    }

    public void setNativeAd(NativeAdRef<NativeAdModel> nativeAdRef) {
        // Binding the same reference again returns at once, so the image is not reloaded and
        // nothing is re-reported.
        if (this.nativeAdRef == nativeAdRef) {
            return;
        }
        this.nativeAdRef = nativeAdRef;
        NativeAdModel nativeAd = nativeAdRef.getNativeAd();
        // Passes the description, a one-icon list only when the ad is an app (null otherwise), and
        // the localized ad label.
        tagView.bindTags(nativeAd.getDesc(), nativeAd.isApp() ? ListUtils.toList(FileUtils.getDrawableUri(R.drawable.ltj_tzxq_xz)) : null, getResources().getString(R.string.ad_ad));
        // Only the first image URL is used, so the list is expected to hold at least one entry.
        ImageLoader.loadImage(imageView, nativeAd.getImgUrls().get(0));

        // For the three listed types, exposure is deferred to the visibility listeners below.
        if (!nativeAd.getType().equals("acelink") && !nativeAd.getType().equals("own") && !nativeAd.getType().equals("dongfeng_f")) {
            if (!nativeAdRef.isExposed()) {
                nativeAd.onExpose(this);
                this.nativeAdRef.setExposed();
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (nativeAdRef != null) {
            nativeAdRef.getNativeAd().onClick(v,new AdClickHandler());
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            // getLocalVisibleRect returns false when no part of the view is on screen, so exposure
            // waits until the view appears.
            boolean visible = getLocalVisibleRect(rect);
            if (visible && nativeAdRef != null) {
                if (!nativeAdRef.isExposed()) {
                    NativeAdModel nativeAd = nativeAdRef.getNativeAd();
                    nativeAd.onExpose(RecommAdView.this);
                    nativeAdRef.setExposed();
                }
            }
        }
    };


    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // This makes the same check as the layout listener, so an ad that first lays out off
            // screen is reported once scrolling brings it into view.
            Rect rect = new Rect();
            boolean visible = getLocalVisibleRect(rect);
            if (visible && nativeAdRef != null) {
                if (!nativeAdRef.isExposed()) {
                    NativeAdModel nativeAd = nativeAdRef.getNativeAd();
                    nativeAd.onExpose(RecommAdView.this);
                    nativeAdRef.setExposed();
                }
            }
        }
    };

}
