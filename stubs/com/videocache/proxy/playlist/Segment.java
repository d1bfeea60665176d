// Stand-in for the video-cache proxy library: one media segment of an HLS playlist.
package com.videocache.proxy.playlist;

import android.net.Uri;

public class Segment {
    private final Uri uri;

    public Segment(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
