/*
 * Serves an HLS-style playlist and its segments through the local proxy. Once the playlist file is
 * fully cached, it is rewritten twice: first entries are resolved against the source's base URL,
 * then they are pointed at files in a sibling segment directory. Its segments are parsed into a
 * map keyed by file name. Segment downloads go through DownloadManager one task at a time, started
 * by each segment request and by each download error. Segment requests move the download window to
 * the requested segment, then answer from a downloaded file, the segment cache, or a live stream
 * that is also written to disk, while playlist requests block until playlistReady is set.
 */
package com.dralafen;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.download.core.DownloadConfig;
import com.download.core.DownloadListener;
import com.download.core.DownloadManager;
import com.download.core.DownloadTask;
import com.videocache.proxy.cache.FileCache;
import com.videocache.proxy.playlist.PlaylistParser;
import com.videocache.proxy.playlist.Segment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlaylistCacheProxy extends HttpProxyCache {

  /**
   * Pairs a parsed segment with its download task; entries built in onCachePercentChanged always
   * leave the task null.
   */
  static class TaskEntry {
    public DownloadTask task;
    public Segment segment;

    public TaskEntry(Segment segment, DownloadTask task) {
      this.segment = segment;
      this.task = task;
    }

    public TaskEntry(Segment segment) {
      this(segment, null);
    }
  }

  /**
   * Passed to listener.onError with the download error text and this proxy's source info.
   */
  public static class FailureInfo {
    public String message;
    public SourceInfo info;

    public FailureInfo(String message, SourceInfo info) {
      this.message = message;
      this.info = info;
    }
  }

  public static class SourceInfo {
    public String url;
    public int bufferSize;

    public SourceInfo(String url, int bufferSize) {
      this.url = url;
      this.bufferSize = bufferSize;
    }
  }

  private DownloadManager downloader;
  /**
   * Keyed by the segment's file name, so two segments with the same last path part share one entry
   * and the later one wins.
   */
  private Map<String, TaskEntry> entries = new HashMap<>();
  private List<Segment> segments;
  private String baseUrl, segmentDir;
  private File cacheDir;
  /**
   * startIndex is the index of the last requested segment, offset moves the window past failed
   * downloads, and downloadedCount is one past the last enqueued segment.
   */
  private int startIndex = 0;
  private int downloadedCount = 0;
  private int offset = 0;
  /**
   * Volatile so the polling loop in processRequest sees the write made in onCachePercentChanged.
   */
  private volatile boolean playlistReady = false;

  private SourceInfo sourceInfo;

  public PlaylistCacheProxy(Context context, UrlSource source, FileCache cache) {
    super(source, cache);
    this.downloader =
      new DownloadManager.Builder()
        .context(context)
        .config(DownloadConfig.getDefault())
        .build();

    this.baseUrl = source.getUrl();
    int queryIndex = baseUrl.indexOf("?");
    if (queryIndex > 0) {
      baseUrl = baseUrl.substring(0, queryIndex);
    }
    baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1);

    this.sourceInfo = new SourceInfo(source.getSourceUrl(), 512);
  }

  private String fileNameOf(String url) {
    int index = url.lastIndexOf('/');
    if (index > 0) {
      return url.substring(index + 1);
    } else {
      return url;
    }
  }

  /**
   * Scans a window of at most 500 segments and enqueues at most one download. Example: startIndex
   * 10 and offset 3 scan indexes 13 to 512. If every file in the window exists, nothing is
   * enqueued and downloadedCount is unchanged. segments must already be parsed.
   */
  private void downloadNext() {
    int start = startIndex + offset;
    int until = start + 500;
    if (until >= segments.size()) {
      until = segments.size();
    }

    // enqueue the first segment in the window that is not on disk yet
    for (int i = start; i < until; i++) {
      Segment segment = segments.get(i);
      String url = segment.getUri().toString();
      if (!url.startsWith("http")) {
        url = baseUrl + url;
      }
      String name = fileNameOf(segment.getUri().toString());
      File file = new File(segmentDir + File.separator + name);
      if (file.exists()) {
        continue;
      }

      DownloadTask task =
        new DownloadTask.Builder()
          .filePath(segmentDir + File.separator + name)
          .listener(downloadListener)
          .priority(2)
          .retryCount(3)
          .retryDelay(1000L, TimeUnit.MILLISECONDS)
          .url(url).build();
      downloader.enqueue(task);
      // Recording the next index lets onError skip past this segment and lets onProgress report
      // whole-segment progress.
      downloadedCount = i + 1;
      break;
    }
  }

  private DownloadListener downloadListener = new DownloadListener() {
    @Override
    public void onProgress(int id, long downloadSize, long totalSize) {
      // Example: 1000 segments with downloadedCount 250 give 25; a half-done task adds 50 / 1000,
      // which is 0 in integer math.
      int segmentPercent = downloadedCount * 100 / segments.size();
      int taskPercent = (int) (downloadSize * 100 / totalSize / segments.size());
      if (listener != null) {
        listener.onCacheAvailable(cache.file, source.getUrl(), segmentPercent + taskPercent);
      }
    }

    @Override
    public void onError(int taskId, String error) {
      if (listener != null) {
        listener.onError(new FailureInfo(error, sourceInfo));
      }
      // Example: startIndex 10 and downloadedCount 14 give offset 4, so the next scan starts at
      // 14, past the failed segment.
      offset = downloadedCount - startIndex;
      downloadNext();
    }
  };

  private void rewritePlaylist(File playlistFile, boolean localSegments) {
    // rewrite playlist entries to absolute URLs, or to local segment paths
    try {
      File tempFile = new File(playlistFile.getAbsolutePath() + ".t");
      InputStreamReader ir = new InputStreamReader(new FileInputStream(playlistFile));
      BufferedReader r = new BufferedReader(ir);
      String line, buffer;
      FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
      while ((line = r.readLine()) != null) {
        buffer = line;
        if (line.startsWith("/")) {
          buffer = (baseUrl.startsWith("https:") ? "https://" : "http://") + Uri.parse(baseUrl).getHost() + line;
        } else if (!line.trim().isEmpty() && !line.startsWith("#") && !line.startsWith("http://") && !line.startsWith("https://")) {
          buffer = baseUrl + line;
        }
        if (localSegments && buffer.startsWith("http")) {
          buffer = segmentDir + File.separator + fileNameOf(buffer);
        }
        fileOutputStream.write((buffer + "\n").getBytes());
      }
      fileOutputStream.flush();

      tempFile.renameTo(playlistFile);

      cache.complete();
      (new File(playlistFile.getAbsolutePath() + ".o")).createNewFile();

      r.close();
      fileOutputStream.close();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onCachePercentChanged(int percent) {
    // The order matters: the first rewrite makes URIs absolute before parsing, and the second
    // needs segmentDir set. playlistReady is set even when a step throws, so waiting playlist
    // requests stop polling.
    if (cache.isCompleted()) {
      try {
        // resolve playlist entries against the base URL
        rewritePlaylist(cache.file, false);

        segments = PlaylistParser.parse(new FileInputStream(cache.file)).getSegments();

        for (Segment segment : segments) {
          // Uses the URI path, so query strings never become part of the key that processRequest
          // looks up.
          String name = fileNameOf(segment.getUri().getPath());
          entries.put(name, new TaskEntry(segment));
        }

        // Make cache for segments
        segmentDir = cache.file.getAbsolutePath() + "s";
        cacheDir = new File(segmentDir);
        cacheDir.mkdirs();

        // rewrite playlist file to local
        rewritePlaylist(cache.file, true);

        // start download
        downloadNext();

      } catch (Exception e) {
        e.printStackTrace();
      }
      playlistReady = true;
    }
  }

  @Override
  protected boolean isUseCache(GetRequest request) throws ProxyException {
    String ext = ProxyUtils.decode(request.uri);
    if (ProxyUtils.isPlaylist(ext)) {
      return super.isUseCache(request);
    }

    return hasCachedFile(request);
  }

  /**
   * Rejects any name whose canonical path leaves cacheDir, e.g. "../x", by throwing IOException.
   * cacheDir must already be set by onCachePercentChanged.
   */
  private File cachedFileOf(String name) throws IOException {
    File file = new File(cacheDir.getAbsolutePath() + File.separator + name);
    String base = cacheDir.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid cache file name: " + name);
    }
    return file;
  }

  /**
   * False before the segment directory exists or when the name is rejected.
   */
  private boolean hasCachedFile(GetRequest request) {
    if (cacheDir != null && cacheDir.exists()) {
      String fileName = request.uri;
      try {
        return cachedFileOf(fileName).exists();
      } catch (IOException e) {
        return false;
      }
    }

    return false;
  }

  /**
   * -1 means no file; the caller then falls back to the source length, as it also does for an
   * empty file.
   */
  private long cachedFileLength(GetRequest request) {
    File file;
    try {
      file = cachedFileOf(request.uri);
    } catch (IOException e) {
      return -1;
    }
    if (file.exists()) {
      return file.length();
    } else {
      return -1;
    }
  }

  /**
   * Copies the source, from the request's range offset, to both the client and a ".caching" file.
   * The file is renamed to the plain name only after the whole read finishes. Exceptions are
   * printed, not rethrown, and the source is always closed.
   */
  private void downloadAndCache(OutputStream outOwner, GetRequest request, UrlSource urlSource) throws ProxyException, IOException {
    FileOutputStream outSelf = null;
    try {
      // stream the source to the client and into a caching file
      File cachingFile = cachedFileOf(request.uri + ".caching");
      File cachedFile = cachedFileOf(request.uri);
      if (cachingFile.exists()) {
        cachingFile.delete();
      }
      cachingFile.createNewFile();
      outSelf = new FileOutputStream(cachingFile);
      urlSource.open(request.rangeOffset);
      byte[] buffer = new byte[8 * 1024];
      int readLength;
      while ((readLength = urlSource.read(buffer)) != -1) {
        outOwner.write(buffer, 0, readLength);
        outSelf.write(buffer, 0, readLength);
      }
      outOwner.flush();
      outSelf.flush();
      outSelf.close();
      cachingFile.renameTo(cachedFile);
    } catch (Exception e) {
      e.printStackTrace();

    } finally {
      if (outSelf != null) {
        try {
          outSelf.close();
        } catch (IOException ignored) {
        }
      }
      urlSource.close();
    }
  }

  /**
   * Checks once per second, up to count times; 60 means about a minute. Returns whether the file
   * appeared.
   */
  private boolean waitForFile(File file, int count) {
    boolean exists = false;
    while (count-- > 0) {
      if (file.exists()) {
        exists = true;
        break;
      }
      try {
        Log.i("vcache", "wait " + file.getName() + " for " + count);
        Thread.sleep(1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return exists;
  }

  /**
   * Waits for "<name>.d", renames it to the plain name and streams it; if neither exists, opening
   * the file in responseWithCache throws.
   */
  protected void responseWithDownloadedFile(OutputStream outStream, GetRequest request) throws IOException {
    File destFile = cachedFileOf(request.uri);
    File sourceFile = cachedFileOf(request.uri + ".d");
    waitForFile(sourceFile, 60);
    sourceFile.renameTo(destFile);

    responseWithCache(outStream, request);
  }

  protected void responseWithCache(OutputStream outStream, GetRequest request) throws IOException {
    FileInputStream inputStream = new FileInputStream(cachedFileOf(request.uri));
    try {
      byte[] buffer = new byte[8 * 1024];
      int readLength;
      while ((readLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
        outStream.write(buffer, 0, readLength);
      }
      outStream.flush();
    } finally {
      inputStream.close();
    }
  }

  /**
   * Prefers the cached file's length for the header and asks the source only when there is no
   * non-empty cached file.
   */
  protected String newResponseHeaders(GetRequest request, UrlSource urlSource) throws IOException, ProxyException {
    String mime = urlSource.getMime();
    long length = cachedFileLength(request);
    if (length <= 0) {
      length = urlSource.length();
    }
    return newResponseHeaders(request, length, mime);
  }

  @Override
  public void processRequest(GetRequest request, Socket socket) throws IOException, ProxyException {
    String ext = ProxyUtils.decode(request.uri);
    // Reading until -1 drives the cache to completion, which triggers onCachePercentChanged; the
    // loop then waits up to 60 seconds for the rewritten playlist before it is served.
    if (ProxyUtils.isPlaylist(ext)) {
      // read the whole playlist through the cache, then wait until it has been rewritten
      byte[] out = new byte[8 * 1024];
      int totalBytesRead = 0;
      int currentBytesRead;
      while ((currentBytesRead = read(out, totalBytesRead, out.length)) != -1) {
        totalBytesRead += currentBytesRead;
      }

      int timeout = 60;
      while (timeout-- > 0 && !playlistReady) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      super.processRequest(request, socket);
      return;
    }

    // A known segment moves the download window to its index and clears offset, so downloads
    // continue from the playing position.
    TaskEntry entry = entries.get(ext);
    String url = ext;
    if (entry != null) {
      startIndex = segments.indexOf(entry.segment);
      offset = 0;
      url = entry.segment.getUri().toString();
    }
    if (!url.startsWith("http")) {
      url = baseUrl + url;
    }
    UrlSource urlSource = new UrlSource(source, new ResourceInfo(url, Integer.MIN_VALUE, ProxyUtils.getMime(ext)));
    String response = newResponseHeaders(request, urlSource);
    OutputStream outStream = new BufferedOutputStream(socket.getOutputStream());
    // Headers go out before the body source is chosen, with their length taken from
    // newResponseHeaders.
    outStream.write(response.getBytes("UTF-8"));

    downloadNext();

    // sourceInfo.url is fixed at construction, so every segment request to this instance takes the
    // same one of these three branches.
    if (!TextUtils.isEmpty(sourceInfo.url)) {
      responseWithDownloadedFile(outStream, request);
    } else if (isUseCache(request)) {
      responseWithCache(outStream, request);
    } else {
      downloadAndCache(outStream, request, urlSource);
    }
  }
}
