/*
 * Configures TTAdSdk for the application and loads and plays rewarded videos for one activity.
 * init sets up the SDK, including a custom controller that denies location and phone-state access
 * and supplies a stored location and OAID only when the setting_ad_on preference is 0. The
 * constructor then asks TTAdSdk for an ad manager and builds a fixed AdSlot. loadRewardVideo
 * stores the caller's RewardCallback, shows a loading indicator and starts the request;
 * rewardListener hides the indicator on an error or once the ad appears, forwards reward, close,
 * skip and failure events to the callback, and plays the video on the UI thread.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.share2.ShareLoadingView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class TouTiaoRewardVideoLoader {

    public static final String TAG = "l";

    public static void init(Application application) {
        // Builds the process-wide SDK configuration, with its custom controller, and passes it to
        // TTAdSdk.init.
        TTAdSdk.init(application, new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .useTextureView(false)
                .appName("她社区")
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .debug(true)
                .directDownloadNetworkType(4, 3)
                .supportMultiProcess(false)
                .customController(new TTCustomController(){
                    // 是否允许SDK主动使用地理位置信息
                    @Override
                    public boolean isCanUseLocation() {
                        // The SDK may not read location by itself; getTTLocation supplies a
                        // location instead.
                        return false;
                    }

                    @Override
                    public LocationProvider getTTLocation() {
                        // setting_ad_on reads as 0 when the key is unset, so a missing preference
                        // also supplies the stored coordinates; any other value falls back to the
                        // default provider of the superclass.
                        if (PrefUtils.get("setting_ad_on", Integer.valueOf(0)).intValue() == 0) {
                            return new LocationProvider() {
                                @Override
                                public double getLatitude() {
                                    double locationLatitude = 0;
                                    try {
                                        // A missing key reads as "0", so the latitude is 0.0; a
                                        // stored value that does not parse also becomes 0.
                                        locationLatitude = Double.parseDouble(PrefUtils.get("Location_Latitude", "0"));

                                    } catch (Exception e) {
                                        locationLatitude = 0;
                                    }
                                    return locationLatitude;
                                }

                                @Override
                                public double getLongitude() {
                                    double locationLongitude = 0;
                                    try {
                                        locationLongitude = Double.parseDouble(PrefUtils.get("Location_Longitude", "0"));
                                    } catch (Exception e) {
                                        locationLongitude = 0;
                                    }
                                    return locationLongitude;
                                }
                            };
                        }
                        return super.getTTLocation();
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public String getDevOaid() {
                        // The stored OAID is only passed on when setting_ad_on is 0; otherwise, or
                        // when key_oaid is absent, the SDK receives an empty string.
                        if (PrefUtils.get("setting_ad_on", Integer.valueOf(0)).intValue() == 0) {
                            return PrefUtils.get("key_oaid", "");
                        }
                        return "";
                    }
                })
                .build());
    }

    private Activity activity;
    private TTAdNative adNative;
    private final AdSlot adSlot;
    /**
     * Used when the caller passes a null or empty code id.
     */
    public final static String defaultCodeId = "YOUR_REWARD_VIDEO_CODE_ID";
    /**
     * Replaced by each loadRewardVideo call; all listener callbacks report to the most recent
     * callback.
     */
    private RewardCallback callback;

    public TouTiaoRewardVideoLoader(Activity activity, String codeId) {
        this.activity = activity;
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // The user id comes from preferences and is empty when it is not stored; the slot is built
        // once and reused for every load.
        adSlot = new AdSlot.Builder()
                .setCodeId(TextUtils.isEmpty(codeId) ? defaultCodeId : codeId)
                .setSupportDeepLink(true)
                .setAdCount(3)
                .setImageAcceptedSize(1080, 1920)
                .setUserID(PrefUtils.get("Member-jcnuserid", ""))
                .setOrientation(1)
                .build();
    }

    public void loadRewardVideo(RewardCallback callback) {
        this.callback = callback;
        // With a null or finishing activity, or one that is not a ShareLoadingView, no request is
        // made and the callback is never called.
        if (activity != null && !activity.isFinishing()) {
            if(activity instanceof ShareLoadingView){
                ((ShareLoadingView)activity).showShareLoading();
                adNative.loadRewardVideoAd(adSlot, rewardListener);
            }
        }
    }

    private TTAdNative.RewardVideoAdListener rewardListener = new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            Logger.logInfo(TAG, "onError" + message);
            // Failure is reported before the loading indicator is cancelled; the cast relies on
            // loadRewardVideo having accepted only ShareLoadingView activities.
            callback.onFail();
            ((ShareLoadingView)activity).cancelShareLoading();
        }

        @Override
        public void onRewardVideoAdLoad(final TTRewardVideoAd ad) {
            Logger.logInfo(TAG, "onRewardVideoAdLoad");
            // The interaction listener is attached before the ad is shown, so no show or reward
            // event is missed.
            ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                @Override
                public void onAdShow() {
                    // The loading indicator stays up through download and is dismissed only when
                    // the video is visible.
                    Logger.logInfo(TAG, "onAdShow");
                    ((ShareLoadingView)activity).cancelShareLoading();
                }

                @Override
                public void onAdVideoBarClick() {
                }

                @Override
                public void onAdClose() {
                    callback.onClose();
                    Logger.logInfo(TAG, "onAdClose");
                }

                @Override
                public void onVideoComplete() {
                    Logger.logInfo(TAG, "onVideoComplete");
                }

                @Override
                public void onVideoError() {
                    Logger.logInfo(TAG, "onVideoError");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    // errorCode and errorMsg are not forwarded; the callback gets only the verify
                    // flag, amount and name.
                    callback.onReward(rewardVerify, rewardAmount, rewardName);
                }

                @Override
                public void onSkippedVideo() {
                    callback.onSkip();
                }
            });
            // The activity is checked again because it may have finished while the ad loaded; in
            // that case the video is not shown and the callback hears nothing.
            if (activity != null && !activity.isFinishing()) {
                // showRewardVideoAd is posted to the UI thread because the load callback is not
                // assumed to run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ad.showRewardVideoAd(activity);
                    }
                });
            }
        }

        @Override
        public void onRewardVideoCached() {
            Logger.logInfo(TAG, "onRewardVideoCached");
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            Logger.logInfo(TAG, "onRewardVideoCached ttRewardVideoAd");
        }
    };

    /**
     * Receives the outcome of one loadRewardVideo call.
     */
    public interface RewardCallback {
        void onReward(boolean rewardVerify, int rewardAmount, String rewardName);

        void onClose();

        void onFail();

        void onSkip();
    }
}
