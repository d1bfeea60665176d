/*
 * Places native ads into list slots by rule: first at listed step positions, then every limit
 * positions after the last step. It also loads single ads by area, by channel or by key. Each load
 * picks a channel (a valid CPT ad's channel first) and asks the provider for a model. If none
 * comes back and no CPT ad is active, it walks the following channels until one yields a model or
 * the chain ends. A returned model is stamped with an id built from area, position and a count;
 * when no model is found, the provider is told that id was requested.
 */
package cn.j.hers.business.ad.loader;

import cn.j.hers.business.ad.AdException;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.channel.AdLimitConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;

import java.util.ArrayList;
import java.util.List;

/**
 * 在指定的位置显示广告，超过最后一个指定位置后每隔固定条数再补一条广告
 */
public class IntervalAdLoader extends BaseAdLoader<NativeAdProvider> {

    public IntervalAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        super(adManager, configs);
    }

    /**
     * @return 获取广告, 可能会带有cache
     */
    public NativeAdModel getAd(AdConfig.Area area) {
        // Loads with position 0 and returns null when the area is disabled or when no channel or
        // fallback yields a model.
        if (!isEnabled(area)) return null;
        return loadAdAt(area, 0);
    }

    /**
     * 只填充空着的ref, 已有ad的ref跳过
     */
    public void fillAds(List<? extends NativeAdRef> items, int startAt, AdConfig.Area area) {
        if (!isEnabled(area)) return;
        if (items == null || items.size() == 0) return;

        if (startAt < 0 || startAt > items.size() - 1) startAt = 0;
        AdLimitConfig.LimitRule limitRule;
        // The list area uses the secondary rule, detail uses the tertiary rule, and any other area
        // uses the primary rule.
        if (area == AdConfig.Area.list) {
            limitRule = getAdConfig().getSecondaryRule();
        } else if (area == AdConfig.Area.detail) {
            limitRule = getAdConfig().getTertiaryRule();
        } else {
            limitRule = getAdConfig().getPrimaryRule();
        }
        for (int i = startAt; i < items.size(); i++) {
            // Position is index + 2. Example with steps [3, 6] and limit 5: indexes 1 and 4 match
            // steps, then positions 11, 16 and so on (indexes 9, 14, …) match the interval rule.
            int realPos = i + 2;
            ArrayList<Integer> steps = limitRule.steps;
            int maxStep = steps.get(steps.size() - 1);

            boolean isFillPos = false;
            if (realPos <= maxStep) {
                for (Integer step : steps) {
                    if (realPos == step) {
                        isFillPos = true;
                        break;
                    }
                }
            } else if ((realPos - maxStep) % limitRule.limit == 0) {
                isFillPos = true;
            }
            if (isFillPos) {
                NativeAdRef ref = items.get(i);
                if (ref.getNativeAd() == null) {
                    ref.setNativeAd(loadAdAt(area, i));
                }
            }
        }
    }

    public NativeAdModel loadAdForChannel(AdConfig.Area area, int position, String channel, int accessType) {
        // A channel given here is used as is and never falls back to other channels.
        if (!isEnabledFor(area, channel)) return null;
        return loadAdInternal(area, position, channel, accessType, 0);
    }

    public NativeAdModel loadAdForKey(AdConfig.Area area, Object key) {
        if (!isEnabled(area)) return null;
        // The key's hash code becomes the count part of the ad id; a null key counts as 0.
        return loadAdInternal(area, 0, null, 0, key != null ? key.hashCode() : 0);
    }

    /**
     * 在某个指定的位置加载ad
     */
    protected synchronized NativeAdModel loadAdAt(AdConfig.Area area, int position) {
        return loadAdInternal(area, position, null, 0, 0);
    }

    /**
     * Synchronized on the loader, as is loadAdAt, so picking and rotating channels happens one
     * load at a time.
     */
    protected synchronized NativeAdModel loadAdInternal(AdConfig.Area area, int position, String channelNull, int accessType, int id) {
        AdChannelEntity channel;
        if (channelNull == null) {
            channel = pickChannel(area);
        } else {
            channel = new AdChannelEntity(channelNull, accessType, AdConfig.Priority.P1, 1f);
        }
        if (channel == null) return null;
        NativeAdModel nativeAdModel = null;
        long adId = AdUtils.makeAdIdWithCount(area, position, id);
        try {
            NativeAdProvider nativeAd = loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType);
            nativeAdModel = nativeAd.getAdModel();
        } catch (AdException e) {
            e.printStackTrace();
        }

        // Fallback runs only for a picked channel and only when no CPT ad is active, so a CPT
        // channel or an explicit channel is never replaced.
        if (nativeAdModel == null && channelNull == null && !hasCachedAd(area)) {
            //当前渠道没有广告时依次尝试后续渠道
            try {
                nativeAdModel = loadFallbackAd(area, channel);
            } catch (AdException e) {
                e.printStackTrace();
            }
        }

        if (nativeAdModel != null) {
            nativeAdModel.setKey(adId);
        } else {
            try {
                // The provider is fetched again from AdManager for the same channel to report the
                // unfilled request id; an exception there is only logged.
                loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType).onAdRequested(adId);
            } catch (AdException e) {
                e.printStackTrace();
            }
        }

        return nativeAdModel;
    }

    /**
     * Recursive: each call resolves the channel after the current one and stops at the first
     * non-null model or when no channel follows. An AdException from a provider ends the chain and
     * is caught by the caller.
     */
    private NativeAdModel loadFallbackAd(AdConfig.Area area, AdChannelEntity channel) throws AdException {
        channel = resolveChannel(channel);
        if (channel == null) return null;

        NativeAdProvider nativeAd = loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType);
        NativeAdModel adModel = nativeAd.getAdModel();
        if (adModel != null) return adModel;

        return loadFallbackAd(area, channel);
    }
}
