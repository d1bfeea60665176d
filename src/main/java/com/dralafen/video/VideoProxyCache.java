/*
 * Lazily creates one shared instance per process, holding the application context, and passes URLs
 * to the CacheServer obtained from CacheServers.
 */
package com.dralafen.video;

import android.content.Context;

import com.dralafen.CacheServer;
import com.dralafen.CacheServers;

/**
 * Entry of the video cache for players: turns a video URL into the URL to play, served through
 * the local cache proxy.
 */
public class VideoProxyCache {

    private static VideoProxyCache instance;
    private final CacheServer server;

    private VideoProxyCache(Context context) {
        server = CacheServers.get(context);
    }

    public static synchronized VideoProxyCache getInstance(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so an activity passed in is
            // not kept alive.
            instance = new VideoProxyCache(context.getApplicationContext());
        }
        return instance;
    }

    public String getProxyUrl(String url) {
        return server.getProxyUrl(url);
    }
}
