/*
 * Wraps an ad from the app's own ad backend as a NativeAdModel. Its public fields map onto the
 * getters the UI reads: title from rightContent, icon from rightImg and description from content.
 * setKey stores the key and registers report tracking from reportFlag and the two report URLs, so
 * those fields need values before the key is set. Exposure and click events go to the
 * JcnAdProvider with a slot and a position taken from the key, and feed-like areas shift the
 * position by two. Static helpers build the fetch, impression and click request URLs.
 */
package cn.j.hers.business.ad.model.ads;

import android.text.TextUtils;
import android.view.View;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.adapters.JcnAdProvider;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.talrolor.hers.business.ResourceIds;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class JcnNativeAd extends BaseAdModel implements NativeAdModel {

	public String id;
	public int ownerId;
	public String pic;
	public String content;
	public String leftImg;
	public String leftContent;
	public String rightImg;
	public String rightContent;
	public String urlAndroid;
	public String urlIos;
	/**
	 * Server-supplied text icons, used only outside the post-content slot and only when a
	 * description exists.
	 */
	public List<String> icons;
	public int typeid;
	public int directDevice;
	public int priceAnd;
	public int priceIos;
	public int imgType;
	public int promoType;
	public String picsize;
	public String environment;

	public String reportPvUrl;
	public String reportClkUrl;
	public int reportFlag;
	public String adSessionData;

	/**
	 * Transient, so it is left out when the ad is serialized. It is dereferenced without a check,
	 * so it must be set through the constructor or setJcnAdService before onClick, onExpose or a
	 * getTypeName call with an empty leftContent.
	 */
	private transient JcnAdProvider jcnAdService;

	public JcnNativeAd () {

	}

	public JcnNativeAd (JcnAdProvider provider) {
		this.jcnAdService = provider;
	}

	/**
	 * Tracking is registered from whatever the report fields hold at this moment, so assign them
	 * before calling setKey.
	 */
	@Override public void setKey (long key) {
		super.setKey(key);
		registerTracker(reportFlag, reportPvUrl, reportClkUrl);
	}

	public void setJcnAdService (JcnAdProvider jcnAdService) {
		this.jcnAdService = jcnAdService;
	}

	@Override public String getTitle () {
		return rightContent;
	}

	@Override public String getClickUrl () {
		return urlAndroid;
	}

	@Override public String getDesc () {
		return content;
	}

	/**
	 * Splits pic on semicolons, so "a.jpg;b.jpg" gives two URLs. An empty or null pic gives an
	 * empty list, never null.
	 */
	@Override public List<String> getImgUrls () {
		if (!TextUtils.isEmpty(pic)) {
			return ListUtils.asList(pic.split(";"));
		} else {
			return new ArrayList<String>();
		}
	}

	@Override public int getTemplate () {
		// Only imgType 1 selects the one-image template. Every other value, including the default
		// 0, falls through to the three-image template.
		return imgType == 1 ? TEMPLATE_ONE_IMG : TEMPLATE_THREE_IMG;
	}

	@Override public String getIconUrl () {
		return rightImg;
	}

	@Override public String getType () {
		return getTrackFlag() == 3 ? "dongfeng_f" : "own";
	}

	/**
	 * Falls back in order: the server label leftContent, then the localized ad string from the
	 * provider's context, then the base class default.
	 */
	@Override public String getTypeName () {
		if (!TextUtils.isEmpty(leftContent)) {
			return leftContent;
		} else if (jcnAdService.getContext() != null) {
			return jcnAdService.getContext().getString(ResourceIds.StringIds.ad_ad);
		} else {
			return super.getTypeName();
		}
	}

	@Override public List<String> getTextIcons () {
		// Returning null means there is no text line, while an empty list means a line without
		// icons. With a description, the post-content slot always gets the fixed ltj_tzxq_gg
		// drawable; elsewhere server icons come first, then a download icon for app promotions.
		if (!TextUtils.isEmpty(getDesc())) {
			if (AdUtils.parseSlot(getKey()) == AdConfig.Area.postcontent) {
				return ListUtils.asList(new String[]{FileUtils.getDrawableUri(ResourceIds.DrawableIds.ltj_tzxq_gg)});
			} else if (!ListUtils.isEmpty(icons)) {
				return icons;
			} else if (isApp()) {
				return ListUtils.asList(new String[]{FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon)});
			} else {
				return new ArrayList<String>();
			}
		} else {
			return null;
		}
	}

	@Override public boolean isApp () {
		// promoType 2 marks an app promotion, which also selects the download icon in
		// getTextIcons.
		return this.promoType == 2;
	}

	@Override public boolean isExposeDelay () {
		return AdUtils.parseSlot(getKey()) == AdConfig.Area.postcontent;
	}

	@Override public void onClick (View rootView, AdModel.AdClickCallback callback) {
		super.onClick(rootView, callback);

		// Slot and index both come from the packed key, and getRealPosition corrects the index
		// before it is reported.
		int slot = AdUtils.getSlotPosition(getKey());
		int index = getRealPosition(AdUtils.getAdIndex(getKey()));
		jcnAdService.recordClick(this, slot, index);

		// Click-through runs only when onClickTracking has not handled the click itself.
		if (!onClickTracking(rootView)) {
			handleClickThrough(rootView, null);
		}
	}

	@Override public void onExpose (View rootView) {
		super.onExpose(rootView);
		int slot = AdUtils.getSlotPosition(getKey());
		int index = getRealPosition(AdUtils.getAdIndex(getKey()));
		jcnAdService.recordExposure(this, slot, index);
	}

	// Feed-like slots are offset by two positions
	private int getRealPosition (int index) {
		// For example, index 0 in a stream area is reported as position 2, while index 0 in any
		// other area stays 0.
		AdConfig.Area area = AdUtils.parseSlot(getKey());
		if (area == AdConfig.Area.stream ||
				area == AdConfig.Area.list ||
				area == AdConfig.Area.detail ||
				area.getType() == AdConfig.Region.streamfixed ||
				area.getType() == AdConfig.Region.homescreen) {
			return index + 2;
		}
		return index;
	}

	/**
	 * With host h, area 5 and size 3 the result is
	 * h/api/externalAd?adType=1&channelId=5&adCnt=3&clientType=Android. The host is used as given,
	 * so a trailing slash would double the separator.
	 */
	public static String buildAdsUrl (String host, int areaCode, int size) {
		StringBuilder builder = new StringBuilder(host);
		builder.append("/api/externalAd").append("?adType=1").append("&channelId=").append(areaCode).append("&adCnt=").append(size)
				.append("&clientType=Android");
		return builder.toString();
	}

	public static String buildImpressionUrl (String host, int channel, int position, String adSessionData) {
		StringBuilder builder = new StringBuilder(host);
		// adSessionData is URL-encoded with the single-argument encoder, which throws on null, so
		// impressions need session data.
		builder.append("/api/externalPvLog").append("?channelId=" + channel).append("&position=" + position).append("&adSessionData=" + URLEncoder.encode(adSessionData));
		return builder.toString();
	}

	public static String buildClickUrl (String host, int channel, int position, String adSessionData) {
		StringBuilder builder = new StringBuilder(host);
		builder.append("/api/externalClickLog").append("?channelId=" + channel).append("&position=" + position).append("&adSessionData=" + URLEncoder.encode(adSessionData));
		return builder.toString();
	}
}
