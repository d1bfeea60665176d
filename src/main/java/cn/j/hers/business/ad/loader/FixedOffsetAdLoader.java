/*
 * Fills at most one ad into a list of ad slots, at index startAt - 2, and reuses
 * IntervalAdLoader's enablement check and loadAdAt.
 */
package cn.j.hers.business.ad.loader;

import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.NativeAdRef;

import java.util.ArrayList;
import java.util.List;

/**
 * 只在startAt - 2的位置填充一条广告，已有广告则跳过
 */
public class FixedOffsetAdLoader extends IntervalAdLoader {

    public FixedOffsetAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        super(adManager, configs);
    }

    @Override
    public void fillAds(List<? extends NativeAdRef> items, int startAt, AdConfig.Area area) {
        if (!isEnabled(area)) return;
        if (items == null || items.size() == 0) return;
        // Example: startAt 5 targets index 3. A startAt of 0 or 1 gives a negative index and
        // nothing is filled; so does an index past the end.
        int index = startAt - 2;
        if (index < 0 || index >= items.size()) return;
        NativeAdRef ref = items.get(index);
        if (ref.getNativeAd() == null) {
            ref.setNativeAd(loadAdAt(area, index));
        }
    }
}
