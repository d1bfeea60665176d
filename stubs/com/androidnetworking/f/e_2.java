// Stand-in for the Fast Android Networking library: hears a download's progress.
package com.androidnetworking.f;

public interface e_2 {
    void a(long bytesDownloaded, long totalBytes);
}
