/*
 * Handles a click in a general share sheet. It closes the Dialog kept in the view's tag, maps the
 * button to a platform code, and keeps the platform name in shareType. It then shares the entity's
 * link through the app component. The link's tracking query comes from ShareHelper.buildQuery,
 * chosen by the entity's fromClickType. When the target resolves to the WeChat mini-program
 * platform, the mini-program's webpage URL and the title are adjusted first.
 */
package cn.jalrevik.guang.service;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.hers.business.util.UrlSigner;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.share.ShareHelper.SharePlatform;
import cn.j.hers.business.share2.ShareCallback;

public class ShareClickListener implements View.OnClickListener {
    private String shareType;
    private Activity activity;
    private ShareInfoEntity shareInfo;
    /**
     * When true, the mini-program data is removed from the shared entity itself, so it stays
     * removed for later uses of that entity.
     */
    private boolean removeMiniProgram;
    private ShareCallback listener;

    public ShareClickListener(Activity activity, ShareInfoEntity shareInfo, boolean removeMiniProgram, ShareCallback listener) {
        this.activity = activity;
        this.shareInfo = shareInfo;
        this.removeMiniProgram = removeMiniProgram;
        this.listener = listener;
    }

    /**
     * Platform name from the last handled click; null before any click and empty after
     * clearShareType.
     */
    public String getShareType() {
        return shareType;
    }

    public void clearShareType() {
        shareType = "";
    }

    @Override
    public void onClick(View v) {
        Object mobclick = v.getTag();
        if (mobclick instanceof Dialog) {
            Dialog dialog = (Dialog) mobclick;
            dialog.cancel();
        }
        int platform = 0;
        switch (v.getId()) {
            case R.id.layout_dialog_wxcircle:
                shareType = "Circle";
                platform = 2;
                break;
            case R.id.layout_dialog_wxfriend:
                shareType = "Friend";
                // This button uses code 6 here, where ShareActions uses 1;
                // ShareHelper.platformName maps both to Friend.
                platform = 6;
                break;
            case R.id.layout_dialog_qqfriend:
                shareType = "QQ";
                platform = 3;
                break;
            case R.id.layout_dialog_qqzone:
                shareType = "Qzone";
                platform = 4;
                break;
            case R.id.layout_dialog_sina:
                shareType = "Weibo";
                platform = 5;
                break;
            default: // the sheet's 取消: closed, nothing is shared
                return;
        }
        shareWithPlatform(activity, shareInfo, platform, listener);
    }

    private void shareWithPlatform(Activity activity, ShareInfoEntity infoEntity, int platformCode, ShareCallback listener) {
        EventReporter.reportEventType(activity, "forum_share", infoEntity.getShareDescWithType());
        int type = ShareHelper.toShareType(infoEntity.fromClickType);
        // Example: FROM_TYPE_GROUP gives type 7, and platform code 3 then yields
        // jcnsource=android&jcnsourcetype=appshare_group&jcntarget=QQ&hash= followed by the device
        // hash.
        String query = ShareHelper.buildQuery(type, infoEntity, platformCode);
        // 对Uri添加查询字段
        String shareUrl = UrlSigner.addQueryParam(infoEntity.shareUrl, query);
        SharePlatform platform = SharePlatform.fromCode(platformCode);
        String shareTitle = infoEntity.shareTitle;
        if (removeMiniProgram){
            infoEntity.setWxMiniProgram(null);
        }

        // 微信小程序
        if (infoEntity.getWxMiniProgram() != null && SharePlatform.WXMINIPROGRAM.equals(platform)) {
            // The mini-program page keeps its own URL with the same query added, or takes the
            // signed share link when it has none.
            if (!TextUtils.isEmpty(infoEntity.getWxMiniProgram().getWebpageUrl())) {
                final String webpageUrl = UrlSigner.addQueryParam(infoEntity.getWxMiniProgram().getWebpageUrl(), query);
                infoEntity.getWxMiniProgram().setWebpageUrl(webpageUrl);
            } else {
                infoEntity.getWxMiniProgram().setWebpageUrl(shareUrl);
            }
            if (!TextUtils.isEmpty(infoEntity.shareDesc)) {
                final String shareDesc = infoEntity.shareDesc;
                // The title becomes the first 32 characters of shareDesc: a 40-character
                // description is cut to 32, a 10-character one is used whole, and an empty one
                // keeps shareTitle.
                int index = shareDesc.length() <= 32 ? shareDesc.length() : 32;
                shareTitle = shareDesc.substring(0, index);
            }
        }

        // No default listener is substituted here, so a null listener reaches the component as is.
        JcnApplication.getInstance().initComponent(activity).share(activity, platform, shareTitle,
                infoEntity.shareDesc, shareUrl, null, infoEntity.shareImage, infoEntity.getWxMiniProgram(), listener);
    }
}
