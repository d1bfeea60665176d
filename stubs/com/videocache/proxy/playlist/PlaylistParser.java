// Stand-in for the video-cache proxy library: reads an HLS (m3u8) playlist: each line that is not a tag or blank is a segment URI.
package com.videocache.proxy.playlist;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaylistParser {
    public static Playlist parse(InputStream in) throws IOException {
        List<Segment> segments = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) segments.add(new Segment(Uri.parse(line)));
            }
        }
        return new Playlist(segments);
    }
}
