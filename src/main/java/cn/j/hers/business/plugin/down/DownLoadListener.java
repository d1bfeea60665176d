/*
 * Callbacks a download task reports through as a file starts, progresses, stops, fails or
 * finishes.
 */
package cn.j.hers.business.plugin.down;

public interface DownLoadListener {
    void onStart(SQLDownLoadInfo fileInfo);
    void onProgress(SQLDownLoadInfo fileInfo, long progress);
    void onStop(SQLDownLoadInfo fileInfo, boolean isDelete);
    void onError(SQLDownLoadInfo fileInfo);
    void onSuccess(SQLDownLoadInfo fileInfo);
}
