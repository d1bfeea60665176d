/*
 * Decodes image files into bitmaps off the caller's thread and keeps them in an LRU cache keyed by
 * file path and sized to a fifth of the heap limit. loadImage answers at once from the cache, or
 * else queues a decode: to a one-thread pool when no callback is given, to a two-thread pool
 * otherwise. The worker decodes through getOrDecodeBitmap, which checks the cache again and the
 * callback's cancel flag before reading the file. loadDirectory walks one folder on the one-thread
 * pool and calls loadImage for each entry, stopping once the panel's flag is false. Pools and
 * cache are created on first use.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import cn.j.guang.library.util.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    private static final String TAG = "j";
    /**
     * Held while the decoded bitmap is put into the cache and returned in getOrDecodeBitmap.
     */
    private final Object lock = new Object();
    private volatile ExecutorService singleThreadPool;
    private volatile ExecutorService dualThreadPool;
    private volatile LruCache<String, Bitmap> bitmapCache;

    /**
     * Continue flags per panel or callback key: a false entry stops loadDirectory for that panel,
     * and loadImage only turns an existing entry false.
     */
    private Map<String, Boolean> loadFlags = new Hashtable<>();

    /**
     * Created on first call; one thread means tasks run one after another in submit order.
     */
    private ExecutorService getSingleThreadPool() {
        if (singleThreadPool == null) {
            synchronized (BitmapLoader.class) {
                singleThreadPool = Executors.newFixedThreadPool(1);
            }
        }
        return singleThreadPool;
    }

    /**
     * Two threads let two callback loads be queued at once, but getOrDecodeBitmap is synchronized
     * on the loader, so the decodes themselves still run one at a time.
     */
    private ExecutorService getDualThreadPool() {
        if (dualThreadPool == null) {
            synchronized (BitmapLoader.class) {
                dualThreadPool = Executors.newFixedThreadPool(2);
            }
        }
        return dualThreadPool;
    }

    /**
     * 加载面板文件下所有图片
     */
    public void loadDirectory(final String panel, final String path, final LoadCallback callback) {
        // The listing and every loadImage call happen on the one-thread pool, so the caller
        // returns before any file is read.
        getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                File file = new File(path);
                if (file.exists()) {
                    String[] paths = file.list();
                    // A missing, unreadable or empty folder ends the task with no callbacks at
                    // all.
                    if (paths == null || paths.length <= 0)
                        return;
                    for (String path_item : paths) {
                        // Checked before each entry: a false flag for the panel stops the walk,
                        // while an empty panel name or a panel with no entry loads every file.
                        if (!TextUtils.isEmpty(panel) && loadFlags != null && loadFlags.containsKey(panel) && !loadFlags.get(panel)) {
                            return;
                        }
                        // Subfolders are passed on like images; they decode to null and reach the
                        // callback with a null bitmap.
                        String imagePath = path + "/" + path_item;
                        loadImage(panel, imagePath, callback);
                    }
                }
            }
        });
    }

    /**
     * Bypasses the cache; returns null for a missing file or a failed decode.
     */
    public Bitmap decodeBitmap(String imagePath) {
        File file = new File(imagePath);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    private LruCache<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            synchronized (BitmapLoader.class) {
                // maxMemory is the heap limit in bytes; a 256 MB limit gives 268435456 / 5 =
                // 53687091 bytes, logged as 51 MB.
                int maxMemory = (int) Runtime.getRuntime().maxMemory();
                int cacheSize = maxMemory / 5;
                Logger.logDebug("SYSINFO", "cacheSize: " + (cacheSize / 1024 / 1024) + "MB");
                bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        handleEntryRemoved(evicted, key, oldValue, newValue);
                    }

                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return sizeOfBitmap(key, value);
                    }

                    protected int sizeOfBitmap(String key, Bitmap value) {
                        // Weighing entries in bytes makes the cache size a byte budget: a 1080 by
                        // 1920 ARGB_8888 bitmap counts 8294400.
                        return value.getByteCount();
                    }

                    // No removed bitmap is recycled, evicted ones included, because callers may
                    // still hold them; each is freed once none does.
                    protected void handleEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        super.entryRemoved(evicted, key, oldValue, newValue);
                    }
                };
            }
        }
        return bitmapCache;
    }

    /**
     * A live cached bitmap is returned first; a cancelled callback, an empty path or a missing
     * file gives null before any decoding, and a null decode result is never cached.
     */
    private synchronized Bitmap getOrDecodeBitmap(String imagePath, LoadCallback callback) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        Bitmap temp = getBitmapCache().get(imagePath);
        if (temp != null && !temp.isRecycled()) {
            return temp;
        }
        if (callback != null && callback.isCancelled()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        File file = new File(imagePath);

        if (!file.exists())
            return null;

        Logger.logInfo(TAG, this + " imagePath = " + imagePath);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        synchronized (lock) {
            if (bitmap != null) {
                try {
                    // LruCache.put throws IllegalStateException when sizeOf reports a negative
                    // size; it is caught and the decoded bitmap is still returned, uncached.
                    getBitmapCache().put(imagePath, bitmap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }

    /**
     * A cache hit calls back synchronously on the caller's thread; a miss calls back later on a
     * pool thread. A callback whose key already has a flag sets it false, which stops any
     * loadDirectory walk for a panel of that name.
     */
    public void loadImage(final String panel, final String imagePath, final LoadCallback callback) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        if (callback != null && loadFlags != null && !TextUtils.isEmpty(callback.getKey()) && loadFlags.containsKey(callback.getKey())) {
            loadFlags.put(callback.getKey(), false);
        }
        Bitmap temp = getBitmapCache().get(imagePath);
        if (temp != null && !temp.isRecycled()) {
            if (callback != null)
                callback.onBitmapLoaded(panel, imagePath, temp);
        } else {
            // Calls without a callback share the one-thread pool with loadDirectory and wait
            // behind any walk in progress.
            ExecutorService pool = callback == null ? getSingleThreadPool() : getDualThreadPool();
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = getOrDecodeBitmap(imagePath, callback);
                    if (callback != null) {
                        // The bitmap may be null after a missing file, failed decode or
                        // cancellation, and the callback still receives it.
                        callback.onBitmapLoaded(panel, imagePath, bitmap);
                    }
                }
            });
        }
    }

    /**
     * The pools are shut down but not cleared, so later loads would be rejected. evictAll drops
     * every cached bitmap.
     */
    public void shutdown() {
        if (singleThreadPool != null)
            singleThreadPool.shutdown();
        if (dualThreadPool != null)
            dualThreadPool.shutdown();
        if (bitmapCache != null)
            bitmapCache.evictAll();
        if (loadFlags != null)
            loadFlags.clear();
    }

    /**
     * onBitmapLoaded may run on the caller's thread or a pool thread; isCancelled is read once
     * before decoding, and getKey picks the loadFlags entry.
     */
    public interface LoadCallback {
        void onBitmapLoaded(String panelPath, String imagePath, Bitmap bitmap);

        boolean isCancelled();

        String getKey();
    }
}
