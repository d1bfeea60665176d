/*
 * Supplies native unified ads and a splash ad through the Tencent GDT SDK. initSdk initialises the
 * SDK and sets location access from a stored preference. The constructor picks a position id for
 * the area, reads a remote config flag to choose the download confirmation policy, and builds a
 * NativeUnifiedAD bound to unifiedListener. loadAds is guarded by a loading flag that the listener
 * clears after pooling results. show displays a splash ad. Its listener uses a click flag and
 * elapsed time to tell a skip from a full view, and the destroyed flag stops caller callbacks
 * after onDestroy.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.channel.AdConfig.Area;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.GdtNativeAd;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.model.common.SimpleConfig;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class GdtAdProvider extends NativeAdService implements NativeAdProvider, SplashAd {
	public static final String TAG = "c";

	private NativeUnifiedAD	unifiedAd;
	private AdConfig.Area	adType;
	private volatile boolean	loading;
	private volatile boolean	destroyed;

	public GdtAdProvider(Context context, AdManager adManager, Area adType) {
		super(context, adManager);
		this.adType = adType;
        String appId = adType == Area.homescreen ? "YOUR_GDT_HOME_POS_ID" : "YOUR_GDT_STREAM_POS_ID";
        SimpleConfig config = ConfigManager.getInstance().getConfig("STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK");
        // Confirmation is enabled only when the config value is exactly "1"; a missing config or
        // any other value yields NOConfirm.
        boolean needDoubleCheck = config != null && !TextUtils.isEmpty(config.value) && config.value.equals("1");
		// unifiedListener is a field initialiser, so it is already assigned here: instance
		// initialisers run after super() and before the constructor body.
		unifiedAd = new NativeUnifiedAD(context, appId, unifiedListener);
        unifiedAd.setDownAPPConfirmPolicy(needDoubleCheck ? DownAPPConfirmPolicy.Default :DownAPPConfirmPolicy.NOConfirm);
	}
	
	public static void initSdk(Context context) {
		GDTAdSdk.init(context, "YOUR_GDT_APP_ID");
		// The preference defaults to 0, which allows location; any other stored value disables it.
		if(PrefUtils.get("setting_ad_on", 0) == 0) {
			GlobalSetting.setAllowLocation(true);
		} else {
			GlobalSetting.setAllowLocation(false);
		}
	}

	private NativeADUnifiedListener unifiedListener = new NativeADUnifiedListener() {

		@Override
		public void onADLoaded(List<NativeUnifiedADData> ads) {
			// An empty list is logged as zero and nothing is pooled; loading is cleared either way
			// so the next loadAds can proceed.
			if (ads.size() > 0) {
				AdUtils.logAdRequest("ad_count_gdt_", adType, getBatchSize(), ads.size());
				addAds(ads);
			} else {
				AdUtils.logAdRequest("ad_count_gdt_", adType, getBatchSize(), 0);
				Logger.logVerbose(TAG, "NOADReturn");
			}
			loading = false;
		}

		@Override
		public void onNoAD(AdError error) {
			Logger.logVerbose(TAG, "ONNoAD:" + error.getErrorMsg());
			AdUtils.logAdRequest("ad_count_gdt_", adType, getBatchSize(), 0);
			loading = false;
		}
	};

	@Override
	protected void loadAds(int batchSize) {
		// Unlike the other providers, the requested batch size is passed straight to loadData.
		if (loading) {
			return;
		}
		loading = true;
		unifiedAd.loadData(batchSize);
		Logger.logInfo(TAG, "gdt loadNativeAds");
	}

	protected GdtNativeAd createUnifiedAd(NativeUnifiedADData omidAd) {
		return new GdtNativeAd(omidAd);
	}

	@Override
	protected NativeAdModel toModel(Object ad) {
		return createUnifiedAd((NativeUnifiedADData) ad);
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
	}

	@Override
	public void preload(Context context) {
	}

	@Override
	public void show(Activity activity, ViewGroup container, final Listener listener) {
		// Reset so that callbacks from this new splash are not suppressed by an earlier onDestroy.
		destroyed = false;
		new SplashAD(activity, container, "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {

			private boolean			clicked;
			private final int		reserved	= 0;
			// Captured when show builds the listener, so the skip test below measures from the
			// splash request, not from presentation.
			private long			startTime	= SystemClock.elapsedRealtime();
			// A message with id reserved (0) calls onAdShown again when it arrives; onADPresent
			// schedules it and onADDismissed cancels it.
			private Handler	handler		= new Handler() {

											@Override
											public void handleMessage(Message msg) {
												super.handleMessage(msg);
												if (msg.what == reserved) {
													if (listener != null) {
														listener.onAdShown();
													}
												}
											}
										};

			@Override
			public void onNoAD(AdError error) {
				Logger.logVerbose(TAG, "onAdFailed");
				AdUtils.logAdRequest("ad_count_gdt_", Area.splash, 1, 0);
				if (listener != null) {
					listener.onAdFailed(error.getErrorMsg());
				}
			}

			@Override
			public void onADPresent() {
				Logger.logVerbose(TAG, "onAdPresent");
				AdUtils.logAdRequest("ad_count_gdt_", Area.splash, 1, 1);
				// The request count is logged before this check, so it is recorded even after
				// destroy.
				if (isDestroyed()) {
					return;
				}
				// If the splash is still up 5300 ms after presentation, onAdShown fires again. A
				// dismissal before then removes the message.
				handler.sendEmptyMessageDelayed(reserved, 5300);
				if (listener != null) {
					listener.onAdShown();
				}
				AdUtils.logSplashEvent("_view", "gdt");
			}

			@Override
			public void onADDismissed() {
				Logger.logVerbose(TAG, "onAdDismissed");
				if (isDestroyed()) {
					return;
				}
				handler.removeMessages(reserved);
				long endTime = SystemClock.elapsedRealtime();
				// A dismissal without a click within 5000 ms of the start counts as a skip.
				// Example: dismissed 3200 ms after show calls onAdClosed and logs _skip; at 5100
				// ms, or after any click, onAdShown is called instead.
				if (!clicked && endTime - startTime < 5000) {
					if (listener != null) {
						listener.onAdClosed();
					}
					AdUtils.logSplashEvent("_skip", "gdt");
				} else {
					if (listener != null) {
						listener.onAdShown();
					}
				}
			}

			@Override
			public void onADExposure() {
			}

			@Override
			public void onADClicked() {
				Logger.logVerbose(TAG, "onAdClick");
				// Recorded before the destroyed check, so a later dismissal is never taken as a
				// skip even when the click callback is suppressed.
				clicked = true;
				if (isDestroyed()) {
					return;
				}
				if (listener != null) {
					listener.onAdClicked();
				}
				AdUtils.logSplashEvent("_click", "gdt");
			}

			@Override
			public void onADTick(long millisUntilFinished) {
				Logger.logDebug("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
			}

			@Override
			public void onADLoaded(long expireTimestamp) {

			}
		}, 4500);
	}

}
