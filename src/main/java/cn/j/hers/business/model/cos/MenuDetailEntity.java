/*
 * Represents one entry in a dressing or AR menu list. Ordinary items, collections (type 1), local
 * entries and native ads all use this class and are told apart by nativeType and type. It meets
 * the native-ad reference contract by holding an ad model and an exposure flag, builds statistics
 * keys for share and save clicks, and supports shallow copies through Object.clone. The transient
 * fields hold per-session context that Java serialization leaves out.
 */
package cn.j.hers.business.model.cos;

import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.model.AbsOpenable;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.GroupEntity;

import java.util.ArrayList;

public class MenuDetailEntity extends AbsOpenable implements NativeAdRef<NativeAdModel>, Cloneable {
    private static final long serialVersionUID = 363690050358285808L;
    public static final int ITEM_TYPE_NORMAL = 0;
    public static final int ITEM_TYPE_AD = 1;
    public static final int ITEM_TYPE_AR = 2;
    public static final int ITEM_TYPE_LOCAL = 4;

    public static class MiscConf extends BaseEntity {
        private static final long serialVersionUID = 7573441890307050493L;
        public String picUrl1;
        public String picUrl2;
        public String promptTitle;
        public String successTitle;
    }

    public static final int LOCK_NO = 0;
    public static final int LOCK_ONEKEY = 1;
    public static final int LOCK_SINGLE = 2;

    public String mainImgUrl;
    public String itemId;
    public String menuId;
    public String typeId;
    public String preUrl;
    public int column;
    public int adStatus;
    public String lead;
    public String iconUrl;
    public String typeName;
    public int type;
    public int nativeType;
    public ArrayList<ArTiezhiEntity> pasters;
    public GroupEntity group;// 对应圈子活动的详情
    public HuodongEntity dressingActivity;// 对应挂件活动对应的挂件
    public int lockType;// 是否锁定 0:不锁定 1:一键解锁 2:单独解锁
    public boolean needLogClick; // 是否需要统计点击

    public String videoUrl;
    public String albumUrl;
    public String gifUrl;

    public boolean canShare;
    public int imageCount;// 照片的个数
    public int dreType;
    public int shareFlags;
    public String shareUrl;// 分享链接地址
    public String shareDescription;
    public String shareTitle;
    public String shareImgUrl;
    public String imgShareTitle;
    public String imgShareDefaultText;

    public long videoSize;
    public String infoClass;
    public DressingMenuEntity.MagicGoupInfo gameInfo;
    /**
     * Transient, so Java serialization does not keep these fields; after deserialization they are
     * null and the share keys print null in their place.
     */
    public transient ActionFrom actionFrom;
    public transient String mShareType;
    public transient String mPhotoType;

    public ShareInfoEntity.WXMiniProgram wxMiniProgram;
    public MiscConf miscConf;

    public int uploadThird;

    /**
     * Example: menuId 5, itemId 9, mShareType wx and mPhotoType gif give share_5_9_click_wx_gif;
     * any unset field appears as null.
     */
    public String buildShareClickParams() {
        return "share_" + menuId + "_" + itemId
                + "_click_" + mShareType + "_" + mPhotoType;
    }

    public String buildSaveClickParams() {
        return "file_" + menuId + "_" + itemId;
    }

    public String buildShareCompleteParams() {
        return "share_" + menuId + "_" + itemId
                + "_success_" + mShareType
                + "_" + mPhotoType;
    }

    public MenuDetailEntity(){

    }

    /**
     * Marks the entry as ITEM_TYPE_AD; the no-argument constructor leaves nativeType at 0, which
     * equals ITEM_TYPE_NORMAL.
     */
    public MenuDetailEntity(NativeAdModel nativeAdModel) {
        nativeType = ITEM_TYPE_AD;
        nativeAd = nativeAdModel;
    }

    private NativeAdModel nativeAd;

    @Override
    public void setExposed() {
        isExposured = true;
    }

    /**
     * Starts false and becomes true only through setExposed; nothing here resets it, and a clone
     * copies its current value.
     */
    private boolean isExposured;

    @Override
    public boolean isExposed() {
        return isExposured;
    }

    @Override
    public NativeAdModel getNativeAd() {
        return nativeAd;
    }

    @Override
    public void setNativeAd(NativeAdModel nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public boolean isAdExists() {
        return null != nativeAd;
    }

    public boolean isHeji() {
        return type == 1;
    }

    /**
     * A collection uses its own itemId as the parent for the next list request; every other item
     * uses "0", the same default buildARListUrl applies to a null parentId.
     */
    public String getParentId() {
        if (isHeji()) {
            return itemId;
        } else {
            return "0";
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
