/*
 * Static string helpers: URL encoding and decoding with UTF-8, and an extension parser that both
 * isPlaylist and getMime use to classify a URL.
 */
package com.dralafen;

import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Helpers of the video cache proxy: the URL carried in a proxy request, playlist detection, MIME
 * types and cache file names.
 */
public class ProxyUtils {

    public static String encode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as a lone % makes URLDecoder throw, and the value then comes
            // back unchanged.
            return value;
        }
    }

    /** True for an HLS playlist (.m3u8), by the path of the URL or file name. */
    public static boolean isPlaylist(String url) {
        return url != null && extension(url).equals("m3u8");
    }

    public static String getMime(String url) {
        String ext = extension(url);
        if (ext.equals("m3u8")) return "application/vnd.apple.mpegurl";
        if (ext.equals("ts")) return "video/mp2t";
        // Returns an empty string rather than null when nothing matches. Unlike isPlaylist, this
        // needs a non-null url.
        String mime = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "" : mime;
    }

    static String extension(String url) {
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash && path.length() - dot <= 5 ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
    }
}
