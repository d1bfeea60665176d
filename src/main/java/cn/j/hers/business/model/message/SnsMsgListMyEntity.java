/*
 * Holds the response for the user's own message list. The Messages block carries counts, a
 * nextPageRecord cursor and the rows, and the outer class adds report reasons and builds the
 * request URL.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SnsMsgListMyEntity extends BaseEntity {
    private static final long serialVersionUID = 14530731265624528L;

    public String pic_url;
    public Messages messages;
    public int status_code;
    public List<ReportReason> reasonList;


    public static class Messages implements Serializable {
        private static final long serialVersionUID = 243919773625045857L;

        public int count;
        public int sysCount;
        public String nextPageRecord;
        public ArrayList<SnsMsgMyEntity> rows;
    }


    /**
     * Pages by a record cursor rather than a page number, ten entries per page; postId is appended
     * as-is after the formatted query.
     */
    public static String buildRequestUrl(String nextPageRecord, String postId) {
        return String.format("%s%s?page_size=10&appSysMssage=1&pageRecord=%s", AppConfig.forumUrl, "/api/myMessageV2", nextPageRecord) + postId;
    }
}
