/*
 * Runs on an executor, reading a URL through a new proxy cache from its CacheServer clients until
 * a percent of its length has been read, then shuts those clients down and tells the optional
 * callback. url, percent and server must be set before start.
 */
package com.dralafen;

import android.util.Log;

import java.util.concurrent.ExecutorService;

/**
 * Caches the first percent of a URL ahead of playback by reading it through its proxy cache.
 */
class PreloadTask {

    abstract static class Callback {
        void onStart() {
        }

        void onFinish() {
        }
    }

    String url;
    int percent;
    CacheServer server;
    private volatile Callback callback;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    void start(ExecutorService executor) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                preload();
            }
        });
    }

    private void preload() {
        Callback c = callback;
        if (c != null) {
            c.onStart();
        }
        HttpProxyCache proxyCache = null;
        try {
            proxyCache = server.getClients(url).newProxyCache();
            long length = proxyCache.source.length();
            // Example: length 5,000,000 and percent 20 give a target of 1,000,000. An unknown
            // length (0 or -1) makes the loop read to the end.
            long target = length > 0 ? length * percent / 100 : Long.MAX_VALUE;
            byte[] buffer = new byte[8 * 1024];
            long offset = 0;
            int read;
            // Reads whole 8 KiB buffers, so it may pass the target by up to one buffer.
            while (offset < target && (read = proxyCache.read(buffer, offset, buffer.length)) != -1) {
                offset += read;
            }
        } catch (ProxyException e) {
            Log.w("PreloadTask", "preload of " + url + " failed", e);
        } finally {
            if (proxyCache != null) {
                server.getClients(url).shutdown();
            }
            // Read again, so a callback set while preloading still gets onFinish, which also runs
            // after a failure.
            c = callback;
            if (c != null) {
                c.onFinish();
            }
        }
    }
}
