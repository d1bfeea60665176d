/*
 * One entry of the dressing list with its lock state, price, preview image size, download details
 * and share texts; getUrl returns contentUrl as the link that AbsOpenable works with.
 */
package cn.j.hers.business.model.cosplay;

import cn.j.hers.business.model.AbsOpenable;

public class ShiyiListItemEntity extends AbsOpenable {
    /** 未锁 **/
    public static final int LOCK_OFF = 0;
    /** 锁定 **/
    public static final int LOCK_ON = 1;

    public String itemId;
    public String typeId;
    public String downloadUrl;
    /** 是否已锁定，0：未锁定，1：锁定 **/
    public int lock;
    public String price;
    public String imgUrl;
    /** 示意图的宽，高 **/
    public int imgWidth, imgHeight;
    public int type;
    public String contentUrl;

    public String weiboCopywriter;

    public int canShare;
    public String shareTitle;
    public String shareDescription;
    public String shareUrl;
    public String shareImgUrl;
    public String otherCopywriter;

    /** 是否需要上传点击日志，默认：false **/
    public boolean needLogClick = false;
    public long downloadSize;

    public ShiyiListItemEntity() {
    }

    /**
     * Returns contentUrl unchanged, so a null contentUrl is returned as null.
     */
    @Override
    public String getUrl() {
        return contentUrl;
    }
}
