/*
 * Holds one page of dynamic sticker results, its count and the freshRecord paging token, and
 * builds the list and single-item request URLs. Each KitTokBean describes one downloadable item
 * and keeps client state next to its server fields: a download state taken from its three
 * constants, a progress value, and separate temporary and final local paths. LyricEntity groups an
 * audio reference, its duration, and the tip and lyric lines behind plain getters and setters.
 */
package cn.j.hers.business.model.cos;

import cn.talrolor.hers.business.AppConfig;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.model.BaseEntity;

import java.util.List;

public class TikTokListEntity extends BaseEntity {
    /**
     * count is stored as given and is independent of the size of pasterList; nothing here keeps
     * the two equal.
     */
    private int count;
    private String freshRecord;
    /**
     * Null until setPasterList is called, so any code that iterates it must check for null first.
     */
    private List<KitTokBean> pasterList;

    /**
     * Unlike the other list builders in this package, this URL has no count parameter and puts uid
     * last; a null freshRecord1 becomes the text null in the query.
     */
    public static String buildTTListUrl(String freshRecord1) {
        String url = String.format(
                "%s%s&freshRecord=%s&verify=%s&uid=%s",
                AppConfig.mobileApiUrl,
                "/?method=dynamicList",
                freshRecord1, AppConfig.envType,
                PrefUtils.getString("Member-miei",""));
        return url;
    }

    /**
     * The item request carries only id and verify, with no uid.
     */
    public static String buildTTDetailUrl(String id) {
        return String
                .format("%s%s&id=%s&verify=%s",
                        AppConfig.mobileApiUrl,
                        "/?method=dynamicItem", id, AppConfig.envType);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFreshRecord() {
        return freshRecord;
    }

    public void setFreshRecord(String freshRecord) {
        this.freshRecord = freshRecord;
    }

    public List<KitTokBean> getPasterList() {
        return pasterList;
    }

    public void setPasterList(List<KitTokBean> pasterList) {
        this.pasterList = pasterList;
    }

    public static class KitTokBean extends BaseEntity {
        /**
         * Values meant for downState: not installed, downloading and downloaded; the bean does not
         * check that downState holds one of them.
         */
        public static final int NOT_INSTALL = 0;
        public static final int DOWN_LOADING = 1;
        public static final int HAS_DOWN = 2;

        private String downloadUrl;
        /**
         * Stored as an int, so it cannot hold a value above Integer.MAX_VALUE.
         */
        private int downloadSize;
        private String title;
        private String shareTitle;
        private String shareUrl;
        /**
         * tempPath and localPath are kept separately; no method here copies or clears one when the
         * other is set.
         */
        private String localPath;
        private String tempPath;
        /**
         * Progress is a float with no enforced range; its scale is whatever callers pass to
         * setDownProgress.
         */
        private float downProgress;
        private String shareDescription;
        private String shareImgUrl;
        private String imgUrl;
        /**
         * Starts at 0, which equals NOT_INSTALL, so a bean whose state was never set reads as not
         * installed.
         */
        private int downState;
        private String postContent;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public int getDownloadSize() {
            return downloadSize;
        }

        public void setDownloadSize(int downloadSize) {
            this.downloadSize = downloadSize;
        }

        public int getDownState() {
            return downState;
        }

        /**
         * Returns the last value passed to setDownProgress, or 0 until it is first called.
         */
        public float getDownProgress() {
            return downProgress;
        }

        public void setDownProgress(float downProgress) {
            this.downProgress = downProgress;
        }

        public void setDownState(int downState) {
            this.downState = downState;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setTempPath(String path) {
            tempPath = path;
        }

        /**
         * Returns null until setTempPath has been called.
         */
        public String getTempPath() {
            return tempPath;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return the shareTitle
         */
        public String getShareTitle() {
            return shareTitle;
        }

        /**
         * @param shareTitle
         *            the shareTitle to set
         */
        public void setShareTitle(String shareTitle) {
            this.shareTitle = shareTitle;
        }

        /**
         * @return the shareUrl
         */
        public String getShareUrl() {
            return shareUrl;
        }

        /**
         * @param shareUrl
         *            the shareUrl to set
         */
        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        /**
         * @return the shareDescription
         */
        public String getShareDescription() {
            return shareDescription;
        }

        /**
         * @param shareDescription
         *            the shareDescription to set
         */
        public void setShareDescription(String shareDescription) {
            this.shareDescription = shareDescription;
        }

        /**
         * @return the shareImgUrl
         */
        public String getShareImgUrl() {
            return shareImgUrl;
        }

        /**
         * @param shareImgUrl
         *            the shareImgUrl to set
         */
        public void setShareImgUrl(String shareImgUrl) {
            this.shareImgUrl = shareImgUrl;
        }

        /**
         * @return the imgUrl
         */
        public String getImgUrl() {
            return imgUrl;
        }

        /**
         * @param imgUrl
         *            the imgUrl to set
         */
        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        /**
         * @return the postContent
         */
        public String getPostContent() {
            return postContent;
        }

        /**
         * @param postContent
         *            the postContent to set
         */
        public void setPostContent(String postContent) {
            this.postContent = postContent;
        }
    }

    /**
     * 歌词 LyricEntity.java
     * 
     */
    public static class LyricEntity extends BaseEntity {
        /**
         * audioDuration is an int whose unit is not fixed here; tips and lyrics hold whatever list
         * instances were set, so a change made through either reference shows through the other.
         */
        private String audio;
        private int audioDuration;
        private List<String> tips;
        private List<String> lyrics;

        /**
         * @return the audio
         */
        public String getAudio() {
            return audio;
        }

        /**
         * @param audio
         *            the audio to set
         */
        public void setAudio(String audio) {
            this.audio = audio;
        }

        /**
         * @return the audioDuration
         */
        public int getAudioDuration() {
            return audioDuration;
        }

        /**
         * @param audioDuration
         *            the audioDuration to set
         */
        public void setAudioDuration(int audioDuration) {
            this.audioDuration = audioDuration;
        }

        /**
         * @return the tips
         */
        public List<String> getTips() {
            return tips;
        }

        /**
         * @param tips
         *            the tips to set
         */
        public void setTips(List<String> tips) {
            this.tips = tips;
        }

        /**
         * @return the lyrics
         */
        public List<String> getLyrics() {
            return lyrics;
        }

        /**
         * @param lyrics
         *            the lyrics to set
         */
        public void setLyrics(List<String> lyrics) {
            // Stores the given list reference itself rather than a copy, so later edits to that
            // list show through getLyrics.
            this.lyrics = lyrics;
        }
    }
}
