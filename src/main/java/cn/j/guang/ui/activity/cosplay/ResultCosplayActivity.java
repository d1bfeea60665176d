/*
 * Shows a finished dress-up camera photo or video, and lets the user share it, save it to the
 * device, or post it to a group through a PostPresenter. onPrepareGetIntent fills the fields from
 * intent extras, and onPrepareViews shows the media and records a "take" event. The share buttons
 * all go through shareClickListener, which sets shareChannel and shareChannelId before calling
 * share(). For a video that has no uploaded url yet, share() asks the presenter to resend. When
 * the presenter later reports type 2, stage 16 while still resending, share() runs again. The
 * presenter reports back through the PostActionView methods: getPost builds the entity, and
 * onActionWithPost and onActionCountChanged handle the results.
 */
package cn.j.guang.ui.activity.cosplay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.dialog.post.MagicGroupDialog;
import cn.j.guang.ui.fragment.post.UploadingFragment;
import cn.j.guang.ui.fragment.post.UploadingImgFragment;
import cn.j.guang.ui.view.post.ARResultPlayerLayout;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.share.ShareHelper;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.PostPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.obrovel.business.service.StatsRecorder;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ResultCosplayActivity extends BaseActivity implements PostActionView {

    /**
     * Shows either the image or the looping video. share() and getPost read the local result data
     * (upload url, thumbUrl, preview image, image path) from it.
     */
    private ARResultPlayerLayout playerLayout;
    private String mediaUrl;
    /**
     * Required. onPrepareGetIntent finishes the activity without it. It supplies the share texts,
     * the share url template and the menu and item ids used in stats, and fillShareInfo writes the
     * chosen channel and media kind back into it.
     */
    private MenuDetailEntity menuDetail;
    /**
     * 图片或视频
     */
    private int mediaType;
    /**
     * 来源：0 普通，1 贴纸，2 菜单
     */
    private int sourceType;
    /**
     * Used only in the stats maps recorded when sourceType is 1.
     */
    private String stickerId;
    /**
     * Passed to showVideoSized for video results. It defaults to 0 when the extra is absent.
     */
    private int mediaWidth;
    private int mediaHeight;

    /**
     * Channel label for the current share, such as "QQ" or "Circle". fillShareInfo, the jcntarget
     * query parameter of the video share url and the stats events all reuse it.
     */
    String shareChannel = null;
    /**
     * Code given to SharePlatform.fromCode. It stays -1 when the clicked id matches no share
     * button, and the listener then stops.
     */
    int shareChannelId = -1;

    /**
     * Handles every share entry. The click handlers below call it with a bare View whose id picks
     * the channel.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A dialog stored in the view's tag is cancelled first, so a share picker closes
            // before sharing starts.
            Object tag = v.getTag();
            if (tag != null && tag instanceof Dialog) {
                ((Dialog) tag).cancel();
            }

            // The channel is reset on each click so that an unmatched id returns at the check
            // below instead of reusing the previous channel.
            shareChannelId = -1;
            shareChannel = null;
            // A fresh ShareInfoEntity is built on each click. share() reads its menuId and itemId
            // when filling the video share url.
            shareInfo = new ShareInfoEntity();
            shareInfo.from = "ar";
            shareInfo.menuId = menuDetail.menuId;
            shareInfo.itemId = menuDetail.itemId;

            // Each button id maps to a label and a platform code. For example,
            // layout_dialog_wxcircle gives "Circle" and 2, and layout_dialog_sina gives "Weibo"
            // and 5.
            switch (v.getId()) {
                case R.id.layout_dialog_qqfriend:
                    shareChannel = "QQ";
                    shareChannelId = 3;
                    break;
                case R.id.layout_dialog_qqzone:
                    shareChannel = "Qzone";
                    shareChannelId = 4;
                    break;
                case R.id.layout_dialog_wxfriend:
                    shareChannel = "Friend";
                    shareChannelId = 1;
                    break;
                case R.id.layout_dialog_wxcircle:
                    shareChannel = "Circle";
                    shareChannelId = 2;
                    break;
                case R.id.layout_dialog_sina:
                    shareChannel = "Weibo";
                    shareChannelId = 5;
                    break;
            }

            if (shareChannelId < 0) {
                return;
            }

            // The share event is reported before sharing: a sticker stats map plus a labelled
            // event for source 1, and only a labelled event for source 0. Menu shares (source 2)
            // are recorded inside share() instead.
            if (sourceType == 1) {
                HashMap<String, String> sticker = new HashMap<String, String>();
                sticker.put("action", "share");
                sticker.put("typeId", "dressing_m_camera");
                sticker.put("subTypeId", "sticker");
                sticker.put("itemId", stickerId);
                sticker.put("from", "dressing");
                StatsRecorder.recordStatsMap(getContext(), sticker);
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_share", shareChannel);
            } else if (sourceType == 0) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_share", shareChannel);
            }
            share();
        }
    };
    private PowerManager.WakeLock wakeLock;// 屏幕唤醒锁
    private PostPresenter presenter;
    private UploadingFragment uploadingFragment;
    private DressingMenuEntity.MagicGoupInfo magicGroupInfo;
    ShareInfoEntity shareInfo;// 分享信息

    private boolean submitting = false;// 正在提交

    private boolean postSucceeded = false;// 之前成功提交成功了。

    /**
     * The presenter is created with this activity as its PostActionView, so every upload and post
     * callback below arrives here.
     */
    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        // Swipe-to-go-back is turned off for this screen.
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_cosplay_result);
        presenter = new PostPresenter(this);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        mediaUrl = intent.getStringExtra("mediaUrl");
        // sourceType is 0 when the extra is missing: 0 for normal, 1 for sticker, 2 for menu.
        sourceType = intent.getIntExtra("INTENT_PARA_FROM", 0);
        stickerId = intent.getStringExtra("INTENT_PARA_STICKER_ID");
        mediaWidth = intent.getIntExtra("exi_width", 0);
        mediaHeight = intent.getIntExtra("exi_height", 0);
        // A missing "type" gives 0. Since only 2 counts as an image anywhere in this class, 0 is
        // handled as a video.
        mediaType = intent.getIntExtra("type", 0);
        menuDetail = (MenuDetailEntity) intent.getSerializableExtra("bean");
        // Without the menu entity the activity finishes at once, though the base class still gets
        // the intent.
        if (menuDetail == null) {
            finish();
            return super.onPrepareGetIntent(intent);
        }

        // For normal shots the old description becomes the share title and a fixed description
        // replaces it. If shareDescription was "A", the share shows title "A" with the fixed text
        // underneath.
        if (sourceType == 0) {
            menuDetail.shareTitle = menuDetail.shareDescription;// shareTitle 是分享的时候显示的
            menuDetail.shareDescription = "我的虚拟幻景作品，由「花语圈」出品";
        }

        magicGroupInfo = (DressingMenuEntity.MagicGoupInfo) intent.getSerializableExtra("gameInfo");
        // The group is marked as kind 5, which matches the type getPostType returns; it is only set
        // when "gameInfo" was sent.
        if (magicGroupInfo != null) {
            magicGroupInfo.kind = GroupEntity.TYPE_GROUPS_COMPETITION;
        }
        // An empty mediaUrl shows a parse-error toast and finishes, because nothing can be shown
        // or shared.
        if (TextUtils.isEmpty(mediaUrl)) {
            ToastUtils.showToast(this, "数据解析错误");
            finish();
        }
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        ActivityUtils.dismissLoading();
        // Sticker shots record a "take" stats map here. Every source also gets a take event in the
        // branches below.
        if (sourceType == 1) {
            HashMap<String, String> sticker = new HashMap<String, String>();
            sticker.put("action", "take");
            sticker.put("typeId", "dressing_m_camera");
            sticker.put("subTypeId", "sticker");
            sticker.put("itemId", stickerId);
            sticker.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), sticker);
        }
        playerLayout = (ARResultPlayerLayout) findViewById(R.id.previewlayout);
        // mediaType 2 shows a still image. Any other value builds a looping VideoEntity on
        // mediaUrl, sized by mediaWidth and mediaHeight.
        if (mediaType == 2) {
            playerLayout.showImage(mediaUrl);
            if (sourceType == 1) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_take", "photo");
            } else if (sourceType == 0) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_take", "photo");
            } else {
                // Sources other than 0 and 1 send a menu click. For menuId 12 and itemId 34 the
                // label is "photo_12_34".
                StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId, "photo_" + menuDetail.menuId + "_" + menuDetail.itemId, ActionFrom.Dressing);
            }
        } else {
            VideoEntity ev = new VideoEntity();
            ev.path = mediaUrl;
            ev.isLooping = true;
            playerLayout.showVideoSized(ev, mediaWidth, mediaHeight);

            if (sourceType == 1) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_take", "video");
            } else if (sourceType == 0) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_take", "video");
            } else {
                StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId, "video_" + menuDetail.menuId + "_" + menuDetail.itemId, ActionFrom.Dressing);
            }
        }
        // The uploading panel is hidden until onActionClicked makes it visible.
        uploadingFragment = (UploadingFragment) getSupportFragmentManager().findFragmentById(R.id.uploading_fragment);
        uploadingFragment.setRootVisibility(View.GONE);
        // Cancelling an upload stops the presenter and restarts playback, which the upload may
        // have paused.
        uploadingFragment.setImgListener(new UploadingImgFragment.CancelCallback() {

            @Override
            public void onCancel() {
                presenter.cancel();
                playerLayout.resumePlayer();
            }
        });

        // 获取 wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hers");
    }

    /**
     * Errors from pausing are printed and swallowed, so the lifecycle call always completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {

            playerLayout.pausePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Playback resumes on every return to the foreground. Errors are printed and swallowed, as in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            playerLayout.resumePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both releases are null-checked because either object may not have been created if the
     * activity finished early.
     */
    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.release();
        if (playerLayout != null) {
            playerLayout.releasePlayer();
        }
        super.onDestroy();
    }

    /**
     * The channel and media kind stored here go into the share stats labels, both in share() and
     * in shareCallback.onSuccess.
     */
    public void fillShareInfo() {
        menuDetail.mShareType = shareChannel;
        menuDetail.mPhotoType = mediaType == 2 ? "photo" : "video";
        menuDetail.actionFrom = ActionFrom.Dressing;
    }

    /**
     * Images are shared as a watermarked file. Qzone also gets the title and description, while
     * other platforms get only the file path, or "" when no file could be made. Videos need an
     * uploaded url: without one, the presenter resends, and onActionCountChanged calls share()
     * again once the upload is done.
     */
    public void share() {
        fillShareInfo();
        final ShareHelper.SharePlatform platform = ShareHelper.SharePlatform.fromCode(shareChannelId);
        if (mediaType == 2) {
            File shareFile = createShareFile(true);
            if (!platform.equals(ShareHelper.SharePlatform.QZONE)) {
                JcnApplication.getInstance().initComponent(this).share(this, platform, shareFile != null ? shareFile.getAbsolutePath() : "", shareCallback);
            } else {
                if (menuDetail != null) JcnApplication.getInstance().initComponent(this).share(this, platform, menuDetail.shareTitle, menuDetail.shareDescription, "",
                        shareFile != null ? shareFile.getAbsolutePath() : "", shareCallback);
            }
        } else {
            // A video share stops here when the player has no local result data.
            if (playerLayout == null || playerLayout.getLocalResultVideoData() == null) {
                return;
            }
            if (TextUtils.isEmpty(playerLayout.getLocalResultVideoData().url)) {
                // 视频尚未上传，先上传
                presenter.resend();
            } else {
                // The menu share url is a template. #videoUrl# and #imgUrl# become the URL-encoded
                // upload url and thumbnail url, and #menuId# and #mid# become the ids from
                // shareInfo. Then jcntarget=<channel> is appended, for example jcntarget=Circle.
                final String shareUrl = StringFormatUtils.appendQueryParam(
                        menuDetail.shareUrl.replace("#videoUrl#", URLEncoder.encode("" + playerLayout.getLocalResultVideoData().url)).replace("#imgUrl#",
                                URLEncoder.encode("" + playerLayout.getLocalResultVideoData().thumbUrl)).replace("#menuId#", "" + shareInfo.menuId)
                                .replace("#mid#", "" + shareInfo.itemId), "jcntarget", shareChannel);
                if (menuDetail != null) JcnApplication.getInstance().initComponent(this).share(this, platform, menuDetail.shareTitle, menuDetail.shareDescription, shareUrl,
                        new File(playerLayout.getLocalResultVideoData().preViewImg).getAbsolutePath(), shareCallback);
            }
        }
        // Menu shares log the click. For example, "share_12_34_click_QQ_photo" uses the fields
        // fillShareInfo just set.
        if (sourceType == 2) {
            StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId + "",
                    "share_" + menuDetail.menuId + "_" + menuDetail.itemId + "_click_" + menuDetail.mShareType + "_" + menuDetail.mPhotoType,
                    menuDetail.actionFrom);
        }
    }

    /**
     * Receives the result of every share started in share(). Only success records stats: a theme
     * stats map for source 0, and a "share_…_success_…" menu click for source 2.
     */
    private ShareCallback shareCallback = new ShareCallback() {
        @Override
        public void onSuccess() {
            ResultCosplayActivity.this.showToast(R.string.share_success);
            Toast.makeText(JcnApplication.getAppContext(), "分享成功", Toast.LENGTH_SHORT).show();
            if (sourceType == 0) {
                HashMap<String, String> themeMap = new HashMap<String, String>();
                themeMap.put("action", "share");
                themeMap.put("typeId", "dressing_camera");
                themeMap.put("subTypeId", "theme");
                themeMap.put("itemId", menuDetail.itemId);
                themeMap.put("target", shareChannel);
                themeMap.put("from", "dressing");
                StatsRecorder.recordStatsMap(getContext(), themeMap);
            } else if (sourceType == 2) {
                StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId,
                        menuDetail.typeId + "", menuDetail.itemId + "",
                        "share_" + menuDetail.menuId + "_" + menuDetail.itemId + "_success_" + menuDetail.mShareType + "_" + menuDetail.mPhotoType,
                        menuDetail.actionFrom);
            }
        }

        @Override
        public void onFailure() {
            showToast(R.string.share_faild);
        }

        @Override
        public void onCancel() {
            showToast(R.string.share_cancel);
        }

        @Override
        public void onError(String errMsg) {
            showToast(errMsg);
        }
    };

    /**
     * Builds the file shared or saved for image results. With showWaterMark, it returns the
     * QR-watermarked copy when addQrWatermarkAndSave gives a path, and the original mediaUrl file
     * otherwise. It returns null for videos, or when an exception occurs, which is reported as an
     * app_error "umshare_watermark_error".
     */
    public File createShareFile(boolean showWaterMark) {
        if (mediaType == 2) {
            try {
                String fSavePath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
                Bitmap p = ImageUtils.extractThumbnailFromFile(mediaUrl, 80, 80);
                ImageUtils.compressBitmapToFile(p, fSavePath);
                String waterMark = null;
                if (showWaterMark) {
                    waterMark = ImageUtils.addQrWatermarkAndSave(mediaUrl);
                }
                return waterMark != null ? new File(waterMark) : new File(mediaUrl);
            } catch (Exception e) {
                EventReporter.reportEventKeyValue(this, "app_error", "type", "umshare_watermark_error");
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Records a "save" stats map for sticker or normal sources. It then saves images to the
     * gallery, or copies videos into hers/ar_video_save, and a toast reports the result.
     */
    public void saveResult() {

        if (sourceType == 1) {
            HashMap<String, String> sticker = new HashMap<String, String>();
            sticker.put("action", "save");
            sticker.put("typeId", "dressing_m_camera");
            sticker.put("subTypeId", "sticker");
            sticker.put("itemId", stickerId);
            sticker.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), sticker);
        } else if (sourceType == 0) {
            HashMap<String, String> themeMap = new HashMap<String, String>();
            themeMap.put("action", "save");
            themeMap.put("typeId", "dressing_camera");
            themeMap.put("subTypeId", "theme");
            themeMap.put("itemId", menuDetail.itemId);
            themeMap.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), themeMap);
        }

        if (mediaType == 2) {
            try {
                // Saving uses the unwatermarked file. A null file is passed on as an empty path to
                // decodeThumbnail.
                File file = createShareFile(false);
                Bitmap bitmap = ImageUtils.decodeThumbnail(file == null ? "" : file.getAbsolutePath());
                if (ImageUtils.saveBitmapToGallery(this, bitmap)) {
                    DialogUtils.showToast("已保存到相册");
                    if (sourceType == 1) {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_save", "photo");
                    } else if (sourceType == 0) {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_save", "photo");
                    } else {
                        StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId, "save_" + menuDetail.menuId + "_" + menuDetail.itemId + "_success_null_photo", ActionFrom.Dressing);
                    }
                } else {
                    DialogUtils.showToast("保存失败,请重试");
                }
                // The decoded bitmap is recycled whether or not the save succeeded.
                ImageUtils.recycleBitmapLegacy(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The copy keeps the source file name. An existing non-empty copy is not copied or
            // scanned again, but the success toast and event still fire.
            File source = new File(mediaUrl);
            String saveFilePath = ImageUtils.getDirFilePath("hers/ar_video_save", source.getName());
            try {
                File putPath = new File(saveFilePath);
                if (!putPath.exists() || putPath.length() == 0) {
                    FileUtils.copyFile(source, putPath);
                    KeyboardUtils.scanMediaFile(saveFilePath);
                }
                DialogUtils.showToast("视频已保存到:" + saveFilePath);

                if (sourceType == 1) {
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_save", "video");
                } else if (sourceType == 0) {
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_save", "video");
                } else {
                    StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId, "save_" + menuDetail.menuId + "_" + menuDetail.itemId + "_success_null_video", ActionFrom.Dressing);
                }
            } catch (IOException e) {
                e.printStackTrace();
                DialogUtils.showToast("保存失败,请重试!");
            }
        }

    }

    /**
     * There is no text editor on this screen, so the presenter gets null.
     */
    @Override
    public TextEditor getTextEditor() {
        return null;
    }

    @Override
    public int getPostType() {
        // This post type matches the kind 5 that onPrepareGetIntent sets on the group.
        return 5;
    }

    /**
     * Builds the post handed to the presenter. An image result carries its single local image path
     * and the tag built from it. A video result carries an empty path list, plus the player's
     * video entity. groupId falls back to "0" without magicGroupInfo. The entity is also stored in
     * uploadingFragment, because onActionClicked reads its image count from there.
     */
    @Override
    public SnsPostEntity getPost() {
        List<String> imagePaths = new ArrayList<String>();
        if (!playerLayout.isVideoResult()) {// 图片
            imagePaths.add(playerLayout.getLocalResultImgData());
        }
        String contentTag = SnsPostEntity.buildImgTags(imagePaths) + "";
        // content
        SnsPostEntity snsPostEntity = new SnsPostEntity(contentTag, "", imagePaths);
        snsPostEntity.voteOptions = null;
        snsPostEntity.recordInfo = null;

        if (playerLayout.isVideoResult()) {
            snsPostEntity.videoEntity = playerLayout.getLocalResultVideoData();
        }
        // 参数
        snsPostEntity.params.put("groupId", magicGroupInfo != null ? magicGroupInfo.id + "" : "0");
        // request_from and request_sessionData are not declared in this class. They are sent as
        // given, with the session data turned into a string.
        snsPostEntity.params.put("request_from", request_from);
        snsPostEntity.params.put("request_sessionData", "" + request_sessionData);
        if (playerLayout.isVideoResult()) {// video
            snsPostEntity.media = SnsPostEntity.GAME_MEDIATYPE_VIDEO;
        } else {
            snsPostEntity.media = SnsPostEntity.GAME_MEDIATYPE_IMG;
        }
        uploadingFragment.setPostEntity(snsPostEntity);
        return snsPostEntity;
    }

    /**
     * Presenter codes: 6 opens login, 8 warns that there is no group, 9 and 10 show the empty and
     * too-short post tips, and 12 shows the vote option alert. Other codes are ignored.
     */
    @Override
    public void onActionWithText(int code, String message) {
        switch (code) {
            case 6:// 需要登录
                startActivity(new Intent(this, MyLoginActivity.class));
                break;
            case 8:
                ToastUtils.createIconToast(this, R.drawable.detail_cha_icon, getString(R.string.post_tip_no_group), 0).show();
                break;
            case 9:
                showToast(getString(R.string.post_tip_empty));
                break;
            case 10:
                showToast(getString(R.string.post_tip_less_than_5));
                break;
            case 12:
                ToastUtils.showToast(this, getString(R.string.post_alert_voteoptioncount));
                break;
            default:
                break;
        }
    }

    /**
     * A loading dialog is shown only when none is already visible. onActionWithPost dismisses it.
     */
    @Override
    public void refreshPost() {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ActivityUtils.showLoadingDialog(this);
        }
    }

    /**
     * The upload panel is refreshed, then labelled by type: 0 for images, 1 for audio, 2 for
     * video. With one image, the image text is filled with 1 and 1.
     */
    @Override
    public void onActionClicked(int type) {
        uploadingFragment.refreshVisibility();
        switch (type) {
            case 0:// 正在上传图片
                String uploading_btn_text = String.format(getString(R.string.post_img_curr_upload), 1, uploadingFragment.getPostEntity().imagePaths.size());
                uploadingFragment.setImage(uploading_btn_text);
                break;
            case 1:// 正在上传语音
                uploading_btn_text = getString(R.string.post_uploading_audio);
                uploadingFragment.setImage(uploading_btn_text);
                break;

            case 2:
                uploading_btn_text = getString(R.string.post_uploading_video);
                uploadingFragment.setImage(uploading_btn_text);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionCancelled(int type) {

    }

    @Override
    public void showGoldenEgg(GoldenEgg egg) {

    }

    /**
     * Every result clears the loading dialog and the submitting flag. Status 0 reads the new post
     * id from data, stores it on the group and shows MagicGroupDialog. Any exception there, such
     * as a missing id, finishes the activity. Status 17 counts as success while transcoding is
     * still pending.
     */
    @Override
    public void onActionWithPost(int status, String statusTip, SnsPostEntity post, JSONObject data) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        submitting = false;// 提交完成
        switch (status) {
            case 4:// 网络连接失败！
                onNetErrorPrompt();
                break;
            case 3:
                uploadingFragment.setRootVisibility(View.GONE);
                showToast("已取消上传");
                break;
            case 1:
            case 18:
                ToastUtils.showErrorToast(this, statusTip);
                break;
            case 5:
                showToast(R.string.common_alert_unknownerror);
                break;
            case 0:// 成功
                try {
                    postSucceeded = true;
                    ToastUtils.showToast(this, "参赛成功");
                    long id = data.getLong("id");//返回post的id
                    magicGroupInfo.setPostId(id);
                    // The dialog is not shown on an activity that is already finishing.
                    if (!isFinishing()) new MagicGroupDialog(this, magicGroupInfo).show();
                } catch (Exception e) {
                    finish();
                    e.printStackTrace();
                }
                break;
            case 17:
                ToastUtils.showToast(this, "参赛成功，视频转码需要时间");
                postSucceeded = true;
                if (!isFinishing()) new MagicGroupDialog(this, magicGroupInfo, true).show();
                break;

        }
    }

    /**
     * Upload progress and its tip go straight to the uploading panel.
     */
    @Override
    public void onActionValueChanged(int type, float progress, String tip) {
        uploadingFragment.setProgress(progress);
        uploadingFragment.setImage(tip);
    }

    /**
     * Stage 15 reports a failure message and stage 16 a completed upload. For images, only stage
     * 16 hides the panel. Audio failures fall back to record_upload_fail when the message is
     * empty.
     */
    @Override
    public void onActionCountChanged(int type, int stage, String message) {
        switch (type) {
            case 0:
                switch (stage) {
                    case 15:
                        DialogUtils.showToast(message);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                }
                break;

            case 1:
                switch (stage) {
                    case 15:
                        uploadingFragment.setRootVisibility(View.GONE);
                        String errorMsg = message;
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = getString(R.string.record_upload_fail);
                        }
                        showToast(errorMsg);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                }
                break;

            case 2:
                switch (stage) {
                    case 15:
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(message);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        // 视频上传完成后继续分享
                        if (presenter.isResending()) {
                            share();
                        }
                        break;
                }
                break;
        }
    }

    // *************************************点击事件

    public void onClickShareQQView(View v) {

        // Each click handler creates a bare View with a share button id and passes it to
        // shareClickListener. It does nothing without media or a menu entity.
        if (!TextUtils.isEmpty(mediaUrl) && menuDetail != null) {
            View view = new View(this);
            view.setId(R.id.layout_dialog_qqfriend);
            shareClickListener.onClick(view);
        }
    }

    public void onClickShareWXView(View v) {

        if (!TextUtils.isEmpty(mediaUrl) && menuDetail != null) {
            View view = new View(this);
            view.setId(R.id.layout_dialog_wxfriend);
            shareClickListener.onClick(view);
        }
    }

    /**
     * This handler maps to the wxcircle id, so it shares to "Circle" with code 2.
     */
    public void onClickShareWXFriendView(View v) {
        if (!TextUtils.isEmpty(mediaUrl) && menuDetail != null) {
            View view = new View(this);
            view.setId(R.id.layout_dialog_wxcircle);
            shareClickListener.onClick(view);
        }
    }

    public void onClickSaveView(View v) {
        saveResult();
    }

    public void onClickBackButton(View v) {
        finish();
    }

    /**
     * Unlike the back button, home finishes with RESULT_OK, so the caller can tell the two apart.
     */
    public void onClickHomeButton(View v) {
        setResult(RESULT_OK);
        finish();
    }

}
