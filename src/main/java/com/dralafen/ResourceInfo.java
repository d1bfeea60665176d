/*
 * Immutable. UrlSource swaps in a whole new instance on each response, so url, length and mime are
 * read as one consistent set.
 */
package com.dralafen;

/**
 * What is known of a remote resource: its URL, its length (Integer.MIN_VALUE while unknown) and
 * its MIME type.
 */
public class ResourceInfo {
    public final String url;
    public final long length;
    public final String mime;

    public ResourceInfo(String url, long length, String mime) {
        this.url = url;
        this.length = length;
        this.mime = mime;
    }
}
