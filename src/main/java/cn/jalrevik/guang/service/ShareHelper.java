package cn.jalrevik.guang.service;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.BitmapUtils;
import cn.j.guang.library.util.HashUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.CommonStatsEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cosplay.TakephotoEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.share.ShareHelper.SharePlatform;
import cn.j.hers.business.share2.ShareCallback;

public class ShareHelper {
    /**
     * Created on first use by defaultListener and shared by every share started without a
     * listener.
     */
    private static ShareCallback defaultListener;
    /**
     * Stats of the latest shareWithListener or shareBbs call; reporting does not clear it, so each
     * default callback reports it again until the next call replaces it.
     */
    private static CommonStatsEntity pendingStats;
    /**
     * 1 after a default success callback, -1 after failure, cancel or error, 0 before either.
     */
    public static int shareResult = 0;

    /**
     * shortcut for {@link #shareWithListener(Activity, ShareInfoEntity, int, boolean, boolean, int, ShareCallback)},
     * use the default share callback
     * @see #shareWithListener(Activity, ShareInfoEntity, int, boolean, boolean, int, ShareCallback)
     */
    public static void share(@NonNull Activity activity, @NonNull ShareInfoEntity shareInfoEntity,
                             int platformCode, boolean removeClickStats, boolean isMatShare, int nShareType){
        // A null listener makes shareWithListener use the shared DefaultShareListener.
        shareWithListener(activity, shareInfoEntity, platformCode, removeClickStats, isMatShare, nShareType, null);
    }

    /**
     * share content to different platforms, optional share content parameters see {@link ShareInfoEntity}
     *
     * @param activity         a valid activity context, must not null
     * @param shareInfoEntity  share content
     * @param platformCode     the target share platform code, see {@link SharePlatform}
     * @param removeClickStats whether to skip the click stat
     * @param isMatShare       flag kept in the share stat
     * @param nShareType       share content type, -1 picks it from the info class. <br>
     *                         It will be represented using jcnsourcetype:"appshare_xxx"
     * @param listener         share callback, the default one is used when null
     */
    public static void shareWithListener(@NonNull Activity activity, @NonNull ShareInfoEntity shareInfoEntity,
                                         int platformCode, boolean removeClickStats, boolean isMatShare, int nShareType, ShareCallback listener) {
        // The click stat is sent first, unless removeClickStats is true.
        if (!removeClickStats) {
            EventReporter.reportEvent(JcnApplication.getInstance(), "click_share");
        }
        String pathImage = shareInfoEntity.shareImage;
        if (!TextUtils.isEmpty(pathImage)) {
            if (pathImage.startsWith("content://")) {
                Uri uri = Uri.parse(pathImage);
                String localImage = BitmapUtils.getRealPathFromUri(JcnApplication.getAppContext(), uri);
                if (!TextUtils.isEmpty(localImage)) {
                    pathImage = localImage;
                }
            }
        }
        int nType = nShareType;
        // -1 means derive the type: INFO_NEW items use 1 (appshare_mixin_), all others 0
        // (appshare_item_).
        if (nShareType == -1) {
            // 如果type是ListMixItem
            if (shareInfoEntity.infoClass != null && shareInfoEntity.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
                nType = 1;
            } else {
                //默认模式
                nType = 0;
            }
        }
        // 对Uri添加查询字段
        String shareUrl = UrlSigner.addQueryParam(shareInfoEntity.shareUrl, buildQuery(nType, shareInfoEntity, platformCode));

        // Title order: the app name first, then shareTitle for INFO_NEW items even when empty,
        // then shareTitle whenever it is non-empty. So only an INFO_NEW item with an empty
        // shareTitle loses the app name.
        String shareTitle = ScreenUtils.getAppName(activity);
        // ListMixItem 定制标题
        if (shareInfoEntity.infoClass != null && shareInfoEntity.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
            shareTitle = shareInfoEntity.shareTitle;
        }
        // 如果服务端有动态标题的话，就定制动态标题，否则默认标题
        if (!TextUtils.isEmpty(shareInfoEntity.shareTitle)) {
            shareTitle = shareInfoEntity.shareTitle;
        }

        SharePlatform platform = SharePlatform.fromCode(platformCode);

        ShareCallback lis = (listener == null) ? defaultListener() : listener;
        JcnApplication.getInstance().initComponent(activity).share(activity, platform, shareTitle, shareInfoEntity.shareDesc,
                shareUrl, null, pathImage, shareInfoEntity.getWxMiniProgram(), lis);

        // Stored after share() is called; the default callbacks report whatever pendingStats holds
        // when they run.
        pendingStats = CommonStatsEntity.buildCommonEntity(shareInfoEntity, isMatShare, platformCode);
    }

    public static ShareCallback defaultListener() {
        if (null == defaultListener){
            defaultListener = new DefaultShareListener();
        }
        return defaultListener;
    }

    /**
     * set the listener to null
     */
    public static void resetListener(){
        // The next defaultListener call then creates a fresh instance.
        defaultListener = null;
    }

    /**
     * Toasts the result and forwards to onShareSuccess or onShareFailure. Cancel shows the failure
     * text and counts as a failure, and every outcome reports pendingStats.
     */
    public static class DefaultShareListener implements ShareCallback {

        public DefaultShareListener() {
        }

        @Override
        public void onSuccess() {
            ToastUtils.showToast(JcnApplication.getInstance(), cn.j.guang.R.string.share_success);
            onShareSuccess();
        }

        @Override
        public void onFailure() {
            ToastUtils.showToast(JcnApplication.getInstance(), cn.j.guang.R.string.share_faild);
            onShareFailure();
        }

        @Override
        public void onCancel() {
            ToastUtils.showToast(JcnApplication.getInstance(), cn.j.guang.R.string.share_faild);
            onShareFailure();
        }

        @Override
        public void onError(String error) {
            ToastUtils.showToast(JcnApplication.getInstance(), error);
            onShareFailure();
        }

    }

    /**
     * Null input is ignored, as is any type other than the three handled; the image type reports
     * only for a TakephotoEntity or MenuDetailEntity.
     */
    public static void reportStats(CommonStatsEntity commonStatsEntity) {
        if (commonStatsEntity == null) {
            return;
        }
        switch (commonStatsEntity.CommonStatsType) {
            case CommonStatsEntity.COMMONSTATSTYPE_SHARE_BBS:
                StatsRecorder.recordShareEvent(JcnApplication.getAppContext(), commonStatsEntity.ShareInfoEntity, commonStatsEntity.ShareTargetType);
                break;
            case CommonStatsEntity.COMMONSTATSTYPE_SHARE_COMMON:
                StatsRecorder.recordShare(commonStatsEntity.ShareInfoEntity, commonStatsEntity.isMATShare, commonStatsEntity.friendOrCircle);
                break;
            case CommonStatsEntity.COMMONSTATSTYPE_SHARE_IMG:
                if (commonStatsEntity.imgEntity instanceof TakephotoEntity) {
                    TakephotoEntity tmpEntity = (TakephotoEntity) commonStatsEntity.imgEntity;
                    // Event name example: menuId 7, id 3, mShareType Friend and mPhotoType 1 give
                    // share_7_3_click_Friend_1.
                    StatsRecorder.sendMenuClick(
                            "dressing",
                            tmpEntity.menuId,
                            tmpEntity.typeId + "",
                            tmpEntity.id + "",
                            "share_" + tmpEntity.menuId + "_" + tmpEntity.id + "_click_" + tmpEntity.mShareType + "_" + tmpEntity.mPhotoType, tmpEntity.actionFrom);
                } else if (commonStatsEntity.imgEntity instanceof MenuDetailEntity) {
                    MenuDetailEntity tmpEntity = (MenuDetailEntity) commonStatsEntity.imgEntity;
                    // With isMagic set, a model_share stat with the share entity and target
                    // platform is recorded instead of a menu click.
                    if (commonStatsEntity.isMagic) {
                        StatsRecorder.recordShareStat(JcnApplication.getAppContext(), "model_share", commonStatsEntity.ShareInfoEntity, commonStatsEntity.ShareTargetType);
                    } else {
                        StatsRecorder.sendMenuClick(
                                "dressing",
                                tmpEntity.menuId,
                                tmpEntity.typeId + "",
                                tmpEntity.id + "",
                                "share_" + tmpEntity.menuId + "_" + tmpEntity.id + "_click_" + tmpEntity.mShareType + "_" + tmpEntity.mPhotoType,
                                tmpEntity.actionFrom);
                    }
                }
                break;
        }
    }

    /** 论坛分享 */
    public static void shareBbs(@NonNull Activity activity, @NonNull ShareInfoEntity infoEntity, int platformCode,
                                boolean isMatShare, ShareCallback listener){
        // Unlike shareWithListener, this path sends a forum_share event and no click_share event,
        // and its query type comes from fromClickType through toShareType.
        EventReporter.reportEventType(activity, "forum_share", infoEntity.getShareDescWithType());

        // 重新关联shareType
        int type = toShareType(infoEntity.fromClickType);
        // 对Uri添加查询字段
        String shareUrl = UrlSigner.addQueryParam(infoEntity.shareUrl, buildQuery(type, infoEntity, platformCode));
        String shareTitle = infoEntity.shareTitle;
        String pathImage = infoEntity.shareImage;
        // Here the resolved path replaces the URI even when resolution yields null or empty.
        if (!TextUtils.isEmpty(pathImage) && pathImage.startsWith("content://")){
            Uri uri = Uri.parse(pathImage);
            pathImage = BitmapUtils.getRealPathFromUri(JcnApplication.getAppContext(), uri);
        }

        // 朋友圈和微博使用标题作为描述
        if (infoEntity.fromClickType == ShareInfoEntity.FROM_TYPE_LIVE) {
            // Codes 2 and 5 copy the title into shareDesc on the entity itself, so the change
            // persists for later shares of that entity.
            if (platformCode == 2 || platformCode == 5) {
                infoEntity.shareDesc = infoEntity.shareTitle;
            }
        }

        // Without isMatShare, pendingStats is cleared, so the default callbacks report nothing
        // instead of an earlier share's stats; here the stats are set before the share starts.
        if(isMatShare) {
            pendingStats = CommonStatsEntity.buildBBSEntity(infoEntity, platformCode);
        }else {
            pendingStats = null;
        }

        SharePlatform platform = SharePlatform.fromCode(platformCode);
        ShareCallback lis = (listener == null) ? defaultListener() : listener;
        // This share call carries no mini-program data.
        JcnApplication.getInstance().initComponent(activity).share(activity, platform, shareTitle,
                infoEntity.shareDesc, shareUrl, pathImage, lis);
    }

    /**
     * Codes 1 and 6 both give Friend; any other unknown code gives an empty string, which leaves
     * jcntarget= empty in the query.
     */
    public static String platformName(int platformCode) {
        switch (platformCode) {
            case 1:
            case 6: //friend
                return "Friend";
            case 2: //moment
                return "Circle";
            case 3: //qq
                return "QQ";
            case 4: //qzone
                return "Qzone";
            case 5: //weibo
                return "Weibo";
        }
        return "";
    }

    /**
     * Package-private so ShareClickListener can use it. Every handled type starts with
     * jcnsource=android and ends with &hash= plus a value computed from the device id, so a device
     * sends the same hash on every share. Types 0 to 4 put entity ids into jcnsourcetype. Types 5
     * to 8 use a fixed source plus the platform name as jcntarget. Any other type returns an empty
     * string.
     */
    static String buildQuery(int shareType, ShareInfoEntity shareInfoEntity, int platformCode) {
        int hash = HashUtils.hashMod10(NetworkUtils.getDeviceId(JcnApplication.getAppContext()));
        StringBuilder builder = new StringBuilder();
        switch (shareType) {
            case 0:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_item_");
                builder.append(shareInfoEntity.itemId);
                builder.append("&hash=").append(hash);
                break;
            case 1:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_mixin_");
                builder.append(shareInfoEntity.typeId);
                builder.append("_");
                builder.append(shareInfoEntity.itemId);
                builder.append("&hash=").append(hash);
                break;
            case 2:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_tryon_unlock_");
                builder.append(shareInfoEntity.menuId);
                builder.append("_");
                builder.append(shareInfoEntity.itemId);
                builder.append("&hash=").append(hash);
                break;
            // Example: activityId 9 and id 5 give jcnsourcetype=appshare_tryon_activity_9_5.
            case 3:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_tryon_activity_");
                builder.append(shareInfoEntity.activityId);
                builder.append("_");
                builder.append(shareInfoEntity.id);
                builder.append("&hash=").append(hash);
                break;
            case 4:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_test_");
                builder.append(shareInfoEntity.itemId);
                builder.append("&hash=").append(hash);
                break;
            // Example: platform code 2 gives jcnsourcetype=appshare_post&jcntarget=Circle.
            case 5:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_post");
                builder.append("&jcntarget=");
                builder.append(platformName(platformCode));
                builder.append("&hash=").append(hash);
                break;
            case 6:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_personalNews");
                builder.append("&jcntarget=");
                builder.append(platformName(platformCode));
                builder.append("&hash=").append(hash);
                break;
            case 7:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_group");
                builder.append("&jcntarget=");
                builder.append(platformName(platformCode));
                builder.append("&hash=").append(hash);
                break;
            case 8:
                builder.append("jcnsource=android");
                builder.append("&jcnsourcetype=appshare_live");
                builder.append("&jcntarget=");
                builder.append(platformName(platformCode));
                builder.append("&hash=").append(hash);
                break;
        }
        return builder.append("").toString();
    }

    /**
     * the default share success callback, for share reporting
     */
    public static void onShareSuccess() {
        shareResult = 1;
        if (pendingStats != null) {
            reportStats(pendingStats);
        }
    }

    /**
     * the default share failure callback, for share reporting
     */
    public static void onShareFailure (){
        shareResult = -1;
        if (pendingStats != null) {
            reportStats(pendingStats);
        }
    }

    /**
     * @see ShareInfoEntity#fromClickType
     */
    public static int toShareType(int fromClickType) {
        // Maps the entity's origin to a buildQuery type: FROM_TYPE_USER gives 6
        // (appshare_personalNews), FROM_TYPE_GROUP 7 (appshare_group), FROM_TYPE_LIVE 8
        // (appshare_live), and any other value 5 (appshare_post).
        switch (fromClickType) {
            case ShareInfoEntity.FROM_TYPE_USER:
                return 6;
            case ShareInfoEntity.FROM_TYPE_GROUP:
                return 7;
            case ShareInfoEntity.FROM_TYPE_LIVE:
                return 8;
            default:
                return 5;
        }
    }
}
