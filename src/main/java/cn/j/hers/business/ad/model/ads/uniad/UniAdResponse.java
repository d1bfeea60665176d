/*
 * Gson holder for the answer: errCode and the list of UniAd. Each ad carries its own age check
 * against a one-hour limit, based on a createTime that the caller sets. Link says what a click on
 * the ad does.
 */
package cn.j.hers.business.ad.model.ads.uniad;

import cn.j.hers.business.ad.model.ads.DeepLink;

import java.util.List;

/**
 * Answer of the forum's /api/fetchAds call, read with Gson: errCode 0 with the ads.
 */
public class UniAdResponse {

    private int errCode;
    private List<UniAd> ads;

    public int getErrCode() {
        return errCode;
    }

    public List<UniAd> getAds() {
        return ads;
    }

    public static class UniAd {
        /** Like the other ad batches, an ad is served for an hour after it arrived. */
        private static final long MAX_AGE_MILLIS = 3600000;

        /** Arrival time, kept with the ad when it is cached for the next start. */
        private long createTime;
        private String title;
        private String desc;
        private List<String> imgs;
        private String icon;
        private String channel;
        private String channelDesc;
        private Link link;
        private List<String> impTrackingUrls;
        private List<String> clkTrackingUrls;

        /**
         * Must be called with the wall-clock time when the ad arrives, because Gson leaves it at 0
         * when the answer has no such key.
         */
        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public boolean isExpired() {
            // Uses wall-clock time. With createTime still 0 the age equals the current time, so
            // the ad counts as expired at once. With createTime 1,000,000 it expires after
            // 4,600,000 ms.
            return System.currentTimeMillis() - createTime > MAX_AGE_MILLIS;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public List<String> getImgs() {
            return imgs;
        }

        public String getIcon() {
            return icon;
        }

        public String getChannel() {
            return channel;
        }

        public String getChannelDesc() {
            return channelDesc;
        }

        public Link getLink() {
            return link;
        }

        public List<String> getImpTrackingUrls() {
            return impTrackingUrls;
        }

        public List<String> getClkTrackingUrls() {
            return clkTrackingUrls;
        }

        public static class Link {
            /** 1 an app download, 3 a deep link with its web fallback, else a web page. */
            private int type;
            private String uri;
            /**
             * Read for type 3, where uri serves as the web page to fall back to.
             */
            private DeepLink deepLink;

            public int getType() {
                return type;
            }

            public String getUri() {
                return uri;
            }

            public DeepLink getDeepLink() {
                return deepLink;
            }
        }
    }
}
