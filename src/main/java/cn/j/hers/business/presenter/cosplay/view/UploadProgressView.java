/*
 * Per-file upload callbacks keyed by local path: progress, success with the web path, or a failure
 * status, each with a total count.
 */
package cn.j.hers.business.presenter.cosplay.view;

public interface UploadProgressView {

    void updateProgress(String localPath, float progress, int total);

    void onUploadSuccess(String localPath, String webpath, int total);

    void onUploadFailure(String localPath, String status, int total);
}
