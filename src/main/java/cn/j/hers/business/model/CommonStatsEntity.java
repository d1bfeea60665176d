/*
 * Describes one share event for statistics. Each static builder fills in a different subset of
 * fields and tags the result with CommonStatsType (0 for BBS, 1 for common, 2 for image), and that
 * tag tells a reader which fields are set.
 */
package cn.j.hers.business.model;

import cn.j.hers.business.model.common.ShareInfoEntity;

public class CommonStatsEntity extends BaseEntity {
    public final static int COMMONSTATSTYPE_SHARE_BBS = 0;
    public final static int COMMONSTATSTYPE_SHARE_COMMON = 1;
    public final static int COMMONSTATSTYPE_SHARE_IMG = 2;
    private static final long serialVersionUID = 9047391255865618912L;
    public ShareInfoEntity ShareInfoEntity;
    public int ShareTargetType;
    public int CommonStatsType;
    public boolean isMATShare;
    public int friendOrCircle;
    public boolean isMagic;
    public Object imgEntity;

    /**
     * Leaves the common-share and image fields at their defaults.
     */
    public static CommonStatsEntity buildBBSEntity(ShareInfoEntity ShareEntity, int amTargetType) {
        CommonStatsEntity commonStatsEntity = new CommonStatsEntity();
        commonStatsEntity.CommonStatsType = COMMONSTATSTYPE_SHARE_BBS;
        commonStatsEntity.ShareInfoEntity = ShareEntity;
        commonStatsEntity.ShareTargetType = amTargetType;
        return commonStatsEntity;
    }

    /**
     * Leaves ShareTargetType at 0 and imgEntity at null.
     */
    public static CommonStatsEntity buildCommonEntity(ShareInfoEntity ShareEntity, boolean isMAT, int friendOrD) {
        CommonStatsEntity commonStatsEntity = new CommonStatsEntity();
        commonStatsEntity.CommonStatsType = COMMONSTATSTYPE_SHARE_COMMON;
        commonStatsEntity.ShareInfoEntity = ShareEntity;
        commonStatsEntity.isMATShare = isMAT;
        commonStatsEntity.friendOrCircle = friendOrD;
        return commonStatsEntity;
    }

    public static CommonStatsEntity buildImgEntity(Object imgEntity, boolean isMagic, ShareInfoEntity shareInfoEntity, int amTargetType) {
        CommonStatsEntity commonStatsEntity = new CommonStatsEntity();
        commonStatsEntity.CommonStatsType = COMMONSTATSTYPE_SHARE_IMG;
        commonStatsEntity.ShareTargetType = amTargetType;
        commonStatsEntity.imgEntity = imgEntity;
        commonStatsEntity.isMagic = isMagic;
        // Share info is kept only for magic images; otherwise ShareInfoEntity stays null even when
        // an argument is passed.
        if (isMagic) {
            commonStatsEntity.ShareInfoEntity = shareInfoEntity;
        }
        return commonStatsEntity;
    }
}
