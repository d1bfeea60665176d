/*
 * Opens a remote resource with HttpURLConnection from an offset and tracks its length and MIME
 * type in a ResourceInfo that each response replaces. length and getMime fetch lazily with a HEAD
 * request. Call open before read, and close to release the connection; after close, read throws
 * until open is called again.
 */
package com.dralafen;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A remote resource read over HTTP from a given offset. getSourceUrl is the URL the proxy was
 * asked for; getUrl is this resource's own URL (a playlist segment has its own).
 */
public class UrlSource {

    private final String sourceUrl;
    /**
     * Volatile and replaced whole, never changed in place, so other threads see a complete
     * snapshot.
     */
    private volatile ResourceInfo info;
    private HttpURLConnection connection;
    private InputStream input;

    public UrlSource(String url) {
        this.sourceUrl = url;
        this.info = new ResourceInfo(url, Integer.MIN_VALUE, ProxyUtils.getMime(url));
    }

    public UrlSource(UrlSource source, ResourceInfo info) {
        this.sourceUrl = source.sourceUrl;
        this.info = info;
    }

    public String getUrl() {
        return info.url;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public synchronized long length() throws ProxyException {
        // Integer.MIN_VALUE marks a length never fetched. A server that sent no length leaves -1,
        // which is not fetched again.
        if (info.length == Integer.MIN_VALUE) {
            HttpURLConnection head = null;
            try {
                head = (HttpURLConnection) new URL(info.url).openConnection();
                head.setRequestMethod("HEAD");
                head.setConnectTimeout(15000);
                head.setReadTimeout(15000);
                readInfo(head, 0);
            } catch (IOException e) {
                throw new ProxyException("Error fetching info of " + info.url, e);
            } finally {
                if (head != null) head.disconnect();
            }
        }
        return info.length;
    }

    public synchronized String getMime() throws ProxyException {
        if (TextUtils.isEmpty(info.mime)) {
            length();
        }
        return info.mime;
    }

    public void open(long offset) throws ProxyException {
        try {
            connection = (HttpURLConnection) new URL(info.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            // Only a 206 answer starts at the offset, so its Content-Length is the remainder:
            // offset 1000 with 4000 bytes left gives a length of 5000. A 200 answer holds the
            // whole resource, so its offset is 0.
            readInfo(connection, code == HttpURLConnection.HTTP_PARTIAL ? offset : 0);
            input = connection.getInputStream();
            // A server that ignores Range sends the whole body from byte 0, so the bytes before
            // the offset are skipped here.
            if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
                long skipped = 0;
                while (skipped < offset) {
                    long n = input.skip(offset - skipped);
                    // skip may return 0 without being at the end. Reading one byte tells a stalled
                    // skip from the end of the stream.
                    if (n <= 0) {
                        if (input.read() < 0) {
                            throw new IOException("End of stream before offset " + offset);
                        }
                        n = 1;
                    }
                    skipped += n;
                }
            }
        } catch (IOException e) {
            throw new ProxyException("Error opening " + info.url + " at " + offset, e);
        }
    }

    private void readInfo(HttpURLConnection conn, long offset) {
        long contentLength = conn.getContentLengthLong();
        String type = conn.getContentType();
        info = new ResourceInfo(info.url, contentLength < 0 ? -1 : contentLength + offset,
                TextUtils.isEmpty(type) ? info.mime : type);
    }

    public int read(byte[] buffer) throws ProxyException {
        if (input == null) {
            throw new ProxyException("Source " + info.url + " is not opened");
        }
        try {
            return input.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new ProxyException("Error reading " + info.url, e);
        }
    }

    public void close() throws ProxyException {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            // Clearing input makes later reads fail as not opened. Closing a source that was never
            // opened does nothing.
            input = null;
        }
    }
}
