/*
 * Runs a loopback HTTP server that answers the player's requests through one Clients per source
 * URL, each owning an HttpProxyCache. getProxyUrl returns the complete cache file, the proxy URL,
 * or the original URL when the server failed to start. An accept thread hands each connection to a
 * pool that parses a GetRequest and routes it by URL. Requests whose decoded path is not an http
 * URL go to the playlist Clients created most recently. Cache files are named by the MD5 of the
 * URL.
 */
package com.dralafen;

import android.content.Context;
import android.util.Log;

import cn.j.guang.library.util.Md5Utils;

import com.videocache.proxy.cache.FileCache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local video cache proxy: a server on 127.0.0.1 that answers the player's requests for proxy
 * URLs from the cache of each source URL (files under cache/video-cache), downloading as needed.
 * Requests for playlist segments go to the playlist that was served last.
 */
public class CacheServer {

    private static final String TAG = "CacheServer";

    private final Context context;
    private final File cacheRoot;
    private final Map<String, Clients> clients = new HashMap<>();
    /**
     * At most 8 requests are served at once; further connections wait in the pool's queue.
     */
    private final ExecutorService requestPool = Executors.newFixedThreadPool(8);
    private ServerSocket serverSocket;
    /**
     * Set from newProxyCache on a request thread and read by other request threads, hence
     * volatile.
     */
    private volatile Clients playlistClients;

    CacheServer(Context context) {
        // Keeps the application context so the long-lived server holds no reference to a
        // shorter-lived one.
        this.context = context.getApplicationContext();
        this.cacheRoot = new File(this.context.getCacheDir(), "video-cache");
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "video-cache-server");
            // A daemon thread does not keep the process alive on its own.
            acceptThread.setDaemon(true);
            acceptThread.start();
        } catch (IOException e) {
            Log.w(TAG, "proxy server not started", e);
            // With no server, getProxyUrl returns the source URL unchanged and playback bypasses
            // the cache.
            serverSocket = null;
        }
    }

    /** The URL the player should open: the cached file when complete, else the proxy URL. */
    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        // A complete non-playlist file is played straight from disk. Playlists always go through
        // the proxy, so their segment requests reach it too.
        if (file.exists() && !ProxyUtils.isPlaylist(url)) {
            return file.toURI().toString();
        }
        if (serverSocket == null) {
            return url;
        }
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + ProxyUtils.encode(url);
    }

    /** The complete cache file of a URL. */
    public File getCacheFile(String url) {
        String ext = ProxyUtils.extension(url);
        // A URL with the extension "mp4" maps to "<md5>.mp4"; one without an extension maps to
        // just the MD5 string.
        return new File(cacheRoot, Md5Utils.md5(url) + (ext.isEmpty() ? "" : "." + ext));
    }

    /** The file a URL is cached into while it is incomplete. */
    public File getTempFile(String url) {
        return new File(getCacheFile(url).getPath() + ".download");
    }

    /**
     * Creates at most one Clients per URL, so all requests for that URL share one proxy cache. It
     * is synchronized because pool threads call it concurrently.
     */
    public synchronized Clients getClients(String url) {
        Clients c = clients.get(url);
        if (c == null) {
            c = new Clients(url);
            clients.put(url, c);
        }
        return c;
    }

    synchronized Clients removeClients(String url) {
        return clients.remove(url);
    }

    private void acceptLoop() {
        // Ends on the first accept failure, for example when the socket is closed, and no new
        // server is started.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final Socket socket = serverSocket.accept();
                requestPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "accept failed", e);
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            GetRequest request = GetRequest.read(socket.getInputStream());
            String url = ProxyUtils.decode(request.uri);
            // If no playlist has been served yet, target is null and the request gets no answer
            // before the socket closes.
            Clients target = url.startsWith("http") ? getClients(url) : playlistClients;
            if (target != null) {
                target.processRequest(request, socket);
            }
        } catch (Exception e) {
            Log.w(TAG, "request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The proxy cache of one source URL, shared by all its requests. */
    public class Clients {
        private final String url;
        private HttpProxyCache proxyCache;

        Clients(String url) {
            this.url = url;
        }

        /**
         * Builds the proxy cache on first use and returns the same one afterwards. For a playlist
         * URL it also marks this Clients as the target for segment requests.
         */
        public synchronized HttpProxyCache newProxyCache() throws ProxyException {
            if (proxyCache == null) {
                FileCache fileCache;
                try {
                    fileCache = new FileCache(getCacheFile(url));
                } catch (IOException e) {
                    throw new ProxyException("Error opening cache of " + url, e);
                }
                UrlSource source = new UrlSource(url);
                if (ProxyUtils.isPlaylist(url)) {
                    proxyCache = new PlaylistCacheProxy(context, source, fileCache);
                    playlistClients = this;
                } else {
                    proxyCache = new HttpProxyCache(source, fileCache);
                }
            }
            return proxyCache;
        }

        void processRequest(GetRequest request, Socket socket) throws IOException, ProxyException {
            newProxyCache().processRequest(request, socket);
        }

        /**
         * Stops the download and drops the cache, so a later request through this Clients builds a
         * fresh one.
         */
        synchronized void shutdown() {
            if (proxyCache != null) {
                proxyCache.shutdown();
                proxyCache = null;
            }
        }
    }
}
