/*
 * Loads one native ad for an area. It tries the picked channel and, if that yields nothing, one
 * more pick from the selector, then stamps or reports the area's index-0 ad id.
 */
package cn.j.hers.business.ad.loader;

import cn.j.hers.business.ad.AdException;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.NativeAdModel;

import java.util.ArrayList;

public class SingleAdLoader extends BaseAdLoader<NativeAdProvider> {

    public SingleAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        super(adManager, configs);
    }

    public NativeAdModel loadAd(AdConfig.Area area) {
        if (!isEnabled(area)) return null;
        
        NativeAdModel adModel;
        AdChannelEntity channel = pickChannel(area);
        if (channel == null) return null;

        try {
            NativeAdProvider nativeAd = loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType);
            adModel = nativeAd.getAdModel();
        } catch (AdException e) {
            e.printStackTrace();
            adModel = null;
        }

        if (adModel == null) {
            //二次尝试
            channel = pickChannel(area);
            if (channel == null) return null;
            try {
                NativeAdProvider nativeAd = loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType);
                adModel = nativeAd.getAdModel();
            } catch (AdException e) {
                e.printStackTrace();
            }
        }

        // The id uses makeAdId with index 0 rather than a count, and a failed load reports it to
        // the provider of the last tried channel.
        final long adId = AdUtils.makeAdId(area, 0);
        if (adModel != null) {
            adModel.setKey(adId);
        } else {
            try {
                loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType).onAdRequested(adId);
            } catch (AdException e) {
                e.printStackTrace();
            }
        }

        return adModel;
    }
}
