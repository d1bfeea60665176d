/*
 * Uploads one local image under a share id in one of two ways. The normal route goes through
 * PostStateManager under a fixed remote key. The fallback route sends the file to the mobile API's
 * uploadShare method, with common params appended. execute picks the route from its flag. Each
 * route's listener forwards progress and success to the inherited listener and sends failures to
 * retryOrFail, which may call execute again in the same mode or in fallback mode. The remote key
 * is fixed at construction, so every retry targets the same name.
 */
package cn.j.hers.business.transfer.upload;

import android.text.TextUtils;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.UploadInfo;
import cn.j.hers.business.util.UrlSigner;

import java.io.File;

import org.json.JSONObject;

/**
 * 日常分享上传单张图片
 */
public class ShareImageUploadTask extends UploadTask {

    private String remoteKey;
    private String shareId;

    public ShareImageUploadTask(String localFile, String shareId, UploadCallback<String> callback) {
        super(9, localFile, callback);
        this.shareId = shareId;
        // compressImage only builds the remote key, "img/uploadshare/" plus the share id, a dot
        // and the local file's extension; it does not touch the image.
        this.remoteKey = compressImage(shareId);
    }

    private String compressImage(String shareId) {
        File src = new File(this.path);
        String ext = FileUtils.getExtension(src);
        return "img/uploadshare/" + shareId + "." + ext;
    }

    @Override
    public void execute(boolean isFallback) {
        try {
            // Without a share id neither route can name the upload, so the task fails at once
            // instead of retrying.
            if (TextUtils.isEmpty(shareId)) {
                onFailure("上传失败");
                return;
            }

            if (isFallback) {
                // The member id from preferences and the share id go into the query string, giving
                // "<mobileApiUrl>/?method=uploadShare&uid=...&id=..." before common params are
                // appended.
                String url = String.format("%s%s&uid=%s&id=%s",
                        AppConfig.mobileApiUrl,
                        "/?method=uploadShare",
                        PrefUtils.getPref("Member-miei", ""),
                        this.shareId);

                ImageDownloader.getInstance().uploadFile(JcnBizApplication.getAppContext(), UrlSigner.appendCommonParams(url), path, shareCallback);
                Logger.logVerbose(tag, "uploadImg2Forum[type:" + getTaskType() + "]:" + path);
            } else {
                // Only this route compresses the image first; the fallback route sends the
                // original file.
                compressedPath = compressIfNeeded(path);
                uploadTask = PostStateManager.getInstance()
                        .uploadImages(ListUtils.asList(new String[]{compressedPath}), ListUtils.asList(new String[]{remoteKey}),
                                qiniuListener);
                Logger.logVerbose(tag, "uploadImg2Quniu:" + path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retryOrFail("上传失败");
        }
    }

    private DownloadCallback<String> shareCallback = new DownloadCallback<String>() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(long downloadedBytes, long totalBytes) {
            if (listener != null) {
                // Reports the byte ratio; for example, 512 of 2048 bytes gives 0.25.
                listener.onProgress(getTaskType(), path, (float) downloadedBytes / totalBytes);
            }
        }

        @Override
        public void onComplete(final String result) {
            parseUploadResult(result);
        }

        @Override
        public void onError(int status, String msg) {
            if (TextUtils.isEmpty(msg)) {
                msg = "上传失败";
            }

            retryOrFail(msg);
        }

        public void parseUploadResult(final String result) {
            if (!TextUtils.isEmpty(result)) {
                Logger.logInfo("uploadResult:", result);

                try {
                    JSONObject json = new JSONObject(result);
                    // optInt returns 0 when the field is absent, so a JSON reply without "error"
                    // also counts as success. optString gives an empty url if "url" is missing.
                    if (json.optInt("error") == 0) {
                        String url = json.optString("url");
                        if (listener != null) {
                            listener.onSucceed(getTaskType(), url);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Empty replies, non-zero error codes and unparseable JSON all end here.
            retryOrFail("图片上传失败!");
        }
    };

    private PostStateManager.UploadListener qiniuListener = new PostStateManager.UploadListener() {
        @Override
        public void onUploadSuccess(int taskId, String uploadKey, UploadInfo uploadInfo,
                                    String key) {
            // Callbacks for other mime types are ignored, so only the image result is forwarded.
            if ("image".equals(uploadInfo.mimeType) && listener != null) {
                listener.onSucceed(getTaskType(), key);
            }
        }

        @Override
        public void onUploadFailure(int taskId, String uploadKey, UploadInfo uploadInfo,
                                   String key) {
            // The key argument is passed on as the failure reason.
            retryOrFail(key);
        }

        @Override
        public void onUploadProgress(int taskId, String uploadKey, UploadInfo uploadInfo,
                                     double percent) {
            if ("image".equals(uploadInfo.mimeType) && listener != null) {
                listener.onProgress(getTaskType(), path, (float) percent);
            }
        }
    };
}
