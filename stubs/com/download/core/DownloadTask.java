// Stand-in for the download-core library: one file to fetch, with its priority and retries.
package com.download.core;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    final int id = NEXT_ID.getAndIncrement();
    String url;
    String filePath;
    DownloadListener listener;
    int priority;
    int retryCount;
    long retryDelayMs;

    public static class Builder {
        private final DownloadTask task = new DownloadTask();

        public Builder url(String url) { task.url = url; return this; }

        public Builder filePath(String filePath) { task.filePath = filePath; return this; }

        public Builder listener(DownloadListener listener) { task.listener = listener; return this; }

        /** Higher runs first. */
        public Builder priority(int priority) { task.priority = priority; return this; }

        public Builder retryCount(int count) { task.retryCount = count; return this; }

        public Builder retryDelay(long delay, TimeUnit unit) { task.retryDelayMs = unit.toMillis(delay); return this; }

        public DownloadTask build() { return task; }
    }
}
