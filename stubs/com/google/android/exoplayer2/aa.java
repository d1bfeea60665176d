// Stand-in for ExoPlayer 2: a media source, the URL to play.
package com.google.android.exoplayer2;

public class aa {
    final String url;

    private aa(String url) {
        this.url = url;
    }

    /** The source for a URL. */
    public static aa a(String url) {
        return new aa(url);
    }
}
