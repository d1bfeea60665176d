// Stand-in for the Fast Android Networking library: hears an upload's progress.
package com.androidnetworking.f;

public interface q {
    void a(long bytesUploaded, long totalBytes);
}
