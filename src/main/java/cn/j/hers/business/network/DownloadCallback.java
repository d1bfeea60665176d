/*
 * Callback contract for a transfer: start, byte progress, then either a typed result or an error
 * code with a message.
 */
package cn.j.hers.business.network;

public interface DownloadCallback<T> {
    void onStart();

    void onProgress(long downloaded, long total);

    void onComplete(T result);

    void onError(int code, String message);
}
