/*
 * Runs preload requests one at a time through a single shared instance backed by a two-thread
 * pool. preload skips URLs that are already cached enough, records the task by URL and starts it
 * only when idle. Each finish callback removes its task and starts the oldest pending one, so the
 * LinkedHashMap's insertion order is the run order. isCached judges playlists by their segment
 * files and other media by file size or by how much of the temporary file is written.
 */
package com.dralafen;

import android.content.Context;

import com.videocache.proxy.playlist.PlaylistParser;
import com.videocache.proxy.playlist.Segment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreloadManager {
  private ExecutorService executor;
  private LinkedHashMap<String, PreloadTask> pendingTasks;
  private CacheServer storage;
  /**
   * True only when no task is running; read and written under the instance lock.
   */
  private boolean idle;

  private static PreloadManager instance;

  private PreloadManager(Context context) {
    this.executor = Executors.newScheduledThreadPool(2);
    this.pendingTasks = new LinkedHashMap<>();
    this.idle = true;

    this.storage = CacheServers.get(context);
  }

  /**
   * Lazily builds one instance from the application context; later calls ignore their context
   * argument.
   */
  public static PreloadManager getInstance(Context context) {
    if (instance == null) {
      synchronized (PreloadManager.class) {
        if (instance == null) {
          instance = new PreloadManager(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  public synchronized void preload(String url, int percent) {
    if (isCached(url, percent)) {
      return;
    }

    PreloadTask task = new PreloadTask();
    task.url = url;
    task.percent = percent;
    task.server = this.storage;
    // A repeated URL replaces the pending task but keeps its original place in the queue.
    pendingTasks.put(url, task);

    if (idle) {
      idle = false;
      start(task);
    }
  }

  private void start(final PreloadTask task) {
    task.setCallback(new PreloadTask.Callback() {
      @Override
      void onStart() {

      }

      @Override
      void onFinish() {
        super.onFinish();
        // The running task stays in the map until it finishes, so the next start picks the oldest
        // entry that is still pending.
        synchronized (PreloadManager.this) {
          PreloadTask finished = pendingTasks.get(task.url);
          if (finished != null) {
            pendingTasks.remove(finished.url);
          }
          idle = true;
          // start the next pending task, if any
          Iterator<Map.Entry<String, PreloadTask>> iterator = pendingTasks.entrySet().iterator();
          if (iterator.hasNext()) {
            Map.Entry<String, PreloadTask> entry = iterator.next();
            idle = false;
            start(entry.getValue());
          }
        }
      }
    });
    task.start(executor);
  }

  public boolean isCached(String url, int percent) {
    File file = this.storage.getCacheFile(url);
    boolean isPlaylist = ProxyUtils.isPlaylist(url);
    if (isPlaylist) {
      if (!file.exists()) {
        return false;
      }
      try {
        List<Segment> segments = PlaylistParser.parse(new FileInputStream(file)).getSegments();
        for (int i = 0; i < segments.size(); i++) {
          Segment segment = segments.get(i);
          String name = fileNameOf(segment.getUri().toString());
          File f = new File(file + "s", name);
          // A segment file under 10 bytes counts as missing, and any missing segment deletes the
          // whole cache for the URL.
          if (!f.exists() || f.length() < 10) {
            CacheServers.deleteCache(this.storage, url);
            return false;
          }
        }
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    } else {
      if (file.exists()) {
        // Files under 1024 bytes are deleted and treated as uncached.
        if (file.length() >= 1024) {
          return true;
        } else {
          file.delete();
          return false;
        }
      } else {
        File pFile = this.storage.getTempFile(url);
        if (pFile.exists()) {
          try {
            long totalLength = this.storage.getClients(url).newProxyCache().source.length();
            // Example: a source length of 2,000,000 and percent 30 need at least 600,000 bytes in
            // the temporary file.
            return pFile.length() >= Math.abs(totalLength) * (percent / 100.0);
          } catch (ProxyException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return false;
  }

  private String fileNameOf(String url) {
    int index = url.lastIndexOf('/');
    if (index > 0) {
      return url.substring(index + 1);
    } else {
      return url;
    }
  }

}
