/*
 * Shows an AR capture result, which is an image when the type extra is 2 and a looping video
 * otherwise, and lets the user save it, share it to a social channel, or enter it into a contest
 * group through a PostPresenter. Intent extras give the media path, the source (fromType, which
 * picks the analytics events sent), the menu detail and optional game info. As the presenter's
 * PostActionView, the activity supplies the post from getPost and turns upload progress and
 * results from the onAction callbacks into uploading-fragment updates, toasts and contest state. A
 * video can only be shared once it has an uploaded URL, so share starts a resend first and runs
 * again from onActionCountChanged when that upload finishes.
 */
package cn.j.guang.ui.activity.cosplay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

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
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;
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

public class ARResultActivity extends BaseActivity implements View.OnClickListener,
        PostActionView {
    /**
     * Required: onPrepareGetIntent finishes the activity without it, and fillShareFields writes
     * the chosen share type and media kind into it for the stats calls.
     */
    private MenuDetailEntity menuDetail;
    // 视音频地址
    private String mediaUrl;
    // 2 图片，其余为视频
    private int mediaType;

    // 游戏信息
    private DressingMenuEntity.MagicGoupInfo gameInfo;
    private ARResultPlayerLayout previewLayout;
    private PowerManager.WakeLock wakeLock;
    private String stickerId;
    /**
     * Size extras passed to showVideoSized for video results; both default to 0 when the extras
     * are absent.
     */
    private int exiWidth;
    private int exiHeight;
    /**
     * Found in the layout and hidden in onPrepareViews; refreshVisibility in onActionClicked
     * brings it back while an upload runs, and the result callbacks hide it again.
     */
    private UploadingFragment uploadingFragment;
    private PostPresenter presenter;

    /**
     * Contest entry button from the share menu: when the clicked view's tag is a Dialog, that
     * dialog is cancelled first. Once onActionWithPost has seen result code 0 or 17,
     * hasJoinedContest is true and further taps only show a toast instead of submitting.
     */
    private View.OnClickListener gameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Dialog) {
                Dialog dialog = (Dialog) tag;
                dialog.cancel();

            }
            EventReporter.reportEvent(JcnApplication.getAppContext(), "game_play_from_dressing");
            if (hasJoinedContest) {
                ToastUtils.showToast(ARResultActivity.this, "小主的作品已经参加过比赛了哦~");
            } else {
                presenter.send();
            }
        }

    };

    // 分享渠道
    int shareChannel = -1;

    // 分享的对象
    String shareTarget = null;
    /**
     * Each tap starts from a clean state: the channel and target are reset and a new shareInfo is
     * built with the menu and item ids that share later puts into the video URL. A tap on the QQ
     * zone button, for example, gives target "Qzone" and channel 4, while an unknown view id
     * leaves the channel at -1 and returns before anything is reported or shared.
     */
    private View.OnClickListener shareChannelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Dialog) {
                Dialog dialog = (Dialog) tag;
                dialog.cancel();

            }
            shareChannel = -1;
            shareTarget = null;
            shareInfo = new ShareInfoEntity();
            shareInfo.from = "ar";
            shareInfo.menuId = menuDetail.menuId;
            shareInfo.itemId = menuDetail.itemId;
            switch (v.getId()) {
                case R.id.layout_dialog_wxfriend:
                    shareTarget = "Friend";
                    shareChannel = 1;
                    break;

                case R.id.layout_dialog_wxcircle:
                    shareTarget = "Circle";
                    shareChannel = 2;
                    break;

                case R.id.layout_dialog_qqzone:
                    shareTarget = "Qzone";
                    shareChannel = 4;
                    break;

                case R.id.layout_dialog_qqfriend:
                    shareTarget = "QQ";
                    shareChannel = 3;
                    break;
                case R.id.layout_dialog_sina:
                    shareTarget = "Weibo";
                    shareChannel = 5;
                    break;
            }
            if (shareChannel < 0)
                return;

            // Source 1 records a stats map keyed on the sticker id plus an event label, source 0
            // only an event label; source 2 is reported at the end of share instead.
            if (fromType == 1) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "share");
                param.put("typeId", "dressing_m_camera");
                param.put("subTypeId", "sticker");
                param.put("itemId", stickerId);
                param.put("from", "dressing");
                StatsRecorder.recordStatsMap(getContext(), param);
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_share", shareTarget);
            } else if (fromType == 0) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_share", shareTarget);
            }
            share();
        }
    };
    /**
     * Read from INTENT_PARA_FROM, default 0; values 0, 1 and 2 select different analytics calls
     * across the class.
     */
    private int fromType;
    private boolean isSubmitting = false;
    private boolean hasJoinedContest = false;
    /**
     * Null until a channel is chosen in shareChannelListener; the video branch of share reads its
     * ids, so share has to run after that listener, which holds both for the direct call and for
     * the re-entry after a resend.
     */
    ShareInfoEntity shareInfo;

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_ar_result);
        presenter = new PostPresenter(this);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        mediaUrl = intent.getStringExtra("mediaUrl");
        fromType = intent.getIntExtra("INTENT_PARA_FROM", 0);
        stickerId = intent.getStringExtra("INTENT_PARA_STICKER_ID");
        exiWidth = intent.getIntExtra("exi_width", 0);
        exiHeight = intent.getIntExtra("exi_height", 0);
        mediaType = intent.getIntExtra("type", 0);
        menuDetail = (MenuDetailEntity) intent
                .getSerializableExtra("bean");
        if (menuDetail == null) {
            finish();
            // finish only schedules the close, so the base result is still returned to the caller.
            return super.onPrepareGetIntent(intent);
        }
        if (fromType == 0) {
            menuDetail.shareTitle = menuDetail.shareDescription;
            menuDetail.shareDescription = "我的虚拟幻景作品，由「她社区」出品";
        }

        this.gameInfo = (DressingMenuEntity.MagicGoupInfo) intent.getSerializableExtra("gameInfo");

        if (this.gameInfo != null && this.gameInfo.id != 0) {
            this.gameInfo.kind = GroupEntity.TYPE_GROUPS_COMPETITION;
        }

        if (TextUtils.isEmpty(mediaUrl)) {
            // 如果播放的视频地址为空，那么直接显示解析错误
            ToastUtils.showToast(this, "数据解析错误");
            finish();
        }
        return super.onPrepareGetIntent(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        ActivityUtils.init();
        if (fromType == 1) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("action", "take");
            param.put("typeId", "dressing_m_camera");
            param.put("subTypeId", "sticker");
            param.put("itemId", stickerId);
            param.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), param);
        }
        previewLayout = (ARResultPlayerLayout) findViewById(R.id.previewlayout);
        if (mediaType == 2) {
            previewLayout.showImage(mediaUrl);
            if (fromType == 1) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_take", "photo");
            } else if (fromType == 0) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_take", "photo");
            } else {
                // 官方统计信息
                StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId,
                        "photo" + "_" + menuDetail.menuId + "_" + menuDetail.itemId, ActionFrom.Dressing);
            }

        } else {
            VideoEntity data = new VideoEntity();
            data.path = mediaUrl;
            data.isLooping = true;
            previewLayout.showVideoSized(data, exiWidth, exiHeight);
            if (fromType == 1) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_take", "video");
            } else if (fromType == 0) {
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_take", "video");
            } else {
                // 官方统计信息
                StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId,
                        "video" + "_" + menuDetail.menuId + "_" + menuDetail.itemId, ActionFrom.Dressing);
            }
        }
        ImageView btnShare = (ImageView) findViewById(R.id.btn_share);
        ImageView btnSave = (ImageView) findViewById(R.id.btn_save);
        ImageView btnHome = (ImageView) findViewById(R.id.btn_home);
        ImageView btnBack = (ImageView) findViewById(R.id.iv_back);
        btnBack.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        // The uploading overlay starts hidden; cancelling from it stops the presenter's work and
        // restarts the preview player.
        uploadingFragment = (UploadingFragment) getSupportFragmentManager().findFragmentById(R.id.uploading_fragment);
        uploadingFragment.setRootVisibility(View.GONE);
        uploadingFragment.setImgListener(new UploadingImgFragment.CancelCallback() {

            @Override
            public void onCancel() {
                presenter.cancel();
                previewLayout.resumePlayer();
            }
        });
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hers");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                saveMedia();
                break;
            case R.id.btn_share:
                if (TextUtils.isEmpty(mediaUrl) || menuDetail == null)
                    return;
                DialogUtils.showShareMenu(this, shareChannelListener, gameInfo,gameClickListener,0);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_home:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 暂停播放
        try {
            previewLayout.pausePlayer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 恢复播放
        try {
            previewLayout.resumePlayer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.release();
        }
        if (previewLayout != null) {
            // 释放资源
            previewLayout.releasePlayer();
        }
        super.onDestroy();
    }

    /**
     * 填充分享类信息
     */
    public void fillShareFields() {
        menuDetail.mShareType = shareTarget;
        menuDetail.mPhotoType = mediaType == 2 ? "photo" : "video";
        menuDetail.actionFrom = ActionFrom.Dressing;
    }

    /**
     * 分享
     */
    public void share() {
        fillShareFields();
        ShareHelper.SharePlatform target = ShareHelper.SharePlatform.fromCode(shareChannel);
        if (mediaType == 2) {
            File file = getShareFile(true);
            if (!target.equals(ShareHelper.SharePlatform.QZONE)) {
                JcnApplication.getInstance().initComponent(this).share(this, target,
                        file != null ? file.getAbsolutePath() : "",
                        shareCallback);
            } else if (menuDetail != null) {
                JcnApplication.getInstance().initComponent(this).share(this,
                        target,
                        menuDetail.shareTitle,
                        menuDetail.shareDescription,
                        "",
                        file != null ? file.getAbsolutePath() : "",
                        shareCallback);

            }
        } else {
            if (previewLayout == null || previewLayout.getLocalResultVideoData() == null)
                return;
            String url = null;
            if (TextUtils.isEmpty(previewLayout.getLocalResultVideoData().url)) {
                // 视频尚未上传，先上传
                presenter.resend();
            } else {
                if (TextUtils.isEmpty(menuDetail.shareUrl))
                    return;
                url = menuDetail.shareUrl
                        .replace("#videoUrl#",
                                URLEncoder.encode(previewLayout.getLocalResultVideoData().url + ""))
                        .replace(
                                "#imgUrl#",
                                URLEncoder.encode(previewLayout.getLocalResultVideoData().thumbUrl
                                        + ""))
                        .replace("#menuId#", shareInfo.menuId + "")
                        .replace("#mid#", shareInfo.itemId + "");
                url = StringFormatUtils.appendQueryParam(url, "jcntarget", shareTarget);

                if (menuDetail != null) {
                    JcnApplication.getInstance().initComponent(this).share(this, target, menuDetail.shareTitle,
                            menuDetail.shareDescription, url,
                            new File(previewLayout.getLocalResultVideoData().preViewImg).getAbsolutePath()
                            , shareCallback);
                }
            }
        }
        if (fromType == 2) {
            StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId
                            + "",
                    "share" + "_" + menuDetail.menuId + "_" + menuDetail.itemId + "_click" + "_"
                            + menuDetail.mShareType + "_" + menuDetail.mPhotoType, menuDetail.actionFrom);
        }
    }

    //分享的图片
    public File getShareFile(boolean needWatermark) {
        File file = null;
        if (mediaType == 2) {
            try {
                // 缩略图路径
                String thumFileName = ImageUtils.generateFilePath("", "hers/change_face",
                        false, 0);

                // 保存生成一下缩略图
                ImageUtils.compressBitmapToFile(
                        ImageUtils.extractThumbnailFromFile(mediaUrl, 80, 80), thumFileName);

                String watermarkImgUrl = null;
                if (needWatermark) {
                    // 为图片加上水印
                    watermarkImgUrl = ImageUtils.addQrWatermarkAndSave(mediaUrl);
                }
                if (watermarkImgUrl != null) {
                    file = new File(watermarkImgUrl);
                } else {
                    file = new File(mediaUrl);
                }
            } catch (Exception e) {
                EventReporter.reportEventKeyValue(this, "app_error", "type", "umshare_watermark_error");
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Success shows a toast and records stats: source 0 sends a stats map with the item id and
     * target, and source 2 sends a label such as "share_7_3_success_Qzone_photo" built from the
     * fields fillShareFields set. Failure and cancel only show toasts, and an error shows the text
     * it receives.
     */
    private ShareCallback shareCallback = new ShareCallback(){
        @SuppressWarnings("deprecation")
        @Override
        public void onSuccess() {
            showToast(R.string.share_success);
            if (fromType == 0) {
                // 用于dressing的分享统计
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "share");
                param.put("typeId", "dressing_camera");
                param.put("subTypeId", "theme");
                param.put("itemId", menuDetail.itemId);
                param.put("target", shareTarget);
                param.put("from", "dressing");
                StatsRecorder.recordStatsMap(getContext(), param);
            } else if (fromType == 2) {
                // 官方统计信息
                StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.itemId
                                + "",
                        "share" + "_" + menuDetail.menuId + "_" + menuDetail.itemId + "_success" + "_"
                                + menuDetail.mShareType + "_" + menuDetail.mPhotoType, menuDetail.actionFrom);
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
        public void onError(String banner) {
            showToast(banner);
        }

    };

    /**
     * 保存视频和图片
     */
    public void saveMedia() {
        if (fromType == 1) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("action", "save");
            param.put("typeId", "dressing_m_camera");
            param.put("subTypeId", "sticker");
            param.put("itemId", stickerId);
            param.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), param);
        } else if (fromType == 0) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("action", "save");
            param.put("typeId", "dressing_camera");
            param.put("subTypeId", "theme");
            param.put("itemId", menuDetail.itemId);
            param.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), param);
        }
        if (mediaType == 2) {
            try {
                File file = getShareFile(false);
                String filePath = file == null ? "" : file
                        .getAbsolutePath();
                Bitmap bitmap = ImageUtils.decodeThumbnail(filePath);
                boolean isSave = ImageUtils.saveBitmapToGallery(this, bitmap);

                if (isSave) {
                    DialogUtils.showToast("已保存到相册");
                    if (fromType == 1) {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_save", "photo");
                    } else if (fromType == 0) {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_save", "photo");
                    } else {
                        // 官方统计信息
                        StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "",
                                menuDetail.itemId, "save" + "_" + menuDetail.menuId + "_" + menuDetail.itemId
                                        + "_success" + "_" + null + "_" + "photo", ActionFrom.Dressing);
                    }
                } else {
                    DialogUtils.showToast("保存失败,请重试");
                }
                ImageUtils.recycleBitmapLegacy(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File file = new File(mediaUrl);
            String path = ImageUtils.getDirFilePath("hers/ar_video_save",
                    file.getName());
            try {
                File destFile = new File(path);
                // A destination that already exists with nonzero length is not copied again, so a
                // second save only shows the toast with the path; a newly copied file is passed to
                // the media scan.
                if (!(destFile.exists() && destFile.length() != 0)) {
                    // 更新文件内容
                    FileUtils.copyFile(file, destFile);
                    KeyboardUtils.scanMediaFile(path);
                }
                DialogUtils.showToast("视频已保存到:" + path);

                if (fromType == 1) {
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_m_camera_save", "video");
                } else if (fromType == 0) {
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "dressing_camera_save", "video");
                } else {
                    // 官方统计信息
                    StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, menuDetail.typeId + "",
                            menuDetail.itemId, "save" + "_" + menuDetail.menuId + "_" + menuDetail.itemId
                                    + "_success" + "_" + null + "_" + "video", ActionFrom.Dressing);
                }
            } catch (IOException e) {
                e.printStackTrace();
                DialogUtils.showToast("保存失败,请重试!");
            }
        }
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    public SnsPostEntity getPost() {
        List<String> imgUrls = new ArrayList<String>();
        if (!previewLayout.isVideoResult()) {
            imgUrls.add(previewLayout.getLocalResultImgData());
        }
        String content = "" + SnsPostEntity.buildImgTags(imgUrls);
        SnsPostEntity post = new SnsPostEntity(content, "", imgUrls);
        post.voteOptions = null;
        post.recordInfo = null;
        if (previewLayout.isVideoResult()) {
            post.videoEntity = previewLayout.getLocalResultVideoData();
        }

        post.params.put("groupId", gameInfo != null ? String.valueOf(gameInfo.id) : "0");
        post.params.put("request_from", request_from);
        post.params.put("request_sessionData", "" + request_sessionData);
        if (previewLayout.isVideoResult()) {
            post.media = SnsPostEntity.GAME_MEDIATYPE_VIDEO;
        } else {
            post.media = SnsPostEntity.GAME_MEDIATYPE_IMG;
        }

        uploadingFragment.setPostEntity(post);
        return post;
    }

    @Override
    public void onActionWithText(int code, String msg) {
        switch (code) {
            case 6:
                // 需要登录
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

    @Override
    public void onActionClicked(int action) {
        uploadingFragment.refreshVisibility();
        switch (action) {
            case 0:
                // The counter always starts at 1; with one image in the post the arguments are 1
                // and 1.
                String uploadTip = String.format(getString(R.string.post_img_curr_upload), 1, uploadingFragment.getPostEntity().imagePaths.size());
                uploadingFragment.setImage(uploadTip);
                break;
            case 1:
                uploadingFragment.setImage(getString(R.string.post_uploading_audio));
                break;
            case 2:
                uploadingFragment.setImage(getString(R.string.post_uploading_video));
                break;

            default:
                break;
        }
    }

    @Override
    public void onActionCancelled(int action) {

    }

    @Override
    public void onActionValueChanged(int action, float uploadProgress, String mi) {
        uploadingFragment.setProgress(uploadProgress);
        uploadingFragment.setImage(mi);
    }

    @Override
    public void onActionCountChanged(int action, int resultCode, String msg) {
        switch (action) {
            case 2: {
                switch (resultCode) {
                    case 16:
                        // 上传完成
                        uploadingFragment.setRootVisibility(View.GONE);
                        if (presenter.isResending()) {
                            // 检测用户是否能够分享
                            share();
                        }
                        break;
                    case 15:
                        // 发布失败.
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(msg);
                        break;
                    default:
                        break;
                }
            }
            break;
            case 0: {
                switch (resultCode) {
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    case 15:
                        // 发布失败.
                        DialogUtils.showToast(msg);
                        break;
                    default:
                        break;
                }
            }
            break;
            case 1: {
                switch (resultCode) {
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    case 15:
                        // 发布失败.
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(TextUtils.isEmpty(msg) ? getString(R.string.record_upload_fail) : msg);
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public void onActionWithPost(int resultCode, String info, SnsPostEntity postEntity,
                  JSONObject data) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        isSubmitting = false;
        switch (resultCode) {
            case 1:
            case 18: {
                ToastUtils.showErrorToast(this, info);
            }
            break;
            case 0: {
                try {
                    hasJoinedContest = true;
                    ToastUtils.showToast(this, "参赛成功");
                    long id = data.getLong("id");
                    gameInfo.setPostId(id);
                    if (!isFinishing()) {
                        new MagicGroupDialog(this, gameInfo).show();
                    }
                } catch (Exception e) {
                    // 解析失败
                    finish();
                    e.printStackTrace();
                }

            }
            break;
            case 4: {
                // 网络异常
                onNetErrorPrompt();

            }
            break;
            case 5: {
                // 未知错误
                showToast(R.string.common_alert_unknownerror);

            }
            break;
            case 3: {
                uploadingFragment.setRootVisibility(View.GONE);
                showToast("已取消上传");
            }
            break;
            case 17: {

                hasJoinedContest = true;
                ToastUtils.showToast(this, "参赛成功，视频转码需要时间");
                if (!isFinishing()) {
                    new MagicGroupDialog(this, gameInfo, true).show();
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void refreshPost() {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ActivityUtils.showLoadingDialog(this);
        }

    }

    @Override
    public void showGoldenEgg(GoldenEgg goldenEgg) {
    }

    @Override
    public TextEditor getTextEditor() {
        return null;
    }

    @Override
    public int getPostType() {
        return 5;
    }
}
