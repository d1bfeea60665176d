/*
 * Drives the video cache proxy against HTTP servers. Clips are uploaded to the shared test server
 * with PUT, fetched through the URL that VideoProxyCache hands out, and compared byte for byte.
 * That URL is a loopback proxy address until PreloadManager reports the clip cached, after which
 * the same call yields a file: URL. Other cases seed a playlist straight into its cache file, and
 * start a private origin that ignores Range headers.
 */
package cn.j.guang.media;

import com.dralafen.CacheServers;
import com.dralafen.PreloadManager;
import com.dralafen.video.VideoProxyCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import cn.j.guang.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** The video cache proxy plays a remote video from its local copy. */
@RunWith(RobolectricTestRunner.class)
public class VideoProxyTest extends AppTestBase {

    /**
     * Uploads size random bytes to url and returns them for comparison. Seeding Random with size
     * makes the content repeat for a given size, so every 50,000-byte clip is the same.
     */
    private static byte[] put(String url, int size) throws Exception {
        byte[] video = new byte[size];
        new Random(size).nextBytes(video);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(video);
        }
        // Reading the response code makes the connection send the request and wait for the reply,
        // so the upload is complete before anyone reads it back.
        c.getResponseCode();
        return video;
    }

    /**
     * Reads the whole body at url. URL.openStream also handles file: URLs, so one helper reads
     * both the proxy and the cached file.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesTheVideoThroughTheProxyThenFromTheCachedFile() throws Exception {
        String url = server.baseUrl() + "/pic/clip.mp4";
        byte[] video = put(url, 200_000);
        VideoProxyCache cache = VideoProxyCache.getInstance(RuntimeEnvironment.getApplication());

        String proxied = cache.getProxyUrl(url);
        assertTrue(proxied, proxied.startsWith("http://127.0.0.1:"));
        assertArrayEquals(video, get(proxied));

        // once fully read, the player is handed the local file itself
        PreloadManager preload = PreloadManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(waitFor(() -> preload.isCached(url, 100), 5000));
        String local = cache.getProxyUrl(url);
        assertTrue(local, local.startsWith("file:"));
        assertArrayEquals(video, get(local));
    }

    @Test
    public void preloadCachesAVideoBeforeItIsPlayed() throws Exception {
        String url = server.baseUrl() + "/pic/next.mp4";
        byte[] video = put(url, 50_000);
        PreloadManager preload = PreloadManager.getInstance(RuntimeEnvironment.getApplication());
        preload.preload(url, 100);
        assertTrue(waitFor(() -> preload.isCached(url, 100), 5000));
        assertTrue(Arrays.equals(video, get(VideoProxyCache.getInstance(RuntimeEnvironment.getApplication()).getProxyUrl(url))));
    }

    @Test
    public void playsAStoredPlaylistWithAbsoluteSegmentUrls() throws Exception {
        String base = server.baseUrl() + "/pic/";
        byte[] segment = put(base + "hls0.ts", 30_000);
        // a playlist that an earlier session left in the cache
        Files.write(CacheServers.get(RuntimeEnvironment.getApplication()).getCacheFile(base + "hls.m3u8").toPath(),
                ("#EXTM3U\n#EXTINF:2,\n" + base + "hls0.ts\n\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        String proxied = VideoProxyCache.getInstance(RuntimeEnvironment.getApplication()).getProxyUrl(base + "hls.m3u8");
        // Index 2 of the served playlist is the segment entry, after the #EXTM3U and #EXTINF
        // lines, in whatever form the proxy rewrote it.
        String local = new String(get(proxied), "UTF-8").split("\n")[2];
        // Resolving against the proxied URL works whether the rewritten entry is absolute or
        // relative.
        assertArrayEquals(segment, get(new URL(new URL(proxied), local).toString()));
    }

    @Test
    public void seeksIntoAVideoWhoseServerIgnoresRanges() throws Exception {
        byte[] video = new byte[200_000];
        new Random(7).nextBytes(video);
        // Port 0 lets the system pick a free port, which is read back below to build the clip URL.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> { // answers every request with the whole file
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(video.length));
            // For HEAD, a length of -1 sends headers with no body. Every other request gets status
            // 200 and all 200,000 bytes, whatever Range it asked for.
            ex.sendResponseHeaders(200, head ? -1 : video.length);
            if (!head) ex.getResponseBody().write(video);
            ex.close();
        });
        origin.start();
        try {
            String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/seek.mp4";
            HttpURLConnection c = (HttpURLConnection) new URL(VideoProxyCache.getInstance(RuntimeEnvironment.getApplication()).getProxyUrl(url)).openConnection();
            // This must yield exactly the last 50,000 bytes, even though the origin always answers
            // with the whole file.
            c.setRequestProperty("Range", "bytes=150000-");
            try (InputStream in = c.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(video, 150_000, video.length), in.readAllBytes());
            }
        } finally {
            // Stopping in finally releases the origin's port even when an assertion fails.
            origin.stop(0);
        }
    }
}
