/*
 * Tracks one video through thumbnail upload, optional transcoding and video upload, and renders it
 * as a video tag for a post or a draft. The three update methods share progress and
 * progressWeight. Each finished phase sets progressWeight to its end point, and later phases scale
 * their own 0 to 1 progress onto what remains, so the calls are meant to come in thumbnail,
 * transcode, video order. Upload state is read from whether url, thumbUrl and transcodedPath are
 * non-empty.
 */
package cn.j.hers.business.model.post;

import android.text.TextUtils;

import cn.j.hers.business.model.BaseEntity;

import java.io.File;
import java.net.URLEncoder;

public class VideoEntity extends BaseEntity {

    public static final String FORMAT_VIDEO_TAG = "[video url=%s length=%s thumbPic=%s width=%s height=%s][/video]";
    public static final String FORMAT_VIDEO_DRAFT_TAG = "[video url=%s length=%s thumbPic=%s width=%s height=%s size=%s][/video]";

    public String url;
    public boolean dramamp4;
    public String path;
    public String transcodedPath; // 针对 转码 的地址
    public String preViewImg;
    public String thumb;
    public String thumbUrl;
    public double progress;
    public double progressWeight;
    public long duration;
    public int width;
    public int height;
    public long size;
    public String parentName;
    public int parentId;
    public String preId;


    public boolean isTranscoded() {
        return !TextUtils.isEmpty(transcodedPath);
    }


    public boolean isThumbUploaded() {
        return !TextUtils.isEmpty(thumbUrl);
    }

    public boolean isUploaded() {
        return !TextUtils.isEmpty(url);
    }


    public boolean isLooping = false;


    /**
     * Prefers the transcoded file whenever transcodedPath is set, otherwise returns the original
     * path.
     */
    public String getFinalPath() {
        if (isTranscoded()) {
            return transcodedPath;
        }
        return path;
    }

    /**
     * Once the upload URL is set, deletes the transcoded copy unless it is the original file
     * itself.
     */
    public void setUrl(String url) {
        this.url = url;
        if (!TextUtils.isEmpty(transcodedPath) && !transcodedPath.equals(path)) {
            File transcodeFile = new File(transcodedPath);
            transcodeFile.delete();
        }
    }

    /**
     * 封面图上传进度
     *
     * @param p range:0 -> 1
     */
    public void updateThumbProgress(double p) {
        // The thumbnail takes the first 5%; for example, p=0.4 gives 0.02. Finishing marks 0.05 as
        // the start point for later phases.
        progress = p * 0.05;
        if (p == 1) {
            progressWeight = 0.05;
        }
    }

    /**
     * 转码进度
     *
     * @param p range:0 -> 1
     */
    public void updateTranscodeProgress(double p) {
        // After a finished thumbnail, transcoding fills 0.05 to 0.5, so p=0.5 gives 0.275; without
        // a thumbnail, transcoding alone fills 0 to 0.5.
        if (progressWeight == 0.05) {
            progress = progressWeight + 0.45 * p;
        } else {
            // 虚拟总进度
            progress = p * 0.5;
        }
        if (p == 1) {
            progressWeight = 0.5;
        }
    }

    /**
     * 视频上传进度
     *
     * @param dd range:0 -> 1
     */
    public void updateVideoProgress(double dd) {
        // Upload fills whatever remains after the last finished phase. From 0.5 it gives 0.75 at
        // dd=0.5; from 0.05 it gives 0.525; with no earlier phase it reports dd as is. Exact ==
        // works because progressWeight is only ever assigned these constants.
        if (progressWeight == 0.5) {
            progress = progressWeight + 0.5 * dd;
        } else if (progressWeight == 0.05) {
            progress = progressWeight + 0.95 * dd;
        } else {
            progress = dd;
        }
        if (dd == 1) {
            progressWeight = 1;
        }
    }

    public double getProgress() {
        return progress;
    }

    public double getStartProgress() {
        return progressWeight;
    }

    /**
     * url and thumbUrl are URL-encoded before insertion; for example, duration 12 at 720x1280
     * fills length=12 width=720 height=1280.
     */
    public String buildTag() {
        return String.format(FORMAT_VIDEO_TAG, URLEncoder.encode(url), duration, URLEncoder.encode(thumbUrl), width, height);
    }

    /**
     * The draft tag uses the local path and preview image unencoded and adds size, so it describes
     * the video before upload.
     */
    public String buildDraftTag() {
        return String.format(FORMAT_VIDEO_DRAFT_TAG, path, duration, preViewImg, width, height, size);
    }
}
