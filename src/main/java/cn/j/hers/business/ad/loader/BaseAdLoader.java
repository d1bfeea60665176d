/*
 * Shared base for the ad loaders: it decides whether an area may show ads, picks the channel for
 * the next request and builds the provider service through AdManager. A valid CPT ad for the area
 * takes precedence: on its own it makes the area count as enabled, and it fixes the channel.
 * Otherwise channels come in turn from a ChannelSelector built from the configs passed in.
 * Subclasses call isEnabled, then pickChannel, then loadAd, and use resolveChannel to move on
 * after a channel fails.
 */
package cn.j.hers.business.ad.loader;

import android.text.TextUtils;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.channel.AdLimitConfig;
import cn.j.hers.business.ad.channel.ChannelSelector;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.CPTConfig;
import cn.j.hers.business.ad.model.ads.CPTAd;

import com.dralafen.PreloadManager;

import java.util.ArrayList;

abstract class BaseAdLoader<T> {

    private AdManager adManager;
    private ChannelSelector channelChooser;
    /**
     * Runtime simple name of the concrete loader class, also handed to the ChannelSelector.
     */
    public final String tag = getClass().getSimpleName();

    public BaseAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        this.adManager = adManager;
        channelChooser = new ChannelSelector(configs, tag);
    }

    /**
     * @return 有可用的CPT广告, 或广告已开启且配置了渠道
     */
    protected boolean isEnabled(AdConfig.Area area) {
        // && binds tighter than ||, so a valid CPT ad alone enables the area even when the area
        // switch is off or no channel is configured.
        return hasCachedAd(area) || adManager.isAdEnabled(area) && channelChooser.hasChannels();
    }

    protected boolean isEnabledFor(AdConfig.Area area, String channel) {
        if (channel == null) {
            return isEnabled(area);
        }
        // An explicitly given channel skips the CPT and channel-list checks; only the area switch
        // in AdManager counts.
        return adManager.isAdEnabled(area);
    }

    /**
     * 优先使用有效CPT广告的渠道
     *
     * @return 渠道, nullable
     */
    protected AdChannelEntity pickChannel(AdConfig.Area area) {
        CPTConfig cachedAd = getValidAd(area);
        if (cachedAd != null) {
            try {
                // The CPT ad's own channel and access type are wrapped at priority P1 and weight 1
                // so that it wins over rotation; if the constructor rejects them, the selector's
                // next channel is used instead.
                return new AdChannelEntity(cachedAd.getChannel(), cachedAd.getAccessType(), AdConfig.Priority.P1, 1f);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return channelChooser.nextChannel();
    }

    protected boolean hasCachedAd(AdConfig.Area area) {
        return getValidAd(area) != null;
    }

    /**
     * Returns the CPT ad only when it exists and has not expired, and, for material type 3 with a
     * video URL, only when its video is already cached; otherwise it returns null.
     */
    protected CPTConfig getValidAd(AdConfig.Area area) {
        CPTAd cptConfig = adManager.getCptAd(area);
        //视频广告没有缓存好时不可用, 有网络时开始预加载
        if (cptConfig != null
                && cptConfig.getMaterialType() == 3
                && !TextUtils.isEmpty(cptConfig.getVideoUrl())) {
            boolean cached = PreloadManager.getInstance(JcnBizApplication.getAppContext()).isCached(cptConfig.getVideoUrl(), 100);
            if (!cached) {
                Logger.log("视频广告", "没有缓存好");
                if (NetworkUtils.isNetworkAvailable(JcnBizApplication.getAppContext())) {
                    // Preloading is only started, not awaited, so the ad stays unavailable on this
                    // call and can qualify on a later call once isCached reports it.
                    PreloadManager.getInstance(JcnBizApplication.getAppContext()).preload(cptConfig.getVideoUrl(), 100);
                }
                return null;
            }
        }
        return cptConfig == null || cptConfig.isExpired() ? null : cptConfig;
    }

    protected AdChannelEntity resolveChannel(AdChannelEntity channel) {
        // Asks the selector for the channel that follows the given one; callers treat null as no
        // further channel.
        return channelChooser.nextChannelFor(channel);
    }

    protected AdLimitConfig getAdConfig() {
        return adManager.getConfig().getPosition();
    }

    protected T loadAd(Class<T> serviceType, AdConfig.Area area, String channel, int accessType) {
        return adManager.createService(serviceType, area, channel, accessType);
    }
}
