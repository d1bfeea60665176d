/*
 * Holds a message list page with new-message counts and report reasons, and builds its request
 * URL.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;

import java.util.List;

public class SnsMsgListEntity extends BaseEntity {
    private static final long serialVersionUID = 14530731265624528L;

    public int newSysmsgCount;
    public int newMymsgCount;
    public List<SnsMsgEntity> messages;
    public List<ReportReason> reasonList;



    /**
     * msgCount fills the type parameter and nextPageRecord fills the pageRecord cursor; postId is
     * appended unchanged after the formatted query.
     */
    public static String buildRequestUrl(String nextPageRecord, String postId, int msgCount) {
        return String.format("%s%s?pageSize=10&type=%s&pageRecord=%s", AppConfig.forumUrl, "/api/messageList", msgCount, nextPageRecord) + postId;
    }
}
