/*
 * Holds a page of system messages in rows, with a sysCount, and builds the page-numbered request
 * URL for the system message list.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

import java.util.ArrayList;

public class SnsMsgListSysEntity extends BaseEntity {

    private static final long serialVersionUID = -5010541494408899067L;

    public int status_code;
    public String pic_url;
    public ArrayList<SnsMsgSysEntity> rows;
    public int sysCount;

    /**
     * The page size is fixed at 10; posterId is appended as-is after the query.
     */
    public static String buildRequestUrl(int nextPageNo, String posterId) {
        return String.format("%s%s?page_no=%s&page_size=10&appSysMssage=1", AppConfig.forumUrl, "/api/sysMessage", "" + nextPageNo) + posterId;
    }
}
