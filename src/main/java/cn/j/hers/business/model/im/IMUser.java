/*
 * Plain holder for a forum user's IM login: ids, IM name and password, a status and two gag flags.
 */
package cn.j.hers.business.model.im;

public class IMUser {
    public long id;
    public long forumUserId;             // 论坛用户id
    public String imUserName;            // 用户的IM名称
    public String imUserPassword;        // 用户的IM密码
    public int status;
    public int shutUpStatus;             // 是否被系统禁言
    public int adminShutUpStatus;        // 是否被管理禁言
}
