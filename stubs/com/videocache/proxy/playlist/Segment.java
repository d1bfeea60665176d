// Stand-in for the video-cache proxy library: one media segment of an HLS playlist.
package com.videocache.proxy.playlist;

import android.net.Uri;

public class Segment {
    private final Uri uri;
    private final float duration;

    public Segment(Uri uri, float duration) {
        this.uri = uri;
        this.duration = duration;
    }

    public Uri getUri() {
        return uri;
    }

    /** Seconds, from the #EXTINF tag before it (-1 when there was none). */
    public float getDuration() {
        return duration;
    }
}
