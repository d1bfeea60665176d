// Stand-in for the download-core library: fetches queued tasks over HTTP on worker threads, highest priority first, retrying as each task says.
// A finished file is left at "<filePath>.d" (the playlist proxy gives it its own name when it serves it);
// a task whose file is already there, or that is queued or running, is not fetched again.
package com.download.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    public static final String DONE_SUFFIX = ".d";

    private final DownloadConfig config;
    private final ThreadPoolExecutor executor;
    private final Set<String> active = Collections.synchronizedSet(new HashSet<>());

    private DownloadManager(DownloadConfig config) {
        this.config = config;
        this.executor = new ThreadPoolExecutor(config.maxRunning, config.maxRunning, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(11, (a, b) -> ((Job) b).task.priority - ((Job) a).task.priority), r -> {
                    Thread t = new Thread(r, "download-core");
                    t.setDaemon(true);
                    return t;
                });
        this.executor.allowCoreThreadTimeOut(true);
    }

    public void enqueue(DownloadTask task) {
        if (new File(task.filePath + DONE_SUFFIX).exists() || !active.add(task.filePath)) {
            return;
        }
        executor.execute(new Job(task));
    }

    private final class Job implements Runnable {
        final DownloadTask task;

        Job(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            String error = null;
            try {
                for (int attempt = 0; attempt <= task.retryCount; attempt++) {
                    if (attempt > 0) Thread.sleep(task.retryDelayMs);
                    try {
                        fetch();
                        return;
                    } catch (IOException e) {
                        error = e.toString();
                    }
                }
            } catch (InterruptedException e) {
                error = "interrupted";
                Thread.currentThread().interrupt();
            } finally {
                active.remove(task.filePath);
            }
            if (task.listener != null) task.listener.onError(task.id, error);
        }

        private void fetch() throws IOException {
            File part = new File(task.filePath + ".part");
            File parent = part.getParentFile();
            if (parent != null) parent.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(config.connectTimeoutMs);
            conn.setReadTimeout(config.readTimeoutMs);
            try {
                int code = conn.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + task.url);
                long total = conn.getContentLengthLong();
                long done = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (task.listener != null && total > 0) task.listener.onProgress(task.id, done, total);
                    }
                }
                if (!part.renameTo(new File(task.filePath + DONE_SUFFIX))) {
                    throw new IOException("Can't move " + part + " into place");
                }
            } finally {
                conn.disconnect();
            }
        }
    }

    public static class Builder {
        private DownloadConfig config = DownloadConfig.getDefault();

        public Builder context(Context context) { return this; }

        public Builder config(DownloadConfig config) { this.config = config; return this; }

        public DownloadManager build() { return new DownloadManager(config); }
    }
}
