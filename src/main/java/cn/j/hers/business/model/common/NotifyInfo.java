/*
 * Serializable holder for one notice. Every code is kept as a String, so callers compare text such
 * as "1", not numbers. A code outside the values listed in the class comment matches none of those
 * cases.
 */
package cn.j.hers.business.model.common;

import java.io.Serializable;

/**
 * A notice from the start config ("noticeInfos"), shown as the banner at the top of the stream.
 * urlType "0" opens nothing, "1" a web page, "2" the url as a view intent; disappearType "1"
 * reports the notice as read when shown, "2" hides it when clicked.
 */
public class NotifyInfo implements Serializable {
    private String id;
    private String content;
    private String url;
    private String urlType;
    private String pushType;
    private String noticeType;
    private String disappearType;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlType() {
        return urlType;
    }

    public String getPushType() {
        return pushType;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public String getDisappearType() {
        return disappearType;
    }
}
