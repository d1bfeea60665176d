/*
 * Adapts two sources into one NativeAdModel. A CPTAd has its fields copied directly; for an
 * a_2.c_2.a_3 object, each entry's key is matched by name into the same fields. An ad with a
 * non-empty downloadUrl is treated as an app, which gives it a download text icon and a download
 * scheme as its click URL. Expose and click send each tracking URL through the JdAdProvider, using
 * the CPTAd when there is one and the other object otherwise. A click then goes on to
 * onClickTracking and, failing that, the click-through.
 */
package cn.j.hers.business.ad.model.ads;

import android.text.TextUtils;
import android.view.View;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.adapters.JdAdProvider;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.util.UrlSigner;

import com.d.a.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class JdNativeAd extends BaseAdModel implements NativeAdModel {
	private JdAdProvider jdAdService;
	private a_2.c_2.a_3 ad;
	private String title;
	private List<String> imgUrls = new ArrayList<>();
	private String desc;
	private String ad_words;
	private String clickUrl;
	private String iconUrl;
	private String downloadUrl;
	private String deepUrl;
	private CPTAd cptAd;

	/**
	 * Copies the CPTAd fields; its image list must be non-null because it is added wholesale.
	 * Tracking is registered only for a positive report flag.
	 */
	public JdNativeAd (JdAdProvider provider, CPTAd ad) {
		this.jdAdService = provider;
		this.cptAd = ad;
		this.title = cptAd.getTitle();
		this.desc = cptAd.getDesc();
		this.imgUrls.addAll(cptAd.getImgUrls());
		this.iconUrl = cptAd.getIconUrl();
		this.clickUrl = cptAd.getClickUrl();
		this.downloadUrl = cptAd.getDownloadUrl();
		if (ad.getReportFlag() > 0) {
			registerTracker(ad.getReportFlag(), ad.getReportPvUrl(), ad.getReportClkUrl());
		}
	}

	public JdNativeAd (JdAdProvider provider, a_2.c_2.a_3 ad) {
		this.jdAdService = provider;
		this.ad = ad;
		List<a_2.c_2.a_3.a_4> lstr = ad.o();
		if (lstr != null) {
			// The keys imgs1 to imgs3 fill fixed slots, so images keep that order however the
			// entries arrive, and empty slots are dropped. For example, only imgs1 and imgs3 give
			// a two-URL list.
			String[] pics = new String[3];
			String key;
			String value;
			for (a_2.c_2.a_3.a_4 str : lstr) {
				key = str.b();
				value = str.d();
				// Unknown keys are ignored, and a repeated key keeps its last value.
				if ("title".equals(key)) {
					title = value;
				} else if ("adWords".equals(key)) {
					ad_words = value;
				} else if ("desc".equals(key)) {
					desc = value;
				} else if ("icon".equals(key)) {
					iconUrl = value;
				} else if ("clickUrl".equals(key)) {
					clickUrl = value;
				} else if ("downloadUrl".equals(key)) {
					downloadUrl = value;
				} else if ("deepUrl".equals(key)) {
					deepUrl = value;
				} else if ("imgs1".equals(key)) {
					pics[0] = value;
				} else if ("imgs2".equals(key)) {
					pics[1] = value;
				} else if ("imgs3".equals(key)) {
					pics[2] = value;
				}
			}
			for (String pic : pics) {
				if (pic != null) {
					imgUrls.add(pic);
				}
			}
		}
	}

	@Override public String getDesc () {
		return desc;
	}

	@Override public String getIconUrl () {
		return iconUrl;
	}

	@Override public boolean isApp () {
		// Any non-empty downloadUrl makes the ad an app, which changes both getClickUrl and
		// getTextIcons.
		return !TextUtils.isEmpty(downloadUrl);
	}

	@Override public int getTemplate () {
		// Exactly one image selects the one-image template; zero or several select the three-image
		// template.
		return imgUrls.size() == 1 ? TEMPLATE_ONE_IMG : TEMPLATE_THREE_IMG;
	}

	@Override public List<String> getImgUrls () {
		return imgUrls;
	}

	@Override public List<String> getTextIcons () {
		// Null means no description line, and an empty list means a line without icons.
		if (!TextUtils.isEmpty(getDesc())) {
			if (isApp()) {
				return ListUtils.asList(new String[]{FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon)});
			} else {
				return new ArrayList<String>();
			}
		} else {
			return null;
		}
	}

	@Override public String getTitle () {
		return title;
	}

	@Override public String getClickUrl () {
		// App ads click through a download scheme built from downloadUrl instead of clickUrl.
		if (isApp()) {
			return UrlSigner.buildDownloadScheme(downloadUrl);
		} else {
			return clickUrl;
		}
	}

	@Override public String getType () {
		return "jingdong";
	}

	@Override public void onExpose (View rootView) {
		super.onExpose(rootView);
		// The CPTAd's URLs take precedence; the other object is consulted only when there is no
		// CPTAd.
		if (cptAd != null) {
			if (!ListUtils.isEmpty(cptAd.getImpressionTrackingUrls())) {
				for (String url : cptAd.getImpressionTrackingUrls()) {
					jdAdService.recordImpression(url);
				}
			}
		} else if (ad != null && ad.r() > 0) {
			for (String url : ad.q()) {
				jdAdService.recordImpression(url);
			}
		}
	}

	@Override public void onClick (View rootView, AdModel.AdClickCallback callback) {
		super.onClick(rootView, callback);
		if (cptAd != null) {
			if (!ListUtils.isEmpty(cptAd.getClickTrackingUrls())) {
				for (String url : cptAd.getClickTrackingUrls()) {
					jdAdService.recordClick(url);
				}
			}
		} else if (ad != null && ad.t() > 0) {
			for (String url : ad.s()) {
				jdAdService.recordClick(url);
			}
		}
		// Click-through runs after the tracking URLs are sent, and only if onClickTracking did not
		// handle the click.
		if (!onClickTracking(rootView)) {
			handleClickThrough(rootView, null);
		}
	}
}
