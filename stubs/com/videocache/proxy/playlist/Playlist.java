// Stand-in for the video-cache proxy library: a parsed HLS playlist.
package com.videocache.proxy.playlist;

import java.util.List;

public class Playlist {
    private final List<Segment> segments;

    Playlist(List<Segment> segments) {
        this.segments = segments;
    }

    public List<Segment> getSegments() {
        return segments;
    }
}
