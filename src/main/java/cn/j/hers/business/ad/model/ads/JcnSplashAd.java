package cn.j.hers.business.ad.model.ads;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.login.SplashCache;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.adapters.JcnAdProvider;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.SplashAdModel;
import cn.j.hers.business.util.UrlSigner;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class JcnSplashAd extends BaseAdModel implements SplashAdModel {
	public static final String AD_URL = "ad_url";
	public static final String AD_PICURL = "ad_picurl";
	public static final String AD_WEBTITLEL = "ad_webtitle";
	public static final String AD_STARTTIME = "ad_starttime";
	public static final String AD_ENDTIME = "ad_endtime";
	public static final String AD_SHOWMILLIS = "ad_showMillis";
	public static final String AD_MD5 = "ad_md5";
	public static final String AD_REPORTFLAG = "ad_reportflag";
	public static final String AD_REPORTPVURL = "ad_reportpvurl";
	public static final String AD_REPORTCLKURL = "ad_reportclkurl";
	private static final long serialVersionUID = -4134572877914893390L;
	public String picUrl;
	public String url;
	public String webTitle;
	public long startTime;
	public long endTime;
	public long showMillis;
	public int reportFlag;
	public String reportPvUrl;
	public String reportClkUrl;
	public String adMd5;
	/**
	 * These transient references are not serialized. An ad built by fromJson or the no-argument
	 * constructor has none of them, so onExpose sends nothing and onClick takes the URL branch.
	 */
	private transient JcnAdProvider adService;

	private transient CPTAd cptAd;
	private transient Bitmap adPic;

	public JcnSplashAd () {
	}

	/**
	 * Copies display fields from the CPTAd; picUrl takes the first image URL, or an empty string
	 * when the list is null. Tracking is registered only for a positive report flag.
	 */
	public JcnSplashAd (JcnAdProvider provider, CPTAd ad) {
		this.adService = provider;
		this.cptAd = ad;
		this.showMillis = ad.getShowMillis();
		this.webTitle = cptAd.getTitle();
		this.picUrl = cptAd.getImgUrls() != null ? cptAd.getImgUrls().get(0) : "";
		this.url = cptAd.getClickUrl();
		if (ad.getReportFlag() > 0) {
			registerTracker(ad.getReportFlag(), ad.getReportPvUrl(), ad.getReportClkUrl());
		}
	}

	/**
	 * Re-registers tracking from the report fields, so for ads parsed by fromJson the parsed flag
	 * and URLs take effect once the key is set.
	 */
	@Override public void setKey (long key) {
		super.setKey(key);
		registerTracker(reportFlag, reportPvUrl, reportClkUrl);
	}

	@Override public String getTitle () {
		return webTitle;
	}

	@Override public String getClickUrl () {
		return url;
	}

	public void setDrawable (Bitmap bitmap) {
		this.adPic = bitmap;
	}

	@Override public String getMainImgUrl () {
		return picUrl;
	}

	@Override public String getVideoUrl () {
		return cptAd != null ? cptAd.getVideoUrl() : null;
	}

	@Override public Bitmap getDrawable () {
		return this.adPic;
	}

	@Override public String getType () {
		// The CPTAd constructor never sets reportFlag, leaving it 0, so wrapped ads always report
		// own here.
		return reportFlag == 3 ? "dongfeng_f" : "own";
	}

	@Override public String getTypeName () {
		return super.getTypeName();
	}

	@Override public long getShowMillis () {
		return showMillis;
	}

	/**
	 * An ad with no adMd5 counts as expired. Otherwise it is live only while the current
	 * epoch-millisecond time lies in [startTime, endTime], both ends inclusive. With start 1000
	 * and end 2000, now 2000 is still live and now 2001 is expired.
	 */
	public boolean isExpired () {
		if (TextUtils.isEmpty(adMd5)) {
			return true;
		}
		long time = System.currentTimeMillis();
		if (time >= startTime && time <= endTime) {
			return false;
		}
		return true;
	}

	@Override public void onExpose (View rootView) {
		super.onExpose(rootView);
		// Each impression tracking URL of the wrapped CPTAd is sent separately. Ads without a
		// CPTAd report nothing beyond the base class.
		if (cptAd != null && !ListUtils.isEmpty(cptAd.getImpressionTrackingUrls())) {
			for (String url : cptAd.getImpressionTrackingUrls()) {
				adService.recordImpression(url);
			}
		}
	}

	@Override public void onClick (View rootView, AdModel.AdClickCallback callback) {
		super.onClick(rootView, callback);
		if (cptAd != null) {
			// With a CPTAd, every click tracking URL is sent before the click-through is
			// attempted.
			if (!ListUtils.isEmpty(cptAd.getClickTrackingUrls())) {
				for (String url : cptAd.getClickTrackingUrls()) {
					adService.recordClick(url);
				}
			}
			if (!onClickTracking(rootView)) {
				handleClickThrough(rootView, null);
			}
		} else {
			if (onClickTracking(rootView)) {
				return;
			}
			if (TextUtils.isEmpty(url)) {
				return;
			}
			if (UrlSigner.isHttpUrl(url)) {
				callback.openWebView(rootView, getTitle(), url, null, AdConfig.Area.splash);
			} else if (url.startsWith("jcnhers://")) {
				callback.openScheme(rootView, url, AdConfig.Area.splash);
			}
		}
	}

	@Override public void onSkip (View rootView) {
		// Skipping logs a _skip event tagged with getType() and calls neither the base class nor
		// the provider.
		AdUtils.logSplashEvent("_skip", getType());
	}

	@Override public int getBizType () {
		return cptAd != null ? cptAd.getBizType() : 0;
	}

	/**
	 * Screen width and height are truncated to int, so 1080.0 by 1920.0 gives
	 * ?width=1080&height=1920 after the forum host.
	 */
	public static String buildSplashAdUrl () {
		return new StringBuilder(AppConfig.forumUrl).append("/api/fetchSplashAd").append("?width=").append((int) ScreenUtils.getScreenWidth()).append("&height=")
				.append((int) ScreenUtils.getScreenHeight()).toString();
	}

	public static void cacheAd (JcnSplashAd jcnAd, boolean channel) {
		// Skips null ads, ads without adMd5, and ads whose adMd5 equals the stored ad_md5
		// preference, so an unchanged ad is not saved again.
		if (jcnAd == null || jcnAd.adMd5 == null) {
			return;
		}
		String cacheMd5 = PrefUtils.get(JcnSplashAd.AD_MD5, "");
		if (cacheMd5.equals(jcnAd.adMd5)) {
			return;
		}
		// The ad is saved even when expired; only the image prefetch requires channel to be true
		// and the ad to be unexpired.
		SplashCache.getInstance().saveSplashAd(jcnAd);
		if (channel && !jcnAd.isExpired()) {
			// The provider is created for the splash area and self channel and cast to
			// JcnAdProvider. Any exception, a failed cast included, is printed and swallowed, and
			// the ad is already saved by then.
			try {
				JcnAdProvider adProvider = (JcnAdProvider) AdManager.getInstance()
						.createService(NativeAdProvider.class, AdConfig.Area.splash, AdConfig.Channel.self.name(),
								0);
				if (adProvider != null) {
					adProvider.cacheImage(jcnAd.getMainImgUrl());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every listed key must be present. A missing key (NullPointerException) or a JSON null value
	 * (UnsupportedOperationException) is caught like invalid JSON and gives null.
	 */
	public static JcnSplashAd fromJson (JsonObject jo) {
		// A missing or JSON-null startAd returns null before any field is read.
		if (jo == null || !jo.has("startAd") || jo.get("startAd") == null ||
				jo.get("startAd").isJsonNull()) {
			Logger.logDebug("StartconfigDao", "startAd jo is null.");
			return null;
		}
		try {
			JsonObject saJo = jo.getAsJsonObject("startAd");
			// Fields are read into a fresh object in this order, and the object is returned only
			// if all ten reads succeed.
			JcnSplashAd jcnSplashAd = new JcnSplashAd();
			jcnSplashAd.picUrl = saJo.get("picUrl").getAsString();
			jcnSplashAd.adMd5 = saJo.get("adMd5").getAsString();
			jcnSplashAd.url = saJo.get("url").getAsString();
			jcnSplashAd.webTitle = saJo.get("webTitle").getAsString();
			jcnSplashAd.startTime = saJo.get("startTime").getAsLong();
			jcnSplashAd.endTime = saJo.get("endTime").getAsLong();
			jcnSplashAd.showMillis = saJo.get("showMillis").getAsLong();
			jcnSplashAd.reportFlag = saJo.get("reportFlag").getAsInt();
			jcnSplashAd.reportPvUrl = saJo.get("reportPvUrl").getAsString();
			jcnSplashAd.reportClkUrl = saJo.get("reportClkUrl").getAsString();
			Logger.logDebug("StartconfigDao", "startAd is instantiated.");
			return jcnSplashAd;
		} catch (JsonSyntaxException | NullPointerException | UnsupportedOperationException e) {
			Logger.logDebug("StartconfigDao", "startAd jo is invalid.");
			return null;
		}
	}
}
