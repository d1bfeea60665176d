/*
 * Inserts native ads into a menu list at 1-based positions. The positions come from a valid CPT ad
 * for the dreMenuIndex area, or else from the ad config's weights. Each position loads one ad
 * through the picked channel. Unless an ad already sits at that index, a new menu entry wrapping
 * the ad is inserted there, shifting later items down.
 */
package cn.j.hers.business.ad.loader;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.AdException;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.CPTConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.model.cos.MenuDetailEntity;

import java.util.ArrayList;
import java.util.List;

public class MenuAdLoader extends BaseAdLoader<NativeAdProvider> {

    public MenuAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        super(adManager, configs);
    }
    private List<Integer> getMenuIndexes() {
        // The CPT ad's position replaces the configured list entirely.
        CPTConfig cachedAd = getValidAd(AdConfig.Area.dreMenuIndex);
        if (cachedAd != null) {
            return ListUtils.asList(cachedAd.getPosition());
        }
        return getAdConfig().getWeights();
    }

    public void insertMenuAds(List<MenuDetailEntity> menuList, AdConfig.Area area, Object requestKey) {
        if (!isEnabled(area)) return;

        List<Integer> steps = getMenuIndexes();
        if (steps == null || steps.size() == 0) return;
        for (int i = 0; i < steps.size(); i++) {
            //判断是不是要在这里显示广告，如果是并且为空则显示
            int index = steps.get(i) - 1;
            if (index < 0 || index > menuList.size()) continue;

            NativeAdModel adModel = loadMenuAd(area, index, requestKey != null ? requestKey.hashCode() : 0);
            // The first failed load ends the whole pass and leaves later positions empty.
            if (adModel == null) return;
            if (index < menuList.size()) {
                // The ad is loaded before this check, so when the slot already holds an ad the new
                // model is dropped.
                if (!menuList.get(index).isAdExists()) {
                    menuList.add(index, new MenuDetailEntity(adModel));
                }
            } else if (index == menuList.size()) {
                menuList.add(index, new MenuDetailEntity(adModel));
            }
        }
    }

    /**
     * There is no fallback to further channels here. Without a model, the provider receives the
     * request id instead of a model key.
     */
    private NativeAdModel loadMenuAd(AdConfig.Area area, int position, int requestId) {
        NativeAdModel nativeAdModel = null;
        AdChannelEntity channel = pickChannel(area);
        if (channel == null) return null;
        try {
            NativeAdProvider nativeAd = loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType);
            nativeAdModel = nativeAd.getAdModel();
            long adId = AdUtils.makeAdIdWithCount(area, position, requestId);
            if (nativeAdModel != null) {
                nativeAdModel.setKey(adId);
            } else {
                loadAd(NativeAdProvider.class, area, channel.channel, channel.accessType).onAdRequested(adId);
            }
        } catch (AdException e) {
            e.printStackTrace();
        }
        return nativeAdModel;
    }
}
