// Stand-in for the video-cache proxy library: reads an HLS (m3u8) playlist: each line that is not a tag or blank is a segment URI, with the duration of the #EXTINF before it.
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
            float duration = -1;
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    try {
                        duration = Float.parseFloat(comma >= 0 ? value.substring(0, comma) : value);
                    } catch (NumberFormatException e) {
                        duration = -1;
                    }
                } else if (!line.startsWith("#")) {
                    segments.add(new Segment(Uri.parse(line), duration));
                    duration = -1;
                }
            }
        }
        return new Playlist(segments);
    }
}
