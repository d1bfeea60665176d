/*
 * Plain BaseEntity subclass holding a long date and a string item id.
 */
package cn.j.hers.business.model.shop;

import cn.j.hers.business.model.BaseEntity;

public class CollectionEntity extends BaseEntity {
    public long date;
    public String itemId;
}
