/*
 * Data holder for the home stream's header. Its static helpers build the header url and the
 * read-notice url.
 */
package cn.j.hers.business.model.stream;

import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.common.NotifyInfo;
import cn.talrolor.hers.business.AppConfig;

import java.util.ArrayList;

/**
 * The entries shown at the top of the home stream, and the log string sent when they are shown.
 */
public class StreamHeaderEntity extends BaseEntity {
    public ArrayList<HotItemEntity> topItems;
    public String entryShowLogString;

    public static String buildStreamHeaderUrl() {
        return AppConfig.forumUrl + "/api/getStreamHeader";
    }

    /**
     * Tells the server the notice was shown, so that it is not sent again.
     */
    public static String buildNoticeUrl(NotifyInfo info) {
        // A null info sends an empty noticeId. The id is appended without encoding.
        return AppConfig.forumUrl + "/api/readNotice?noticeId=" + (info == null ? "" : info.getId());
    }
}
