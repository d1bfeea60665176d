/*
 * Wraps a system message list in listInfo and builds a paged /api/instation URL keyed to a system
 * message's main post.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

public class SnsLetterEntity extends BaseEntity {
    private static final long serialVersionUID = -2926941703328206030L;

    public SnsMsgListSysEntity listInfo;

    /**
     * msg must be non-null because main_post_id is read from it; the page size is fixed at 10.
     */
    public static String buildUrl(int pageNo, SnsMsgSysEntity msg, String from) {
        return String.format("%s%s?page_no=%s&page_size=10&id=%s&from=%s", AppConfig.forumUrl, "/api/instation", pageNo + "", msg.main_post_id, from);
    }
}
