/*
 * Holds one page of blocked users and builds the URL that requests it.
 */
package cn.j.hers.business.model.user;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

import java.util.List;

public class BlackUsersEntity extends BaseEntity {
    private static final long serialVersionUID = 915003999757125469L;
    public List<BlackUserEntity> list;

    /**
     * 黑名单列表
     *
     * @param pageRecord pageRecord
     */
    public static String buidUrl(String pageRecord) {
        // Page size is fixed at 20 and pageRecord goes in as given; "5" gives forumUrl +
        // "/api/attentionNewsBlackUsers?pageSize=20&pageRecord=5".
        return String.format("%s%s?pageSize=20&pageRecord=%s", AppConfig.forumUrl,
                "/api/attentionNewsBlackUsers", pageRecord);
    }
}
