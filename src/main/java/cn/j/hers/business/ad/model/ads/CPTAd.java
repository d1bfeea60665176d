/*
 * Plain data holder for a time-boxed ad. Gson fills the private fields by key name, and the
 * getters expose them. The CPTConfig methods give the channel, access type, position and run
 * window. isExpired, isBeforeStart and isValid decide whether the ad can be shown now.
 */
package cn.j.hers.business.ad.model.ads;

import java.util.List;

import cn.j.hers.business.ad.model.CPTConfig;

/**
 * A booked (CPT) ad, parsed with Gson from the "cpt_splash", "cpt_homescreen" and "cpt_virtual"
 * config values. It runs from startTime to endTime, both in epoch milliseconds.
 */
public class CPTAd implements CPTConfig {

    private String channel;
    private int accessType;
    private int position;
    private long startTime;
    private long endTime;
    private String title;
    private String desc;
    private List<String> imgUrls;
    private String iconUrl;
    private String clickUrl;
    private String downloadUrl;
    private String videoUrl;
    /** 3 is a video ad. */
    private int materialType;
    private int bizType;
    private long showMillis;
    private int reportFlag;
    private String reportPvUrl;
    private String reportClkUrl;
    private List<String> impressionTrackingUrls;
    private List<String> clickTrackingUrls;

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public int getAccessType() {
        return accessType;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * Out of its run, before the start as well as after the end.
     */
    @Override
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Both ends are inclusive. With startTime 1000 and endTime 2000, a now of 1000 or 2000
        // counts as running, 999 as expired before the start, and 2001 as expired after the end.
        return now < startTime || now > endTime;
    }

    /**
     * Lets a caller tell an ad that will still run (true) from one that has already ended, since
     * isExpired is true for both.
     */
    public boolean isBeforeStart() {
        return System.currentTimeMillis() < startTime;
    }

    /**
     * The ad models show the first image, so an ad without one can't be served.
     */
    public boolean isValid() {
        // A null list, which Gson leaves when the key is absent, and an empty list are both
        // invalid.
        return imgUrls != null && !imgUrls.isEmpty();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public List<String> getImgUrls() {
        return imgUrls;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getMaterialType() {
        return materialType;
    }

    public int getBizType() {
        return bizType;
    }

    public long getShowMillis() {
        return showMillis;
    }

    public int getReportFlag() {
        return reportFlag;
    }

    public String getReportPvUrl() {
        return reportPvUrl;
    }

    public String getReportClkUrl() {
        return reportClkUrl;
    }

    public List<String> getImpressionTrackingUrls() {
        return impressionTrackingUrls;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }
}
