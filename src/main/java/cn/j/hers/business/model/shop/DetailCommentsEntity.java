/*
 * Plain BaseEntity subclass holding a comment's content, result, user and long time.
 */
package cn.j.hers.business.model.shop;

import cn.j.hers.business.model.BaseEntity;

public class DetailCommentsEntity extends BaseEntity {
    public String content;
    public String result;
    public long time;
    public String user;
}
