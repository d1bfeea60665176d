/*
 * Adds a string typeId to CollectionEntity, with two string type constants and a toString that
 * prints typeId and itemId together.
 */
package cn.j.hers.business.model.shop;

public class CollectionMixEntity extends CollectionEntity {
    public static final String TYPE_GOOD = "-1";
    public static final String TYPE_SHOP = "-4";
    public String typeId;

    @Override
    public String toString() {
        return "typeid:" + this.typeId + "----itemid---" + this.itemId;
    }
}
