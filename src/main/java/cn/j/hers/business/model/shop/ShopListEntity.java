/*
 * Wraps a list of ShopListItemEntity records. itemList starts null, not empty, until something
 * assigns it.
 */
package cn.j.hers.business.model.shop;

import cn.j.hers.business.model.BaseEntity;

import java.util.List;

public class ShopListEntity extends BaseEntity {
    private static final long serialVersionUID = -2493261455911320427L;
    public List<ShopListItemEntity> itemList;
}
