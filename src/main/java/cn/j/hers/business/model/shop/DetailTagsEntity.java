/*
 * Plain BaseEntity subclass holding a tag's int id and its name.
 */
package cn.j.hers.business.model.shop;

import cn.j.hers.business.model.BaseEntity;

public class DetailTagsEntity extends BaseEntity {
    public int tagId;
    public String tagName;
}
