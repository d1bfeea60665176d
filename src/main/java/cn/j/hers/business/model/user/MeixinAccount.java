/*
 * Plain holder for an account's id, nickname and avatar URL.
 */
package cn.j.hers.business.model.user;

public class MeixinAccount {
    public String id;
    public String nickName;
    public String headUrl;
}
