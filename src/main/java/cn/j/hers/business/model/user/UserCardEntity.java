/*
 * Carries a user's card data (follow state, fan count and followed-user count) and builds the URLs
 * for the live-room gag and live-card requests.
 */
package cn.j.hers.business.model.user;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

/**
 * 用户信息卡
 */
public class UserCardEntity extends BaseEntity {
    private static final long serialVersionUID = 1223421145280794632L;
    public User user;
    public boolean alreadyAttention;
    public int fansCount;
    public int attentionUserCount;

    /**
     * Marked transient, so Java serialization skips it and it comes back as false.
     */
    private transient boolean silenced;

    public boolean isSilenced() {
        return silenced;
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    /**
     * 直播管理--禁言
     *
     * @param groupId  String
     * @param userId   String
     * @param allIsGag String
     * @return String
     */
    public static String buildLiveAdminForbiddenUrl(String groupId, String userId, String allIsGag) {
        StringBuilder sbUri = new StringBuilder(AppConfig.forumUrl);
        sbUri.append("/api/liveAdminForbidden");
        sbUri.append("?userId=").append(groupId);
        sbUri.append("&todoUserId=").append(userId);
        sbUri.append("&liveId=").append(allIsGag);
        return sbUri.toString();
    }

    /**
     * 获取用户直播消息卡
     *
     * @param userId
     * @return
     */
    public static String buildUserLiveCardUrl(long userId) {
        // The long userId is formatted with %s, so 7 gives forumUrl +
        // "/api/userLiveCard?userId=7".
        return String.format("%s%s?userId=%s", AppConfig.forumUrl,
                "/api/userLiveCard", userId);
    }
}
