/*
 * Holds two click listeners for a share sheet. Each cancels a Dialog stored in the clicked view's
 * tag, then maps the view id to a platform code. The legacy listener hands the entity straight to
 * ShareHelper.shareBbs. The face-change listener prepares an image from addLogoAndQrWatermarkRect
 * and an 80x80 thumbnail when it is built. On click it either saves that image to the gallery or
 * shares it: as a link when the menu's shareFlags bit for that button is set, otherwise as a bare
 * image. It records StatsRecorder stats and reports its own statsEntity from its callback.
 */
package cn.jalrevik.guang.service;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.BitmapUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.cosplay.MagicChangeFaceActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.CommonStatsEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.presenter.dressing.FaceChangePresenter;
import cn.j.hers.business.share.ShareHelper.SharePlatform;
import cn.j.hers.business.share2.ShareCallback;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;

/** Share Click Section */

public class ShareActions {
    /**
     * @deprecated use {@link ShareHelper#shareBbs(Activity, ShareInfoEntity, int, boolean, ShareCallback)} instead
     */
    @Deprecated
    public static class LegacyShareClickListener implements View.OnClickListener {
        private String shareType;
        private Activity activity;
        private ShareInfoEntity shareInfo;
        private boolean removeClickStats;
        /**
         * Null when the three-argument constructor is used; shareBbs then falls back to
         * ShareHelper's shared default listener.
         */
        private ShareCallback listener;

        public LegacyShareClickListener(Activity activity, ShareInfoEntity shareInfo, boolean removeClickStats) {
            this.activity = activity;
            this.shareInfo = shareInfo;
            this.removeClickStats = removeClickStats;
        }

        public LegacyShareClickListener(Activity activity, ShareInfoEntity shareInfo, boolean removeClickStats, ShareCallback listener) {
            this.activity = activity;
            this.shareInfo = shareInfo;
            this.removeClickStats = removeClickStats;
            this.listener = listener;
        }


        /**
         * The dialog is cancelled first so the sheet closes whichever button was hit; an
         * unrecognised view id leaves platform at 0 and still calls shareBbs with that code.
         */
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Dialog) {
                Dialog dialog = (Dialog) tag;
                dialog.cancel();
            }
            int platform = 0;
            switch (v.getId()) {
                case R.id.layout_dialog_wxcircle:
                    shareType = "";
                    platform = 2;
                    break;
                case R.id.layout_dialog_wxfriend:
                    shareType = "";
                    platform = 1;
                    break;
                case R.id.layout_dialog_qqfriend:
                    shareType = "";
                    platform = 3;
                    break;
                case R.id.layout_dialog_qqzone:
                    shareType = "";
                    platform = 4;
                    break;
                case R.id.layout_dialog_sina:
                    shareType = "";
                    platform = 5;
                    break;
            }
            ShareHelper.shareBbs(activity, shareInfo, platform, removeClickStats, listener);
        }
    }

    public static class MagicShareClickListener implements View.OnClickListener {
        /**
         * Shared by every share this listener starts. Success and failure toast and report
         * statsEntity, which onClick assigns before starting a share. Cancel and error only toast,
         * so they record no stat. reportStats ignores a null statsEntity.
         */
        private ShareCallback shareListener = new ShareCallback() {

            @Override
            public void onSuccess() {
                ToastUtils.showToast(JcnApplication.getInstance(), cn.j.guang.R.string.share_success);
                ShareHelper.reportStats(statsEntity);
            }

            @Override
            public void onFailure() {
                ShareHelper.reportStats(statsEntity);
                ToastUtils.showToast(JcnApplication.getInstance(), cn.j.guang.R.string.share_faild);
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(JcnApplication.getInstance(), cn.j.guang.R.string.share_cancel);
            }

            @Override
            public void onError(String error) {
                ToastUtils.showToast(JcnApplication.getInstance(), error);
            }

        };
        private MagicChangeFaceActivity activity;
        private CommonStatsEntity statsEntity;
        private MenuDetailEntity menuDetail;
        private String sourceImage;
        private FaceChangePresenter.FaceChangeParams changeFaceParams;
        /**
         * Null if the constructor threw; if addLogoAndQrWatermarkRect returned null it still
         * exists, built from an empty path.
         */
        private File imageFile;
        /**
         * Thumbnail file written at construction; null if building it threw.
         */
        private File thumbFile;

        /**
         * Every platform branch in onClick sets this to the empty string before it is appended as
         * the jcntarget query value.
         */
        private String shareType;
        /**
         * Last URL built by onClick, overwritten on each click.
         */
        public String shareUrl;

        public MagicShareClickListener(MagicChangeFaceActivity activity, MenuDetailEntity menuDetail, String sourceImage, FaceChangePresenter.FaceChangeParams changeFaceParamss) {
            this.activity = activity;
            this.menuDetail = menuDetail;
            // Writes the mini-program data from the face-change params onto the passed menuDetail,
            // so the caller's object changes as well.
            this.menuDetail.wxMiniProgram = changeFaceParamss.miniProgramShare;
            this.sourceImage = sourceImage;
            this.changeFaceParams = changeFaceParamss;
            try {
                // Any exception below leaves imageFile and thumbFile null, which shareToPlatform
                // treats as nothing to share and answers by cancelling the share loading state.
                String imagePath = ImageUtils.addLogoAndQrWatermarkRect(sourceImage);
                String thumbPath = BitmapUtils.generateFilePath("", "hers/change_face", false, 0);
                // The thumbnail is scaled from the original sourceImage, not the processed copy,
                // and written to a freshly generated path.
                Bitmap thumb = BitmapUtils.extractThumbnailFromFile(sourceImage, 80, 80);
                BitmapUtils.compressBitmapToFile(thumb, thumbPath);
                // A null result shows a failure toast, but imageFile is still created from an
                // empty path, so later null checks on it pass.
                if (imagePath == null) {
                    ToastUtils.showToast(activity, R.string.common_alert_share_faild);
                    imagePath = "";
                }
                this.imageFile = new File(imagePath);
                this.thumbFile = new File(thumbPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills the #menuId#, #mid# and #imgid# placeholders; a null or empty template gives null.
         * Example: template "p/#menuId#/#mid#/#imgid#" with menuId "12", activityId "7" and
         * imageNum "u3" gives "p/12/7/u3". String.replace throws if any replacement value is null.
         */
        public String buildImageUrl(String shareUrl, String imageNum, String menuId, String activityId) {
            if (TextUtils.isEmpty(shareUrl)) {
                return null;
            }
            String resultUrl = shareUrl.replace("#menuId#", menuId).replace("#mid#", activityId).replace("#imgid#", imageNum);
            Logger.logDebug("---image", imageNum + "->" + resultUrl);
            return resultUrl;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Dialog) {
                Dialog dialog = (Dialog) tag;
                dialog.cancel();
            }
            // A fresh entity per click, tagged as dressing, with typeId from the menu item and
            // itemId from the face-change params; it feeds the stats and the URL placeholders.
            ShareInfoEntity entity = new ShareInfoEntity();
            entity.from = "dressing";
            entity.typeId = menuDetail.itemId;
            entity.itemId = changeFaceParams.itemId;

            entity.setWxMiniProgram(menuDetail.wxMiniProgram);

            int tmpPlatform = -1;
            boolean isContinueShare = false;
            switch (v.getId()) {
                // Save records a model_save stat, decodes the image file, writes it to the gallery
                // and recycles the bitmap; any failure is caught and toasted.
                case R.id.layout_dialog_save: {
                    StatsRecorder.recordShareStat(JcnApplication.getAppContext(), "model_save", entity, 0);
                    try {
                        Bitmap savingBitmap = BitmapUtils.decodeThumbnail(imageFile.getAbsolutePath());
                        boolean success = ImageUtils.saveBitmapToGallery(JcnApplication.getAppContext(), savingBitmap);
                        if (success) {
                            DialogUtils.showToast("");
                        } else {
                            DialogUtils.showToast("");
                        }
                        BitmapUtils.recycleBitmapLegacy(savingBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogUtils.showToast("");
                    }
                    //保存之后，不许继续分享
                    return;
                }
                case R.id.layout_dialog_wxfriend: {
                    // With false, the upload callbacks share nothing; only the immediate return
                    // value is used, as the #imgid# value in the link.
                    String resultUrl = resolveImageUrl(sourceImage, false);
                    shareUrl = buildImageUrl(menuDetail.shareUrl, resultUrl, entity.typeId, entity.itemId);
                    shareType = "";
                    tmpPlatform = 1;
                    // shareFlags holds one bit per button: 1 for wxfriend, 2 for wxcircle, 4 for
                    // qqfriend, 8 for qqzone, 16 for sina. A set bit makes the share a link. For
                    // example, shareFlags 5 gives links for wxfriend and qqfriend, while the other
                    // three share the bare image.
                    if ((menuDetail.shareFlags & 1) > 0) {
                        isContinueShare = true;
                    }
                    break;
                }
                case R.id.layout_dialog_wxcircle: {
                    String resultUrl = resolveImageUrl(sourceImage, false);
                    shareUrl = buildImageUrl(menuDetail.shareUrl, resultUrl, entity.typeId, entity.itemId);
                    shareType = "";
                    tmpPlatform = 2;
                    //朋友圈分享时描述文字保持和title一致
                    menuDetail.shareDescription = menuDetail.shareTitle;
                    if ((menuDetail.shareFlags & 2) > 0) {
                        isContinueShare = true;
                    }
                    break;
                }
                case R.id.layout_dialog_qqfriend: {
                    String resultUrl = resolveImageUrl(sourceImage, false);
                    shareUrl = buildImageUrl(menuDetail.shareUrl, resultUrl, entity.typeId, entity.itemId);
                    shareType = "";
                    tmpPlatform = 3;
                    if ((menuDetail.shareFlags & 4) > 0) {
                        isContinueShare = true;
                    }
                    break;
                }
                case R.id.layout_dialog_qqzone: {
                    String resultUrl = resolveImageUrl(sourceImage, false);
                    shareUrl = buildImageUrl(menuDetail.shareUrl, resultUrl, entity.typeId, entity.itemId);
                    shareType = "";

                    if ((menuDetail.shareFlags & 8) > 0) {
                        isContinueShare = true;
                    }
                    tmpPlatform = 4;
                    break;
                }
                case R.id.layout_dialog_sina: {
                    String resultUrl = resolveImageUrl(sourceImage, false);
                    shareUrl = buildImageUrl(menuDetail.shareUrl, resultUrl, entity.typeId, entity.itemId);
                    shareType = "";
                    tmpPlatform = 5;
                    if ((menuDetail.shareFlags & 16) > 0) {
                        isContinueShare = true;
                    }
                    break;
                }
                // Other ids only rebuild shareUrl; tmpPlatform stays -1, so nothing below runs.
                default: {
                    String resultUrl = resolveImageUrl(sourceImage, false);
                    shareUrl = buildImageUrl(menuDetail.shareUrl, resultUrl, entity.typeId, entity.itemId);
                    break;
                }
            }

            // statsEntity is built before any share starts, so shareListener reports this click's
            // platform.
            if (tmpPlatform > 0) {
                StatsRecorder.recordShareStat(JcnApplication.getAppContext(), "model_click_share", entity, tmpPlatform);
                statsEntity = CommonStatsEntity.buildImgEntity(menuDetail, true, entity, tmpPlatform);
                SharePlatform platform = SharePlatform.fromCode(tmpPlatform);

                // Here a processed copy of sourceImage is uploaded and the share happens inside
                // the upload callback; returning keeps the link or image share below from also
                // running.
                if (menuDetail != null && menuDetail.wxMiniProgram != null && shareType.equals("Friend")) {
                    MobclickAgent.onEvent(activity, "dressing_share_miniProgram_click");
                    activity.showShareLoading();
                    String photoPath = ImageUtils.processPhotoWithLogoAndSave(sourceImage);
                    resolveImageUrl(photoPath, true);
                    return;
                }

                if (isContinueShare) {
                    // An empty shareUrl, from a missing menu template, falls back to sharing the
                    // bare image.
                    if (TextUtils.isEmpty(shareUrl)) {
                        shareToPlatform(platform);
                    } else {
                        // The link share sends title, description, the tagged URL, the image path
                        // and the thumbnail path; it is skipped with no feedback when thumbFile is
                        // null.
                        shareUrl = StringFormatUtils.appendQueryParam(shareUrl, "jcntarget", shareType);
                        if (menuDetail != null && thumbFile != null) {
                            JcnApplication.getInstance().initComponent(activity).share(activity, platform, menuDetail.shareTitle, menuDetail.shareDescription, shareUrl, imageFile.getAbsolutePath(), thumbFile.getAbsolutePath(), shareListener);
                        }
                    }
                } else {
                    // 直接分享
                    shareToPlatform(platform);
                }
            }
        }

        //resolve and share
        private String resolveImageUrl(String photoPath, boolean isMimiProgram) {
            // Returns uploadImageAsync's immediate result; the callbacks run later. They share
            // only when isMimiProgram is true and the menu has mini-program data. On success, the
            // uploaded URL becomes the cover and, URL-encoded, replaces the @#@ marker in the
            // mini-program path. On failure, the local photoPath is shared, titled with the menu
            // title instead of the mini-program title.
            return FaceChangePresenter.uploadImageAsync(photoPath, new FaceChangePresenter.UploadCallback() {
                @Override
                public void onUploaded(String absoluteUrl) {
                    if (menuDetail != null && menuDetail.wxMiniProgram != null && isMimiProgram) {
                        menuDetail.wxMiniProgram.setCoverUrl(absoluteUrl);
                        // URLEncoder turns "/" into %2F and a space into "+", so an uploaded value
                        // "a/b c" is inserted as "a%2Fb+c".
                        menuDetail.wxMiniProgram.setPath(menuDetail.wxMiniProgram.getPath().replace("@#@", URLEncoder.encode(absoluteUrl)));
                        JcnApplication.getInstance().getComponent().share(activity, SharePlatform.WXMINIPROGRAM, menuDetail.wxMiniProgram.getShareTitle(), menuDetail.shareDescription, "", "", absoluteUrl, menuDetail.wxMiniProgram, shareListener);
                    }
                }

                @Override
                public void onUploadFailed(String fallbackUrl) {
                    // 上传失败时使用本地图片
                    if (menuDetail != null && menuDetail.wxMiniProgram != null && isMimiProgram) {
                        JcnApplication.getInstance().getComponent().share(activity, SharePlatform.WXMINIPROGRAM, menuDetail.shareTitle, menuDetail.shareDescription, "", "", photoPath, menuDetail.wxMiniProgram, shareListener);
                    }
                }
            });
        }

        /**
         * Qzone gets title, description, an empty link and the image; every other platform gets
         * the image alone. Without menuDetail or imageFile it only cancels the activity's share
         * loading state.
         */
        private void shareToPlatform(SharePlatform platform) {
            if (menuDetail != null && imageFile != null) {
                if (!platform.equals(SharePlatform.QZONE)) {
                    JcnApplication.getInstance().initComponent(activity).share(activity, platform, imageFile.getAbsolutePath(), shareListener);
                } else {
                    JcnApplication.getInstance().initComponent(activity).share(activity, platform, menuDetail.shareTitle, menuDetail.shareDescription, "", imageFile.getAbsolutePath(), shareListener);
                }
            } else {
                activity.cancelShareLoading();
            }
        }

    }
}
