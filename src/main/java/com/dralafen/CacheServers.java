/*
 * Keeps one lazily created CacheServer and deletes a URL's cached data. The URL's proxy cache is
 * stopped before its files are removed, so no download keeps writing into them.
 */
package com.dralafen;

import android.content.Context;

import java.io.File;

/**
 * The one cache server of the app, and removal of a URL's cached data.
 */
public class CacheServers {

    private static CacheServer server;

    /**
     * Built with the first context passed in; contexts from later calls are ignored.
     */
    public static synchronized CacheServer get(Context context) {
        if (server == null) {
            server = new CacheServer(context);
        }
        return server;
    }

    /** Drops everything cached for the URL: the file, the partial download and playlist segments. */
    public static void deleteCache(CacheServer server, String url) {
        // Removes and stops the URL's Clients first, so its download thread stops appending while
        // the files are deleted.
        CacheServer.Clients clients = server.removeClients(url);
        if (clients != null) {
            clients.shutdown();
        }
        File file = server.getCacheFile(url);
        // Segments of a playlist live in a folder named after the cache file plus "s".
        File segments = new File(file.getPath() + "s");
        File[] children = segments.listFiles();
        if (children != null) {
            for (File child : children) {
                child.delete();
            }
        }
        // The folder is deleted after its files because File.delete does not remove a non-empty
        // directory. Missing files are skipped silently.
        segments.delete();
        new File(file.getPath() + ".o").delete();
        file.delete();
        server.getTempFile(url).delete();
    }
}
