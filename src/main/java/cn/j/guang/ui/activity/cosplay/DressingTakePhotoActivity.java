/*
 * Runs a multi-step face-swap photo flow, from loading one dressing item and its images to a
 * saved, shared or uploaded composite. The presenter loads a TakephotoEntity. Its portrait, model
 * image and per-frame background images are then downloaded, and once all three arrive
 * `tryStartCompose` shows the first background frame. For each frame the user picks a photo
 * (camera or album), positions it over the frame, and a worker thread overlays it onto the
 * previous result and saves it to `pathList`. After the last frame the native library builds the
 * final image from the collected face points, and save, share and upload go through the filter
 * fragment's handlers. Screen changes are driven by `setStep` (0 chooser, 1 camera, 2 adjust, 3
 * result) together with `currentIndex`, `inResultFlow` and `lastStep`, which the animations and
 * `stepHandler` read and change.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.app.camera.CameraUtils;
import cn.j.guang.app.camera.MySurfaceView;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.fragment.post.LvJingFragment;
import cn.j.guang.ui.view.image.TouchImageView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.CommonStatsEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.HuodongEntity;
import cn.j.hers.business.model.cos.HuodongResultEntity;
import cn.j.hers.business.model.cosplay.TakephotoEntity;
import cn.j.hers.business.model.cosplay.TakephotoModelBgEntity;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.dressing.DressingPresenter;
import cn.j.hers.business.presenter.cosplay.view.HuodongView;
import cn.j.hers.business.presenter.cosplay.view.TakephotoView;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.share.ShareHelper.SharePlatform;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;

import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener, as the TouchImageView's touch callback and as the view for both
 * the take-photo presenter and the activity-upload presenter, so most UI and network events land
 * in this one class.
 */
public class DressingTakePhotoActivity extends BaseFooterActivity implements View.OnClickListener, TouchImageView.TouchCallback, TakephotoView, HuodongView {

    private RelativeLayout showTipLayout = null;
    private RelativeLayout adjustTipLayout;
    private RelativeLayout bottomBgLayout;
    private LinearLayout loadingLayout;
    private RelativeLayout resultActionBar;
    private RelativeLayout chooseLayout;
    private RelativeLayout uploadAllLayout;
    /**
     * Which camera is open or requested: -1 means none chosen yet, 1 the front camera and 2 the
     * back camera. `openCamera` rewrites it and `onPhotoBytes` uses it to decide rotation and
     * mirroring.
     */
    private int cameraType = -1;
    private LinearLayout chooseTakeLayout;
    private LinearLayout chooseAlbumLayout;
    private ImageView chooseBackButton;
    private ImageView chooseBgImage;
    private RelativeLayout addHuodongLayout;
    private NumberProgressBar uploadProgressBar;
    private Button failCancelButton;
    private Button failRetryButton;
    private Button uploadCancelButton;
    private LinearLayout uploadFailLayout;
    private LinearLayout uploadingLayout;
    private TextView huodongTitleText;
    private TextView huodongDescText;
    private ImageView adjustFinishButton;
    private SimpleDraweeView bgImageView;
    private TouchImageView touchImageView;
    private ImageView touchAnimImageView;
    private SimpleDraweeView resultImageView;
    private RelativeLayout frameLayout;
    /**
     * Read from the "dressing_id" intent extra and passed to the presenter to load the item; it
     * stays 0 when the extra is absent.
     */
    private long dressingId = 0L;
    private FrameLayout previewContainer;
    /**
     * 每张背景对应的双眼与嘴巴坐标，每组6个值
     */
    private int[] facePoints;
    private TextView loadingPercentText;
    private CommonStatsEntity shareStats;
    /**
     * Share outcome recorded by the share callbacks: 1 success, -1 failure or cancel, 0 nothing
     * pending. `onResume` reports it once and resets it to 0.
     */
    private int shareResult;
    RelativeLayout adjustLayout;
    RelativeLayout allTakeLayout;
    RelativeLayout failReloadLayout;
    ImageView backButton;
    LvJingFragment lvJingFragment;
    /**
     * 系统摄像头
     */
    private Camera camera = null;
    /**
     * 相机预览控件
     */
    private MySurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private MySurfaceView previewSurfaceView = null;
    /**
     * 人脸检测与合成的本地库
     */
    private Myjni jni = new Myjni();
    private String unusedPath = null;
    private Gson gson = new Gson();
    private TakephotoEntity takephotoEntity = null;
    /**
     * 换脸背景信息
     */
    private TakephotoModelBgEntity bgModel = null;
    /**
     * 原图文件路径
     */
    private String portraitPath = null;

    /**
     * 模型图片路径
     */
    private String bgPath = null;
    /**
     * 每一步合成结果的文件路径
     */
    private String composedPath = null;
    /**
     * 合成结果文件路径
     */
    private String resultPath = null;
    /**
     * 闪光灯状态文字
     */
    private TextView flashLabel = null;
    /**
     * loading文字
     */
    private TextView loadingText = null;
    /**
     * 查看详情按钮
     */
    private TextView lookDetailText = null;
    /**
     * 新手指南
     */
    private TextView noviceGuideText = null;
    private TextView hintText = null;
    /**
     * tip总布局
     */
    private RelativeLayout tipLayout = null;
    private RadioButton tipCheckBox = null;
    /**
     * 拍照按钮
     */
    private ImageView takeButton = null;
    /**
     * 预览结果返回按钮
     */
    private ImageView backResultButton = null;
    /**
     * 预览结果完成按钮
     */
    private ImageView finishButton = null;
    /**
     * 音效开.关按钮
     */
    private ImageView audioSwitchButton = null;
    /**
     * 闪光灯总布局
     */
    private LinearLayout flashLayout = null;
    /**
     * 切换摄像头按钮
     */
    private ImageView changeCameraButton = null;
    /**
     * 示例图
     */
    private ImageView demoImageView = null;
    /**
     * 拍照返回按钮
     */
    private ImageView takeBackButton = null;

    /**
     * 主要View
     */
    private RelativeLayout mainLayout = null;
    /**
     * 加载Loading页面
     */
    private RelativeLayout commonLoadingLayout = null;
    /**
     * 动画图片
     */
    private SimpleDraweeView animImageView = null;
    /**
     * 底部拍照按钮布局
     */
    private RelativeLayout bottomTakeLayout = null;
    /**
     * 底部保存分享布局
     */
    private RelativeLayout bottomShareLayout = null;
    /**
     * 预览结果页面
     */
    private RelativeLayout resultLayout = null;
    /**
     * 分享按钮
     */
    private ImageView shareButton = null;
    /**
     * 保存至本地按钮
     */
    private ImageView saveButton = null;
    /**
     * 结果动画
     */
    private ImageView resultAnimImageView = null;
    /**
     * 加载失败
     */
    private RelativeLayout failLayout = null;

    /**
     * 音效播放器
     */
    private SoundPool soundPool = null;
    /**
     * 音效ID
     */
    private HashMap<Integer, Integer> soundIds = null;
    private RelativeLayout actionBarLayout = null;

    /**
     * 合成下一步按钮
     */
    private ImageView adjustHalfButton = null;
    /**
     * loading提示文字
     */
    private TextView loadingTipText = null;
    /**
     * 动画Drawable
     */
    private AnimationDrawable resultAnimDrawable = null;

    private ShareInfoEntity shareInfo = null;

    private String resultFilePath = null;

    private ActionFrom mActionFrom = ActionFrom.Dressing;

    /**
     * True only while step 3 shows the result of the last background frame. `setStep` clears it on
     * every call, and the back-navigation and big-animation-end logic read it to tell the final
     * result apart from intermediate ones.
     */
    private boolean lastStep = false;

    private DressingPresenter presenter = new DressingPresenter();

    /**
     * Extra height in layout units that `showTakephoto` adds up and `saveCompositeResult` passes
     * to the filter fragment: 80 base, plus 60 when an activity panel is shown, plus 40 when the
     * detail link is shown.
     */
    private int uiHeightSum = 0;
    private List<TakephotoModelBgEntity> modelBgList = null;
    /**
     * Number of background frames in the first model; it sizes `facePoints` and tells when all
     * frame images have downloaded and when the last frame is reached.
     */
    private int bgCount = 0;

    /**
     * Counts completed frame-image downloads. `loadDressingData` resets it so a reload starts
     * again from zero.
     */
    private int downloadedCount = 0;

    /**
     * Index of the background frame being worked on, into `modelBgList`, `facePoints` (times 6)
     * and `pathList`.
     */
    private int currentIndex = 0;
    private HuodongEntity huodongEntity = null;

    /**
     * Plays the shutter sound (sound id 1) when the "audioswitch" preference, on by default, is
     * on.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            // Read on every shot, so toggling the audio button takes effect on the next photo
            // without restarting the camera.
            boolean isOpen = PrefUtils.getBoolean("audioswitch", true);
            if (isOpen) {
                soundPool.play(soundIds.get(1), 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }
    };

    /**
     * Display rotations for the front and back sensors, filled by `openCamera` while it scans the
     * cameras. Both `startPreview` and `onPhotoBytes` need them, so a camera must have been opened
     * before a photo is processed.
     */
    private int frontAngle = 0;
    private int backAngle = 0;

    /**
     * Receives the filter entity list from `lvJingFragment.loadEntities`. It watermarks the first
     * entity's filtered image, saves it to the gallery and reports which filter was used.
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> entities = (ArrayList<LvjingImageEntity>) msg.obj;
            // An empty or missing list means nothing was rendered, so the handler does nothing and
            // shows no toast.
            if (entities == null || entities.size() == 0) {
                return;
            }
            LvjingImageEntity entity = entities.get(0);
            try {
                Bitmap finalB = ImageUtils.createLogoWatermarkedBitmap(entity.lvjing_img_path);
                if (ImageUtils.saveBitmapToGallery(DressingTakePhotoActivity.this, finalB)) {
                    DialogUtils.showToast("已保存到相册");
                } else {
                    DialogUtils.showToast("保存失败,请重试");
                }
                // The watermarked bitmap is only needed for the gallery write, so it is recycled
                // right after, whether or not saving worked.
                ImageUtils.recycleBitmapLegacy(finalB);

                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("type", "dressing");
                // An empty filter id is reported as "YT", the same id `saveCompositeResult` gives
                // the unfiltered result entity, so stats treat both as the plain composite.
                if (TextUtils.isEmpty(entities.get(0).id)) {
                    eventParams.put("lvjingid", "YT");
                } else {
                    eventParams.put("lvjingid", entities.get(0).id);
                }
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", eventParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the filter entity list, writes a copy of the first filtered image with logo and QR
     * watermark into `resultFilePath`, and opens the share menu whose channel clicks come back to
     * `onClick`.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> entities = (ArrayList<LvjingImageEntity>) msg.obj;
            if (entities == null || entities.size() == 0) {
                return;
            }
            LvjingImageEntity entity = entities.get(0);
            try {
                // `resultFilePath` must be set here before any share channel is chosen, because
                // each channel case in `onClick` builds a File from it.
                resultFilePath = ImageUtils.addLogoAndQrWatermark(entity.lvjing_img_path);
                // On API 10 and lower the preview children are taken out of the container while
                // the menu is shown and then re-added. The add order sets the stacking, with later
                // views drawn on top, so the surface stays lowest and the demo image highest.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    previewContainer.removeAllViews();
                    DialogUtils.showShareMenu(DressingTakePhotoActivity.this, DressingTakePhotoActivity.this);
                    previewContainer.addView(surfaceView);
                    previewContainer.addView(touchImageView);
                    previewContainer.addView(touchAnimImageView);
                    previewContainer.addView(chooseBgImage);
                    previewContainer.addView(bgImageView);
                    previewContainer.addView(demoImageView);
                } else {
                    DialogUtils.showShareMenu(DressingTakePhotoActivity.this, DressingTakePhotoActivity.this);
                }

                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("type", "dressing");
                if (TextUtils.isEmpty(entities.get(0).id)) {
                    eventParams.put("lvjingid", "YT");
                } else {
                    eventParams.put("lvjingid", entities.get(0).id);
                }
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", eventParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the filter entity list, writes the first image with logo to a file, stores that
     * path in `huodongEntity.Filedata` and starts the upload. The result arrives in
     * `showProgress`, `showHuodongResult` or `showUploadFailed`.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> entities = (ArrayList<LvjingImageEntity>) msg.obj;
            if (entities == null || entities.size() == 0) {
                return;
            }
            LvjingImageEntity entity = entities.get(0);
            try {
                resultFilePath = ImageUtils.processPhotoWithLogoAndSave(entity.lvjing_img_path);
                huodongEntity.Filedata = resultFilePath;
                presenter.uploadImage(DressingTakePhotoActivity.this, DressingTakePhotoActivity.this, huodongEntity);

                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("type", "dressing");
                if (TextUtils.isEmpty(entities.get(0).id)) {
                    eventParams.put("lvjingid", "YT");
                } else {
                    eventParams.put("lvjingid", entities.get(0).id);
                }
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", eventParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    String pickPath = null;
    /**
     * True while moving forward through frames, false while the user is backing out of a result.
     * `showResultPreview`, `showResultFrame`, `stepHandler` and `setStep` pick different
     * `pathList` entries based on it, and `onAnimImageLoaded` sets it back to true.
     */
    private boolean inResultFlow = true;

    /**
     * "photo" when the user chose the camera and "file" when the user chose the album; appended to
     * most stats labels.
     */
    private String photoSource = null;

    /**
     * Tells `onAnimImageLoaded` which animation to run once `animImageView` has loaded: true for
     * the zoom-in set (`loadImage`), false for the zoom-out set (`loadImageSmall`).
     */
    private boolean bigAnimDirection = true;

    private String shareChannel = "";

    /**
     * Attached to `animImageView` on each load. The animation starts only after Fresco has set the
     * final image, so the zoom never runs on an empty view.
     */
    BaseControllerListener frescoListener = new BaseControllerListener() {

        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            onAnimImageLoaded();
        }
    };

    /**
     * Each share outcome shows a toast and records it. Cancel and error count as failure, so
     * `shareResult` becomes -1 for them too.
     */
    private ShareCallback shareCallback = new ShareCallback() {
        @Override
        public void onSuccess() {
            showToast(R.string.share_success);
            reportShareSuccess();
        }

        @Override
        public void onFailure() {
            showToast(R.string.share_faild);
            reportShareFailure();
        }

        @Override
        public void onCancel() {
            showToast(R.string.share_cancel);
            reportShareFailure();
        }

        @Override
        public void onError(String errorMsg) {
            showToast(errorMsg);
            reportShareFailure();
        }
    };
    /**
     * Swaps between front (1) and back (2) by releasing the current camera and opening the other
     * type. If `cameraType` is still -1 nothing is opened and the surface view gets a null camera.
     */
    private void switchCamera() throws IOException {
        releaseCamera();
        if (cameraType == 1) {
            camera = openCamera(2);
        } else if (cameraType == 2) {
            camera = openCamera(1);
        }
        surfaceView.changeCamera(camera);
    }

    /**
     * Clears memory caches and pauses the shared download manager before loading; `onDestroy`
     * restores that manager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.reset();
        DownLoadManager.getInstance().stopDownLoad();
        setSwipeBackEnable(false);
        ImageLoader.clearMemoryCache();
        dressingId = getIntent().getLongExtra("dressing_id", 0L);
        setContentView(R.layout.activity_takephoto);

        // Data loading waits for the camera permission grant, so without it the screen stays on
        // its initial layout.
        PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, true, new PermissionUtils.PermissionCallback() {

                    @Override
                    public void onGranted() {
                        loadDressingData();
                    }
                }
        );
    }

    /**
     * Sends the share stats that the callbacks recorded while the share app was in front, then
     * restarts the camera preview if the user was on the camera step, because `onPause` released
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug("onResume", shareResult + "");
        // Both `shareInfo` (set when Share is tapped) and a nonzero `shareResult` are needed;
        // clearing both afterwards makes each share report once.
        if (shareInfo != null) {
            if (shareResult != 0) {
                switch (shareResult) {
                    case 1:
                        StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "share_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_success_" + shareChannel + "_" + photoSource, mActionFrom);
                        break;
                    case -1:
                        StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "share_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_fail_" + shareChannel + "_" + photoSource, mActionFrom);
                        break;

                    default:
                        break;
                }
                shareInfo = null;
                shareResult = 0;
            }
        }

        // Step 1 is the camera step; the other steps show still images and need no open camera.
        if (currentStep == 1) {
            startPreview();
        }

    }

    /**
     * Also re-enables the shutter button, which is disabled while `takePicture` is pending, so
     * leaving the camera step never leaves it stuck. Errors during teardown are swallowed; the
     * camera is only set to null if no exception occurs before that assignment.
     */
    public void releaseCamera() {
        takeButton.setEnabled(true);
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                surfaceView.getHolder().removeCallback(surfaceView);
                camera.stopPreview();
                camera.release();
                camera = null;
                surfaceView.changeCamera(camera);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reopens the camera of the current type and gives the surface view the rotation matching the
     * sensor actually opened. When `cameraType` is -1, `openCamera` picks a type and sets
     * `cameraType` first, so the angle check here sees the chosen type.
     */
    public void startPreview() {
        camera = openCamera(cameraType);
        if (cameraType == 1) {
            surfaceView.changeCamera(camera, frontAngle);
        } else {
            surfaceView.changeCamera(camera, backAngle);
        }
    }

    /**
     * 打开指定类型的摄像头
     *
     * @param type
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public Camera openCamera(int type) {
        // Scans every camera, keeping the last front and last back id and their rotation angles,
        // then opens the requested type. Type -1 prefers front, then back. Returns null if no
        // matching camera exists or opening fails, and in the failure case shows the permission
        // dialog.
        Camera temp = null;
        int num = -1;
        int front = -1;
        int backid = -1;
        try {
            num = Camera.getNumberOfCameras();// 通过这个方法获取可用摄像头的个数,但是这个方法是2.3添加的
            Camera.CameraInfo info = new Camera.CameraInfo();// 创建CameraInfo,使用getCameraInfo获取摄像头信息
            // The angles are computed for every camera on each open, not only the one requested,
            // so `switchCamera` and `onPhotoBytes` always have both values.
            for (int i = 0; i < num; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    front = i;// 如果是前置摄像头，则将其对应的Id赋值给front
                    frontAngle = CameraUtils.calculateRotation(1, this, info);

                    Logger.logDebug("-------------angel front ", frontAngle + "");
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backid = i;// 如果是后置摄像头，则则其对应的Id赋值给backid
                    backAngle = CameraUtils.calculateRotation(0, this, info);
                    Logger.logDebug("-------------angel back ", backAngle + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing front camera silently becomes a request for the back one, after a toast.
        if (type == 1 && front == -1) {
            DialogUtils.showToast("未检测到前置摄像头...");
            type = 2;
        }
        // Automatic choice: front is tried first. The flash controls are hidden for it because
        // `onClick` refuses flash on the front camera anyway.
        if (type == -1) {
            if (front != -1) {
                cameraType = 1;
                flashLabel.setText("OFF");
                flashLayout.setVisibility(View.GONE);
                try {
                    temp = Camera.open(front);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);

                }

                return temp;
            } else if (backid != -1) {
                cameraType = 2;
                flashLayout.setVisibility(View.VISIBLE);

                try {
                    temp = Camera.open(backid);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);
                }

                return temp;
            } else {
                DialogUtils.showToast("您的手机真的有摄像头吗？");
                return null;
            }

        }
        // Explicit requests also push the angle into the surface view right away; `startPreview`
        // then passes it again with the camera.
        if ((type == 1) && (front != -1)) {
            cameraType = 1;
            flashLabel.setText("OFF");
            flashLayout.setVisibility(View.GONE);
            try {
                temp = Camera.open(front);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showCameraPermissionDialog(this);
            }
            // `surfaceView` is null only before `initWidget` has run.
            if (surfaceView != null) {
                surfaceView.setAngel(frontAngle);
            }
            return temp;
        } else if ((type == 2) && (backid != -1)) {
            cameraType = 2;
            flashLayout.setVisibility(View.VISIBLE);

            try {
                temp = Camera.open(backid);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showCameraPermissionDialog(this);
            }
            if (surfaceView != null) {
                surfaceView.setAngel(backAngle);
            }
            return temp;
        } else {
            return null;
        }
    }

    /**
     * Hides both tip overlays and unchecks the tip toggle. Many actions call it first so an open
     * tip never covers the next screen.
     */
    public void hideTips() {
        tipLayout.setVisibility(View.GONE);
        adjustTipLayout.setVisibility(View.GONE);
        tipCheckBox.setChecked(false);
    }


    /**
     * Binds the views used across all four steps, sets up the result frame animation and sound
     * pool, and wires the click listeners that `initListener` does not cover.
     */
    @Override
    protected void initWidget() {
        lvJingFragment = (LvJingFragment) getSupportFragmentManager().findFragmentById(R.id.lvjing_fragment);
        loadingPercentText = (TextView) findViewById(R.id.hechengprogressbar);
        loadingLayout = (LinearLayout) findViewById(R.id.hechengloading);
        loadingText = (TextView) findViewById(R.id.loading_progress_txt);

        loadingText.setText("努力加载中...");
        commonLoadingLayout = (RelativeLayout) findViewById(R.id.layout_common_loaing);
        failLayout = (RelativeLayout) findViewById(R.id.layout_fail);

        failReloadLayout = (RelativeLayout) findViewById(R.id.layout_fail_reload);
        failReloadLayout.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.btn_loadfail_actionbar_back);
        backButton.setOnClickListener(this);
        mainLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_mainui);
        previewContainer = (FrameLayout) mainLayout.findViewById(R.id.layout_camera_preview);
        mainLayout.setVisibility(View.GONE);
        surfaceView = (MySurfaceView) findViewById(R.id.surfaceview);
        allTakeLayout = (RelativeLayout) findViewById(R.id.layout_all_take);
        tipLayout = (RelativeLayout) findViewById(R.id.layout_take_tip_all);
        tipLayout.setOnClickListener(this);
        tipCheckBox = (RadioButton) findViewById(R.id.rap_takephoto_showtip);
        flashLabel = (TextView) findViewById(R.id.camera_falsh_text);
        takeButton = (ImageView) findViewById(R.id.camera_take);
        audioSwitchButton = (ImageView) findViewById(R.id.audio_switch);
        updateAudioIcon();
        demoImageView = (ImageView) findViewById(R.id.img_demo);
        flashLayout = (LinearLayout) findViewById(R.id.camera_flash);
        takeBackButton = (ImageView) findViewById(R.id.btn_take_actionbar_back);
        changeCameraButton = (ImageView) findViewById(R.id.camera_change);
        bgImageView = (SimpleDraweeView) findViewById(R.id.img_backgroud);

        showTipLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_showtip);
        bottomBgLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_bottom_bg);
        actionBarLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_actiobar);
        noviceGuideText = (TextView) findViewById(R.id.btn_takephoto_xinshouzhinan);
        noviceGuideText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        adjustLayout = (RelativeLayout) findViewById(R.id.layout_all_adjust);
        frameLayout = (RelativeLayout) findViewById(R.id.kuang);

        adjustTipLayout = (RelativeLayout) findViewById(R.id.layout_shuangzhicaozuotishi);
        adjustTipLayout.setOnClickListener(this);

        touchImageView = (TouchImageView) findViewById(R.id.touchimgview);
        touchAnimImageView = (ImageView) findViewById(R.id.touchimgview_anim);
        ImageView backToTakePhotoButton = (ImageView) findViewById(R.id.abulm_back_to_takephoto);
        backToTakePhotoButton.setOnClickListener(this);
        adjustFinishButton = (ImageView) findViewById(R.id.camera_adjust_hecheng_finish);
        adjustHalfButton = (ImageView) findViewById(R.id.camera_adjust_hecheng_half);
        adjustFinishButton.setOnClickListener(this);
        adjustHalfButton.setOnClickListener(this);

        RelativeLayout adjustTipsCheckBoxLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_adjust_showtip);
        adjustTipsCheckBoxLayout.setOnClickListener(this);

        chooseLayout = (RelativeLayout) findViewById(R.id.layout_choose_all);
        chooseTakeLayout = (LinearLayout) findViewById(R.id.btn_choose_take);
        chooseAlbumLayout = (LinearLayout) findViewById(R.id.btn_choose_ablumb);
        chooseBackButton = (ImageView) findViewById(R.id.btn_choose_actionbar_back);
        chooseBgImage = (ImageView) findViewById(R.id.img_choose_bg_white);
        chooseTakeLayout.setOnClickListener(this);
        chooseAlbumLayout.setOnClickListener(this);
        chooseBackButton.setOnClickListener(this);
        chooseBgImage.setOnClickListener(this);

        resultLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_mainui_result);
        resultActionBar = (RelativeLayout) findViewById(R.id.showresult_actionbar);
        resultImageView = (SimpleDraweeView) findViewById(R.id.img_result);
        resultAnimImageView = (ImageView) findViewById(R.id.img_result_anim);
        backResultButton = (ImageView) findViewById(R.id.camera_back_result);
        bottomTakeLayout = (RelativeLayout) findViewById(R.id.layout_bottom_takephoto);
        bottomShareLayout = (RelativeLayout) findViewById(R.id.layout_bottom_share);
        shareButton = (ImageView) findViewById(R.id.camera_share_share);
        saveButton = (ImageView) findViewById(R.id.camera_share_save);
        lookDetailText = (TextView) findViewById(R.id.tv_takephoto_lookdetail);
        finishButton = (ImageView) findViewById(R.id.tv_takephoto_finish);
        animImageView = (SimpleDraweeView) findViewById(R.id.img_anim);

        // The frame animation is the background of `resultAnimImageView`, and `stepHandler`
        // messages 1 and 2 start and stop it.
        resultAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_takephoto);
        resultAnimImageView.setBackgroundDrawable(resultAnimDrawable);

        // One stream at a time, on the system stream. Sound id 1 is the shutter and id 2 the
        // result animation; `shutterCallback` and `stepHandler` look them up by these keys.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 3);
        soundIds = new HashMap<>();
        soundIds.put(1, soundPool.load(this, R.raw.sound_takephoto, 1));
        soundIds.put(2, soundPool.load(this, R.raw.sound_takephoto_anim, 1));

        uploadingLayout = (LinearLayout) findViewById(R.id.layout_addhuodong_uploadimg_uploading);
        uploadFailLayout = (LinearLayout) findViewById(R.id.layout_addhuodong_uploadimg_fail);
        huodongTitleText = (TextView) findViewById(R.id.tv_huodong_title);
        failCancelButton = (Button) findViewById(R.id.btn_shiyihuodong_fail_quxiao);
        uploadCancelButton = (Button) findViewById(R.id.btn_shiyihuodong_quxiaoupload);
        failRetryButton = (Button) findViewById(R.id.btn_shiyihuodong_fail_tryagain);
        uploadCancelButton.setOnClickListener(this);
        failRetryButton.setOnClickListener(this);
        failCancelButton.setOnClickListener(this);
        huodongDescText = (TextView) findViewById(R.id.tv_huodong_description);
        addHuodongLayout = (RelativeLayout) findViewById(R.id.layout_addhuodong);
        uploadAllLayout = (RelativeLayout) findViewById(R.id.layout_upload_all);
        uploadProgressBar = (NumberProgressBar) findViewById(R.id.uploadbar);
        addHuodongLayout.setOnClickListener(this);

    }

    /**
     * Restores the download manager paused in `onCreate`, recycles every working bitmap and
     * deletes the "hers/takephoto" folder where composites and scaled photos were written.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoadManager.getInstance().recoverData();
        ImageUtils.recycleBitmapLegacy(portraitBitmap);
        ImageUtils.recycleBitmapLegacy(bgBitmap);
        ImageUtils.recycleBitmapLegacy(resultBitmap);
        ImageUtils.recycleBitmapLegacy(compositeBitmap);
        ImageUtils.recycleBitmapLegacy(pickedBitmap);
        ImageUtils.deleteFile("hers/takephoto");
    }

    /**
     * The camera is released on every pause so other apps can use it; `onResume` reopens it only
     * for step 1.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Handles clicks for every control of all steps, plus the share-menu items, which are given
     * this listener by `DialogUtils.showShareMenu`.
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A click on a view whose tag is a Dialog first cancels that dialog, then the click is
        // handled by id below.
        if (tag != null && tag instanceof Dialog) {
            ((Dialog) tag).cancel();
        }
        switch (view.getId()) {
            case R.id.btn_takephoto_xinshouzhinan:
                hideTips();
                MineNavigator.getInstance().openWebView(this, "新手指南", "http://www.app.example/jzt/clkd/paizhaojiqiao_");
                break;
            case R.id.layout_take_tip_all:
                hideTips();
                break;
            // Flips the stored preference; both the shutter sound and the result sound read it at
            // play time.
            case R.id.audio_switch:
                boolean isOpen = PrefUtils.getBoolean("audioswitch", true);
                PrefUtils.putBoolean("audioswitch", !isOpen);
                updateAudioIcon();
                break;

            case R.id.btn_loadfail_actionbar_back:
                finish();
                break;
            case R.id.layout_fail_reload:
                loadDressingData();
                break;
            case R.id.camera_change:
                hideTips();
                try {
                    switchCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Backing out of a result: `showResultPreview` loads the last composite with the
            // zoom-in direction, and `onAnimImageLoaded` then drops that composite from `pathList`
            // and, unless on the last frame, steps `currentIndex` back.
            case R.id.camera_back_result:
                inResultFlow = false;
                showResultPreview();
                ImageUtils.recycleBitmapLegacy(resultBitmap);
                break;
            case R.id.tv_takephoto_finish:
                finish();
                break;
            case R.id.camera_share_share:
                // A new `ShareInfoEntity` marks a share in progress for `onResume`; the real work
                // starts when the fragment hands the filtered entities to `shareHandler`.
                shareInfo = new ShareInfoEntity();

                lvJingFragment.loadEntities(shareHandler);
                break;
            case R.id.tv_takephoto_lookdetail:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DetailActivity.class);
                intent.putExtra("detail-action-from", mActionFrom.toString());
                intent.putExtra("detail-intent", takephotoEntity.itemId);
                startActivity(intent);
                break;
            case R.id.camera_adjust_hecheng_finish:
                // Disabled until the zoom-out animation ends (`smallAnimSet`), so one tap
                // composites the last frame only once.
                adjustFinishButton.setEnabled(false);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingPercentText.setText(getResources().getString(R.string.hechenging));
                }
                StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "deal_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_null_null_" + photoSource, mActionFrom);

                hideTips();
                // Captures the photo as positioned in the touch view; compositing runs on a new
                // thread because it decodes, scales and writes bitmaps.
                Bitmap finishBitmap = touchImageView.captureBitmap();
                if (finishBitmap != null) {
                    new Thread(new CompositeRunnable(finishBitmap, 0)).start();
                }

                break;
            case R.id.camera_adjust_hecheng_half:
                try {
                    // Ignores taps while a previous intermediate composite is still running;
                    // `smallAnimSet` re-enables the button when it ends.
                    if (!adjustHalfButton.isEnabled()) {
                        return;
                    }
                    adjustHalfButton.setEnabled(false);
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingPercentText.setText("");
                    }
                    hideTips();
                    Bitmap b = touchImageView.captureBitmap();
                    if (b != null) {
                        new Thread(new CompositeRunnable(b, 0)).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btn_take_actionbar_back:
                setStep(0);
                break;
            case R.id.abulm_back_to_takephoto:
                ImageUtils.recycleBitmapLegacy(pickedBitmap);
                setStep(0);
                break;
            case R.id.rap_takephoto_showtip:
                // The radio button and the tip bar both toggle the take-photo tips; the stats
                // event is sent only when the tips open.
                if (tipLayout.getVisibility() == View.VISIBLE) {
                    tipCheckBox.setChecked(false);
                    tipLayout.setVisibility(View.GONE);
                } else {
                    tipCheckBox.setChecked(true);
                    tipLayout.setVisibility(View.VISIBLE);
                    if (takephotoEntity != null) {
                        StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "tips_" + takephotoEntity.menuId + "_" + takephotoEntity.id, mActionFrom);
                    }
                }
                break;
            case R.id.layout_takephoto_showtip:
                if (tipLayout.getVisibility() == View.VISIBLE) {
                    tipCheckBox.setChecked(false);
                    tipLayout.setVisibility(View.GONE);
                } else {
                    tipCheckBox.setChecked(true);
                    StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "tips_" + takephotoEntity.menuId + "_" + takephotoEntity.id, mActionFrom);
                    tipLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.layout_takephoto_bottom_bg:
                hideTips();
                break;
            case R.id.layout_shuangzhicaozuotishi:
                hideTips();
                break;
            // Camera path: step 1 resets `cameraType` to -1 and opens the preferred camera.
            case R.id.btn_choose_take:
                photoSource = "photo";
                setStep(1);
                break;

            case R.id.btn_choose_ablumb:
                photoSource = "file";
                // Album path with a single selection; the result comes back in `onActivityResult`
                // with request code 3.
                Intent imageIntent = new Intent(this, SelectPhotoActivity.class);
                imageIntent.putExtra("issns", false);
                imageIntent.putExtra("maxCount", 1);
                startActivityForResult(imageIntent, 3);
                break;
            case R.id.btn_choose_actionbar_back:
                // On the first frame the chooser's back leaves the screen. On later frames it
                // sends message 0 with `inResultFlow` false, which shows the previous composite
                // and then steps back one frame.
                if (currentIndex == 0) {
                    finish();
                } else {
                    inResultFlow = false;
                    stepHandler.sendEmptyMessage(0);
                }

                break;

            case R.id.camera_share_save:
                StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "save_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_null_null_" + photoSource, mActionFrom);
                lvJingFragment.loadEntities(saveHandler);
                break;
            case R.id.camera_take:
                // Disabled so a second tap can't call `takePicture` while one is pending; it is
                // re-enabled on an exception here or by `releaseCamera` when step 2 begins.
                takeButton.setEnabled(false);
                hideTips();
                if (camera != null) {
                    try {
                        // The JPEG goes to `pictureCallback` and the shutter sound to
                        // `shutterCallback`; no raw callback is used.
                        camera.takePicture(shutterCallback, null, pictureCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "拍照失败,请重试", Toast.LENGTH_SHORT).show();
                        takeButton.setEnabled(true);
                    }
                    StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "photo_" + takephotoEntity.menuId + "_" + takephotoEntity.id, mActionFrom);
                }
                break;
            case R.id.camera_flash:
                hideTips();
                if (camera == null) {
                    return;
                }
                // Front camera (type 1) only shows a centered toast and leaves the parameters
                // unchanged.
                if (cameraType == 1) {
                    @SuppressWarnings("deprecation") Toast toast = Toast.makeText(getApplicationContext(), "前置摄像头不支持闪光灯", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    String nowmodl = parameters.getFlashMode();
                    Logger.logDebug("DressingTakePhotoActivity", nowmodl + "---now modl");
                    if (nowmodl != null) {
                        // Toggles between OFF and TORCH, so the light stays on during preview
                        // rather than firing once. If the camera reports no flash mode, the
                        // parameters are written back unchanged.
                        if (nowmodl.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            flashLabel.setText("ON");
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            flashLabel.setText("OFF");
                        }
                    }
                    Logger.logDebug("DressingTakePhotoActivity", parameters.getFlashMode() + "---change modl");
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_shiyihuodong_fail_quxiao:
                uploadAllLayout.setVisibility(View.GONE);
                uploadFailLayout.setVisibility(View.GONE);
                uploadingLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_shiyihuodong_quxiaoupload:
                // Cancels this activity's pending network requests, which stops the upload, then
                // resets the upload panel to its initial uploading state and hides it.
                ImageDownloader.getInstance().cancel(this);
                StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "upload_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_cancel_null_" + photoSource, mActionFrom);
                uploadFailLayout.setVisibility(View.GONE);
                uploadingLayout.setVisibility(View.VISIBLE);
                uploadAllLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_shiyihuodong_fail_tryagain:
                uploadFailLayout.setVisibility(View.GONE);
                uploadingLayout.setVisibility(View.VISIBLE);
                // Retry repeats the same path as the first upload: the fragment re-renders the
                // filtered image and `uploadHandler` uploads it again.
                lvJingFragment.loadEntities(uploadHandler);
                break;
            // Shows the upload overlay and starts the upload through the filter fragment; progress
            // and outcome come back through the HuodongView callbacks.
            case R.id.layout_addhuodong:
                uploadAllLayout.setVisibility(View.VISIBLE);
                StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "upload_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_click_null_" + photoSource, mActionFrom);
                lvJingFragment.loadEntities(uploadHandler);
                break;
            case R.id.layout_takephoto_adjust_showtip:
                if (adjustTipLayout.getVisibility() == View.VISIBLE) {
                    adjustTipLayout.setVisibility(View.GONE);
                } else {
                    StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "tips_" + takephotoEntity.menuId + "_" + takephotoEntity.id, mActionFrom);
                    adjustTipLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_backgroud:
                if (frameLayout.getVisibility() == View.GONE) {
                    hideTips();
                }

                break;
            // Each share item sets the channel label for stats, copies labels into the entity and
            // shares `resultFilePath` with a platform code: 1 Friend, 2 Circle, 3 QQ, 4 Qzone, 5
            // Weibo.
            case R.id.layout_dialog_qqfriend:
                shareChannel = "QQ";
                fillShareFields();
                share(3, new File(resultFilePath).getAbsolutePath());
                break;
            case R.id.layout_dialog_qqzone:
                shareChannel = "Qzone";
                fillShareFields();
                share(4, new File(resultFilePath).getAbsolutePath());
                break;
            case R.id.layout_dialog_sina:
                shareChannel = "Weibo";
                fillShareFields();
                // Only the Weibo channel sends a click stats event before sharing.
                StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "share_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_click_" + shareChannel + "_" + photoSource, mActionFrom);
                share(5, new File(resultFilePath).getAbsolutePath());
                break;
            case R.id.layout_dialog_wxcircle:
                shareChannel = "Circle";
                fillShareFields();
                share(2, new File(resultFilePath).getAbsolutePath());
                break;
            case R.id.layout_dialog_wxfriend:
                shareChannel = "Friend";
                fillShareFields();
                share(1, new File(resultFilePath).getAbsolutePath());
                break;
            default:
                break;
        }
    }

    /**
     * Must run before `share`, because `CommonStatsEntity.buildImgEntity` builds the stats from
     * `takephotoEntity` and these fields describe the channel and photo source.
     */
    public void fillShareFields() {
        takephotoEntity.mShareType = shareChannel;
        takephotoEntity.mPhotoType = photoSource;
        takephotoEntity.actionFrom = mActionFrom;
    }

    /**
     * The icon always mirrors the stored preference, whose default is on.
     */
    private void updateAudioIcon() {
        boolean isOpen = PrefUtils.getBoolean("audioswitch", true);
        if (isOpen) {
            audioSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_open));
        } else {
            audioSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_close));
        }
    }

    /**
     * Shows the whole-image view and loads the image that the zoom-in animation starts from. Going
     * forward on frame 0 this is the item's source image; on later frames it is the previous
     * composite, with the index clamped into `pathList`. Going back it is the last composite.
     */
    public void showResultPreview() {

        animImageView.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        if (inResultFlow) {
            if (currentIndex == 0) {
                loadImage(takephotoEntity.srcImgUrl, animImageView);
            } else {
                // For `currentIndex` 2 and a `pathList` of size 2 this picks index 1; an index
                // beyond the list is clamped to the last entry.
                int index = currentIndex - 1 >= 0 ? (currentIndex - 1) : 0;
                index = index >= pathList.size() ? pathList.size() - 1 : index;
                loadImage("file://" + pathList.get(index), animImageView);
            }
        } else {
            // When backing out, the last entry is the composite about to be removed in
            // `onAnimImageLoaded`.
            if (pathList != null && pathList.size() > 0) {
                int index = pathList.size() - 1 >= 0 ? pathList.size() - 1 : 0;
                loadImage("file://" + pathList.get(index), animImageView);
            }

        }
    }

    /**
     * Going forward, it loads the current frame's new composite with the zoom-out direction, which
     * leads to step 3 when the animation ends. Going back, it loads the previous composite with
     * the zoom-in direction. Exceptions, such as an index outside `pathList`, are caught and
     * logged.
     */
    public void showResultFrame() {
        try {
            if (inResultFlow) {
                loadImageSmall("file://" + pathList.get(currentIndex), animImageView);
            } else {
                Logger.logDebug("DressingTakePhotoActivity", "startanimSmall");
                if (pathList != null && pathList.size() > 0) {
                    // The previous composite is at `currentIndex` - 1, and any out-of-range value
                    // falls back to 0.
                    int tempIndex = currentIndex - 1;
                    tempIndex = tempIndex < pathList.size() && tempIndex >= 0 ? tempIndex : 0;
                    loadImage("file://" + pathList.get(tempIndex), animImageView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Clears the view to transparent and marks the zoom-in direction before binding, so
     * `onAnimImageLoaded` runs `bigAnimSet` once the image is set.
     */
    private void loadImage(String url, SimpleDraweeView imageView) {
        animImageView.setVisibility(View.VISIBLE);
        animImageView.setImageResource(R.color.transparent);
        bigAnimDirection = true;
        ImageLoader.bindController(url, imageView, frescoListener);
    }

    /**
     * Same as `loadImage` but marks the zoom-out direction, so `smallAnimSet` runs once the image
     * is set.
     */
    private void loadImageSmall(String url, SimpleDraweeView imageView) {
        animImageView.setVisibility(View.VISIBLE);
        animImageView.setImageResource(R.color.transparent);
        bigAnimDirection = false;
        ImageLoader.bindController(url, imageView, frescoListener);
    }

    /**
     * Runs when Fresco has the final image in `animImageView` and starts the animation chosen by
     * `bigAnimDirection`. The listener is removed afterwards so later loads into the same view
     * don't restart an animation unless they attach it again.
     */
    public void onAnimImageLoaded() {
        if (bigAnimDirection) {
            Logger.logDebug("anim view", "AnimImgBigListener");
            bigAnimSet.start();
            // When backing out of a result, the last composite is dropped once its image has been
            // shown, and normal forward flow resumes. A back from a later background's chooser also
            // steps back to the background before; the last result's back keeps its own background.
            if (!inResultFlow) {
                pathList.remove(pathList.size() - 1);
                inResultFlow = true;
                if (!lastStep) {
                    currentIndex--;
                    loadCurrentBg();
                }
            }
        } else {
            Logger.logDebug("anim view", "AnimImgSmallListener");
            animImageView.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            smallAnimSet.start();
        }
        // `loadImage` and `loadImageSmall` attach the listener again on each call, so removing it
        // here keeps each load to one animation.
        PipelineDraweeController controller = (PipelineDraweeController) animImageView.getController();
        if (controller != null) {
            Logger.logDebug("anim view", "remove listener");
            controller.removeControllerListener(frescoListener);
        }
    }


    @Override
    protected void initHeader() {
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void initListener() {
        tipCheckBox.setOnClickListener(this);
        takeButton.setOnClickListener(this);
        audioSwitchButton.setOnClickListener(this);
        flashLayout.setOnClickListener(this);
        changeCameraButton.setOnClickListener(this);
        takeBackButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backResultButton.setOnClickListener(this);
        lookDetailText.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        noviceGuideText.setOnClickListener(this);
        showTipLayout.setOnClickListener(this);
        bottomBgLayout.setOnClickListener(this);

    }

    /**
     * Shows the loading view and resets the three readiness flags and the download count before
     * requesting the item, so a reload after failure waits for all downloads again. With no
     * network it goes straight to the failure view.
     */
    public void loadDressingData() {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            Toast.makeText(JcnApplication.getAppContext(), getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show();
            showLoadFail();
            return;
        }

        mainLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        commonLoadingLayout.setVisibility(View.VISIBLE);

        // All three flags must turn true again through the download callbacks before
        // `tryStartCompose` proceeds.
        portraitLoaded = false;
        bgLoaded = false;
        modelsLoaded = false;
        downloadedCount = 0;
        presenter.loadDressingItem(this, this, dressingId);

    }

    /**
     * Stores the item, fills the activity panel and detail link, then starts three kinds of
     * download in parallel: the source image, the first model's image, and every background frame
     * of that model. Their callbacks meet in `tryStartCompose`.
     */
    @Override
    public void showTakephoto(TakephotoEntity entity) {
        if (entity != null) {
            takephotoEntity = entity;
            // For example, an item with an activity and `typeId` -1 ends with 80 + 60 + 40 = 180.
            uiHeightSum = 80;

            if (takephotoEntity != null) {
                huodongEntity = takephotoEntity.dressingActivity;
                if (huodongEntity != null) {
                    addHuodongLayout.setVisibility(View.VISIBLE);
                    uiHeightSum += 60;
                    huodongEntity.dre_id = takephotoEntity.id;
                    if (!TextUtils.isEmpty(huodongEntity.title)) {
                        huodongTitleText.setText(huodongEntity.title);
                    }
                    if (!TextUtils.isEmpty(huodongEntity.description)) {
                        // Descriptions come with the two characters backslash and n, which are
                        // turned into real line breaks.
                        String replace = huodongEntity.description.replace("\\n", "\n");
                        huodongDescText.setText(replace);
                    }
                } else {
                    addHuodongLayout.setVisibility(View.GONE);
                }

                if (takephotoEntity.typeId == -1) {
                    lookDetailText.setVisibility(View.VISIBLE);
                    uiHeightSum += 40;
                } else {
                    lookDetailText.setVisibility(View.GONE);
                }

                // The source image is needed by `layoutBackground` (demo crop and animation
                // height) and by the final native compose.
                ImageDownloader.getInstance().downloadFile(this, takephotoEntity.srcImgUrl, portraitDownloadCallback);
                if (takephotoEntity.modelList != null && takephotoEntity.modelList.size() > 0 && takephotoEntity.modelList.get(0) != null) {
                    ImageDownloader.getInstance().downloadFile(this, takephotoEntity.modelList.get(0).modelImgUrl, bgDownloadCallback);
                    modelBgList = takephotoEntity.modelList.get(0).bgList;
                    if (modelBgList != null) {
                        bgCount = modelBgList.size();
                        // Six slots per frame (first eye, second eye, mouth, x then y), filled by
                        // `saveCompositeResult` as each frame is composited.
                        facePoints = new int[bgCount * 6];
                        for (int i = 0; i < bgCount; i++) {
                            ImageDownloader.getInstance().downloadFile(this, modelBgList.get(i).bgImgUrl, modelBgDownloadCallback);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void showTakephotoError(VolleyError error) {
        showLoadFail();
    }

    /**
     * Shows the failure view only once even if several downloads fail, because later calls find it
     * already visible.
     */
    public void showLoadFail() {
        if (failLayout.getVisibility() == View.GONE) {
            failLayout.setVisibility(View.VISIBLE);
            commonLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only counts frame downloads; the files are later loaded by URL through Fresco in
     * `loadCurrentBg`, so the returned file isn't kept.
     */
    private DownloadCallback modelBgDownloadCallback = new DownloadCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long currentLength, long totalLength) {

        }

        @Override
        public void onError(int reason, String msg) {
            showLoadFail();

        }

        @Override
        public void onComplete(Object var) {
            File result = (File) var;
            if (result == null) {
                showLoadFail();
                return;
            }
            downloadedCount++;
            Logger.logDebug("download img", bgCount + "---" + downloadedCount);
            // Ready only when the count reaches `bgCount` exactly. With 3 frames the third
            // successful completion sets the flag, and a failure shows the failure view instead of
            // counting.
            if (downloadedCount == bgCount) {
                modelsLoaded = true;
                Logger.logDebug("download img", "download  all ");
                tryStartCompose();
            }
        }
    };

    /**
     * Makes the frame at `currentIndex` current and loads its image into `bgImageView`. When
     * loaded, `imageLoadListener` sizes the views and calls `layoutBackground`, which starts the
     * animation toward the chooser.
     */
    public void loadCurrentBg() {
        Logger.logDebug("---load current img ", "--" + currentIndex);
        bgModel = modelBgList.get(currentIndex);
        if (bgModel != null) {
            // Callers include download callbacks and `setStep`, so the bind is posted to the UI
            // thread whatever thread calls this.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.bindController(bgModel.bgImgUrl, bgImageView, imageLoadListener);
                }
            });

        }
    }

    private Bitmap portraitBitmap = null;
    private Bitmap bgBitmap = null;
    private Bitmap resultBitmap = null;
    /**
     * Processes the JPEG into `pickedBitmap` for the touch view and moves to the adjust step. Any
     * failure only shows a toast.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                onPhotoBytes(data);
                setStep(2);

            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(getApplication(), "拍照失败！");
            }

        }
    };

    /**
     * Keeps the source image path for the native compose and a decoded thumbnail for the demo crop
     * and animation sizing, then marks it ready.
     */
    private DownloadCallback portraitDownloadCallback = new DownloadCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long currentLength, long totalLength) {

        }

        @Override
        public void onError(int reason, String msg) {
            showLoadFail();
        }

        @Override
        public void onComplete(Object var) {
            File result = (File) var;
            if (result == null) {
                showLoadFail();
                return;
            }
            try {
                portraitPath = result.getAbsolutePath();
                portraitBitmap = ImageUtils.decodeThumbnail(portraitPath);
                portraitLoaded = true;
                tryStartCompose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Bitmap pickedBitmap = null;


    /**
     * Keeps the model image path for the native compose and a decoded thumbnail, which is the base
     * for the first frame's composite and for sizing the zoom animation.
     */
    private DownloadCallback bgDownloadCallback = new DownloadCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long currentLength, long totalLength) {

        }

        @Override
        public void onError(int reason, String msg) {
            showLoadFail();
        }

        @Override
        public void onComplete(Object var) {
            File result = (File) var;
            if (result == null) {
                showLoadFail();
                return;
            }
            try {
                bgPath = result.getAbsolutePath();
                bgBitmap = ImageUtils.decodeThumbnail(bgPath);
                bgLoaded = true;
                tryStartCompose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Vertical gap above the whole-image view when it is centered on screen, set by
     * `layoutBackground` and subtracted in the zoom-in translation.
     */
    int offsetY = 0;
    /**
     * Runs once per frame image: it sizes the frame area to the screen width and then lays out the
     * demo and animation.
     */
    BaseControllerListener imageLoadListener = new BaseControllerListener() {

        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            // Keeps the frame's aspect ratio at full screen width. A 1080 px screen and a 600 ×
            // 800 frame give 1080 × 800 / 600 = 1440 px.
            float h = getResources().getDisplayMetrics().widthPixels * bgModel.bgImgHeight / bgModel.bgImgWidth;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
            int height = (int) h;
            layoutParams.height = height;
            touchImageView.getLayoutParams().height = height;
            touchImageView.setViewSize((int) ScreenUtils.getScreenWidth(), height);
            layoutBackground();
            // Removing the listener keeps later Fresco updates on the same controller from laying
            // out and animating again.
            PipelineDraweeController controller = (PipelineDraweeController) bgImageView.getController();
            if (controller != null) {
                Logger.logDebug("anim view", "remove FaceListener listener");
                controller.removeControllerListener(imageLoadListener);
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            showLoadFail();
        }
    };

    /**
     * Called through TouchCallback when the user first touches the photo in the adjust view; it
     * only records an "adjust" stats event.
     */
    @Override
    public void onFirstDown() {
        if (takephotoEntity != null) {
            StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "adjust_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_null_null_" + photoSource, mActionFrom);
        }
    }

    /**
     * Fills the progress bar to full, then opens the returned web page with the activity entity.
     * On KitKat and later this waits 1000 ms through `stepHandler` message 7.
     */
    @Override
    public void showHuodongResult(HuodongResultEntity huodongResultEntity) {
        // `showProgress` stops at 80 percent, so success fills the rest.
        uploadProgressBar.setProgress(uploadProgressBar.getMax());
        StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "upload_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_success_null_" + photoSource, mActionFrom);

        if (huodongResultEntity != null) {
            huodongEntity.huodongResultEntity = huodongResultEntity;
            huodongEntity.id = takephotoEntity.id;
            if (huodongResultEntity == null) {
                return;
            }

            Bundle bundle = MineNavigator.getInstance().buildWebViewBundle(5, huodongEntity.huodongResultEntity.typeName, huodongEntity.huodongResultEntity.gotoUrl, huodongEntity.huodongResultEntity.canShare == 1, huodongEntity);
            boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            uploadAllLayout.setVisibility(View.GONE);
            if (isKitKatOrLater) {
                Message message = new Message();
                message.obj = bundle;
                message.what = 7;
                stepHandler.sendMessageDelayed(message, 1000);
            } else {
                ActivityUtils.startActivity(this, WebViewActivity.class, bundle);
            }
        }

    }


    /**
     * Maps upload progress to at most 80 percent of the bar, leaving the rest for the server's
     * answer; for example 0.5 becomes 0.5 × 100 × 4 / 5 = 40.
     */
    @Override
    public void showProgress(float percent) {
        uploadProgressBar.setProgress((int) (percent * 100 * 4 / 5.0f));
    }


    /**
     * Resets the bar and swaps the uploading view for the failure view, whose buttons retry or
     * cancel.
     */
    @Override
    public void showUploadFailed(String message) {
        StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "upload_" + takephotoEntity.menuId + "_" + takephotoEntity.id + "_fail_null_" + photoSource, mActionFrom);

        uploadFailLayout.setVisibility(View.VISIBLE);
        uploadProgressBar.setProgress(0);
        uploadingLayout.setVisibility(View.GONE);
    }

    /**
     * Worker that composites one frame. It scales the captured photo to the frame's size, overlays
     * it at the frame's position on the current base image, and hands both bitmaps to
     * `saveCompositeResult`.
     */
    class CompositeRunnable implements Runnable {

        Bitmap srcImg = null;
        int angle = 0;

        CompositeRunnable(Bitmap bitmap, int rotate) {
            this.srcImg = bitmap;
            this.angle = rotate;
        }

        @Override
        public void run() {
            // The captured bitmap is screen-sized; it is scaled to the frame's pixel size in the
            // model image so it fits the frame exactly.
            Bitmap bm = ImageUtils.resizeBitmap(srcImg, (int) bgModel.bgImgWidth, (int) bgModel.bgImgHeight, true);
            // Frame 0 draws on the model image; later frames draw on the previous composite
            // decoded from disk, so each result builds on all earlier ones.
            if (currentIndex == 0) {
                Bitmap dstMap = CameraUtils.overlayBitmap(bgBitmap, bm, bgModel.bgImgLeft, bgModel.bgImgTop);
                saveCompositeResult(dstMap, bm);
            } else {
                try {
                    // This local shadows the field, so recycling it below frees only the decoded
                    // copy, not the model image the first frame needs.
                    Bitmap bgBitmap = ImageUtils.decodeThumbnail(pathList.get(currentIndex - 1));
                    Bitmap dstMap = CameraUtils.overlayBitmap(bgBitmap, bm, bgModel.bgImgLeft, bgModel.bgImgTop);
                    ImageUtils.recycleBitmapLegacy(bgBitmap);
                    saveCompositeResult(dstMap, bm);
                } catch (Exception e) {

                }

            }
        }

    }

    /**
     * Built fresh for each frame by `animateToResult`, because the zoom depends on that frame's
     * position and size.
     */
    AnimatorSet bigAnimSet = null;
    AnimatorSet smallAnimSet = null;

    /**
     * Switches the visible screen: it first hides every step layout and the touch view, shows the
     * camera surface, clears `lastStep`, then turns on what the step needs. Steps outside 0 to 3
     * only hide everything.
     */
    public void setStep(int step) {
        this.currentStep = step;
        animImageView.setVisibility(View.GONE);
        touchImageView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        hideTips();

        // Cleared on every step change; only the last-frame branch of step 3 sets it again.
        lastStep = false;
        mainLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        chooseLayout.setVisibility(View.GONE);
        allTakeLayout.setVisibility(View.GONE);
        adjustLayout.setVisibility(View.GONE);
        chooseBgImage.setVisibility(View.GONE);
        resultActionBar.setVisibility(View.GONE);
        switch (step) {
            case 0:
                mainLayout.setVisibility(View.VISIBLE);
                chooseLayout.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                chooseBgImage.setVisibility(View.VISIBLE);
                releaseCamera();
                break;
            case 1:
                mainLayout.setVisibility(View.VISIBLE);
                allTakeLayout.setVisibility(View.VISIBLE);
                // Resetting to -1 makes `openCamera` prefer the front camera each time the camera
                // step opens.
                cameraType = -1;
                startPreview();
                break;
            case 2:
                // The adjust tip is shown automatically at most three times across launches,
                // counted in preferences, and only when moving forward.
                int takeTimes = PrefUtils.getInt("key_shiyi_takephoto_times", 0);
                if (takeTimes < 3) {
                    if (inResultFlow) {
                        adjustTipLayout.setVisibility(View.VISIBLE);
                        PrefUtils.putInt("key_shiyi_takephoto_times", ++takeTimes);
                    }

                }
                mainLayout.setVisibility(View.VISIBLE);
                adjustLayout.setVisibility(View.VISIBLE);
                // Intermediate frames show the "half" button and the last frame shows "finish";
                // for 3 frames, indexes 0 and 1 get half and 2 gets finish.
                if (currentIndex < bgCount - 1) {
                    adjustHalfButton.setVisibility(View.VISIBLE);
                    adjustFinishButton.setVisibility(View.GONE);
                } else {
                    adjustFinishButton.setVisibility(View.VISIBLE);
                    adjustHalfButton.setVisibility(View.GONE);
                }
                releaseCamera();
                touchImageView.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                break;
            case 3:
                // Going forward, it advances to the next frame and loads it, which animates back
                // to the chooser. On the last frame it instead shows the result bar and sets
                // `lastStep`.
                if (inResultFlow) {
                    if (currentIndex < bgCount - 1) {
                        currentIndex++;
                        loadCurrentBg();
                        lastStep = false;
                    } else {
                        resultActionBar.setVisibility(View.VISIBLE);
                        lastStep = true;
                    }
                } else {
                    currentIndex--;
                    if (currentIndex == bgCount - 1) {
                        resultActionBar.setVisibility(View.VISIBLE);
                    }
                    loadCurrentBg();
                    lastStep = false;
                }
                resultLayout.setVisibility(View.VISIBLE);
                break;
            default:

                break;


        }
    }

    /**
     * Set by the three download callbacks and reset by `loadDressingData`; composing starts only
     * when all are true.
     */
    private boolean portraitLoaded = false;
    private boolean bgLoaded = false;
    private boolean modelsLoaded = false;

    /**
     * File paths of composited frames in order: entry i is the result after frame i. Back
     * navigation removes the last entry.
     */
    List<String> pathList = new ArrayList<>();
    Bitmap compositeBitmap = null;

    /**
     * Synchronized because the three download callbacks can finish in any order; whichever
     * completes the set loads the current frame.
     */
    public synchronized void tryStartCompose() {
        if (portraitLoaded && bgLoaded && modelsLoaded) {
            loadCurrentBg();

        }
    }

    float bgRate = 0f;

    /**
     * Prepares the frame's screen: shows the part of the source image under the frame as a demo,
     * sizes the whole-image view, then starts the zoom toward this frame.
     */
    public synchronized void layoutBackground() {
        demoImageView.setImageBitmap(null);
        ImageUtils.recycleBitmapLegacy(compositeBitmap);
        if (bgModel != null) {
            if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
                // The crop is made only if the frame fits inside the source image's width;
                // otherwise the demo is hidden.
                if ((bgModel.bgImgLeft + bgModel.bgImgWidth) <= portraitBitmap.getWidth()) {
                    compositeBitmap = Bitmap.createBitmap(portraitBitmap, bgModel.bgImgLeft, bgModel.bgImgTop, (int) bgModel.bgImgWidth, (int) bgModel.bgImgHeight);
                    demoImageView.setImageBitmap(compositeBitmap);
                } else {
                    demoImageView.setVisibility(View.GONE);
                }

                // Scales the source image to screen width and centers it. For 720 × 960 on a 1080
                // × 1920 screen, the height is 960 × 1080 / 720 = 1440 and `offsetY` = (1920 −
                // 1440) / 2 = 240.
                animImageView.getLayoutParams().height = (int) (portraitBitmap.getHeight() * ScreenUtils.getScreenWidth() / portraitBitmap.getWidth());
                offsetY = (int) ((ScreenUtils.getScreenHeight() - animImageView.getLayoutParams().height) / 2f);
            }


        }
        commonLoadingLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        animateToResult(bgBitmap);
    }

    private LvjingImageEntity lvjingEntity = null;

    /**
     * Builds two animation sets on `animImageView` and starts the first. `bigAnimSet` zooms from
     * the whole image into the frame, then opens the chooser (or the adjust step for a
     * single-frame result). `smallAnimSet` zooms back to the whole image, then opens step 3. A
     * null bitmap builds nothing.
     */
    public void animateToResult(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        //背景图比截图大多少倍
        float scale = bmp.getWidth() / bgModel.bgImgWidth;
        //换脸框左边缘对应的水平平移量
        float transX = -bgModel.bgImgLeft * scale * ScreenUtils.getScreenWidth() / bmp.getWidth();
        //换脸框上边缘对应的垂直平移量
        float transY = -bgModel.bgImgTop * scale * ScreenUtils.getScreenWidth() / bmp.getWidth();
        // Example: a 720 px wide model image, a 360 px frame at left 180, top 240, on a 1080 px
        // screen gives scale 2, transX = −180 × 2 × 1080 / 720 = −540, and transY = −720 −
        // `offsetY`.
        transY = transY - offsetY;
        bigAnimSet = new AnimatorSet();
        ObjectAnimator x = ObjectAnimator.ofFloat(animImageView, "scaleX", scale);
        ObjectAnimator y = ObjectAnimator.ofFloat(animImageView, "scaleY", scale);

        // The pivot is animated to the top-left corner so scaling grows from the origin and the
        // translation alone places the frame's corner.
        ObjectAnimator pivotXAnim = ObjectAnimator.ofFloat(animImageView, "pivotX", 0f);
        ObjectAnimator pivotYAnim = ObjectAnimator.ofFloat(animImageView, "pivotY", 0f);

        ObjectAnimator translationX = ObjectAnimator.ofFloat(animImageView, "translationX", transX);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(animImageView, "translationY", transY);

        // Below Honeycomb no animators are added, so the set has nothing to play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bigAnimSet.playTogether(pivotXAnim, pivotYAnim, translationX, translationY, x, y);
        }
        bigAnimSet.setDuration(1000);
        bigAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a one-frame item showing its final result goes to the adjust step; every
                // other zoom-in ends on the chooser for the current frame.
                if (currentStep == 3 && lastStep && bgCount == 1) {
                    setStep(2);
                } else {
                    setStep(0);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Returns the view to identity, undoing whatever `bigAnimSet` applied.
        smallAnimSet = new AnimatorSet();
        ObjectAnimator x2 = ObjectAnimator.ofFloat(animImageView, "scaleX", 1.0f);
        ObjectAnimator y2 = ObjectAnimator.ofFloat(animImageView, "scaleY", 1.0f);

        ObjectAnimator pivotXAnim2 = ObjectAnimator.ofFloat(animImageView, "pivotX", 0f);
        ObjectAnimator pivotYAnim2 = ObjectAnimator.ofFloat(animImageView, "pivotY", 0f);

        ObjectAnimator translationX2 = ObjectAnimator.ofFloat(animImageView, "translationX", 0.0f);
        ObjectAnimator translationY2 = ObjectAnimator.ofFloat(animImageView, "translationY", 0.0f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            smallAnimSet.playTogether(pivotXAnim2, pivotYAnim2, translationX2, translationY2, x2, y2);
        }
        smallAnimSet.setDuration(1000);
        smallAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The composite buttons were disabled while compositing; the end of this animation
                // is where they become usable again.
                adjustFinishButton.setEnabled(true);
                adjustHalfButton.setEnabled(true);
                setStep(3);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Loading the start image kicks off the zoom-in: `onAnimImageLoaded` starts `bigAnimSet`
        // once the image is set.
        showResultPreview();
    }

    /**
     * Runs on the compositing thread. It saves the frame result, records this frame's face points
     * in model-image coordinates and shows the result. After the last frame it also builds the
     * final image with the native library and feeds it to the filter fragment.
     */
    public void saveCompositeResult(Bitmap finalBitmap, Bitmap mBitmap) {
        ImageUtils.recycleBitmapLegacy(mBitmap);
        composedPath = ImageUtils.saveBitmap(finalBitmap, "", "hers/takephoto", false, 1);
        pathList.add(composedPath);
        ImageUtils.recycleBitmapLegacy(finalBitmap);
        // Frame-relative points are shifted by the frame's origin; eye1Left 40 with `bgImgLeft`
        // 100 is stored as 140, and frame 1 writes slots 6 to 11.
        facePoints[currentIndex * 6] = bgModel.eye1Left + bgModel.bgImgLeft;
        facePoints[currentIndex * 6 + 1] = bgModel.eye1Top + bgModel.bgImgTop;

        facePoints[currentIndex * 6 + 2] = bgModel.eye2Left + bgModel.bgImgLeft;
        facePoints[currentIndex * 6 + 3] = bgModel.eye2Top + bgModel.bgImgTop;

        facePoints[currentIndex * 6 + 4] = bgModel.mouthLeft + bgModel.bgImgLeft;
        facePoints[currentIndex * 6 + 5] = bgModel.mouthTop + bgModel.bgImgTop;
        // Handler messages move UI work from this worker thread to the main thread.
        stepHandler.sendEmptyMessage(0);
        if (currentIndex < bgCount - 1) { //换脸过程
            Logger.logDebug("-------------------------", "合成过程");
        } else {//换脸流程结束
            Logger.logDebug("-------------------------", "合成结果");
            resultPath = ImageUtils.generateFilePath("", "hers/takephoto", true, 0);
            // Builds the final image from the source image, the last composite, the model image
            // and all `bgCount` groups of face points; it must run after the last frame's points
            // are stored above.
            jni.getPicForMany(portraitPath, pathList.get(pathList.size() - 1), bgPath, resultPath, facePoints, bgCount);
            lvjingEntity = new LvjingImageEntity(resultPath, "");
            lvjingEntity.id = "YT";
            lvjingEntity.lvjing_img_path = ImageUtils.buildFileName(resultPath, "hers/lvjing", true, "YT");
            final ArrayList<LvjingImageEntity> entities = new ArrayList<>();
            entities.add(lvjingEntity);
            // The fragment is touched only on the UI thread; "YT" marks this entity as the
            // unfiltered result.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lvJingFragment.setData(entities, 0, 1, uiHeightSum);
                }
            });

            // Waits one second after the frame is shown, then plays the result animation and
            // sound.
            stepHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Both branches load the chosen album photo, move to the adjust step and try to align it to
     * the frame automatically. Request 3 is the album picker launched from `onClick`, which
     * answers with result code 200.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK && requestCode == 4) {
                touchImageView.setImageBitmap(null);
                ImageUtils.recycleBitmapLegacy(pickedBitmap);
                if (takephotoEntity != null) {
                    StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "file_" + takephotoEntity.menuId + "_" + takephotoEntity.id, mActionFrom);
                }
                Uri uri = data.getData();
                Logger.logDebug("----abulm", "" + uri.toString());
                pickPath = ImageUtils.getPathFromUri(this, uri);
                Logger.logDebug("-------------", "" + pickPath);
                pickedBitmap = ImageUtils.decodeThumbnail(pickPath);
                setStep(2);
                detectFaceAndAlign(pickPath);
            } else if (resultCode == 200 && requestCode == 3) {
                touchImageView.setImageBitmap(null);
                ImageUtils.recycleBitmapLegacy(pickedBitmap);
                if (takephotoEntity != null) {
                    StatsRecorder.sendMenuClick("dressing", takephotoEntity.menuId, takephotoEntity.typeId + "", takephotoEntity.id + "", "file_" + takephotoEntity.menuId + "_" + takephotoEntity.id, mActionFrom);
                }
                // The picker returns a list of paths; only the first is used because `maxCount`
                // was 1.
                pickPath = data.getStringArrayListExtra("loadimagepath").get(0);
                Logger.logDebug("-------------", "" + pickPath);
                pickedBitmap = ImageUtils.decodeThumbnail(pickPath);
                setStep(2);
                detectFaceAndAlign(pickPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds share stats for the chosen platform code and hands the image to the app's share
     * component. Qzone also gets the item's share title and default text.
     */
    private void share(int platformValue, String imagePath) {
        if (takephotoEntity == null) {
            return;
        }
        shareStats = CommonStatsEntity.buildImgEntity(takephotoEntity, false, shareInfo, platformValue);
        SharePlatform platform = SharePlatform.fromCode(platformValue);
        if (platform.equals(SharePlatform.QZONE)) {
            JcnApplication.getApp().initComponent(this).share(this, platform, takephotoEntity.imgShareTitle, takephotoEntity.imgShareDefaultText, "", imagePath, shareCallback);
        } else {
            JcnApplication.getApp().initComponent(this).share(this, platform, imagePath, shareCallback);
        }
    }

    /**
     * Sets `shareResult` to 1 for `onResume` to report and sends the share stats immediately if
     * they were built.
     */
    private void reportShareSuccess() {
        shareResult = 1;
        if (shareStats != null) {
            ShareHelper.reportStats(shareStats);
        }
    }

    private void reportShareFailure() {
        shareResult = -1;
        if (shareStats != null) {
            ShareHelper.reportStats(shareStats);
        }
    }


    /**
     * Converts the camera JPEG into a screen-width bitmap with the frame's aspect ratio and gives
     * it to the touch view. Portrait images are cropped from the top; landscape ones are first
     * rotated by the sensor angle. Front-camera images are mirrored. With no data or no current
     * frame nothing happens.
     */
    public void onPhotoBytes(byte[] data) {
        if (data != null) {
            if (bgModel != null) {
                // Height over width of the frame; an 800 × 640 frame gives 1.25, so a 1080 px wide
                // photo keeps its top 1350 rows.
                bgRate = bgModel.bgImgHeight / bgModel.bgImgWidth;
                Logger.logDebug("====", "mrate " + bgRate);
                Bitmap cutMap = null;
                Bitmap bm = null;
                if (data != null) {
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                if (bm != null) {
                    Logger.logDebug("DressingTakePhotoActivity", "原始图" + bm.getWidth() + "---" + bm.getHeight());
                    // A 320 × 240 picture whose size doesn't match the screen shows the camera
                    // permission dialog and leaves `pickedBitmap` unchanged; `pictureCallback`
                    // still moves to step 2 afterwards.
                    if (bm.getWidth() == 320 && bm.getHeight() == 240 && bm.getWidth() != (int) ScreenUtils.getScreenWidth() && bm.getHeight() != (int) ScreenUtils.getScreenHeight()) {
                        DialogUtils.showCameraPermissionDialog(DressingTakePhotoActivity.this);
                        return;
                    }
                    // Taller than wide means the image is already upright, so no rotation is
                    // applied.
                    if (bm.getWidth() < bm.getHeight()) {
                        if (cameraType == 2) {
                            Bitmap tempBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), (int) (bm.getWidth() * bgRate));
                            ImageUtils.recycleBitmapLegacy(bm);
                            pickedBitmap = ImageUtils.resizeBitmap(tempBitmap, (int) ScreenUtils.getScreenWidth(), (int) (ScreenUtils.getScreenWidth() * bgRate), true);
                            touchImageView.setImageWithCallback(pickedBitmap, this);

                        } else {
                            // Front-camera images are mirrored so the photo matches what the user
                            // saw in the preview.
                            Bitmap tempBitmap = ImageUtils.flipBitmap(bm, 0);
                            ImageUtils.recycleBitmapLegacy(bm);
                            Bitmap croppedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), (int) (tempBitmap.getWidth() * bgRate));
                            ImageUtils.recycleBitmapLegacy(tempBitmap);
                            pickedBitmap = ImageUtils.resizeBitmap(croppedBitmap, (int) ScreenUtils.getScreenWidth(), (int) (ScreenUtils.getScreenWidth() * bgRate), true);
                            touchImageView.setImageWithCallback(pickedBitmap, this);
                        }
                    } else {
                        if (cameraType == 2) {
                            // Landscape back-camera data is rotated by the sensor's angle before
                            // the top crop.
                            Bitmap tempBitmap = ImageUtils.rotateBitmap(bm, (float) backAngle);
                            ImageUtils.recycleBitmapLegacy(bm);
                            if (tempBitmap != null) {
                                cutMap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), (int) (tempBitmap.getWidth() * bgRate));
                            }
                            ImageUtils.recycleBitmapLegacy(tempBitmap);
                        } else {

                            Bitmap tempBitmap;
                            // For a few specific devices the front angle is applied with the
                            // opposite sign.
                            if (ScreenUtils.isMeizuMx2() || (Build.BRAND + Build.MODEL + Build.VERSION.RELEASE).equals("koobeeS35.1")) {
                                tempBitmap = ImageUtils.rotateBitmap(bm, (float) frontAngle);
                            } else {
                                tempBitmap = ImageUtils.rotateBitmap(bm, (float) -frontAngle);
                            }
                            ImageUtils.recycleBitmapLegacy(bm);
                            if (tempBitmap != null) {
                                Bitmap croppedBitmap;
                                // If the crop would be taller than the image it is limited to
                                // height − 1; for example, with rate 1.5 a 1080 × 1440 image would
                                // need 1620 rows.
                                if ((int) (tempBitmap.getWidth() * bgRate) > tempBitmap.getHeight()) {
                                    croppedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight() - 1);
                                } else {
                                    try {
                                        croppedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), (int) (tempBitmap.getWidth() * bgRate));
                                    } catch (Exception e) {
                                        croppedBitmap = tempBitmap;
                                    }
                                }
                                ImageUtils.recycleBitmapLegacy(tempBitmap);
                                cutMap = ImageUtils.flipBitmap(croppedBitmap, 0);
                                ImageUtils.recycleBitmapLegacy(croppedBitmap);
                            }
                        }
                        // Both landscape branches end here; the result is scaled to screen width ×
                        // width × `bgRate`, matching the frame area laid out by
                        // `imageLoadListener`.
                        pickedBitmap = ImageUtils.resizeBitmap(cutMap, (int) ScreenUtils.getScreenWidth(), (int) (ScreenUtils.getScreenWidth() * bgRate), true);
                        touchImageView.setImageWithCallback(pickedBitmap, this);
                        Logger.logDebug("-------------------------------------", pickedBitmap.getWidth() + "--" + pickedBitmap.getHeight());

                    }
                }
            }
        }
    }

    /**
     * Current screen from `setStep`: -1 before any, 0 chooser, 1 camera, 2 adjust, 3 result.
     * `onResume` and the zoom-in end read it.
     */
    private int currentStep = -1;

    /**
     * Created on the main thread, so messages from the compositing thread and delayed steps run
     * there. The codes are: 0 show the new frame result, 1 and 2 play and end the result
     * animation, 7 open the activity page, 110 set a camera.
     */
    private Handler stepHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Hides the share bar, starts the zoom-out (or back) animation, and shows the
                // matching composite in the result view.
                case 0:
                    bottomShareLayout.setVisibility(View.GONE);

                    showResultFrame();
                    resultImageView.setVisibility(View.VISIBLE);
                    lvJingFragment.setPanelVisibility(View.GONE);
                    if (inResultFlow) {
                        if (pathList != null && currentIndex < pathList.size()) {
                            ImageLoader.loadImage(resultImageView, "file://" + pathList.get(currentIndex));
                        }
                    } else {
                        if (pathList != null && currentIndex < pathList.size()) {
                            int tempIndex = currentIndex - 1 < 0 ? 0 : currentIndex - 1;
                            ImageLoader.loadImage(resultImageView, "file://" + pathList.get(tempIndex));
                        }

                    }
                    break;
                // The sound uses id 2 and obeys the same preference as the shutter; the animation
                // stops after 500 ms below Honeycomb and after 1000 ms otherwise.
                case 1:
                    resultAnimImageView.setVisibility(View.VISIBLE);
                    resultAnimDrawable.start();
                    boolean isOpen = PrefUtils.getBoolean("audioswitch", true);
                    if (isOpen) {
                        soundPool.play(soundIds.get(2), 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        stepHandler.sendEmptyMessageDelayed(2, 500);
                    } else {
                        stepHandler.sendEmptyMessageDelayed(2, 1000);
                    }

                    break;
                // Ends the result animation and reveals the share/save bar and the filter panel in
                // place of the plain result image.
                case 2:
                    resultAnimDrawable.stop();
                    resultAnimImageView.setVisibility(View.GONE);
                    bottomShareLayout.setVisibility(View.VISIBLE);
                    lvJingFragment.setPanelVisibility(View.VISIBLE);
                    resultImageView.setVisibility(View.GONE);
                    break;
                // Carries the web view bundle built in `showHuodongResult`; any other payload is
                // ignored.
                case 7:
                    if (msg.obj == null || !(msg.obj instanceof Bundle)) {
                        return;
                    }
                    ActivityUtils.startActivity(DressingTakePhotoActivity.this, WebViewActivity.class, (Bundle) msg.obj);
                    break;
                // Takes a Camera from the message, hides the loading view and attaches it to the
                // surface.
                case 110:

                    commonLoadingLayout.setVisibility(View.GONE);
                    camera = (Camera) msg.obj;
                    surfaceView.changeCamera(camera);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Aligns an album photo so the detected first eye lands on the frame's first eye, with the
     * photo scaled to match the frame's eye distance. It then animates a copy of the photo into
     * that placement before showing the interactive view. If no face is found, the photo is shown
     * unaligned.
     */
    public void detectFaceAndAlign(String imgPath) {


        if (takephotoEntity != null && pickedBitmap != null) {

            int[] pk = new int[6];
            int[] rects = new int[4];
            String appPath = getApplicationContext().getFilesDir().getAbsolutePath();
            //计算缩放比
            int orientation = ImageUtils.getExifRotation(imgPath);
            float ScreenW = ScreenUtils.getScreenWidth();
            float ScreenH = ScreenUtils.getScreenWidth() * bgModel.bgImgHeight / bgModel.bgImgWidth;
            // EXIF rotation is applied first so face detection and scaling work on the upright
            // image.
            if (orientation != 0) {
                pickedBitmap = ImageUtils.rotateBitmapByAngle(orientation, pickedBitmap);
            }
            // Picked-photo pixels per frame pixel; a 1080 px photo for a 540 px frame gives 2.
            float rate = pickedBitmap.getWidth() / bgModel.bgImgWidth;
            Logger.logDebug("----", rate + "");
            // Detection runs on a copy scaled down to the frame's width, so detected points are
            // multiplied by `rate` to get picked-photo pixels.
            Bitmap smallBitmap = ImageUtils.resizeBitmap(pickedBitmap, (int) (pickedBitmap.getWidth() / rate), (int) (pickedBitmap.getHeight() / rate), false);
            String path = ImageUtils.saveBitmap(smallBitmap, "", "hers/takephoto", false, 0);
            if (smallBitmap != pickedBitmap) { // a photo already of the frame's width is not scaled: it is the picked photo itself
                ImageUtils.recycleBitmapLegacy(smallBitmap);
            }
            // Detection reads the saved file and the app's files folder and fills `pk`; `pk[0]`,
            // `pk[1]` are used as the first eye and `pk[2]` as the second eye's x, in scaled-copy
            // pixels.
            boolean res = jni.detectFace(path, appPath, pk, rects);
            Logger.logDebug("face detect ", res + "");
            // Without a face the photo is shown at its default placement for manual positioning.
            if (!res) {
                touchImageView.setImageWithCallback(pickedBitmap, this);
                touchImageView.setVisibility(View.VISIBLE);
                return;
            }
            Logger.logDebug("DressingTakePhotoActivity", pk[0] + "-----" + pk[1] + "-----" + pk[2] + "-----" + pk[3] + "-----" + pk[4] + "-----" + pk[5]);
            Logger.logDebug("DressingTakePhotoActivity", rects[0] + "-----" + rects[1] + "-----" + rects[2] + "-----" + rects[3] + "-----");
            //开始对齐
            Logger.logDebug("choose bitmap  ", pickedBitmap.getWidth() + "--------" + pickedBitmap.getHeight());
            // Position of the frame's first eye on screen; eye1Left 300 in a 540 px frame on a
            // 1080 px screen gives px = 600.
            final float px = bgModel.eye1Left * ScreenW / bgModel.bgImgWidth;
            final float py = ScreenH * bgModel.eye1Top / bgModel.bgImgHeight;

            Logger.logDebug("ey1  x:y ", px + "----------" + py);
            float Bg_rate_Screen = ScreenW / bgModel.bgImgWidth;
            // Screen distance between the frame's eyes over the photo's eye distance. With eyes
            // 300 and 200 (100 × 2 = 200 on screen) and pk 220 and 170 (50 × 2 = 100 photo px),
            // the scale is 2.
            float Bg_rate_choose_bitmap =
                    (bgModel.eye1Left - bgModel.eye2Left) * Bg_rate_Screen / ((pk[0] - pk[2]) * rate);
            // Offset that puts the scaled first eye on `px`, `py`; for the numbers above, x = 600
            // − 220 × 2 × 2 = −280.
            float x = px - pk[0] * rate * Bg_rate_choose_bitmap;
            float y = py - pk[1] * rate * Bg_rate_choose_bitmap;
            Logger.logDebug("movex,y ", x + "-------" + y + "----" + Bg_rate_choose_bitmap);
            // The touch view gets the final transform now but stays hidden; the copy below
            // animates into the same placement.
            touchImageView.setImageWithTransform(pickedBitmap, x, y, Bg_rate_choose_bitmap, Bg_rate_choose_bitmap, this);
            touchImageView.setVisibility(View.GONE);
            touchAnimImageView.getLayoutParams().width = pickedBitmap.getWidth();
            touchAnimImageView.getLayoutParams().height = pickedBitmap.getHeight();
            touchAnimImageView.setImageBitmap(pickedBitmap);
            touchAnimImageView.setVisibility(View.VISIBLE);
            // Scales about the top-left corner and translates to (x, y) over 1200 ms, the same
            // transform given to the touch view.
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator xAnim = ObjectAnimator.ofFloat(touchAnimImageView, "scaleX", Bg_rate_choose_bitmap);
            ObjectAnimator yAnim = ObjectAnimator.ofFloat(touchAnimImageView, "scaleY", Bg_rate_choose_bitmap);

            ObjectAnimator animX = ObjectAnimator.ofFloat(touchAnimImageView, "translationX", x);
            ObjectAnimator animY = ObjectAnimator.ofFloat(touchAnimImageView, "translationY", y);
            ObjectAnimator pivotXAnim = ObjectAnimator.ofFloat(touchAnimImageView, "pivotX", 0f);
            ObjectAnimator pivotYAnim = ObjectAnimator.ofFloat(touchAnimImageView, "pivotY", 0f);

            animatorSet.playTogether(
                    pivotXAnim,
                    pivotYAnim,
                    xAnim,
                    yAnim,
                    animX,
                    animY
            );
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Swaps in the interactive view, which already holds the same transform, so
                    // the photo appears not to move.
                    touchImageView.setVisibility(View.VISIBLE);
                    touchAnimImageView.setVisibility(View.GONE);
                    touchAnimImageView.setImageBitmap(null);
                    // Resets the now-hidden copy to identity quickly so the next alignment
                    // animates from the origin again.
                    AnimatorSet animatorSet2 = new AnimatorSet();
                    ObjectAnimator x2 = ObjectAnimator.ofFloat(touchAnimImageView, "scaleX", 1.0f);
                    ObjectAnimator y2 = ObjectAnimator.ofFloat(touchAnimImageView, "scaleY", 1.0f);
                    ObjectAnimator pivotXAnim2 = ObjectAnimator.ofFloat(touchAnimImageView, "pivotX", 0f);
                    ObjectAnimator pivotYAnim2 = ObjectAnimator.ofFloat(touchAnimImageView, "pivotY", 0f);

                    ObjectAnimator translationX2 = ObjectAnimator.ofFloat(touchAnimImageView, "translationX", 0.0f);
                    ObjectAnimator translationY2 = ObjectAnimator.ofFloat(touchAnimImageView, "translationY", 0.0f);

                    animatorSet2.playTogether(pivotXAnim2, pivotYAnim2, translationX2, translationY2, x2, y2);
                    animatorSet2.setDuration(100);
                    animatorSet2.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.setDuration(1200);
            animatorSet.start();


        }


    }
}
