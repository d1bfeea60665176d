/*
 * Wraps an a_2 object, reading title, body, cover image, icon and app flag straight from it, with
 * a fixed one-image template and no click URL of its own. onExpose uses reflection to reach the
 * inner CMBaseNativeAd, clears report params on both objects and tries to register the view for
 * interaction. If registration succeeds, the CMNativeAd becomes the inner ad's click listener. If
 * it fails, handleClickFlag is set so that onClick forwards clicks itself, and until then onClick
 * does nothing.
 */
package cn.j.hers.business.ad.model.ads;

import android.view.View;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.talrolor.hers.business.ResourceIds;

import com.cmcm.a.a.a_2;
import com.cmcm.adsdk.base.CMBaseNativeAd;
import com.cmcm.adsdk.nativead.CMNativeAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LiebaoNativeAd extends BaseAdModel implements NativeAdModel {
	private a_2 lbNativeAd;
	/**
	 * Set only by onExpose after a failed view registration, and it is the sole gate for onClick.
	 */
	private boolean handleClickFlag;
	public LiebaoNativeAd (a_2 lbNativeAd) {
		this.lbNativeAd = lbNativeAd;
	}

	@Override public String getTitle () {
		return lbNativeAd.getAdTitle();
	}

	@Override public String getDesc () {
		return lbNativeAd.getAdBody();
	}

	@Override public List<String> getImgUrls () {
		// Always a one-element list, even when the cover URL is null.
		return ListUtils.asList(new String[]{lbNativeAd.getAdCoverImageUrl()});
	}

	@Override public List<String> getTextIcons () {
		if (isApp()) {
			return ListUtils.asList(new String[]{FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon)});
		} else {
			return new ArrayList<String>();
		}
	}

	@Override public String getType () {
		return "liebao";
	}

	@Override public String getIconUrl () {
		return lbNativeAd.getAdIconUrl();
	}

	@Override public String getClickUrl () {
		// No click URL is offered; clicks reach the wrapped ad through onClick or its listener
		// instead.
		return null;
	}

	@Override public String getTypeName () {
		return super.getTypeName();
	}

	@Override public boolean isApp () {
		return lbNativeAd.isDownLoadApp();
	}

	@Override public int getTemplate () {
		return TEMPLATE_ONE_IMG;
	}

	@Override public void onClick (View rootView, AdModel.AdClickCallback callback) {
		if (handleClickFlag) {
			super.onClick(rootView, callback);
			// Only a CMNativeAd receives the forwarded click, and the view is unregistered from
			// the wrapped ad afterwards.
			if (lbNativeAd instanceof CMNativeAd) {
				((CMNativeAd)lbNativeAd).onClick(rootView);
				lbNativeAd.unregisterView();
			}
		}
	}

	@Override public void onExpose (View adView) {
		super.onExpose(adView);
		try {
			// The wrapped SDK ad is only reachable through its private "mAd" field
			Field mAd = lbNativeAd.getClass().getDeclaredField("mAd");
			mAd.setAccessible(true);
			try {
				// Report params are cleared on both the outer and the inner ad before the view is
				// registered.
				if (lbNativeAd instanceof CMNativeAd) {
					((CMNativeAd)lbNativeAd).setExtraReportParams(null);
					CMBaseNativeAd ad = (CMBaseNativeAd) mAd.get(lbNativeAd);
					ad.setExtraReportParams(null);
					// A failed registration leaves this model to forward clicks itself. A
					// successful one makes the CMNativeAd the inner ad's click listener.
					if (!ad.registerViewForInteraction(adView)) {
						handleClickFlag = true;
					} else {
						ad.setAdOnClickListener((CMNativeAd)lbNativeAd);
					}
				}
			} catch (IllegalAccessException e) {
				// Reflection failures are only printed, leaving handleClickFlag false so onClick
				// does nothing.
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
}
