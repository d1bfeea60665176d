// Stand-in for the download-core library: how many downloads run at once and the connection timeouts.
package com.download.core;

public class DownloadConfig {
    final int maxRunning;
    final int connectTimeoutMs;
    final int readTimeoutMs;

    DownloadConfig(int maxRunning, int connectTimeoutMs, int readTimeoutMs) {
        this.maxRunning = maxRunning;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public static DownloadConfig getDefault() {
        return new DownloadConfig(2, 15000, 20000);
    }
}
