/*
 * One instance serves one source URL. Requests wait on dataLock in read while a single worker
 * thread appends source bytes to the FileCache and wakes them after each chunk. A failed download
 * is handed to the next waiting reader as a ProxyException, and a later read starts a new download
 * that resumes from the cached length. processRequest serves a complete file from disk, serves
 * reads near the cached part through the cache, and streams ranges far ahead straight from a
 * separate source.
 */
package com.dralafen;

import android.text.TextUtils;
import android.util.Log;

import com.videocache.proxy.cache.FileCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * Serves one remote video to the player through the local proxy while caching it: the source is
 * downloaded into the file cache on a worker thread, and requests are answered from the cache as
 * the data arrives (or, for a range far past the cached part, straight from the source).
 */
public class HttpProxyCache {

    public interface CacheListener {
        void onCacheAvailable(File cacheFile, String url, int percentsAvailable);

        void onError(PlaylistCacheProxy.FailureInfo failure);
    }

    protected final UrlSource source;
    protected final FileCache cache;
    protected CacheListener listener;

    /**
     * Readers wait on this monitor; the download thread notifies it after each chunk and when it
     * ends.
     */
    private final Object dataLock = new Object();
    /**
     * Null whenever no download runs. It is changed only under this object's monitor, so at most
     * one worker exists.
     */
    private volatile Thread downloadThread;
    private volatile boolean stopped;
    /**
     * Stored by the worker, thrown by one reader and then cleared, so the next read retries the
     * download.
     */
    private volatile Throwable downloadError;
    /**
     * Starts at -1 so the first percentage is always reported.
     */
    private volatile int percents = -1;

    public HttpProxyCache(UrlSource source, FileCache cache) {
        this.source = source;
        this.cache = cache;
    }

    /** Cached percentage changed (100 once the whole source is cached). */
    protected void onCachePercentChanged(int percent) {
    }

    /** Reads from the cache, waiting for the download to bring the bytes; -1 past the end. */
    public int read(byte[] buffer, long offset, int length) throws ProxyException {
        try {
            // Waits while the cache is incomplete and short of offset plus length. For example,
            // offset 0 with length 8192 and 4000 bytes cached waits. Each pass restarts the worker
            // if it has ended. The one-second wait bounds the delay if a notify is missed.
            while (!cache.isCompleted() && cache.available() < offset + length && !stopped) {
                startDownload();
                synchronized (dataLock) {
                    dataLock.wait(1000);
                }
                if (downloadError != null) {
                    Throwable error = downloadError;
                    downloadError = null;
                    throw new ProxyException("Error downloading " + source.getUrl(), error);
                }
            }
            // May return fewer bytes than asked, and -1 once past the end of a complete cache.
            int read = cache.read(buffer, offset, length);
            if (cache.isCompleted()) {
                notifyPercents(100);
            }
            return read;
        } catch (IOException e) {
            throw new ProxyException("Error reading cache of " + source.getUrl(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new ProxyException("Interrupted reading " + source.getUrl(), e);
        }
    }

    private synchronized void startDownload() {
        // No new worker starts after shutdown or once the cache is complete.
        if (downloadThread == null && !cache.isCompleted() && !stopped) {
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }, "video-cache " + source.getUrl());
            downloadThread.start();
        }
    }

    private void download() {
        try {
            // Resumes after the cached bytes: with 5 MB cached, the source is opened at the 5 MB
            // offset.
            long offset = cache.available();
            source.open(offset);
            long total = source.length();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (stopped) {
                    return;
                }
                cache.append(buffer, read);
                offset += read;
                if (total > 0) {
                    // Because the offset includes the previously cached bytes, 25 MB of a 100 MB
                    // source reports 25.
                    notifyPercents((int) (offset * 100 / total));
                }
                synchronized (dataLock) {
                    dataLock.notifyAll();
                }
            }
            // The cache is marked complete only when the byte count matches the source length, or
            // when the length is unknown. A short download stays incomplete, so a later read
            // resumes it.
            if (!stopped && (total <= 0 || cache.available() == total)) {
                cache.complete();
                notifyPercents(100);
            }
        } catch (Throwable e) {
            downloadError = e;
            Log.w("HttpProxyCache", "download of " + source.getUrl() + " failed", e);
        } finally {
            try {
                source.close();
            } catch (ProxyException ignored) {
            }
            // Clearing the thread lets startDownload begin a new worker after an error or a short
            // read.
            synchronized (this) {
                downloadThread = null;
            }
            // Wakes waiting readers so they see the error, the completed cache or the stop.
            synchronized (dataLock) {
                dataLock.notifyAll();
            }
        }
    }

    private void notifyPercents(int percent) {
        if (percent == percents) {
            return;
        }
        percents = percent;
        onCachePercentChanged(percent);
        if (listener != null) {
            listener.onCacheAvailable(cache.file, source.getUrl(), percent);
        }
    }

    /** A range starting far past the cached part is served from the source directly. */
    protected boolean isUseCache(GetRequest request) throws ProxyException {
        long length = source.length();
        try {
            // Example: with a 100 MB source and 10 MB cached, ranges up to 30 MB (10 + 20% of 100)
            // wait on the cache, while a range at 50 MB is fetched directly. Requests without a
            // range, sources of unknown length and complete caches always use the cache.
            return length <= 0 || !request.partial || cache.isCompleted()
                    || request.rangeOffset <= cache.available() + length * 0.2f;
        } catch (IOException e) {
            throw new ProxyException("Error reading cache of " + source.getUrl(), e);
        }
    }

    public void processRequest(GetRequest request, Socket socket) throws IOException, ProxyException {
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        long offset = request.rangeOffset;
        byte[] buffer = new byte[8 * 1024];
        int read;
        if (cache.isCompleted()) {
            File file = cache.file;
            out.write(newResponseHeaders(request, file.length(), source.getMime()).getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file)) {
                long skipped = 0;
                // Skip may move fewer bytes than asked, so it repeats until the offset is reached
                // or no progress is made.
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) break;
                    skipped += n;
                }
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } else if (isUseCache(request)) {
            // The headers announce the full source length while the body comes from the cache,
            // blocking in read as data arrives.
            out.write(newResponseHeaders(request, source.length(), source.getMime()).getBytes("UTF-8"));
            while ((read = read(buffer, offset, buffer.length)) != -1) {
                out.write(buffer, 0, read);
                offset += read;
            }
        } else {
            // A separate source opened at the range start leaves the shared download's position
            // and the cache file untouched.
            UrlSource direct = new UrlSource(source, new ResourceInfo(source.getUrl(), source.length(), source.getMime()));
            direct.open(offset);
            try {
                out.write(newResponseHeaders(request, direct.length(), direct.getMime()).getBytes("UTF-8"));
                while ((read = direct.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                direct.close();
            }
        }
        out.flush();
    }

    protected String newResponseHeaders(GetRequest request, long length, String mime) {
        boolean lengthKnown = length >= 0;
        // Example: length 1000 with range offset 200 gives Content-Length 800 and Content-Range
        // "bytes 200-999/1000". A negative length omits both headers.
        long contentLength = request.partial ? length - request.rangeOffset : length;
        boolean addRange = lengthKnown && request.partial;
        return (request.partial ? "HTTP/1.1 206 PARTIAL CONTENT\n" : "HTTP/1.1 200 OK\n")
                + "Accept-Ranges: bytes\n"
                + (lengthKnown ? format("Content-Length: %d\n", contentLength) : "")
                + (addRange ? format("Content-Range: bytes %d-%d/%d\n", request.rangeOffset, length - 1, length) : "")
                + (TextUtils.isEmpty(mime) ? "" : format("Content-Type: %s\n", mime))
                + "\n";
    }

    protected static String format(String pattern, Object... args) {
        // Locale.US keeps numbers in ASCII digits whatever the device language is.
        return String.format(Locale.US, pattern, args);
    }

    /** Stops the download; the cache keeps what it has. */
    public void shutdown() {
        // Readers, startDownload and the download loop all check this flag. The notify wakes
        // waiting readers at once, and the worker returns before appending its next chunk.
        stopped = true;
        synchronized (dataLock) {
            dataLock.notifyAll();
        }
    }
}
