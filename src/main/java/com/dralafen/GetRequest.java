/*
 * Parses the request line and headers of one HTTP request from the socket. It keeps only the last
 * path segment and the start of a byte range, which HttpProxyCache uses to choose between a 200
 * and a 206 response and to set the read offset.
 */
package com.dralafen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP GET sent to the proxy: uri is the last segment of the requested path (the encoded source
 * URL, or the name of a playlist segment), with the start of a "Range: bytes=N-" header.
 */
public class GetRequest {

    /**
     * Only the start of the range is captured; "bytes=100-200" yields 100, and the end is ignored.
     */
    private static final Pattern RANGE = Pattern.compile("[Rr]ange:\\s*bytes=(\\d*)-");

    public final String uri;
    public final long rangeOffset;
    public final boolean partial;

    GetRequest(String uri, long rangeOffset, boolean partial) {
        this.uri = uri;
        this.rangeOffset = rangeOffset;
        this.partial = partial;
    }

    public static GetRequest read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String requestLine = reader.readLine();
        if (requestLine == null) {
            throw new IOException("Empty request");
        }
        long offset = -1;
        String line;
        // Reads headers up to the blank line that ends them, or up to the end of the stream.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            Matcher matcher = RANGE.matcher(line);
            // A suffix range such as "bytes=-500" has an empty group and is treated as no range.
            if (matcher.find() && !matcher.group(1).isEmpty()) {
                offset = Long.parseLong(matcher.group(1));
            }
        }
        // Example: "GET /x/abc HTTP/1.1" gives parts[1] "/x/abc", and the uri becomes "abc".
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("Bad request line: " + requestLine);
        }
        String target = parts[1];
        String uri = target.substring(target.lastIndexOf('/') + 1);
        // Without a usable Range header the offset is 0 and partial is false; "bytes=0-" gives
        // offset 0 with partial true, which produces a 206 response.
        return new GetRequest(uri, Math.max(0, offset), offset >= 0);
    }
}
