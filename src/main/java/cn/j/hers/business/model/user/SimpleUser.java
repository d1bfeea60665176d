/*
 * Serializable holder for an author; its fields are read only through the getters.
 */
package cn.j.hers.business.model.user;

import java.io.Serializable;

/**
 * The author of a favourite folder or post, as the favourite lists send it.
 */
public class SimpleUser implements Serializable {
    private long userId;
    private String headUrl;
    private String nickName;

    public long getUserId() {
        return userId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getNickName() {
        return nickName;
    }
}
