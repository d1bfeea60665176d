/*
 * Keeps one splash ad on disk as separate preference entries, one per field, under key names
 * defined on JcnSplashAd. Loading builds a fresh ad from those entries, with 0 or the empty string
 * for anything never saved. Saving writes each field of the given ad back under the same keys.
 */
package cn.talrolor.hers.business.login;

import cn.j.hers.business.ad.model.ads.JcnSplashAd;
import cn.j.guang.library.util.PrefUtils;

public class SplashCache {
	/**
	 * Created lazily by getInstance and kept for later calls.
	 */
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
	 * Never returns null. When nothing was saved, every number is 0 and every string is empty, for
	 * example startTime = endTime = 0.
	 */
	public JcnSplashAd loadSplashAd() {
		JcnSplashAd splashAd = new JcnSplashAd();
		{
			splashAd.startTime = PrefUtils.getPref(JcnSplashAd.AD_STARTTIME, 0L);
			splashAd.endTime = PrefUtils.getPref(JcnSplashAd.AD_ENDTIME, 0L);
			splashAd.showMillis = PrefUtils.getPref(JcnSplashAd.AD_SHOWMILLIS, 0L);
			splashAd.webTitle = PrefUtils.getPref(JcnSplashAd.AD_WEBTITLEL, "");
			splashAd.adMd5 = PrefUtils.getPref(JcnSplashAd.AD_MD5, "");
			splashAd.url = PrefUtils.getPref(JcnSplashAd.AD_URL, "");
			splashAd.picUrl = PrefUtils.getPref(JcnSplashAd.AD_PICURL, "");
			splashAd.reportFlag = PrefUtils.getPref(JcnSplashAd.AD_REPORTFLAG, 0);
			splashAd.reportPvUrl = PrefUtils.getPref(JcnSplashAd.AD_REPORTPVURL, "");
			splashAd.reportClkUrl = PrefUtils.getPref(JcnSplashAd.AD_REPORTCLKURL, "");
		}
		return splashAd;
	}

	public synchronized void saveSplashAd(JcnSplashAd splashAd) {
		{
			PrefUtils.putPref(JcnSplashAd.AD_STARTTIME, splashAd.startTime);
			PrefUtils.putPref(JcnSplashAd.AD_ENDTIME, splashAd.endTime);
			PrefUtils.putPref(JcnSplashAd.AD_SHOWMILLIS,  splashAd.showMillis);
			PrefUtils.putPref(JcnSplashAd.AD_WEBTITLEL, splashAd.webTitle);
			PrefUtils.putPref(JcnSplashAd.AD_MD5, splashAd.adMd5);
			PrefUtils.putPref(JcnSplashAd.AD_URL, splashAd.url);
			PrefUtils.putPref(JcnSplashAd.AD_PICURL, splashAd.picUrl);
			PrefUtils.putPref(JcnSplashAd.AD_REPORTFLAG, splashAd.reportFlag);
			PrefUtils.putPref(JcnSplashAd.AD_REPORTPVURL, splashAd.reportPvUrl);
			PrefUtils.putPref(JcnSplashAd.AD_REPORTCLKURL, splashAd.reportClkUrl);
		}
	}
}
