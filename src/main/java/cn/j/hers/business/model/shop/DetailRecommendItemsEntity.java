/*
 * Plain BaseEntity subclass holding a recommended item's image URL, id and price.
 */
package cn.j.hers.business.model.shop;

import cn.j.hers.business.model.BaseEntity;

public class DetailRecommendItemsEntity extends BaseEntity {
    public String imgUrl;
    public String itemId;
    public String price;
}
