/*
 * Receives start, progress, success and failure events for one upload, each with its request id
 * and object.
 */
package cn.j.hers.business.upload;

public interface UploadCallback<T> {
    void onStart(int requestId, T object);

    void onProgress(int requestId, T object, float diff);

    void onSucceed(int requestId, T object);

    void onFailed(int requestId, T object, String msg);
}
