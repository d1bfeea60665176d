/*
 * Layout for one background image: its URL and float size, an integer top-left offset, and integer
 * positions for two eyes and a mouth, as listed in TakephotoEntity.ModelList.
 */
package cn.j.hers.business.model.cosplay;

import cn.j.hers.business.model.BaseEntity;

public class TakephotoModelBgEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /** 底图URL **/
    public String bgImgUrl;
    public float bgImgWidth;
    public float bgImgHeight;
    public int bgImgLeft;
    public int bgImgTop;

    /** 眼睛位置 **/
    public int eye1Left;
    public int eye1Top;
    public int eye2Left;
    public int eye2Top;
    /** 嘴巴位置 **/
    public int mouthLeft;
    public int mouthTop;

    public TakephotoModelBgEntity() {
    }
}
