/*
 * Uploads a video in three stages: its preview image, then a transcode, then the video file
 * itself. execute runs the first unfinished stage, starts its asynchronous work and returns. That
 * stage's listener records the result on video and calls retry(), which reenters execute so
 * finished stages are skipped. Each stage records its progress on video, and the task reports the
 * value of video.getProgress(). Video upload failures go through the retry policy, while fallback
 * mode simply fails. cancel stops whichever stage is running, and the thumbnail and transcode
 * listeners stop calling retry() once the task is cancelled.
 */
package cn.j.hers.business.transfer.upload;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.UploadInfo;
import cn.j.hers.business.util.VideoTranscoder;

/**
 * 上传视频
 */
public class VideoUploadTask extends UploadTask2 {

    public VideoEntity video;

    /**
     * Handles for the running thumbnail request and upload job, kept so cancel can stop them.
     */
    private UploadTask thumbRequest;
    private cn.j.hers.business.util.UploadTask job;
    private UploadCallback<VideoEntity> callback;
    /**
     * True only between starting a transcode and its success or failure callback, or until cancel
     * clears it.
     */
    private boolean transcoding;
    UploadCallback<String> thumbListener = new UploadCallback<String>() {

        @Override
        public void onStart(int taskType, String path) {
            onThumbStart(taskType, path);
        }

        @Override
        public void onProgress(int taskType, String path, float progress) {
            onThumbProgress(taskType, path, progress);
        }

        @Override
        public void onSucceed(int taskType, String url) {
            onThumbSucceed(taskType, url);
        }

        @Override
        public void onFailed(int taskType, String path, String reason) {
            onThumbFailed(taskType, path, reason);
        }

        public void onThumbStart(int taskType, String path) {
        }

        public void onThumbProgress(int taskType, String path, float progress) {
            video.updateThumbProgress(progress);
            if (callback != null) {
                callback.onProgress(getTaskType(), video, (float) video.getProgress());
            }
        }

        // Stores the preview image URL on video, then reenters execute for the next stage unless
        // the task was cancelled.
        public void onThumbSucceed(int taskType, String url) {
            video.thumbUrl = url;

            if (!isCancelled()) {
                retry();
            }
        }

        // A thumbnail failure is reported directly, without consulting the retry policy.
        public void onThumbFailed(int taskType, String path, String reason) {
            onFailure("上传失败");
        }
    };
    private VideoTranscoder.TranscodeListener transcodeListener = new VideoTranscoder.TranscodeListener() {
        @Override
        public void onProgress(String sourcePath, double progress) {
            // Progress that arrives when video or callback is null is dropped.
            if (video == null || callback == null) {
                return;
            }

            video.updateTranscodeProgress(progress);
            callback.onProgress(getTaskType(), video, (float) video.getProgress());
        }

        @Override
        public void onSuccess(String sourcePath, String outputPath) {
            transcoding = false;
            if (video == null) {
                return;
            }

            video.transcodedPath = outputPath;

            if (!isCancelled()) {
                retry();
            }
        }

        @Override
        public void onFailure(String sourcePath, String error) {
            transcoding = false;
            if (video != null) {
                // Falls back to uploading the untranscoded source rather than failing the task.
                video.transcodedPath = sourcePath;

                if (!isCancelled()) {
                    retry();
                }
            }
        }
    };
    private PostStateManager.UploadListener uploadListener = new PostStateManager.UploadListener() {

        @Override
        public void onUploadSuccess(int taskId, String uploadKey, UploadInfo uploadInfo,
                                    String key) {
            if (("video".equals(uploadInfo.mimeType) || "dramamp4".equals(uploadInfo.mimeType)) && video != null) {
                // Callbacks whose key differs from the path this task submitted are ignored.
                if (uploadKey.equals(video.getFinalPath())) {
                    video.setUrl(key);
                    video.preId = uploadInfo.preId;
                    if (callback != null) {
                        // 只有视频上传完毕才算完成
                        callback.onSucceed(getTaskType(), video);
                    }
                }
            }
        }

        @Override
        public void onUploadFailure(int taskId, String uploadKey, UploadInfo uploadInfo,
                                   String reason) {
            // Failures of any type go through the retry policy unless the task was cancelled.
            if (!isCancelled()) {
                retryOrFail(reason);
            }
        }

        @Override
        public void onUploadProgress(int taskId, String uploadKey, UploadInfo uploadInfo,
                                     double percent) {
            if (("video".equals(uploadInfo.mimeType) || "dramamp4".equals(uploadInfo.mimeType)) && video != null) {
                if (uploadKey.equals(video.getFinalPath())) {
                    video.updateVideoProgress(percent);
                    if (callback != null) {
                        callback.onProgress(getTaskType(), video, (float) video.getProgress());
                    }
                }
            }
        }
    };

    public VideoUploadTask(VideoEntity video, UploadCallback<VideoEntity> callback) {
        // Task type 2 is used with the default retry policy, which allows one rerun before the
        // fallback round.
        super(2);
        this.video = video;
        this.callback = callback;
    }

    @Override
    public void execute(boolean isFallback) {
        if (!isFallback) {
            if (!video.isThumbUploaded()) {
                // The returned request is kept so cancel can stop it; onStart is reported each
                // time a stage starts work.
                thumbRequest = UploadManager.getInstance().createFileRequest(7, video.preViewImg, thumbListener);

                if (callback != null) {
                    callback.onStart(getTaskType(), video);
                }
                return;
            }

            if (!video.isTranscoded()) {
                // A false return means no transcode was started, so the original file is used as
                // is and the upload stage runs in this same call.
                if (VideoTranscoder.getInstance().transcode(video.path, transcodeListener)) {
                    transcoding = true;
                    if (callback != null) {
                        callback.onStart(getTaskType(), video);
                    }
                    return;
                } else {
                    video.transcodedPath = video.path;
                }
            }

            if (!video.isUploaded()) {
                // dramamp4 videos upload with that mime type, which uploadListener also accepts.
                if (video.dramamp4) {
                    job = PostStateManager.getInstance().uploadWithMimeType(ListUtils.asList(new String[]{video.getFinalPath()}),
                            uploadListener, "dramamp4");
                } else {
                    job = PostStateManager.getInstance().uploadVideo(ListUtils.asList(new String[]{video.getFinalPath()}),
                            uploadListener);
                }
                if (callback != null) {
                    callback.onStart(getTaskType(), video);
                }
                return;
            }

            // Reached when every stage is already done, for example on a retry after the upload
            // succeeded.
            if (callback != null) {
                callback.onSucceed(getTaskType(), video);
            }
        } else {
            // Fallback mode has no other route. With the default policy, a first upload failure
            // reruns execute(false). A second failure pushes attempts to 2, above the limit of 1,
            // enables fallback and lands here.
            onFailure("上传失败");
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        if (thumbRequest != null) {
            thumbRequest.cancel();
            thumbRequest = null;
        }

        // Called only when this task started a transcode that has not finished.
        if (transcoding) {
            VideoTranscoder.getInstance().cancel();
            transcoding = false;
        }

        // The references are cleared so a second cancel does not cancel the same request or job
        // again.
        if (job != null) {
            job.cancel();
            job = null;
        }
    }

    @Override
    protected void onFailure(String reason) {
        // Covers both thumbnail failures and exhausted retries; video is passed back so the caller
        // knows which upload failed.
        if (callback != null) {
            callback.onFailed(getTaskType(), video, reason);
        }
    }
}
