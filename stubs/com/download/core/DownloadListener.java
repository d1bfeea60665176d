// Stand-in for the download-core library: hears a download's progress and failure.
package com.download.core;

public interface DownloadListener {
    void onProgress(int id, long downloadSize, long totalSize);

    void onError(int taskId, String error);
}
