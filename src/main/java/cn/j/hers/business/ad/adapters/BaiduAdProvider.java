/*
 * Supplies ads from the com.baidu SDK in two ways: a batch loader whose results go into the pool
 * inherited from NativeAdService, and a splash view drawn into a caller's container. loadAds skips
 * a new request while the volatile loading flag is set. Otherwise fetchAd sends a request through
 * the loader built in the constructor, and the listener's callbacks add any returned items, log a
 * count and clear the flag. Pooled items count as expired through the SDK check in isAdExpired,
 * and toModel wraps them as BaiduNativeAd. show passes splash callbacks on to the caller's
 * Listener.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig.Area;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.BaiduNativeAd;

import java.util.List;

public class BaiduAdProvider extends NativeAdService<com.baidu.b.a.e_2> implements NativeAdProvider, SplashAd {

	private final String TAG = BaiduAdProvider.class.getSimpleName();
	private final String splashAppId = "YOUR_BAIDU_SPLASH_AD_ID";
	private final String feedAppId = "YOUR_BAIDU_FEED_AD_ID";
	private final String homescreenAppId = "YOUR_BAIDU_HOME_AD_ID";
	
	private volatile boolean paused;
	/**
	 * Volatile so that a write from a loader callback is seen by the next loadAds check.
	 */
	private volatile boolean loading;
	
	private com.baidu.b.a.a_2 nativeLoader; 
	private com.baidu.b.a.a_2.a_3 nativeListener;
	private Area adType;

	public BaiduAdProvider(Context context, AdManager adManager, Area adType) {
		super(context, adManager);
		this.adType = adType;
		// The listener must exist before initLoader runs, because the loader is built with it;
		// reversing the order would pass null.
		nativeListener = new com.baidu.b.a.a_2.a_3() {
			
			@Override
			public void a(com.baidu.b.a.d_2 reason) {
				Logger.logVerbose(TAG, "onNativeFail reason:" + reason.name());
				loading = false;
				// Logs the requested batch size against zero items received.
				AdUtils.logAdRequest("ad_count_bd_", BaiduAdProvider.this.adType, getBatchSize(), 0);
			}
			
			@Override
			public void a(List<com.baidu.b.a.e_2> ads) {
				Logger.logVerbose(TAG, "onNativeLoad:" + ads.size());
				// An empty list adds nothing to the pool and logs zero, the same as the failure
				// callback.
				if (ads.size() > 0) {
					addAds(ads);
					AdUtils.logAdRequest("ad_count_bd_", BaiduAdProvider.this.adType, getBatchSize(), ads.size());
				} else {
					Logger.logVerbose(TAG, "NOADReturn");
					AdUtils.logAdRequest("ad_count_bd_", BaiduAdProvider.this.adType, getBatchSize(), 0);
				}
				// Cleared only after the add, so the next loadAds can send a new request.
				loading = false;
			}
		};
		initLoader(context, adType);
	}
	
	private void initLoader(Context context,Area type) {
		// Only homescreen gets its own ID; every other area, splash included, uses the feed ID.
		String appId = type == Area.homescreen ? homescreenAppId : feedAppId;
		nativeLoader = new com.baidu.b.a.a_2(context, appId, nativeListener);
	}

	@Override
	protected boolean isAdExpired(com.baidu.b.a.e_2 ad) {
		// An ad counts as expired when the SDK check with this context returns false.
		return !ad.a(getContext());
	}

	@Override
	protected void onAdDropped(com.baidu.b.a.e_2 ad) {
		super.onAdDropped(ad);
	}

	@Override
	public void loadAds(final int count) {
		if (loading) {
			return;
		}
		// Set before fetching, so a second call made during the request returns early.
		loading = true;
		fetchAd();
		Logger.logInfo(TAG, "baidu loadNativeAds");
	}
	
	@Override
	protected NativeAdModel toModel(com.baidu.b.a.e_2 ad) {
		return new BaiduNativeAd(ad);
	}

	@Override
	public void onDestroy() {
		paused = true;
	}
	
	@Override
	public void preload(Context context) {
	}

	@Override
	public void show(final Activity activity, final ViewGroup viewGroup,
			final Listener listener) {
		paused = false;
		new com.baidu.mobads.e_2(activity, viewGroup,
						new com.baidu.mobads.f_2() {
					// One wrapper is built with null and shared, so the listener and click
					// handling see the same object.
					BaiduNativeAd baiduAd = new BaiduNativeAd(null);
					@Override
					public void b() {
						Logger.logVerbose(TAG, "onAdPresent");
						// Splash requests are logged as a batch of 1, with 1 on present and 0 on
						// failure.
						AdUtils.logAdRequest("ad_count_bd_", Area.splash, 1, 1);
						if (listener != null) {
							listener.onAdLoaded(baiduAd);
						}
					}
					
					@Override
					public void a() {
						Logger.logVerbose(TAG, "onAdDismissed");
						if (listener != null) {
							listener.onAdClosed();
						}
					}

					@Override
					public void c() {
						Logger.logVerbose(TAG, "onAdClick");
						baiduAd.onClick(viewGroup, null);
						if (listener != null) {
							listener.onAdClicked();
						}
					}

					@Override
					public void a(String reason) {
						Logger.logVerbose(TAG, "onAdFailed " + reason);
						if (listener != null) {
							listener.onAdFailed(reason);
						}
						AdUtils.logAdRequest("ad_count_bd_", Area.splash, 1, 0);
					}
				}, splashAppId, true);
	}

	public void fetchAd() {
		Log.i("demo", "NativeOriginActivity.fetchAd");
		com.baidu.b.a.f_2 request = new com.baidu.b.a.f_2.a_2().a(1).a();
		// Depends on the loader that initLoader created in the constructor.
		nativeLoader.a(request);
	}
}
