/*
 * Plain BaseEntity subclass holding a thumbnail's image URL with float width and height.
 */
package cn.j.hers.business.model.shop;

import cn.j.hers.business.model.BaseEntity;

public class DetailThumbnailsEntity extends BaseEntity {
    public float height;
    public String imgUrl;
    public float width;
}
