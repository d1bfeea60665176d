/*
 * Base for posts that may carry video or voice attachments. The type checks look at whether the
 * video or voice list is empty, and isVideo also URL-decodes every video entry the first time it
 * is called, so getMediaType, isMultimedia and getThumbnail all trigger that decoding as a side
 * effect.
 */
package cn.j.hers.business.model;

import android.text.TextUtils;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.talrolor.hers.business.R;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.List;

public class BaseMediaEntity extends BaseEntity {

    private static final long serialVersionUID = 3443739239591352038L;
    public boolean isVocal;
    public List<VideoEntity> videos;
    public List<VoiceEntity> voices;

    public int getMediaType() {
        // Audio is checked first, so an entity with both voices and videos reports 1.
        if (isAudio()) return 1;
        if (isVideo()) return 2;
        return 0;
    }

    public boolean isMultimedia() {
        return isAudio() || isVideo();
    }

    public boolean isAudio() {
        return !ListUtils.isEmpty(voices);
    }

    public boolean isVideo() {
        if (!ListUtils.isEmpty(videos)) {
            // The urlDecoded flag on each entry stops repeated calls from decoding the same URL
            // twice.
            for (VideoEntity entity : videos) {
                convertUrlDecode(entity);
            }
            return true;
        } else {
            return false;
        }
    }

    public String getThumbnail() {
        if (isVideo()) {
            // Only the first video supplies the thumbnail; when its picture is empty, a bundled
            // drawable's URI is returned instead.
            String thumb = videos.get(0).thumbPic;
            return TextUtils.isEmpty(thumb) ? FileUtils.getDrawableUri(R.drawable.ltj_ypxiangqing_morentu) : thumb;
        } else if (isAudio()) {
            return voices.get(0).backgroundPic;
        }
        // An entity with no media returns an empty string, not null.
        return "";
    }

    public void convertUrlDecode(VideoEntity videoBean) {
        if (videoBean.urlDecoded) {
            return;
        }
        videoBean.urlDecoded = true;
        if (videoBean.url != null) {
            videoBean.url = URLDecoder.decode(videoBean.url);
        }
        if (videoBean.thumbPic != null) {
            videoBean.thumbPic = URLDecoder.decode(videoBean.thumbPic);
        }
    }

    public void convertUrlDecode(VoiceEntity voiceBean) {
        // This overload has no decoded flag, so it decodes the background picture every time it is
        // called.
        if (!TextUtils.isEmpty(voiceBean.backgroundPic)) {
            voiceBean.backgroundPic = URLDecoder.decode(voiceBean.backgroundPic);
        }
    }

    public static class VideoEntity implements Serializable {
        private static final long serialVersionUID = 2914229625766048256L;
        public String url;
        public String thumbPic;
        public long lengthInMillis;
        public String thumbPicCrop;
        public String content;
        public int width;
        public int height;
        /**
         * Set by convertUrlDecode before decoding, so later calls return early.
         */
        private boolean urlDecoded;
    }

    public static class VoiceEntity implements Serializable {
        private static final long serialVersionUID = 2914229625766048255L;

        public long lengthInMillis;
        public String backgroundPic;
        public String content;
    }


}
