package cn.talrolor.hers.business.login;

import cn.j.hers.business.ad.model.ads.JcnSplashAd;
import cn.j.guang.library.util.PrefUtils;

public class SplashCache {
	public static SplashCache instance;

	private SplashCache() {
	}

	public static SplashCache getInstance() {
		if (instance == null) {
			instance = new SplashCache();
		}
		return instance;
	}

	/**
	 * Builds the ad from stored prefs. Keys that were never saved come back as 0 or the empty
	 * string.
	 */
	public JcnSplashAd loadSplashAd() {
		JcnSplashAd splashAd = new JcnSplashAd();
		{
			splashAd.startTime = PrefUtils.getPref("ad_starttime", 0L);
			splashAd.endTime = PrefUtils.getPref("ad_endtime", 0L);
			splashAd.showMillis = PrefUtils.getPref("ad_showMillis", 0L);
			splashAd.webTitle = PrefUtils.getPref("ad_webtitle", "");
			splashAd.adMd5 = PrefUtils.getPref("ad_md5", "");
			splashAd.url = PrefUtils.getPref("ad_url", "");
			splashAd.picUrl = PrefUtils.getPref("ad_picurl", "");
			splashAd.reportFlag = PrefUtils.getPref("ad_reportflag", 0);
			splashAd.reportPvUrl = PrefUtils.getPref("ad_reportpvurl", "");
			splashAd.reportClkUrl = PrefUtils.getPref("ad_reportclkurl", "");
		}
		return splashAd;
	}

	/**
	 * Each key written here must match the one read in loadSplashAd, or the saved value is never
	 * loaded back.
	 */
	public synchronized void saveSplashAd(JcnSplashAd splashAd) {
		{
			PrefUtils.putPref("ad_starttime", splashAd.startTime);
			PrefUtils.putPref("ad_endtime", splashAd.endTime);
			PrefUtils.putPref("ad_showMillis",  splashAd.showMillis);
			PrefUtils.putPref("ad_webtitle", splashAd.webTitle);
			PrefUtils.putPref("ad_md5", splashAd.adMd5);
			PrefUtils.putPref("ad_url", splashAd.url);
			PrefUtils.putPref("ad_picurl", splashAd.picUrl);
			PrefUtils.putPref("ad_reportflag", splashAd.reportFlag);
			PrefUtils.putPref("ad_reportpvurl", splashAd.reportPvUrl);
			PrefUtils.putPref("ad_reportclkurl", splashAd.reportClkUrl);
		}
	}
}
