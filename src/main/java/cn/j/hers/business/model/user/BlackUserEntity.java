/*
 * Represents one user on the shield list, with a nickname and an avatar, and builds the paged URL
 * that fetches that list.
 */
package cn.j.hers.business.model.user;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.util.UrlSigner;

public class BlackUserEntity extends BaseEntity {
    private static final long serialVersionUID = -98327896635672236L;
    private String nickName;

    private String headUrl;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * 拼接黑名单列表的链接
     *
     * @param pageRecord pageRecord
     * @param pageSize   间隔
     * @param user       current User Id
     * @return String
     */
    public static String buildShieldUserListUrl(String pageRecord, int pageSize, String user) {
        StringBuilder sbUri = new StringBuilder(AppConfig.forumUrl);
        sbUri.append("/api/shieldUserList");
        // With pageRecord "0" and pageSize 20 the URL reads forumUrl +
        // "/api/shieldUserList?pageRecord=0&pageSize=20", and then appendFromParam adds the user
        // value.
        sbUri.append("?pageRecord=").append(pageRecord);
        sbUri.append("&pageSize=").append(pageSize);
        return UrlSigner.appendFromParam(sbUri, user);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the id inherited from BaseEntity, using ==; nickname and avatar
        // play no part, and null or another type gives false.
        if (!(obj instanceof BlackUserEntity)) {
            return false;
        }
        return id == ((BlackUserEntity) obj).id;
    }
}
