/*
 * Holds the app-wide ad state behind a lazily created singleton: the parsed AdConfig, the CPT ads
 * keyed by slot name, native ads waiting under long tags, and one loader per ad area. init must
 * run first; it stores the context, starts mRouter's services, loads CPT ads from ConfigManager
 * and the cached config from preferences, then starts the services for that config. updateConfig
 * later replaces the config, caches it under jcn_ad_config, restarts the services and rebuilds
 * every loader. putNativeAd stores a native ad under its tag and posts an AdLoadedEvent, and
 * popNativeAd hands that ad out once.
 */
package cn.j.hers.business.ad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.loader.FixedOffsetAdLoader;
import cn.j.hers.business.ad.loader.IndexedAdLoader;
import cn.j.hers.business.ad.loader.IntervalAdLoader;
import cn.j.hers.business.ad.loader.MenuAdLoader;
import cn.j.hers.business.ad.loader.SingleAdLoader;
import cn.j.hers.business.ad.loader.SplashAdLoader;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.hers.business.util.EventBus;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

/**
 * 广告管理类
 */

public class AdManager {
    /**
     * Created by the first getInstance call and never reset, so a second init reuses the same maps
     * and router.
     */
    private static AdManager sInstance;
    /**
     * Set by init; until then putNativeAd drops every ad it is given.
     */
    private Context mContext;

    /**
     * Current parsed config; null until getConfig or init reads it from preferences, and replaced
     * as a whole by updateConfig.
     */
    private AdConfig mConfig;

    /**
     * Native ads keyed by tag; each entry is removed when popped, so a tag yields its ad only
     * once.
     */
    private HashMap<Long, NativeAdModel> mNativeAds;
    /**
     * CPT ads keyed cpt_splash, cpt_homescreen, cpt_virtual or any key updateCptAd receives; the
     * map itself is the lock around every read and write.
     */
    private final HashMap<String, CPTAd> mCptAds;
    private SplashAdLoader mSplashProxy;
    /**
     * The seven loader fields are built together by initProxies, and any getter that finds its own
     * field null rebuilds all seven.
     */
    private IntervalAdLoader mNativeProxy;
    private MenuAdLoader mStreamProxy;
    private SingleAdLoader mPostProxy;
    private FixedOffsetAdLoader mListProxy;
    /**
     * Filled from getPostRecommChannels in initProxies.
     */
    private IntervalAdLoader mHomescreenProxy;
    /**
     * Holds an IndexedAdLoader built from the stream-fixed channels.
     */
    private IntervalAdLoader mDressProxy;
    /**
     * Filled from getPostContentChannels in initProxies.
     */
    private IntervalAdLoader mVirtualProxy;

    private final String TAG = AdManager.class.getSimpleName();
    /**
     * Handles service lookups and CPT ad changes; it is created with this manager before any
     * context exists.
     */
    private AdServiceManager mRouter;

    private AdManager() {
        mNativeAds = new HashMap<>();
        mCptAds = new HashMap<>();
        mRouter = new AdServiceManager(this);
    }

    /**
     * 初始化广告模块
     *
     * @param context 应用上下文
     */
    public static void init(Context context) {
        // Each call re-runs the whole startup sequence on the one instance, replacing the context
        // and the config.
        getInstance().initContext(context);
    }

    /**
     * 获取广告模块实例
     *
     * @return 广告模块实例
     */
    public synchronized static AdManager getInstance() {
        // The class-level lock keeps two threads from each creating an instance.
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    private void initContext(Context context) {
        this.mContext = context;
        // Services start before loadCptAds, whose putCptAd passes each ad to mRouter.handleCptAd.
        mRouter.initServices(mContext);

        loadCptAds();

        // 载入缓存的广告配置信息
        loadLocalConfig();

        // Uses the config loadLocalConfig has just read from preferences.
        refreshRouter();
    }

    /**
     * 刷新广告路由表
     */
    public void refreshRouter() {
        mRouter.startServices(getConfig());
    }

    /**
     * 判断某个功能点的开关是否打开
     *
     * @param area 应用功能点枚举
     * @return 开关状态，true表示开关打开，否则表示开关关闭
     */
    public boolean isAdEnabled(AdConfig.Area area) {
        // Loads the cached config if none is held yet, so mConfig is set before the checks below.
        getConfig();
        // Areas with a dedicated region need only that region; dreMenuIndex and dreMenuList share
        // the virtual region.
        if (area == AdConfig.Area.splash) {
            return mConfig.getRegions().contains(AdConfig.Region.splash);
        }
        if (area == AdConfig.Area.dreMenuIndex || area == AdConfig.Area.dreMenuList) {
            return mConfig.getRegions().contains(AdConfig.Region.virtual);
        }
        if (area == AdConfig.Area.homescreen) {
            return mConfig.getRegions().contains(AdConfig.Region.homescreen);
        }
        if (area == AdConfig.Area.postrecomm) {
            return mConfig.getRegions().contains(AdConfig.Region.postrecomm);
        }
        if (area == AdConfig.Area.postcontent) {
            return mConfig.getRegions().contains(AdConfig.Region.postcontent);
        }
        if (area == AdConfig.Area.streamfixed) {
            return mConfig.getRegions().contains(AdConfig.Region.streamfixed);
        }
        // Every other area must be in the config's area list and the stream region must also be
        // on; stream, for instance, is enabled only when both hold.
        return mConfig.getAreas().contains(area) && mConfig.getRegions().contains(AdConfig.Region.stream);
    }

    private void loadLocalConfig() {
        // An empty string is the fallback when nothing has been cached yet.
        String configJson = PrefUtils.getString("jcn_ad_config", "");

        mConfig = new AdConfig.Builder().parseJson(configJson).build();
    }

    /**
     * 根据服务器传递的广告配置JSON更新本地的广告配置
     *
     * @param config JSON形式的广告配置
     */
    public synchronized void updateConfig(JsonElement config) {
        try {
            // 第一步：获取信息配置
            JsonObject jsonObject = config.getAsJsonObject();
            //如果配置与之前相同，就不更新
            if (getConfig() != null && getConfig().getJson() != null && getConfig().getJson().equals(jsonObject)) {
                return;
            }
            // 第二步： 先缓存广告配置
            PrefUtils.putString("jcn_ad_config", jsonObject.toString());

            // 第三步：换一个新的广告对像
            mConfig = new AdConfig.Builder().parseJsonObject(jsonObject).build();

            // 第四步： 更新上线渠道
            mRouter.startServices(getConfig());

            // 第五步：更新所有的代理对像的渠道
            initProxies();
            // 第六步：开屏单独一个渠道
            initSplashProxy();

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取并初始化广告配置对象
     *
     * @return 广告配置对象
     */
    public synchronized AdConfig getConfig() {
        // The lazy load lets isAdEnabled and the loader getters work before init or updateConfig
        // has run.
        if (mConfig == null) {
            loadLocalConfig();
        }
        return mConfig;
    }

    /**
     * 获取CPT广告
     *
     * @param area 广告位
     * @return CPT广告对象
     */
    public CPTAd getCptAd(AdConfig.Area area) {
        synchronized (mCptAds) {
            // Areas without a CPT slot, such as stream, get null; both dressing-menu areas share
            // cpt_virtual.
            switch (area) {
            case splash:
                return mCptAds.get("cpt_splash");
            case homescreen:
                return mCptAds.get("cpt_homescreen");
            case dreMenuIndex:
            case dreMenuList:
                return mCptAds.get("cpt_virtual");
            }
            return null;
        }
    }

    /**
     * 从本地初始化CPT广告
     */
    private void loadCptAds() {
        // One try covers all three keys, so a malformed value stops the keys after it from
        // loading.
        synchronized (mCptAds) {
            Gson gson = new Gson();
            try {
                SimpleConfig configSplash = ConfigManager.getInstance().getConfig("cpt_splash");
                // An empty md5 marks the entry as having no ad, so nothing is stored for that
                // slot.
                if (configSplash != null && !TextUtils.isEmpty(configSplash.md5)) {
                    putCptAd("cpt_splash", gson.fromJson(configSplash.value, CPTAd.class));
                }
                SimpleConfig configHomescreen = ConfigManager.getInstance().getConfig("cpt_homescreen");
                if (configHomescreen != null && !TextUtils.isEmpty(configHomescreen.md5)) {
                    putCptAd("cpt_homescreen", gson.fromJson(configHomescreen.value, CPTAd.class));
                }
                SimpleConfig configVirtual = ConfigManager.getInstance().getConfig("cpt_virtual");
                if (configVirtual != null && !TextUtils.isEmpty(configVirtual.md5)) {
                    putCptAd("cpt_virtual", gson.fromJson(configVirtual.value, CPTAd.class));
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理配置更新
     *
     * @param json 配置数组
     */
    public synchronized void handleConfigUpdate(JsonElement json) {
        try {
            JsonArray jsonArray = json.getAsJsonArray();
            // Each entry is handled in SimpleConfig; a non-array element raises
            // IllegalStateException, which is caught below.
            SimpleConfig.handleUpdate(jsonArray);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新CPT广告对像
     *
     * @param config 更新的广告配置
     */
    public void updateCptAd(SimpleConfig config) {
        synchronized (mCptAds) {
            try {
                // An empty md5 yields null, which putCptAd stores and routes, clearing that slot's
                // ad.
                CPTAd cptAd = TextUtils.isEmpty(config.md5) ? null : new Gson().fromJson(config.value, CPTAd.class);
                putCptAd(config.key, cptAd);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private void putCptAd(String key, CPTAd ad) {
        // A null ad skips the channel check and clears the slot; a non-null ad with an invalid
        // channel or access type is dropped, and the key keeps its previous ad.
        if (ad != null && !AdConfig.isChannelValid(ad.getChannel(), ad.getAccessType())) {
            return;
        }

        mCptAds.put(key, ad);

        // The router is told of every stored change, clears included.
        mRouter.handleCptAd(key, ad);
    }

    /**
     * 为特定广告位分配获取广告数据的Service对象
     *
     * @param serviceClass 获取广告数据的Service类
     * @param area 广告位对应的
     *              {@link cn.j.hers.business.ad.channel.AdConfig.Area Area}
     * @param tag 广告渠道
     * @param index 广告在该广告位是第N条广告
     * @param <T> 对应请求类型的Service
     * @return 返回的Service对象
     */
    public <T> T createService(@NonNull Class<T> serviceClass, @NonNull AdConfig.Area area, String tag, int index) {
        // A null channel is rejected here with AdException instead of reaching the router lookup.
        if (tag == null) {
            throw new AdException("no service: channel is null.");
        }
        return mRouter.getService(serviceClass, area, tag, index);
    }

    /**
     * 初始化开屏代理
     */
    private void initSplashProxy() {
        mSplashProxy = new SplashAdLoader(this, getConfig().getSplashChannels());
    }

    /**
     * 初始化广告代理对象
     */
    private void initProxies() {
        // Replaces any existing loaders; each gets this manager and one channel list from the
        // current config.
        mNativeProxy = new IntervalAdLoader(this, getConfig().getStreamChannels());
        mStreamProxy = new MenuAdLoader(this, getConfig().getDreMenuIndexChannels());
        mPostProxy = new SingleAdLoader(this, getConfig().getMyTextChannels());
        mListProxy = new FixedOffsetAdLoader(this, getConfig().getHomescreenChannels());
        mDressProxy = new IndexedAdLoader(this, getConfig().getStreamFixedChannels());
        mHomescreenProxy = new IntervalAdLoader(this, getConfig().getPostRecommChannels());
        mVirtualProxy = new IntervalAdLoader(this, getConfig().getPostContentChannels());        Logger.logDebug(TAG, "nativeadProxy is inited.");
    }

    /**
     * 获取开屏广告代理
     *
     * @return 开屏广告代理
     */
    public synchronized SplashAdLoader getSplashProxy() {
        // Built from the splash channels of the current config; updateConfig also replaces it.
        if (mSplashProxy == null) {
            initSplashProxy();
            Logger.logDebug(TAG, "splashAdProxy is inited.");
        }
        return mSplashProxy;
    }

    /**
     * 获取流广告代理
     *
     * @return 流广告代理
     */
    public synchronized IntervalAdLoader getNativeProxy() {
        // A null field means the loaders have not been built, so initProxies builds all seven, not
        // just this one.
        if (mNativeProxy == null) {
            initProxies();
        }
        return mNativeProxy;
    }

    /**
     * 获取菜单页广告代理
     *
     * @return 菜单页广告代理
     */
    public synchronized MenuAdLoader getStreamProxy() {
        if (mStreamProxy == null) {
            initProxies();
        }
        return mStreamProxy;
    }

    /**
     * 获取帖子页广告代理
     *
     * @return 帖子页广告代理
     */
    public synchronized SingleAdLoader getPostProxy() {
        if (mPostProxy == null) {
            initProxies();
        }
        return mPostProxy;
    }

    /**
     * 获取列表广告代理
     *
     * @return 列表广告代理
     */
    public synchronized FixedOffsetAdLoader getListProxy() {
        if (mListProxy == null) {
            initProxies();
        }
        return mListProxy;
    }
    /**
     * 获取首页流广告代理
     *
     * @return 首页流广告代理
     */
    public synchronized IntervalAdLoader getHomescreenProxy() {
        if (mHomescreenProxy == null) {
            initProxies();
        }
        return mHomescreenProxy;
    }

    public synchronized IntervalAdLoader getVirtualProxy() {
        if (mVirtualProxy == null) {
            initProxies();
        }
        return mVirtualProxy;
    }

    /**
     * 获取搭配广告代理
     *
     * @return 搭配广告代理
     */
    public synchronized IntervalAdLoader getDressProxy() {
        if (mDressProxy == null) {
            initProxies();
        }
        return mDressProxy;
    }

    /**
     * 获取原生广告数据
     *
     * @param tag 广告Tag
     * @return 原生广告数据
     */
    public NativeAdModel popNativeAd(long tag) {
        // Removing instead of reading means a second pop for the same tag returns null.
        return mNativeAds.remove(tag);
    }

    /**
     * 保存原生广告，并发送广告加载事件
     *
     * @param ad 广告数据对象
     * @param tag 广告Tag
     */
    public void putNativeAd(NativeAdModel ad, long tag) {
        // Ads arriving before init are discarded and no event is posted.
        if (mContext != null) {
            mNativeAds.put(tag, ad);

            // Posted after the put, so a listener handling the event can pop the ad by the same
            // tag.
            EventBus.post(new AdLoadedEvent(tag));
        }
    }

}
