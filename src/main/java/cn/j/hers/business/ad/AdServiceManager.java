/*
 * Keeps one map per ad area from a channel key to a provider, fills them with a fixed provider
 * set, then preloads the providers that the config lists for each area. initServices must run
 * before startServices or getService, since both look up keys in the maps it fills; until then
 * only accessType 2 entries, which are created on demand as UniSplashAdService, can be found. A
 * key is the channel name with the accessType appended when it is positive, so a channel with
 * access type 2 never hits the prebuilt entry stored under its bare name. getService and
 * handleCptAd route an area to its map by region type and cast the result to the requested class,
 * turning a lookup or cast failure into AdException.
 */
package cn.j.hers.business.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.adapters.AcelinkAdProvider;
import cn.j.hers.business.ad.adapters.BaiduAdProvider;
import cn.j.hers.business.ad.adapters.GdtAdProvider;
import cn.j.hers.business.ad.adapters.GdtExpressAdProvider;
import cn.j.hers.business.ad.adapters.HuiniuAdProvider;
import cn.j.hers.business.ad.adapters.JcnAdProvider;
import cn.j.hers.business.ad.adapters.JdAdProvider;
import cn.j.hers.business.ad.adapters.LiebaoNativeAdLoader;
import cn.j.hers.business.ad.adapters.ShunfeiNativeAdLoader;
import cn.j.hers.business.ad.adapters.TanxNativeAdLoader;
import cn.j.hers.business.ad.adapters.TouTiaoAdService;
import cn.j.hers.business.ad.adapters.UniSplashAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.ads.CPTAd;

import java.util.ArrayList;
import java.util.HashMap;

public class AdServiceManager {
    final public String tag = getClass().getSimpleName();
    /**
     * Stream and splash providers share this map; its values are typed Object rather than
     * NativeAdProvider, so callers cast to NativeAdService before preloading.
     */
    private HashMap<String, Object> streamServices = new HashMap<>();
    private HashMap<String, NativeAdProvider> homescreenServices = new HashMap<>();
    private HashMap<String, NativeAdProvider> postRecommServices = new HashMap<>();
    private HashMap<String, NativeAdProvider> streamFixedServices = new HashMap<>();
    private HashMap<String, NativeAdProvider> dreMenuIndexServices = new HashMap<>();
    private HashMap<String, NativeAdProvider> postContentServices = new HashMap<>();

    /**
     * Passed to every provider created here, so all of them deliver loaded ads to the same
     * manager.
     */
    private AdManager callback;

    public AdServiceManager(AdManager callback) {
        this.callback = callback;
    }

    /**
     * 初始化所有服务，但服务不要加载，
     * 否则会加载多余的ad
     */
    void initServices(Context context) {
        // Each area gets its own provider instances, even for the same channel, so their caches
        // and pending requests stay separate; dongfeng and taobao share TanxNativeAdLoader and are
        // told apart by the channel argument.
        Context c = context;
        //stream
        streamServices.put(AdConfig.Channel.self.name(), new JcnAdProvider(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.liebao.name(), new LiebaoNativeAdLoader(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.gdt.name(), new GdtAdProvider(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.gdtr.name(), new GdtExpressAdProvider(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.baidu.name(), new BaiduAdProvider(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.dongfeng.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.stream, AdConfig.Channel.dongfeng));
        streamServices.put(AdConfig.Channel.taobao.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.stream, AdConfig.Channel.taobao));
        streamServices.put(AdConfig.Channel.jingdong.name(), new JdAdProvider(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.acelink.name(), new AcelinkAdProvider(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.shunfei.name(), new ShunfeiNativeAdLoader(c, callback, AdConfig.Area.stream));
        streamServices.put(AdConfig.Channel.toutiaocsj.name(), new TouTiaoAdService(c, callback, AdConfig.Area.stream));

        //homescreen
        homescreenServices.put(AdConfig.Channel.self.name(), new JcnAdProvider(c, callback, AdConfig.Area.homescreen));
        homescreenServices.put(AdConfig.Channel.liebao.name(), new LiebaoNativeAdLoader(c, callback, AdConfig.Area.homescreen));
        homescreenServices.put(AdConfig.Channel.gdt.name(), new GdtAdProvider(c, callback, AdConfig.Area.homescreen));
        homescreenServices.put(AdConfig.Channel.baidu.name(), new BaiduAdProvider(c, callback, AdConfig.Area.homescreen));
        homescreenServices.put(AdConfig.Channel.taobao.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.homescreen, AdConfig.Channel.taobao));
        homescreenServices.put(AdConfig.Channel.dongfeng.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.homescreen, AdConfig.Channel.dongfeng));
        homescreenServices.put(AdConfig.Channel.jingdong.name(), new JdAdProvider(c, callback, AdConfig.Area.homescreen));
        homescreenServices.put(AdConfig.Channel.huiniu.name(), new HuiniuAdProvider(c, callback, AdConfig.Area.homescreen));
        homescreenServices.put(AdConfig.Channel.acelink.name(), new AcelinkAdProvider(c, callback, AdConfig.Area.homescreen));

        //postRecomm
        postRecommServices.put(AdConfig.Channel.self.name(), new JcnAdProvider(c, callback, AdConfig.Area.postrecomm));
        postRecommServices.put(AdConfig.Channel.gdt.name(), new GdtAdProvider(c, callback, AdConfig.Area.postrecomm));
        postRecommServices.put(AdConfig.Channel.dongfeng.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.postrecomm, AdConfig.Channel.dongfeng));
        postRecommServices.put(AdConfig.Channel.jingdong.name(), new JdAdProvider(c, callback, AdConfig.Area.postrecomm));
        postRecommServices.put(AdConfig.Channel.acelink.name(), new AcelinkAdProvider(c, callback, AdConfig.Area.postrecomm));

        //streamFixed
        streamFixedServices.put(AdConfig.Channel.self.name(), new JcnAdProvider(c, callback, AdConfig.Area.streamfixed));
        streamFixedServices.put(AdConfig.Channel.taobao.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.streamfixed, AdConfig.Channel.taobao));

        //virtual homescreen
        dreMenuIndexServices.put(AdConfig.Channel.dongfeng.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.dreMenuIndex, AdConfig.Channel.dongfeng));


        //postContent
        postContentServices.put(AdConfig.Channel.self.name(), new JcnAdProvider(c, callback, AdConfig.Area.postcontent));
        postContentServices.put(AdConfig.Channel.dongfeng.name(), new TanxNativeAdLoader(c, callback, AdConfig.Area.postcontent, AdConfig.Channel.dongfeng));
        postContentServices.put(AdConfig.Channel.shunfei.name(), new ShunfeiNativeAdLoader(c, callback, AdConfig.Area.postcontent));
        postContentServices.put(AdConfig.Channel.toutiaocsj.name(), new TouTiaoAdService(c, callback, AdConfig.Area.postcontent));


    }


    /**
     * 启动所有有效的服务，即各个频道配置里是有的
     */
    void startServices(AdConfig config) {
        //start stream services
        ArrayList<AdChannelEntity> channels = config.getStreamChannels();
        Logger.logDebug(tag, "start stream service");
        for (AdChannelEntity channel : channels) {
            Object adService = null;
            // Key example: channel gdt with accessType 0 gives "gdt", with accessType 2 gives
            // "gdt2"; a negative accessType also yields the bare name.
            String key = channel.channel + (channel.accessType > 0 ? channel.accessType : "");
            if (streamServices.containsKey(key)) {
                adService = streamServices.get(key);
            } else {
                //service not exist, create it on need
                switch (channel.accessType) {
                    // Only access type 2 is created on demand; any other unknown key leaves
                    // adService null and the channel is skipped without a log line.
                    case 2:
                        // Built with the application instance rather than a passed context, and
                        // cached under the suffixed key so later lookups reuse it.
                        adService = new UniSplashAdService(JcnBizApplication.getInstance(), callback, AdConfig.Area.stream, channel.channel);
                        streamServices.put(key, adService);
                        break;
                }
            }

            //start ad service
            if (adService != null) {
                // Any exception, from the cast or from preload, is logged and the loop goes on
                // with the next channel.
                try {
                    ((NativeAdService) adService).preload();
                    Logger.logDebug(tag, "stream service " + channel.channel);
                } catch (Exception e) {
                    Logger.logDebug(tag, channel + "has not native service");
                }
            }
        }

        //start homescreen services
        ArrayList<AdChannelEntity> hschannels = config.getHomescreenChannels();
        Logger.logDebug(tag, "start hs service");
        // The remaining areas go through startChannels, which prints a stack trace on failure
        // instead of logging the channel as the stream loop does.
        startChannels(homescreenServices, AdConfig.Area.homescreen, hschannels);

        //start postRecomm service
        ArrayList<AdChannelEntity> prchannels = config.getPostRecommChannels();
        Logger.logDebug(tag, "start pr service");
        startChannels(postRecommServices, AdConfig.Area.postrecomm, prchannels);

        //start streamFixed service
        ArrayList<AdChannelEntity> sfchannels = config.getStreamFixedChannels();
        Logger.logDebug(tag, "start sf service");
        startChannels(streamFixedServices, AdConfig.Area.streamfixed, sfchannels);

        //start virtual homescreen service
        ArrayList<AdChannelEntity> vhmchannels = config.getDreMenuIndexChannels();
        Logger.logDebug(tag, "start vh service");
        startChannels(dreMenuIndexServices, AdConfig.Area.dreMenuIndex, vhmchannels);

        //start postContent
        ArrayList<AdChannelEntity> pccchannels = config.getPostContentChannels();
        Logger.logDebug(tag, "start pc service");
        startChannels(postContentServices, AdConfig.Area.postcontent, pccchannels);
    }


    /**
     * Looks up or creates the provider for each configured channel and preloads it in config
     * order; a null result is passed on and ignored by startService.
     */
    private void startChannels(HashMap<String, NativeAdProvider> services, AdConfig.Area area, ArrayList<AdChannelEntity> channels) {
        for (AdChannelEntity channel : channels) {
            Object adService = getOrCreateService(services, area, channel.channel, channel.accessType);
            Logger.logDebug(tag, "ad service " + channel.channel);
            startService(adService);
        }
    }

    /**
     * NativeAdService.preload starts a batch only when its queue is empty, so starting a provider
     * again does not stack batches; any failure, including a failed cast, is printed and
     * swallowed.
     */
    private void startService(Object adService) {
        //start ad service
        if (adService != null) {
            try {
                ((NativeAdService) adService).preload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a CPT stream key to an area, starts the matching provider while the ad is not expired,
     * and prefetches its images.
     */
    void handleCptAd(String streamKey, CPTAd ad) {
        if (streamKey == null || ad==null) return;
        AdConfig.Area area = null;
        // Only these three keys are handled; any other key leaves area null and the method
        // returns. Splash resolves through the stream map in getService.
        switch (streamKey) {
            case "cpt_splash":
                area = AdConfig.Area.splash;
                break;
            case "cpt_homescreen":
                area = AdConfig.Area.homescreen;
                break;
            case "cpt_virtual":
                area = AdConfig.Area.dreMenuIndex;
                break;
        }

        if (area == null) return;

        //start the service
        String adchannel = ad.getChannel();
        NativeAdProvider service = null;
        try {
            // A missing provider or a failed cast is printed and leads to the early return below,
            // so an unknown channel never aborts the caller.
            service = getService(NativeAdProvider.class, area, adchannel, ad.getAccessType());
        } catch (AdException e) {
            e.printStackTrace();
        }
        if (service == null) return;
        // Expired ads are not preloaded, even when their images are still prefetched below.
        if (!ad.isExpired()) {
            startService(service);
        }

        //prefetch images
        if (!ad.isExpired() || ad.isBeforeStart()) {
            // The cast fails for providers outside NativeAdService; the exception is printed and
            // the prefetch skipped.
            try {
                ((NativeAdService) service).prefetchImages(area, ad);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    <T> T getService(@NonNull Class<T> serviceClass, @NonNull AdConfig.Area area, @NonNull String channel, int accessType) {
        // Returns the provider for the area and channel, cast to serviceClass; the result is never
        // null, since a missing entry or a wrong type throws AdException.
        Object service = null;
        // Splash shares the stream map, and an on-demand access type 2 provider is created with
        // Area.stream in both cases, so a splash request and a stream request reuse the same
        // instance.
        if (area.getType() == AdConfig.Region.stream || area.getType() == AdConfig.Region.splash) {
            //stream
            String key = channel + (accessType > 0 ? accessType : "");
            if (streamServices.containsKey(key)) {
                service = streamServices.get(key);
            } else {
                //service not exist, create it on need
                switch (accessType) {
                    case 2:
                        service = new UniSplashAdService(JcnBizApplication.getInstance(), callback, AdConfig.Area.stream, channel);
                        streamServices.put(key, service);
                        break;
                }
            }
        } else if (area.getType() == AdConfig.Region.homescreen) {
            service = getOrCreateService(homescreenServices, area, channel, accessType);
        } else if (area.getType() == AdConfig.Region.postrecomm) {
            //postRecomm
            service = getOrCreateService(postRecommServices, area, channel, accessType);
        } else if (area.getType() == AdConfig.Region.streamfixed) {
            //streamFixed
            service = getOrCreateService(streamFixedServices, area, channel, accessType);
        } else if (area.getType() == AdConfig.Region.virtual) {
            //virtual homescreen
            service = getOrCreateService(dreMenuIndexServices, area, channel, accessType);
        } else if (area.getType() == AdConfig.Region.postcontent) {
            //postContent
            service = getOrCreateService(postContentServices, area, channel, accessType);
        }

        // Reached for a region not matched above, or for an unknown key whose access type is not
        // 2.
        if (service == null) {
            throw new AdException("no service:" + area + " " + channel);
        }
        T obj = null;
        try {
            // Class.cast throws ClassCastException on a mismatch; it is rethrown as AdException
            // naming the channel and the requested class.
            obj = serviceClass.cast(service);
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new AdException(channel + " does not support " + serviceClass.getSimpleName(), e);
        }
        return obj;
    }

    /**
     * Same key rule as the stream lookup; on a miss only access type 2 creates a
     * UniSplashAdService, here with the caller's area, and stores it so the next call returns the
     * same instance.
     */
    private Object getOrCreateService(HashMap<String, NativeAdProvider> services, AdConfig.Area area, String channel, int accessType) {
        Object service = null;
        String key = channel + (accessType > 0 ? accessType : "");
        if (services.containsKey(key)) {
            service = services.get(key);
        } else {
            //service not exist, create it on need
            switch (accessType) {
                case 2:
                    service = new UniSplashAdService(JcnBizApplication.getInstance(), callback, area, channel);
                    // The map is typed NativeAdProvider, so the new service is cast before it is
                    // stored.
                    services.put(key, (NativeAdProvider) service);
                    break;
            }
        }
        return service;
    }


}
