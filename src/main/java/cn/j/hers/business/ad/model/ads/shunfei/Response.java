/*
 * Gson holder for the answer: a result code and the list of ads. Each Ad records when it was
 * built, and isExpired compares that against a one-hour limit, so an ad kept in memory stops being
 * served once it is too old.
 */
package cn.j.hers.business.ad.model.ads.shunfei;

import android.os.SystemClock;

import java.util.List;

/**
 * Bid answer of the shunfei ad server, read with Gson: a result code (0 is a fill) and the ads.
 */
public class Response {

    private int result;
    private List<Ad> ads;

    public int getResult() {
        return result;
    }

    public List<Ad> getAds() {
        return ads;
    }

    public static class Ad {
        /** Like the other loaders' batches, an ad is served for an hour after it arrived. */
        private static final long MAX_AGE_MILLIS = 3600000;

        /**
         * Set from the time since boot when the object is constructed, so changes to the wall
         * clock do not affect it. It is transient, so Gson neither reads nor writes it.
         */
        private transient long receivedAt = SystemClock.elapsedRealtime();
        private String title;
        private String desc;
        private String icon;
        private List<String> imgs;
        /** 1 is an app download. */
        private int click_type;
        private List<String> click_url;
        private List<String> action_url;
        private List<String> exposure;
        private List<String> click;

        public boolean isExpired() {
            // For example, an ad built at 10,000 ms is still fresh at 3,610,000 ms, where the age
            // is exactly 3,600,000 and the test is strictly greater. It is expired at 3,610,001.
            return SystemClock.elapsedRealtime() - receivedAt > MAX_AGE_MILLIS;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getIcon() {
            return icon;
        }

        public List<String> getImgs() {
            return imgs;
        }

        public int getClick_type() {
            return click_type;
        }

        public List<String> getClick_url() {
            return click_url;
        }

        public List<String> getAction_url() {
            return action_url;
        }

        public List<String> getExposure() {
            return exposure;
        }

        public List<String> getClick() {
            return click;
        }
    }
}
