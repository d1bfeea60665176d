/*
 * Fills ads only at the fixed positions listed in the ad config's limits, with no repeating
 * interval after the last one. Slots that already hold an ad are kept.
 */
package cn.j.hers.business.ad.loader;

import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.NativeAdRef;

import java.util.ArrayList;
import java.util.List;

/**
 * 在指定的Index上显示广告
 */
public class IndexedAdLoader extends IntervalAdLoader {

    public IndexedAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        super(adManager, configs);
    }

    /**
     * 只填充空着的view, 已有ad的view跳过
     */
    @Override
    public void fillAds(List<? extends NativeAdRef> items, int startAt, AdConfig.Area area) {
        if (!isEnabled(area)) return;
        if (items == null || items.size() == 0) return;

        // An out-of-range startAt restarts the scan from the first item instead of doing nothing.
        if (startAt < 0 || startAt > items.size() - 1) startAt = 0;
        ArrayList<Integer> limits = getAdConfig().getLimits();
        for (int i = startAt; i < items.size(); i++) {
            //判断是不是要在这里显示广告，如果是并且为空则显示
            int realPos = i + 2;

            boolean isFillPos = false;
            // Positions above the last entry of limits are skipped without searching the list.
            if (realPos <= limits.get(limits.size() - 1)) {
                for (int pos : limits) {
                    if (realPos == pos) {
                        isFillPos = true;
                        break;
                    }
                }
            }
            if (isFillPos) {
                NativeAdRef ref = items.get(i);
                if (ref.getNativeAd() == null) {
                    ref.setNativeAd(loadAdAt(area, i));
                }
            }
        }
    }
}
