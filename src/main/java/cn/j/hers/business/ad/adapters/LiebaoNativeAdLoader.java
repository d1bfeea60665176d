/*
 * Adapts an SDK list manager to the NativeAdService pool. The constructor builds one manager bound
 * to a position id chosen by area, and loadAds asks it for a batch. The inner listener then pushes
 * the returned list into the pool through addAds. A volatile loading flag keeps one request in
 * flight, and every listener outcome clears it and logs the batch size against the count received.
 */
package cn.j.hers.business.ad.adapters;

import android.content.Context;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.LiebaoNativeAd;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.nativead.INativeAdListListener;
import com.cmcm.adsdk.nativead.NativeAdListManager;

import java.util.List;

public class LiebaoNativeAdLoader extends NativeAdService<com.cmcm.a.a.a_2> implements NativeAdProvider {
	public static final String TAG = "h";
	
	private NativeAdListManager nativeAdListManager;
	
	/**
	 * Set only in loadAds and cleared only by the listener callbacks; while it is true, further
	 * loadAds calls are ignored rather than queued.
	 */
	private volatile boolean loading;
	private AdConfig.Area adSlot;
	private NativeAdListener adListener;

	public static void initSdk(Context context) {
		CMAdManager.applicationInit(context, "CM_APP_ID", "");
	}

	public LiebaoNativeAdLoader(Context context, AdManager mAdManager, AdConfig.Area adArea) {
		super(context, mAdManager);
		adSlot = adArea;
		initListManager(context, adArea);
	}

	private void initListManager(Context context, AdConfig.Area adArea) {
		if(adListener == null){
			adListener = new NativeAdListener();
		}
		// Homescreen gets its own position id; every other area shares the default one.
		String shot = "CM_POSID_DEFAULT";
		if(adArea == AdConfig.Area.homescreen){
			shot = "CM_POSID_HOMESCREEN";
		}
		if (nativeAdListManager == null) {
			nativeAdListManager = new NativeAdListManager(context, shot, adListener);
		}

	}

	@Override
	protected boolean isAdExpired(com.cmcm.a.a.a_2 ad) {
		return ad.hasExpired();
	}

	@Override
	protected void onAdDropped(com.cmcm.a.a.a_2 ad) {
		super.onAdDropped(ad);
	}

	@Override
	protected void loadAds(int count) {
		if (loading) {
			return;
		}
		loading = true;
		nativeAdListManager.loadAds(count);
		Logger.logDebug(TAG, "LIEBAO loadNativeAds");
	}

	@Override
	protected NativeAdModel toModel(com.cmcm.a.a.a_2 ad) {
		return new LiebaoNativeAd(ad);
	}

	private class NativeAdListener implements INativeAdListListener {

		@Override
		public void onLoadProcess() {
			Logger.logDebug("Ad", " onLoadProcess: ");
		}

		@Override
		public void adLoaded() {
			if (null == nativeAdListManager) {
				loading = false;
				return;
			}
			// Reads the manager's accumulated list instead of a callback argument; an empty list
			// is logged as zero received and leaves the pool untouched.
			List<com.cmcm.a.a.a_2> nativeAdList = nativeAdListManager.getAdList();
			if (ListUtils.isEmpty(nativeAdList)) {
				loading = false;
				AdUtils.logAdRequest("ad_count_lb_", adSlot, getBatchSize(), 0);
			} else {
				addAds(nativeAdList);
				loading = false;
				AdUtils.logAdRequest("ad_count_lb_", adSlot, getBatchSize(), nativeAdList.size());
			}
		}

		@Override
		public void adFailedToLoad(int errorCode) {
			// Failure only clears the flag and logs zero ads; no retry is scheduled here.
			loading = false;
			Logger.logDebug(TAG, "猎豹广告加载失败 : " + errorCode);
			AdUtils.logAdRequest("ad_count_lb_", adSlot, getBatchSize(), 0);
		}

		@Override
		public void adClicked(com.cmcm.a.a.a_2 ad) {
		}

	}

}
