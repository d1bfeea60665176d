package cn.j.hers.business.ad;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.CPTConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.TextRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class NativeAdService<T> implements NativeAdProvider {
    final public String tag = getClass().getSimpleName();
    /**
     * Ads older than 25 minutes since the last successful batch are treated as expired (25 * 60 *
     * 1000 = 1,500,000 ms).
     */
    private final int cacheTimeoutMillis = 25 * 60 * 1000;

    private final Queue<T> adQueue = new LinkedList<>();
    private final Queue<Long> pendingKeys = new LinkedList<>();
    private long loadTimeMillis;
    private volatile boolean loading;
    private Context context;
    private AdManager callback;

    protected NativeAdService(Context context, AdManager callback) {
        this.context = context;
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    /**
     * preload ad to cache, so we can get it immediately from cache.
     */
    public void preload() {
        // Without a context nothing is loaded; preload returns quietly while the request paths
        // throw.
        if (getContext() == null) return;
        synchronized (adQueue) {
            // Only loads when the cache is empty, so repeated preload calls do not stack batches
            // on top of cached ads.
            if (adQueue.isEmpty()) {
                startLoad(getBatchSize());
            }
        }
    }


    /**
     * @return true if a load operation is currently running.
     */
    protected boolean isLoading() {
        return loading;
    }

    /**
     * client code request ad, we need to put an ad model to callback,
     * if there is an ad available in cache it is put immediately,
     * otherwise the key is queued until the ad service has loaded ad data.
     */
    @Override
    public void onAdRequested(long adKey) {
        if (getContext() == null) {
            throw new AdException("context of NativeAdService is null.");
        }

        NativeAdModel ad = getAdModel();
        if (ad != null) {
            callback.putNativeAd(ad, adKey);
        } else {
            addPendingAd(adKey);
        }
    }

    /**
     * retrieve an ad model from cache,
     * get one and re-load new ones if empty
     *
     * @return the fallback ad if cache is empty
     */
    @Override
    public NativeAdModel getAdModel() {
        if (getContext() == null) {
            throw new AdException("context of NativeAdService is null.");
        }
        synchronized (adQueue) {
            if (adQueue.isEmpty()) {
                //load ads and return the fallback ad
                startLoad(getBatchSize());
                return getFallbackAd();
            } else {
                T ad = adQueue.poll();
                // Expired ads are discarded one by one and the method recurses until a fresh ad is
                // found or the queue empties, which then triggers a reload.
                if (isAdExpired(ad)) {
                    onAdDropped(ad);
                    return getAdModel();
                }
                NativeAdModel nad = toModel(ad);
                // The last cached ad triggers a refill right away so the next request is less
                // likely to wait.
                if (adQueue.isEmpty()) {
                    //refill the cache
                    startLoad(getBatchSize());
                }
                return nad;
            }
        }
    }

    private void startLoad(int batchSize) {
        // loading is set after loadAds returns, so a subclass that delivers ads synchronously
        // inside loadAds ends with loading left true.
        loadAds(batchSize);
        loading = true;
    }

    /**
     * 广告被丢弃，子类可实现该方法做一些处理
     */
    protected void onAdDropped(T ad) {
    }

    /**
     * implemented by sub classes to load particular ads
     */
    protected abstract void loadAds(int batchSize);

    /**
     * number of ads to load per batch
     */
    protected int getBatchSize() {
        return 5;
    }

    /**
     * check if the ad has expired
     */
    protected boolean isAdExpired(T record) {
        return isCacheExpired();
    }

    /**
     * check if the ad queue of the loader expired
     */
    private boolean isCacheExpired() {
        long now = SystemClock.elapsedRealtime();
        // A zero load time means no batch has arrived yet, so the cache never counts as expired
        // before the first load.
        if (loadTimeMillis > 0 && now - loadTimeMillis > cacheTimeoutMillis) {
            return true;
        }
        return false;
    }


    protected CPTAd getCptAd(AdConfig.Area area, String channel) {
        CPTConfig ads = AdManager.getInstance().getCptAd(area);
        if (ads != null && !ads.isExpired()) {
            // The CPTConfig is cast to CPTAd, so a config of another type throws
            // ClassCastException here.
            CPTAd ad = ((CPTAd) ads);
            //check channel and validity
            if (ad.getChannel().equals(channel) && ad.isValid()) {
                return ad;
            }
            return null;
        }
        return null;
    }

    /**
     * called by sub classes with loaded ads,
     * the ads are cached in FIFO queue and pending requests are served.
     */
    protected void addAds(List<T> list) {
        synchronized (adQueue) {
            // An empty or null result still clears the loading flag so pending keys are not
            // served.
            if (ListUtils.isEmpty(list)) {
                loading = false;
                return;
            }
            // Expiry is measured from the newest batch for the whole queue, so older leftovers
            // gain time when a new batch is added.
            this.loadTimeMillis = SystemClock.elapsedRealtime();
            adQueue.addAll(list);
            loading = false;
            handlePendingAds();
        }
    }

    /**
     * on failed to load ad,
     * e.g. remote service error
     */
    protected void onLoadFailed(String error) {
        loading = false;
    }

    protected NativeAdModel getFallbackAd() {
        return null;
    }

    /**
     * sub class should implement this to convert
     * 3rd party ad data model to JCN ad model
     */
    protected abstract NativeAdModel toModel(T nativeAd);

    private void addPendingAd(long key) {
        synchronized (pendingKeys) {
            // Re-requesting a key moves it to the end of the queue instead of queuing it twice.
            if (pendingKeys.contains(key)) {
                pendingKeys.remove(key);
            }
            pendingKeys.offer(key);
        }
    }

    private void handlePendingAds() {
        synchronized (pendingKeys) {
            while (!pendingKeys.isEmpty()) {
                Long key = pendingKeys.peek();
                // getAdModel starts another load when the cache runs dry; if it returns null the
                // loop stops and the key stays queued for the next batch.
                NativeAdModel model = getAdModel();
                if (model == null) break;
                pendingKeys.remove(key);
                model.setKey(key);
                callback.putNativeAd(model, key);
                Logger.logDebug(tag, "handlePendingAd,key=" + key);
            }
        }
    }

    /**
     * TODO: 根据业务，对于失败的曝光点击的重试操作
     */
    public void recordImpression(String url) {
        TextRequest request = new TextRequest(url, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Logger.logInfo(tag, "recordImpression:" + result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logInfo(tag, "recordImpression:error");
            }
        });
        HttpClient.enqueueRequest(request, this);
    }

    /**
     * TODO: 根据业务，对于失败的曝光点击的重试操作
     */
    public void recordClick(String url) {
        TextRequest request = new TextRequest(url, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Logger.logInfo(tag, "recordClick:" + result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logInfo(tag, "recordClick:error");
            }
        });
        HttpClient.enqueueRequest(request, this);
    }

    void prefetchImages(AdConfig.Area area, CPTAd ad) {
        if (ad == null) return;
        // Images are only prefetched for the splash area; other areas ignore the call.
        if (area == AdConfig.Area.splash && ad.getImgUrls() != null) {
            for (String url : ad.getImgUrls()) {
                cacheImage(url);
            }
        }
    }

    public void cacheImage(String url) {
        if (TextUtils.isEmpty(url)) return;
        ImagePipelineFactory.getInstance().getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url), null);
    }

}
