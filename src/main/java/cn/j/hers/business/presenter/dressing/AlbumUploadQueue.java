/*
 * Uploads album photos on the app's shared executor and reports progress and results to an
 * UploadProgressView. Each AlbumUploadTask either hands itself to UploadRequestTask or uploads the
 * file through UploadManager and then calls the album endpoint with the returned image URL. The
 * album call sends the local file's MD5 and the task's position. The queue sets each task's
 * position before running it, and the task sets its own uploaded flag, which later calls to
 * submitAll check so confirmed uploads are not sent again. The view is held weakly, so every
 * callback checks that it still exists before reporting.
 */
package cn.j.hers.business.presenter.dressing;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.transfer.upload.UploadRequestTask;
import cn.j.hers.business.presenter.cosplay.view.UploadProgressView;
import cn.j.hers.business.util.EventReporter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 相册上传队列 把每个上传任务交给线程池
 */
public class AlbumUploadQueue {

    public void submitAll(ArrayList<AlbumUploadTask> tasks) {
        if (tasks == null) {
            return;
        }

        // Positions are 1-based and count only tasks that are still pending in this call, e.g.
        // tasks [uploaded, pending, pending] get positions 1 and 2. That number is sent as the
        // album "number" and passed back to the view.
        int position = 1;
        for (AlbumUploadTask task : tasks) {
            if (!task.uploaded) {//跳过已经上传的
                task.position = position++;
                JcnBizApplication.getExecutor().execute(task);
            }
        }
    }

    /**
     * A single submission always uses position 1, overwriting whatever position the task had
     * before.
     */
    public void submit(AlbumUploadTask task) {
        task.position = 1;
        JcnBizApplication.getExecutor().execute(task);
    }

    public void release() {

    }

    /**
     * Describes one file bound for an album. Its public fields are written by the queue
     * (position), by the task itself (uploaded) and by callers (statsTag).
     */
    public static class AlbumUploadTask implements Runnable {
        public String filePath;//文件路径
        public String type;
        public String sourceId;
        public String albumId;
        /**
         * Wrapping the view weakly lets it be collected while an upload is still running. Each
         * callback then skips reporting once get() returns null.
         */
        public WeakReference<UploadProgressView> listenerRef;
        public boolean noChange;
        public boolean useImageUpload;
        public int position;
        public boolean uploaded;//已上传
        /**
         * The constructor does not set this, so it stays null unless the caller assigns it before
         * the error event is reported.
         */
        public String statsTag;

        public AlbumUploadTask(String filePath, String type, String sourceId, String albumId, boolean noChange, boolean useImageUpload, UploadProgressView listener) {
            this.filePath = filePath;
            this.type = type;
            this.sourceId = sourceId;
            this.noChange = noChange;
            this.useImageUpload = useImageUpload;
            listenerRef = new WeakReference<UploadProgressView>(listener);
            this.albumId = albumId;
        }

        @Override
        public void run() {
            if (!useImageUpload) {
                new UploadRequestTask(this).execute(false);
            } else {
                UploadManager.getInstance().createFileRequest(10, filePath, new UploadCallback<String>() {
                    @Override
                    public void onProgress(int taskId, String url, float progress) {
                        UploadProgressView listener = listenerRef.get();
                        if (listener != null) {
                            listener.updateProgress(filePath, progress, position);
                        }
                    }

                    @Override
                    public void onSucceed(int taskId, String url) {
                        // Only the file upload has finished at this point. The view hears of
                        // success later, from uploadAlbum, once the album endpoint accepts the
                        // URL.
                        uploadAlbum(url, noChange);
                    }

                    @Override
                    public void onFailed(int taskId, String url, String message) {
                        Logger.log("uploadResult:", message);
                        UploadProgressView listener = listenerRef.get();
                        if (listener != null) {
                            // The error event is reported only while the view is alive, alongside
                            // the failure callback.
                            EventReporter.reportEventType(JcnBizApplication.getContext(), "dressing_album_upload_error", statsTag);
                            listener.onUploadFailure(filePath, "", position);
                        }
                    }

                    @Override
                    public void onStart(int taskId, String url) {
                    }
                });

            }
        }

        /**
         * 把上传后的图片地址提交到相册接口
         */
        private void uploadAlbum(String imageUrl, boolean noChange) {
            // Sends the album URL as a GET request. The response body is JSON whose errcode
            // decides success or failure.
            HttpClient.getString(buildAlbumUrl(imageUrl, noChange), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    UploadProgressView listener = listenerRef.get();

                    try {
                        JSONObject json = new JSONObject(response);
                        // optInt gives 0 when "errcode" is absent, so a reply without that field
                        // is treated as success.
                        int errorCode = json.optInt("errcode");
                        String errMessage = json.optString("errMessage");
                        // If the view was collected, the task is neither marked uploaded nor is
                        // its file deleted, so a later submitAll would submit it again.
                        if (listener != null) {
                            if (errorCode == 0) {
                                uploaded = true;
                                // Deleting is safe here because the MD5 was already read from the
                                // file in buildAlbumUrl before the request was sent.
                                FileUtils.delete(new File(filePath));//删除本地文件
                                listener.onUploadSuccess(filePath, response, position);
                            } else {
                                listener.onUploadFailure(filePath, errMessage, position);
                            }
                        }

                        Logger.log("response:", "" + response);
                    } catch (Exception e) {
                        // A reply that is not valid JSON ends up here and is reported as a failure
                        // carrying the parse error's message.
                        if (listener != null) {
                            listener.onUploadFailure(filePath, e.getMessage(), position);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    UploadProgressView listener = listenerRef.get();
                    if (listener != null) {
                        EventReporter.reportEventType(JcnBizApplication.getContext(), "dressing_album_upload_error", statsTag);
                        listener.onUploadFailure(filePath, "", position);
                    }
                }
            }, null);
        }

        /**
         * Builds the album request from the local file's MD5, sent as id. If hashing throws, id is
         * left empty. Change is sent as 0 when noChange is true and 1 otherwise, and only the
         * image URL is URL-encoded.
         */
        public String buildAlbumUrl(String imageUrl, boolean noChange) {
            String fileMD5 = "";
            try {
                fileMD5 = Md5Utils.md5File(new File(filePath));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = String.format("%s%s&uid=%s&albumId=%s&number=%s&type=%s&id=%s&sourceId=%s&change=%s&image=%s",
                    AppConfig.mobileApiUrl,
                    "/?method=uploadAlbum",
                    PrefUtils.getString("Member-miei", ""),
                    albumId,
                    position,
                    type,
                    fileMD5,
                    sourceId,
                    noChange ? 0 : 1,
                    URLEncoder.encode(imageUrl));
            Logger.log("url", url);
            return url;
        }
    }
}
