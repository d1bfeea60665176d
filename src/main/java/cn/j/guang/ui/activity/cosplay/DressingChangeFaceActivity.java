/*
 * Drives a two-photo face swap: the user takes or picks a face photo (stepIndex 0) and then a body
 * photo (stepIndex 1). Each photo goes through native face detection and then an adjust screen,
 * where eye and mouth markers can be dragged and the image pinched or panned; native composition
 * then runs on a worker thread. showStep switches between the chooser, camera, adjust and result
 * screens and opens or releases the camera as it goes, while stepHandler paces the result screen
 * from messages that FaceComposeTask posts. faceOffsets and bodyOffsets hold eye and mouth
 * positions in bitmap pixels; the marker touch listener and the onScale and onTranslate callbacks
 * keep them in step, using currentScale to turn screen deltas into bitmap deltas. Save, share and
 * contest upload each pass their own Handler to lvJingFragment.loadEntities, which sends the
 * filtered result back to that Handler.
 */
package cn.j.guang.ui.activity.cosplay;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.MotionEvent;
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
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.fragment.post.LvJingFragment;
import cn.j.guang.ui.view.PreviewViewRound2;
import cn.j.guang.ui.view.image.TouchImageViewWithoutRotation;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.CommonStatsEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.HuodongEntity;
import cn.j.hers.business.model.cos.HuodongResultEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.dressing.DressingPresenter;
import cn.j.hers.business.presenter.cosplay.view.HuodongView;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.share.ShareHelper.SharePlatform;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 换脸动作，包含拍照和相册选取
 */
public class DressingChangeFaceActivity extends BaseFooterActivity implements View.OnClickListener,
        TouchImageViewWithoutRotation.TouchCallback, HuodongView {

    private ImageView backgroundImage;

    /**
     * 结果界面
     */
    private TouchImageViewWithoutRotation resultImage;

    /**
     * 图像处理界面
     */
    private RelativeLayout adjustLayout;

    /**
     * 拍照动作界面
     */
    private RelativeLayout takeLayout;

    /**
     * Clicking it calls initHuodong again, which re-reads the contest data and returns to the
     * initial chooser screen (showStep(4)).
     */
    private RelativeLayout failReloadLayout;
    /**
     * Clicking it simply finishes the activity; it belongs to the load-failure layout.
     */
    private ImageView loadFailBackButton;

    /**
     * 控制滤镜列表
     */
    LvJingFragment lvJingFragment;

    /**
     * 选用默认照片或者相册
     */
    private LinearLayout chooseTakeXuanfuLayout;
    /**
     * Works like chooseAlbumLayout, but it first hides xuanfuTipLayout, because it sits inside
     * that tip panel.
     */
    private LinearLayout chooseAlbumXuanfuLayout;

    /**
     * 返回选用默认的界面调整图像
     */
    private ImageView backXuanfuTipButton;

    /**
     * 默认界面调整图像的操作提示
     */
    private RelativeLayout xuanfuTipLayout;

    /**
     * 悬浮区域三个标识图片
     */
    private Bitmap leftEyeBitmap;
    /**
     * Half of each marker bitmap's width and height is subtracted from a marker centre to get the
     * top-left translation of the matching ImageView, in both detectFaces and the drag listener.
     */
    private Bitmap rightEyeBitmap;
    private Bitmap mouthBitmap;

    /**
     * Shown on the camera screen only while stepIndex is 1; faceBgImage is shown instead while
     * stepIndex is 0 (see showStep case 1).
     */
    private ImageView bodyBgImage;

    private ImageView faceBgImage;

    /**
     * Only its left and top are read, in initAnimations, as the end point that bgShrinkLeftAnim
     * and bgShrinkRightAnim move defaultBgButton to.
     */
    private RelativeLayout animAfterRightLayout;

    /**
     * Its left and top give the end point of faceShrinkLeftAnim, the small slot the face button
     * moves to after the face step is done.
     */
    private RelativeLayout animAfterLeftSmallLayout;

    /**
     * Target position for animBeforePlus in plusMoveLeftAnim; only its layout position is used.
     */
    private ImageView animAfterLeftPlus;

    /**
     * Target position for animBeforePlus in plusMoveAnim and plusMoveBackAnim.
     */
    private ImageView animAfterRightPlus;

    /**
     * The only plus sign that actually moves; the two other plus images just mark where it should
     * end up.
     */
    private ImageView animBeforePlus;

    /**
     * Its height is forced to previewHeight in initWidget so the camera preview matches the adjust
     * frame.
     */
    private FrameLayout cameraPreviewLayout;

    /**
     * 默认换脸图像界面
     */
    private RelativeLayout defaultAllLayout;

    /**
     * showStep sets it INVISIBLE in steps 0, 2 and 4, so it never shows in the shown flows.
     */
    private RelativeLayout animAfterAllLayout;

    /**
     * Visible in step 0 and invisible in step 4; the end listeners of the face animations make it
     * visible again.
     */
    private RelativeLayout chooseBottomLayout;

    /**
     * Its left and top are the shared target of faceZoomInAnim, faceShrinkRightAnim and
     * bgZoomInAnim, and the landing point of the thumbnail in playStepOneAnim.
     */
    private RelativeLayout animAfterLeftLayout;

    /**
     * 默认换脸图片
     */
    private SimpleDraweeView defaultFaceImage;

    /**
     * Filled from menuDetail.miscConf.picUrl2 in initWidget and never replaced by a user photo in
     * the shown code.
     */
    private SimpleDraweeView defaultBgImage;

    /**
     * Animated by the face AnimatorSets; their end listeners turn its enabled state on or off, and
     * a click on it shows xuanfuTipLayout.
     */
    private RelativeLayout defaultFaceButton;

    /**
     * Animated by the bg AnimatorSets; enabled only after faceShrinkLeftAnim ends, that is once
     * the body step is active.
     */
    private RelativeLayout defaultBgButton;

    /**
     * 选择拍照或者相册界面
     */
    private RelativeLayout chooseAllLayout;

    /**
     * Shown when an upload starts and hidden on cancel, on fail-cancel, and just before the result
     * web page opens.
     */
    private RelativeLayout uploadAllLayout;

    /**
     * Visible only when menuDetail.dressingActivity is present (see initHuodong), so uploadHandler
     * only runs when huodongEntity is set.
     */
    private RelativeLayout addHuodongLayout;

    /**
     * 上传活动的时候，展示上传图片进度
     */
    private NumberProgressBar uploadProgressBar;

    /**
     * Fail-state cancel: hides the upload overlay and resets the inner layouts to the uploading
     * state for the next try.
     */
    private Button failCancelButton;

    /**
     * Fail-state retry: switches back to the uploading layout and runs loadEntities with
     * uploadHandler again.
     */
    private Button failRetryButton;

    /**
     * Cancels the request through ImageDownloader.cancel(this), records a cancel stat and closes
     * the overlay.
     */
    private Button cancelUploadButton;

    private LinearLayout uploadFailLayout;

    private LinearLayout uploadingLayout;

    private TextView huodongTitleText;

    private TextView huodongDescriptionText;

    /**
     * 图像处理界面的确认按钮和半换脸按钮
     */
    private TextView finishChangeFaceText;

    /**
     * 图像调整TouchImageView和调整结束的时候显示的imageview
     */
    private TouchImageViewWithoutRotation adjustImageView;

    /**
     * A plain copy of the photo that animates from scale 1 into the fitted transform, so
     * adjustImageView can appear already positioned when the animation ends.
     */
    private ImageView adjustAnimImage;

    /**
     * The same view as R.id.kuang2; its height is set to previewHeight, and a click on
     * img_backgroud hides the tips only while this frame is GONE.
     */
    private RelativeLayout frameLayout;

    private RelativeLayout showTipLayout;

    /**
     * showStep(2) makes it visible each time the adjust screen opens; hideTips and a second press
     * of the adjust tip button hide it.
     */
    private RelativeLayout doubleOperationTipLayout;

    private RelativeLayout bottomBgLayout;

    /**
     * 合成时的加载界面
     */
    private LinearLayout loadingLayout;

    private RelativeLayout resultActionBarLayout;

    /**
     * Passed as the model argument to both jni.detectFace calls in detectFaces.
     */
    private String faceModelPath;

    /**
     * Same value that currentScale starts from in detectFaces; currentScale then changes with
     * pinches while this one stays put.
     */
    private float fitScale;

    /**
     * 检测到的双眼和嘴的坐标
     */
    private int[] detectedPoints;

    /**
     * 检测到的人脸区域
     */
    private int[] faceRect;

    /**
     * 双眼和嘴在调整界面上的位置
     */
    private float[] eyeMouthPositions;

    /**
     * 处理的半换脸，全换脸，loading的文字
     */
    private TextView progressText;

    /**
     * Temporary full-width copy of the face photo that playStepOneAnim shrinks into the left slot.
     */
    private ImageView stepOneImage;

    /**
     * Shows bodyBitmap during compositing and the result animation; message 2 hides it.
     */
    private ImageView resultBeforeImage;

    /**
     * Built in shareTo and reported by both onShareSuccess and onShareFailed, so the result is
     * reported either way.
     */
    private CommonStatsEntity statsEntity;

    /**
     * 0 means nothing to report, 1 a share success, -1 a failure or cancel; onResume consumes it
     * and resets it to 0.
     */
    private int shareResult;

    /**
     * 拍照，选择照片，换脸三个按钮的批量动画
     */
    private AnimatorSet faceZoomInAnim;
    /**
     * Each of these sets is built once in initAnimations and replayed by playStepAnim; the face
     * sets move defaultFaceButton, the bg sets move defaultBgButton.
     */
    private AnimatorSet faceZoomOutAnim;
    private AnimatorSet faceShrinkLeftAnim;
    private AnimatorSet faceShrinkRightAnim;
    private AnimatorSet bgZoomInAnim;

    /**
     * Chooser button that sets photoSource to "photo" and opens the camera screen.
     */
    private LinearLayout chooseTakeLayout;

    /**
     * 从相册中取图片
     */
    private LinearLayout chooseAlbumLayout;

    private ImageView chooseBackButton;

    /**
     * 选择相册和拍摄的遮罩界面
     */
    private ImageView whiteBgImage;

    /**
     * 悬浮板上各个mark的图片
     */
    private ImageView leftEyeImage;
    private ImageView rightEyeImage;
    private ImageView mouthImage;

    /**
     * 在adjust界面，人脸的上面显示的图片
     */
    private PreviewViewRound2 xuanfuPreview;

    /**
     * File written by detectFaces in step 0; FaceComposeTask passes it to the native compositor as
     * the face source.
     */
    private String facePhotoPath;

    /**
     * File written by detectFaces in step 1; the body image the face is placed onto.
     */
    private String bodyPhotoPath;

    private AnimatorSet bgZoomOutAnim;
    private AnimatorSet bgShrinkLeftAnim;
    private AnimatorSet bgShrinkRightAnim;
    /**
     * Moves the plus sign with the buttons; all four are pure translations of animBeforePlus
     * lasting 1200 ms.
     */
    private AnimatorSet plusMoveAnim;
    private AnimatorSet plusResetAnim;
    private AnimatorSet plusMoveLeftAnim;
    private AnimatorSet plusMoveBackAnim;

    /**
     * 摄像头：1 为前置，2 为后置
     */
    private int cameraFacing = -1;
    /**
     * Display rotation for each facing, recomputed by openCamera on every scan of the cameras;
     * used for the preview and to rotate captured frames in handlePicture.
     */
    private int frontAngle = 0;
    private int backAngle = 0;

    private final int stateIdle = 0;
    private final int stateRecord = 1;
    private final int stateAdjust = 2;
    private final int stateResult = 3;

    /**
     * camera 类
     */
    private Camera camera = null;

    /**
     * camera 的surface
     */
    private MySurfaceView cameraSurface = null;

    private SurfaceHolder surfaceHolder = null;

    private MySurfaceView backupCameraSurface = null;

    /**
     * Native bridge used for face detection and composition; both calls read from and write to
     * files on disk.
     */
    private Myjni jni = new Myjni();

    private String tempPathA = null;

    private String tempPathB = null;

    private String savedPath = null;

    /**
     * 合成结果的保存路径
     */
    private String compositePath = null;

    /**
     * 闪光灯
     */
    private TextView flashText = null;

    /**
     * 显示一些文字内容，如加载中
     */
    private TextView loadingText = null;

    /**
     * Opens DetailActivity; initHuodong hides it.
     */
    private TextView lookDetailText = null;

    private TextView beginnerGuideText = null;

    /**
     * Looked up nowhere in the shown code and stays null.
     */
    private TextView hintText = null;

    private RelativeLayout takeTipLayout = null;

    /**
     * Mirrors takeTipLayout: checked when the tip is visible, unchecked by hideTips.
     */
    private RadioButton showTipRadio = null;

    /**
     * Disabled as a shot is taken so a double tap cannot start a second capture; releaseCamera or
     * a capture failure enables it again.
     */
    private ImageView takeButton = null;

    private ImageView resultBackButton = null;

    private ImageView finishButton = null;

    /**
     * Its icon follows the "audioswitch" preference, which defaults to true.
     */
    private ImageView audioSwitchButton = null;

    /**
     * 显示闪光，并包住闪光灯的父布局
     */
    private LinearLayout flashLayout = null;

    /**
     * 切换摄像头
     */
    private ImageView changeCameraButton = null;

    private ImageView demoImage = null;

    /**
     * 拍照界面取消按钮
     */
    private ImageView takeBackButton = null;

    /**
     * 主UI显示界面，包括拍照和照片的显示
     */
    private RelativeLayout mainUiLayout = null;

    /**
     * loading过程中的loading界面
     */
    private RelativeLayout commonLoadingLayout = null;

    private ImageView animImage = null;

    private RelativeLayout bottomTakeLayout = null;

    private RelativeLayout bottomShareLayout = null;

    private RelativeLayout resultMainLayout = null;

    /**
     * 分享图片
     */
    private ImageView shareButton = null;

    /**
     * 保存图片
     */
    private ImageView saveButton = null;

    private ImageView resultAnimImage = null;

    private RelativeLayout loadFailView = null;

    /**
     * 音频操作的对象
     */
    private SoundPool soundPool = null;

    /**
     * 音频文件容器
     */
    private HashMap<Integer, Integer> soundIds = null;

    private RelativeLayout actionBarLayout = null;

    private TextView halfChangeFaceText = null;

    private TextView loadingPromptText = null;

    /**
     * Frame animation that is the background of resultAnimImage; stepHandler starts it in message
     * 1 and stops it in message 2.
     */
    private AnimationDrawable loadingAnimation = null;

    /**
     * Created on the share click; while non-null and shareResult is not 0, onResume reports the
     * outcome and clears both.
     */
    private ShareInfoEntity shareInfo = null;

    /**
     * Set by shareHandler, or by uploadHandler for the watermarked upload copy; the share dialog
     * clicks read it.
     */
    private String sharePhotoPath = null;

    private ActionFrom actionFrom = ActionFrom.Dressing;

    /**
     * True only while showStep(3) is the current screen; every other step resets it.
     */
    private boolean resultShown = false;

    /**
     * Read from the "bean" extra in onCreate; most clicks read it with no null check, so it has to
     * be present.
     */
    private MenuDetailEntity menuDetail = null;

    /**
     * Ensures initAnimations and the first playStepAnim(0) run only once, on the first window
     * focus.
     */
    private boolean isFirstFocus = true;

    /**
     * Screen pixels per photo pixel on the adjust view; starts at the fit scale from detectFaces
     * and is multiplied by each pinch factor in onScale.
     */
    private volatile float currentScale = 0.0F;

    /**
     * 脸部照片和身体照片上双眼和嘴的坐标
     */
    private float[] faceOffsets = new float[8];
    /**
     * Eight slots, but only 0 to 5 are used, paired like detectedPoints. Values are in photo
     * pixels and are truncated to int in FaceComposeTask.
     */
    private float[] bodyOffsets = new float[8];

    /**
     * 1.25 times the screen width, e.g. 1080 px wide gives 1350; bottomHeight gets the rest, e.g.
     * 1920 - 1350 = 570.
     */
    private int previewHeight = 0;
    private int bottomHeight = 0;

    /**
     * Set to 2 in onCreate, so the adjust screen offers the half swap at stepIndex 0 and the
     * finish button at stepIndex 1.
     */
    private int maxStep = 0;

    /**
     * 当前步骤，0 为脸部照片，1 为身体照片
     */
    private int stepIndex = 0;

    /**
     * 上传活动所需要的的bean
     */
    private HuodongEntity huodongEntity = null;

    /**
     * halfFaceBitmap is recycled by the half-swap click; all six bitmaps are recycled again in
     * onDestroy.
     */
    private Bitmap halfFaceBitmap = null;
    private Bitmap tempBitmapOne = null;
    private Bitmap tempBitmapTwo = null;
    private Bitmap resultBitmap = null;
    private Bitmap faceBitmap = null;
    private Bitmap bodyBitmap = null;

    private boolean firstLaunch = true;

    /**
     * 图片来源，photo 或 file
     */
    private String photoSource = null;

    /**
     * Name of the share channel last tapped; used in prepareShare and in the onResume stats.
     */
    private String shareChannel = "";

    /**
     * 当前显示界面的状态
     */
    private int pendingStep = -1;

    /**
     * 选择的图片路径
     */
    private String pickedPath = null;

    /**
     * Runs the contest upload and reports back through the HuodongView methods below.
     */
    private DressingPresenter uploadPresenter = new DressingPresenter();

    /**
     * 快门声音
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            if (PrefUtils.getBoolean("audioswitch", true).booleanValue()) {
                soundPool.play(soundIds.get(1), 1.0F, 1.0F, 1, 0, 1.0F);
            }
        }
    };

    /**
     * 100, or 160 once a contest is present (initHuodong); passed as the last argument of
     * lvJingFragment.setData.
     */
    private int lvJingCode = 0;

    /**
     * 拖动五官标记，并在悬浮板上显示
     */
    View.OnTouchListener faceTouchListener = new View.OnTouchListener() {
        int touchX;
        int touchY;
        float lastRawX;
        float lastRawY;
        int partIndex = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Logger.logDebug("--------view----------", "view ontouch");
            switch (view.getId()) {
                case R.id.eye_left:
                    partIndex = 0;
                    break;
                case R.id.eye_right:
                    partIndex = 1;
                    break;
                case R.id.mouth:
                    partIndex = 2;
                    break;
                default:
                    break;
            }

            // Step 0 shows the face photo in the magnifier, any later step the body photo.
            Bitmap currentBitmap;
            if (stepIndex == 0) {
                currentBitmap = faceBitmap;
            } else {
                currentBitmap = bodyBitmap;
            }

            switch (motionEvent.getAction()) {
                // On press, the magnifier shows the marker's current photo offset without moving
                // anything.
                case MotionEvent.ACTION_DOWN:
                    touchX = (int) motionEvent.getRawX();
                    touchY = (int) motionEvent.getRawY();
                    lastRawX = motionEvent.getRawX();
                    lastRawY = motionEvent.getRawY();

                    xuanfuPreview.setVisibility(View.VISIBLE);

                    Logger.logDebug("--------ACTION_DOWN----------", view.getWidth() + "---------" + view.getLeft());

                    // Offset pairs follow the marker: 0 and 1 left eye, 2 and 3 right eye, 4 and 5
                    // mouth.
                    if (stepIndex == 0) {
                        if (partIndex == 0) {
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    faceOffsets[0], faceOffsets[1]);
                        } else if (partIndex == 1) {
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    faceOffsets[2], faceOffsets[3]);
                        } else {
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    faceOffsets[4], faceOffsets[5]);
                        }
                    } else {
                        if (partIndex == 0) {
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    bodyOffsets[0], bodyOffsets[1]);
                        } else if (partIndex == 1) {
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    bodyOffsets[2], bodyOffsets[3]);
                        } else {
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    bodyOffsets[4], bodyOffsets[5]);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    xuanfuPreview.setVisibility(View.INVISIBLE);
                    break;

                // Raw deltas are screen pixels: added as-is to eyeMouthPositions, but divided by
                // currentScale for the offsets. E.g. at scale 2 a 10 px drag moves the photo
                // offset 5 px.
                case MotionEvent.ACTION_MOVE:
                    float movedX = motionEvent.getRawX() - lastRawX;
                    float movedY = motionEvent.getRawY() - lastRawY;

                    touchX = (int) motionEvent.getRawX();
                    touchY = (int) motionEvent.getRawY();
                    lastRawX = motionEvent.getRawX();
                    lastRawY = motionEvent.getRawY();

                    xuanfuPreview.setVisibility(View.VISIBLE);

                    if (stepIndex == 0) {
                        if (partIndex == 0) {
                            eyeMouthPositions[0] += movedX;
                            eyeMouthPositions[1] += movedY;
                            faceOffsets[0] += movedX / currentScale;
                            faceOffsets[1] += movedY / currentScale;
                            // Top-left of the marker = centre minus half its bitmap, +0.5 to
                            // round; e.g. centre 100.4 with a 40 px bitmap gives (int) 80.9 = 80.
                            // The translation is then taken relative to the view's layout left.
                            int currentX = (int) (eyeMouthPositions[0] - leftEyeBitmap.getWidth() / 2.0 + 0.5);
                            int currentY = (int) (eyeMouthPositions[1] - leftEyeBitmap.getHeight() / 2.0 + 0.5);
                            leftEyeImage.setTranslationX(currentX - view.getLeft());
                            leftEyeImage.setTranslationY(currentY - view.getTop());
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    faceOffsets[0], faceOffsets[1]);
                        } else if (partIndex == 1) {
                            eyeMouthPositions[2] += movedX;
                            eyeMouthPositions[3] += movedY;
                            faceOffsets[2] += movedX / currentScale;
                            faceOffsets[3] += movedY / currentScale;
                            int currentX = (int) (eyeMouthPositions[2] - rightEyeBitmap.getWidth() / 2.0 + 0.5);
                            int currentY = (int) (eyeMouthPositions[3] - rightEyeBitmap.getHeight() / 2.0 + 0.5);
                            rightEyeImage.setTranslationX(currentX - view.getLeft());
                            rightEyeImage.setTranslationY(currentY - view.getTop());
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    faceOffsets[2], faceOffsets[3]);
                        } else {
                            eyeMouthPositions[4] += movedX;
                            eyeMouthPositions[5] += movedY;
                            faceOffsets[4] += movedX / currentScale;
                            faceOffsets[5] += movedY / currentScale;
                            int currentX = (int) (eyeMouthPositions[4] - mouthBitmap.getWidth() / 2.0 + 0.5);
                            int currentY = (int) (eyeMouthPositions[5] - mouthBitmap.getHeight() / 2.0 + 0.5);
                            mouthImage.setTranslationX(currentX - view.getLeft());
                            mouthImage.setTranslationY(currentY - view.getTop());
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    faceOffsets[4], faceOffsets[5]);
                        }
                    } else {
                        if (partIndex == 0) {
                            eyeMouthPositions[0] += movedX;
                            eyeMouthPositions[1] += movedY;
                            bodyOffsets[0] += movedX / currentScale;
                            bodyOffsets[1] += movedY / currentScale;
                            int currentX = (int) (eyeMouthPositions[0] - leftEyeBitmap.getWidth() / 2.0 + 0.5);
                            int currentY = (int) (eyeMouthPositions[1] - leftEyeBitmap.getHeight() / 2.0 + 0.5);
                            leftEyeImage.setTranslationX(currentX - view.getLeft());
                            leftEyeImage.setTranslationY(currentY - view.getTop());
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    bodyOffsets[0], bodyOffsets[1]);
                        } else if (partIndex == 1) {
                            eyeMouthPositions[2] += movedX;
                            eyeMouthPositions[3] += movedY;
                            bodyOffsets[2] += movedX / currentScale;
                            bodyOffsets[3] += movedY / currentScale;
                            int currentX = (int) (eyeMouthPositions[2] - rightEyeBitmap.getWidth() / 2.0 + 0.5);
                            int currentY = (int) (eyeMouthPositions[3] - rightEyeBitmap.getHeight() / 2.0 + 0.5);
                            rightEyeImage.setTranslationX(currentX - view.getLeft());
                            rightEyeImage.setTranslationY(currentY - view.getTop());
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    bodyOffsets[2], bodyOffsets[3]);
                        } else {
                            eyeMouthPositions[4] += movedX;
                            eyeMouthPositions[5] += movedY;
                            bodyOffsets[4] += movedX / currentScale;
                            bodyOffsets[5] += movedY / currentScale;
                            int currentX = (int) (eyeMouthPositions[4] - mouthBitmap.getWidth() / 2.0 + 0.5);
                            int currentY = (int) (eyeMouthPositions[5] - mouthBitmap.getHeight() / 2.0 + 0.5);
                            mouthImage.setTranslationX(currentX - view.getLeft());
                            mouthImage.setTranslationY(currentY - view.getTop());
                            xuanfuPreview.setPreviewData(lastRawX, lastRawY, currentBitmap, this.partIndex, currentScale,
                                    bodyOffsets[4], bodyOffsets[5]);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes ACTION_DOWN, which is what lets the later MOVE and UP events
            // reach this view.
            return true;
        }
    };

    /**
     * 保存图片
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> data = (ArrayList<LvjingImageEntity>) msg.obj;
            if (data != null && data.size() != 0) {
                LvjingImageEntity entity = data.get(0);
                try {
                    Bitmap bitmap = ImageUtils.createLogoWatermarkedBitmap(entity.lvjing_img_path);
                    ImageUtils.saveBitmapToGallery(getApplicationContext(), bitmap);
                    ImageUtils.recycleBitmapLegacy(bitmap);
                    Toast.makeText(getApplicationContext(), "已保存到相册", Toast.LENGTH_SHORT).show();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "dressing");
                    if (TextUtils.isEmpty(data.get(0).id)) {
                        map.put("lvjingid", "YT");
                    } else {
                        map.put("lvjingid", data.get(0).id);
                    }
                    EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", map);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError oe) {
                    oe.printStackTrace();
                }
            }
        }
    };

    /**
     * 生成分享图片并弹出分享菜单
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> data = (ArrayList<LvjingImageEntity>) msg.obj;
            if (data != null && data.size() != 0) {
                LvjingImageEntity entity = data.get(0);
                try {
                    sharePhotoPath = ImageUtils.processPhotoWithLogoAndSave(entity.lvjing_img_path);
                    DialogUtils.showShareMenu(DressingChangeFaceActivity.this, DressingChangeFaceActivity.this);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "dressing");
                    if (TextUtils.isEmpty(data.get(0).id)) {
                        map.put("lvjingid", "YT");
                    } else {
                        map.put("lvjingid", data.get(0).id);
                    }
                    EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 上传
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> data = (ArrayList<LvjingImageEntity>) msg.obj;
            if (data != null && data.size() != 0) {
                LvjingImageEntity entity = data.get(0);
                try {
                    sharePhotoPath = ImageUtils.addLogoAndQrWatermark(entity.lvjing_img_path);
                    huodongEntity.Filedata = sharePhotoPath;

                    uploadPresenter.uploadImage(DressingChangeFaceActivity.this, DressingChangeFaceActivity.this,
                            huodongEntity);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "dressing");
                    if (TextUtils.isEmpty(data.get(0).id)) {
                        map.put("lvjingid", "YT");
                    } else {
                        map.put("lvjingid", data.get(0).id);
                    }
                    EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Success sets shareResult to 1; failure, cancel and error all go to onShareFailed, so
     * onResume records them as "fail".
     */
    private ShareCallback shareListener = new ShareCallback() {

        @Override
        public void onSuccess() {
            showToast(R.string.share_success);
            onShareSuccess();
        }

        @Override
        public void onFailure() {
            showToast(R.string.share_faild);
            onShareFailed();
        }

        @Override
        public void onCancel() {
            showToast(R.string.share_cancel);
            onShareFailed();
        }

        @Override
        public void onError(String message) {
            showToast(message);
            onShareFailed();
        }
    };

    /**
     * 拍照时图片的高宽比
     */
    float photoRate = 0.0F;

    private LvjingImageEntity lvJingEntity = null;

    /**
     * Runs on the main thread. Message 0 opens the result screen with the loading view; 1, sent
     * 1000 ms later by FaceComposeTask, plays the reveal animation and sound; 2 shows the filter
     * panel and share bar; 7 opens the contest page; 110 attaches a camera.
     */
    private Handler stepHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Message 0 needs the body photo to size the screen; with none, it does
                    // nothing and the result screen stays closed.
                    if (bodyBitmap == null) {
                        return;
                    }

                    showStep(3);
                    loadingLayout.setVisibility(View.VISIBLE);
                    bottomShareLayout.setVisibility(View.GONE);

                    // Fits the body photo inside the screen by the smaller ratio and centres it.
                    // E.g. screen 1080×1920 and photo 1080×1350 give scale 1 and offsets (0, 285).
                    float widthScale = ScreenUtils.getScreenWidth() / bodyBitmap.getWidth();
                    float heightScale = ScreenUtils.getScreenHeight() / bodyBitmap.getHeight();
                    float bodyScale = widthScale < heightScale ? widthScale : heightScale;

                    float offsetLX = (float) ((ScreenUtils.getScreenWidth() - bodyBitmap.getWidth() * bodyScale) / 2.0);
                    float offsetLY = (float) ((ScreenUtils.getScreenHeight() - bodyBitmap.getHeight() * bodyScale) / 2.0);
                    resultImage.setImageWithTransform(bodyBitmap, offsetLX, offsetLY, bodyScale, bodyScale, null);
                    resultImage.setVisibility(View.GONE);
                    lvJingFragment.setPanelVisibility(View.GONE);
                    resultBeforeImage.setImageBitmap(bodyBitmap);
                    resultBeforeImage.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    loadingLayout.setVisibility(View.GONE);
                    resultAnimImage.setVisibility(View.VISIBLE);
                    loadingAnimation.start();
                    if (PrefUtils.getBoolean("audioswitch", true).booleanValue()) {
                        soundPool.play(soundIds.get(2), 1.0F, 1.0F, 1, 0, 1.0F);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Schedules message 2 so the reveal animation plays for 1 s (0.5 s on
                        // older platform levels) before the filter panel appears.
                        stepHandler.sendEmptyMessageDelayed(2, 1000L);
                    } else {
                        stepHandler.sendEmptyMessageDelayed(2, 500L);
                    }
                    break;
                case 2:
                    resultImage.setVisibility(View.GONE);
                    lvJingFragment.setPanelVisibility(View.VISIBLE);
                    loadingAnimation.stop();
                    resultAnimImage.setVisibility(View.GONE);
                    resultBeforeImage.setVisibility(View.GONE);
                    bottomShareLayout.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    // The Bundle comes from showHuodongResult; anything else in obj is ignored.
                    if (msg.obj != null && (msg.obj instanceof Bundle)) {
                        ActivityUtils.startActivity(DressingChangeFaceActivity.this, WebViewActivity.class,
                                (Bundle) msg.obj);
                    }
                    break;
                case 110:
                    commonLoadingLayout.setVisibility(View.GONE);
                    // Expects a Camera in obj; hides the common loading layout and reattaches the
                    // preview using the front rotation.
                    camera = (Camera) msg.obj;
                    cameraSurface.changeCamera(camera, frontAngle);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 拍照处理
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            handlePicture(data);
            showStep(2);
        }
    };

    /**
     * 切换前后摄像头
     */
    private void switchCamera() throws IOException {
        releaseCamera();
        if (cameraFacing == 1) {
            camera = openCamera(2);
        } else if (cameraFacing == 2) {
            camera = openCamera(1);
        }
        if (cameraFacing == 1) {
            cameraSurface.changeCamera(camera, frontAngle);
        } else if (cameraFacing == 2) {
            cameraSurface.changeCamera(camera, backAngle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.init();
        DownLoadManager.getInstance().stopDownLoad();
        setSwipeBackEnable(false);
        menuDetail = (MenuDetailEntity) getIntent().getSerializableExtra("bean");
        menuDetail.menuId = "33";
        menuDetail.typeId = "31";
        menuDetail.itemId = "0";
        maxStep = 2;
        stepIndex = 0;
        isFirstFocus = true;
        setContentView(R.layout.activity_takephoto_changeface);
        lvJingFragment = (LvJingFragment) getSupportFragmentManager().findFragmentById(R.id.lvjing_fragment);
        StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId,
                String.valueOf(menuDetail.id), "enter_" + menuDetail.menuId + "_" + menuDetail.id, actionFrom);
        PermissionUtils.requestPermission(this, "android.permission.CAMERA", true,
                new PermissionUtils.PermissionCallback() {

                    @Override
                    public void onGranted() {
                        initHuodong();
                    }
                });
    }

    /**
     * Swaps the icon to match the "audioswitch" preference, default true; called at setup and
     * after each toggle.
     */
    private void updateAudioIcon() {
        if (PrefUtils.getBoolean("audioswitch", true).booleanValue()) {
            audioSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_open));
        } else {
            audioSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_close));
        }
    }

    /**
     * 统计分享结果，并在拍照界面恢复预览
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shareInfo != null && shareResult != 0) {
            String status;
            if (shareResult == 1) {
                status = "success" + "_" + shareChannel;
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "share_" + menuDetail.menuId + "_" + menuDetail.id + "_" + status + "_"
                                + photoSource, actionFrom);
            } else if (shareResult == -1) {
                status = "fail" + "_" + shareChannel;
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "share_" + menuDetail.menuId + "_" + menuDetail.id + "_" + status + "_"
                                + photoSource, actionFrom);
            }
            shareInfo = null;
            shareResult = 0;
        }

        if (pendingStep == 1) {
            startPreview();
        }
    }

    /**
     * 释放camera资源
     */
    public void releaseCamera() {
        takeButton.setEnabled(true);
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                cameraSurface.getHolder().removeCallback(cameraSurface);
                camera.stopPreview();
                camera.release();
                camera = null;
                flashText.setText("OFF");
                cameraSurface.changeCamera(camera, frontAngle);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 打开当前摄像头并启动预览
     */
    public void startPreview() {
        camera = openCamera(cameraFacing);
        if (cameraFacing == 1) {
            cameraSurface.changeCamera(camera, frontAngle);
        } else {
            cameraSurface.changeCamera(camera, backAngle);
        }
    }

    /**
     * 打开摄像头：1 为前置，2 为后置，-1 时优先前置
     *
     * @param id
     * @return
     */
    @TargetApi(9)
    public Camera openCamera(int id) {
        int numberOfCameras;
        int cameraIdFront = -1;
        int cameraIdBack = -1;
        try {
            numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // When several cameras share a facing, the last index found wins, and its rotation is
            // the one kept.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraIdFront = i;
                    frontAngle = CameraUtils.calculateRotation(Camera.CameraInfo.CAMERA_FACING_FRONT, this, cameraInfo);
                    Logger.logDebug("-------------angel front ", frontAngle + "");
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraIdBack = i;
                    backAngle = CameraUtils.calculateRotation(Camera.CameraInfo.CAMERA_FACING_BACK, this, cameraInfo);
                    Logger.logDebug("-------------angel back ", backAngle + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows a toast and turns a front request into a back request, so a device with only a
        // back camera still works.
        if (id == 1 && cameraIdFront == -1) {
            DialogUtils.showToast("未检测到前置摄像头...");
            id = 2;
        }

        if (id == -1) {
            if (cameraIdFront != -1) {
                cameraFacing = 1;
                // The front camera has no flash, so the flash control is hidden and its label
                // reset.
                flashText.setText("OFF");
                flashLayout.setVisibility(View.GONE);
                Camera cameraFront = null;
                try {
                    cameraFront = Camera.open(cameraIdFront);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);
                }
                return cameraFront;
            } else if (cameraIdBack != -1) {
                cameraFacing = 2;
                flashLayout.setVisibility(View.VISIBLE);
                Camera cameraBack = null;
                try {
                    cameraBack = Camera.open(cameraIdBack);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);
                }
                return cameraBack;
            } else {
                // Neither facing was found; a toast is shown and no camera is returned.
                DialogUtils.showToast("您的手机真的有摄像头吗？");
                return null;
            }
        } else if (id == 1 && cameraIdFront != -1) {
            cameraFacing = 1;
            flashText.setText("OFF");
            flashLayout.setVisibility(View.GONE);
            Camera cameraFront = null;
            try {
                cameraFront = Camera.open(cameraIdFront);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showCameraPermissionDialog(this);
            }
            return cameraFront;
        } else if (id == 2 && cameraIdBack != -1) {
            cameraFacing = 2;
            flashLayout.setVisibility(View.VISIBLE);
            Camera cameraBack = null;
            try {
                cameraBack = Camera.open(cameraIdBack);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showCameraPermissionDialog(this);
            }
            return cameraBack;
        } else {
            // Requested facing not present (e.g. 2 on a front-only device): returns null and
            // leaves cameraFacing as it was.
            return null;
        }
    }

    /**
     * 隐藏各种提示
     */
    public void hideTips() {
        takeTipLayout.setVisibility(View.GONE);
        doubleOperationTipLayout.setVisibility(View.GONE);
        showTipRadio.setChecked(false);
    }

    /**
     * 初始化各个控件
     */
    @Override
    protected void initWidget() {
        progressText = (TextView) findViewById(R.id.hechengprogressbar);
        loadingLayout = (LinearLayout) findViewById(R.id.hechengloading);
        loadingText = (TextView) findViewById(R.id.loading_progress_txt);
        loadingText.setText("努力加载中...");

        commonLoadingLayout = (RelativeLayout) findViewById(R.id.layout_common_loaing);
        commonLoadingLayout.setVisibility(View.GONE);

        loadFailView = (RelativeLayout) findViewById(R.id.layout_fail);
        failReloadLayout = (RelativeLayout) findViewById(R.id.layout_fail_reload);
        failReloadLayout.setOnClickListener(this);
        loadFailBackButton = (ImageView) findViewById(R.id.btn_loadfail_actionbar_back);
        loadFailBackButton.setOnClickListener(this);

        mainUiLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_mainui);
        cameraSurface = (MySurfaceView) findViewById(R.id.surfaceview);
        takeLayout = (RelativeLayout) findViewById(R.id.layout_all_take);

        takeTipLayout = (RelativeLayout) findViewById(R.id.layout_take_tip_all);
        takeTipLayout.setOnClickListener(this);
        showTipRadio = (RadioButton) findViewById(R.id.rap_takephoto_showtip);

        flashText = (TextView) findViewById(R.id.camera_falsh_text);
        takeButton = (ImageView) findViewById(R.id.camera_take);
        demoImage = (ImageView) findViewById(R.id.img_demo);
        flashLayout = (LinearLayout) findViewById(R.id.camera_flash);
        takeBackButton = (ImageView) findViewById(R.id.btn_take_actionbar_back);
        changeCameraButton = (ImageView) findViewById(R.id.camera_change);
        backgroundImage = (ImageView) findViewById(R.id.img_backgroud);
        showTipLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_showtip);
        bottomBgLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_bottom_bg);
        actionBarLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_actiobar);
        beginnerGuideText = (TextView) findViewById(R.id.btn_takephoto_xinshouzhinan);
        beginnerGuideText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        faceBgImage = (ImageView) findViewById(R.id.bg_changeface_takephoto_face);
        bodyBgImage = (ImageView) findViewById(R.id.bg_changeface_takephoto_body);
        adjustLayout = (RelativeLayout) findViewById(R.id.layout_all_adjust);

        frameLayout = (RelativeLayout) findViewById(R.id.kuang2);
        doubleOperationTipLayout = (RelativeLayout) findViewById(R.id.layout_shuangzhicaozuotishi);
        adjustImageView = (TouchImageViewWithoutRotation) findViewById(R.id.touchimgview);
        adjustAnimImage = (ImageView) findViewById(R.id.touchimgview_anim);
        ImageView backToCenterButton = (ImageView) findViewById(R.id.abulm_back_to_takephoto);
        backToCenterButton.setOnClickListener(this);

        finishChangeFaceText = (TextView) findViewById(R.id.camera_adjust_hecheng_finish_changeface);
        halfChangeFaceText = (TextView) findViewById(R.id.camera_adjust_hecheng_half_changeface);

        finishChangeFaceText.setOnClickListener(this);
        halfChangeFaceText.setOnClickListener(this);

        TextView actionBarAdjustText = (TextView) findViewById(R.id.tv_actionbar_adjust);
        actionBarAdjustText.setText(menuDetail.miscConf.promptTitle + "");

        TextView actionBarResultText = (TextView) findViewById(R.id.tv_actionbar_result);
        actionBarResultText.setText(menuDetail.miscConf.successTitle + "");

        RelativeLayout adjustTipButton = (RelativeLayout) findViewById(R.id.layout_takephoto_adjust_showtip);
        adjustTipButton.setOnClickListener(this);

        chooseAllLayout = (RelativeLayout) findViewById(R.id.layout_choose_all);
        chooseTakeLayout = (LinearLayout) findViewById(R.id.btn_choose_take);
        chooseAlbumLayout = (LinearLayout) findViewById(R.id.btn_choose_ablumb);
        chooseBackButton = (ImageView) findViewById(R.id.btn_choose_actionbar_back);
        whiteBgImage = (ImageView) findViewById(R.id.img_choose_bg_white);
        chooseTakeLayout.setOnClickListener(this);
        chooseAlbumLayout.setOnClickListener(this);
        chooseBackButton.setOnClickListener(this);
        whiteBgImage.setOnClickListener(this);

        resultMainLayout = (RelativeLayout) findViewById(R.id.layout_takephoto_mainui_result);
        resultActionBarLayout = (RelativeLayout) findViewById(R.id.showresult_actionbar);
        resultImage = (TouchImageViewWithoutRotation) findViewById(R.id.img_result);
        resultAnimImage = (ImageView) findViewById(R.id.img_result_anim);
        resultBackButton = (ImageView) findViewById(R.id.camera_back_result);
        bottomTakeLayout = (RelativeLayout) findViewById(R.id.layout_bottom_takephoto);
        bottomShareLayout = (RelativeLayout) findViewById(R.id.layout_bottom_share);

        shareButton = (ImageView) findViewById(R.id.camera_share_share);
        saveButton = (ImageView) findViewById(R.id.camera_share_save);
        lookDetailText = (TextView) findViewById(R.id.tv_takephoto_lookdetail);
        finishButton = (ImageView) findViewById(R.id.tv_takephoto_finish);
        animImage = (ImageView) findViewById(R.id.img_anim);

        // The frame animation is set as the background, so start() and stop() in stepHandler drive
        // it directly.
        loadingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_takephoto);
        resultAnimImage.setBackgroundDrawable(loadingAnimation);

        // One stream on the system channel with a quality of 3; sound ids are stored by key for
        // shutterCallback and stepHandler.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 3);
        soundIds = new HashMap<Integer, Integer>();
        soundIds.put(1, soundPool.load(this, R.raw.sound_takephoto, 1));
        soundIds.put(2, soundPool.load(this, R.raw.sound_takephoto_anim, 1));

        uploadingLayout = (LinearLayout) findViewById(R.id.layout_addhuodong_uploadimg_uploading);
        uploadFailLayout = (LinearLayout) findViewById(R.id.layout_addhuodong_uploadimg_fail);

        huodongTitleText = (TextView) findViewById(R.id.tv_huodong_title);

        failCancelButton = (Button) findViewById(R.id.btn_shiyihuodong_fail_quxiao);
        cancelUploadButton = (Button) findViewById(R.id.btn_shiyihuodong_quxiaoupload);
        failRetryButton = (Button) findViewById(R.id.btn_shiyihuodong_fail_tryagain);
        cancelUploadButton.setOnClickListener(this);
        failRetryButton.setOnClickListener(this);
        failCancelButton.setOnClickListener(this);

        huodongDescriptionText = (TextView) findViewById(R.id.tv_huodong_description);
        addHuodongLayout = (RelativeLayout) findViewById(R.id.layout_addhuodong);
        uploadAllLayout = (RelativeLayout) findViewById(R.id.layout_upload_all);

        uploadProgressBar = (NumberProgressBar) findViewById(R.id.uploadbar);

        addHuodongLayout.setOnClickListener(this);

        animAfterAllLayout = (RelativeLayout) findViewById(R.id.layout_animafterbig_all);
        animAfterLeftLayout = (RelativeLayout) findViewById(R.id.layout_animafterbig_left);
        chooseBottomLayout = (RelativeLayout) findViewById(R.id.canzhaowu_choose_bottomalllayout);
        defaultAllLayout = (RelativeLayout) findViewById(R.id.layout_default_all);
        defaultFaceButton = (RelativeLayout) findViewById(R.id.btn_default_face);
        defaultBgButton = (RelativeLayout) findViewById(R.id.btn_default_bg);

        defaultFaceButton.setOnClickListener(this);
        defaultBgButton.setOnClickListener(this);

        defaultFaceImage = (SimpleDraweeView) findViewById(R.id.img_default_face);
        defaultBgImage = (SimpleDraweeView) findViewById(R.id.img_default_bg);

        ImageLoader.loadImage(defaultFaceImage, menuDetail.miscConf.picUrl1);
        ImageLoader.loadImage(defaultBgImage, menuDetail.miscConf.picUrl2);

        cameraPreviewLayout = (FrameLayout) findViewById(R.id.layout_camera_preview);

        // Preview height = width × 2.5 / 2 = 1.25 × width; e.g. 1080 gives 1350, which matches
        // photoRate in handlePicture.
        previewHeight = (int) (ScreenUtils.getScreenWidth() * 2.5 / 2.0);

        bottomHeight = (int) (ScreenUtils.getScreenHeight() - previewHeight);

        (findViewById(R.id.kuang2)).getLayoutParams().height = previewHeight;
        cameraPreviewLayout.getLayoutParams().height = previewHeight;

        adjustImageView.getLayoutParams().height = previewHeight;

        // The adjust view is told its size up front so its transforms match the frame, which has
        // the same height.
        adjustImageView.setViewSize((int) ScreenUtils.getScreenWidth(), previewHeight);

        bottomTakeLayout.getLayoutParams().height = bottomHeight;

        frameLayout.getLayoutParams().height = previewHeight;

        animAfterRightLayout = (RelativeLayout) findViewById(R.id.layout_animafterbig_right);
        animAfterLeftSmallLayout = (RelativeLayout) findViewById(R.id.layout_animafterbig_left_small);

        animAfterRightPlus = (ImageView) findViewById(R.id.jiahao_animafter_right);
        animAfterLeftPlus = (ImageView) findViewById(R.id.jiahao_animafter_left);
        animBeforePlus = (ImageView) findViewById(R.id.jiahao_animbefore);

        leftEyeImage = (ImageView) findViewById(R.id.eye_left);
        rightEyeImage = (ImageView) findViewById(R.id.eye_right);
        mouthImage = (ImageView) findViewById(R.id.mouth);
        xuanfuPreview = (PreviewViewRound2) findViewById(R.id.show_xuanfu);

        // 允许用户拖动五官标记
        leftEyeImage.setOnTouchListener(faceTouchListener);
        rightEyeImage.setOnTouchListener(faceTouchListener);
        mouthImage.setOnTouchListener(faceTouchListener);

        // The drawables' bitmaps supply the marker sizes that centre each marker on its point.
        leftEyeBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_lefteye)).getBitmap();
        rightEyeBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_righteye)).getBitmap();
        mouthBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_mouth)).getBitmap();

        xuanfuTipLayout = (RelativeLayout) findViewById(R.id.layout_xuanfu_tip);
        backXuanfuTipButton = (ImageView) findViewById(R.id.btn_back_xuanfutip);

        chooseTakeXuanfuLayout = (LinearLayout) findViewById(R.id.btn_choose_take_xuanfu);
        chooseAlbumXuanfuLayout = (LinearLayout) findViewById(R.id.btn_choose_ablumb_xuanfu);

        chooseAlbumXuanfuLayout.setOnClickListener(this);
        chooseTakeXuanfuLayout.setOnClickListener(this);
        backXuanfuTipButton.setOnClickListener(this);
        xuanfuTipLayout.setOnClickListener(this);

        resultBeforeImage = (ImageView) findViewById(R.id.img_result_anim_before);

        stepOneImage = (ImageView) findViewById(R.id.img_anim_hechengstep1);

        audioSwitchButton = (ImageView) findViewById(R.id.audio_switch);
        updateAudioIcon();
    }

    /**
     * 双指缩放时，以焦点为中心调整五官坐标
     */
    @Override
    public void onScale(float factor, float focusX, float focusY) {
        if (stepIndex == 0) {
            float tempMouthX = faceOffsets[0] + (focusX - eyeMouthPositions[0]) / currentScale;
            float tempMouthY = faceOffsets[1] + (focusY - eyeMouthPositions[1]) / currentScale;
            faceOffsets[0] = tempMouthX + (faceOffsets[0] - tempMouthX) / factor;
            faceOffsets[1] = tempMouthY + (faceOffsets[1] - tempMouthY) / factor;
            faceOffsets[2] = tempMouthX + (faceOffsets[2] - tempMouthX) / factor;
            faceOffsets[3] = tempMouthY + (faceOffsets[3] - tempMouthY) / factor;
            faceOffsets[4] = tempMouthX + (faceOffsets[4] - tempMouthX) / factor;
            faceOffsets[5] = tempMouthY + (faceOffsets[5] - tempMouthY) / factor;
        } else {
            float tempMouthX = bodyOffsets[0] + (focusX - eyeMouthPositions[0]) / currentScale;
            float tempMouthY = bodyOffsets[1] + (focusY - eyeMouthPositions[1]) / currentScale;
            bodyOffsets[0] = tempMouthX + (bodyOffsets[0] - tempMouthX) / factor;
            bodyOffsets[1] = tempMouthY + (bodyOffsets[1] - tempMouthY) / factor;
            bodyOffsets[2] = tempMouthX + (bodyOffsets[2] - tempMouthX) / factor;
            bodyOffsets[3] = tempMouthY + (bodyOffsets[3] - tempMouthY) / factor;
            bodyOffsets[4] = tempMouthX + (bodyOffsets[4] - tempMouthX) / factor;
            bodyOffsets[5] = tempMouthY + (bodyOffsets[5] - tempMouthY) / factor;
        }

        // The scale is updated only after the offsets, because the pivot above must use the old
        // scale.
        currentScale *= factor;
    }

    /**
     * Panning moves the photo under still markers, so each offset moves the opposite way in photo
     * pixels: a 20 px pan at scale 2 subtracts 10.
     */
    @Override
    public void onTranslate(float xOffset, float yOffset) {
        if (stepIndex == 0) {
            faceOffsets[0] -= xOffset / currentScale;
            faceOffsets[1] -= yOffset / currentScale;
            faceOffsets[2] -= xOffset / currentScale;
            faceOffsets[3] -= yOffset / currentScale;
            faceOffsets[4] -= xOffset / currentScale;
            faceOffsets[5] -= yOffset / currentScale;
        } else {
            bodyOffsets[0] -= xOffset / currentScale;
            bodyOffsets[1] -= yOffset / currentScale;
            bodyOffsets[2] -= xOffset / currentScale;
            bodyOffsets[3] -= yOffset / currentScale;
            bodyOffsets[4] -= xOffset / currentScale;
            bodyOffsets[5] -= yOffset / currentScale;
        }
    }

    /**
     * Copies the detected points into the active offset array; detectFaces must have filled
     * detectedPoints first.
     */
    public void resetOffsets() {
        if (stepIndex == 0) {
            faceOffsets[0] = detectedPoints[0];
            faceOffsets[1] = detectedPoints[1];
            faceOffsets[2] = detectedPoints[2];
            faceOffsets[3] = detectedPoints[3];
            faceOffsets[4] = detectedPoints[4];
            faceOffsets[5] = detectedPoints[5];
        } else {
            bodyOffsets[0] = detectedPoints[0];
            bodyOffsets[1] = detectedPoints[1];
            bodyOffsets[2] = detectedPoints[2];
            bodyOffsets[3] = detectedPoints[3];
            bodyOffsets[4] = detectedPoints[4];
            bodyOffsets[5] = detectedPoints[5];
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.logDebug("------------", "onWindowFocusChanged " + hasFocus + "-----------" + isFirstFocus);
        if (hasFocus && isFirstFocus) {
            initAnimations();
            playStepAnim(0);
            isFirstFocus = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Share menu items carry their Dialog as the tag, so the dialog is closed before the click is
     * handled.
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof Dialog) {
            Dialog dialog = (Dialog) tag;
            dialog.cancel();
        }
        switch (view.getId()) {
            case R.id.audio_switch:
                PrefUtils.putBoolean("audioswitch", !PrefUtils.getBoolean("audioswitch", true));
                updateAudioIcon();
                break;
            /**
             * 返回选择照片或者拍照
             */
            case R.id.abulm_back_to_takephoto:
                // Drops the photo of the current step before going back to the chooser.
                if (stepIndex == 0) {
                    ImageUtils.recycleBitmapLegacy(faceBitmap);
                } else {
                    ImageUtils.recycleBitmapLegacy(bodyBitmap);
                }
                showStep(0);
                break;
            /**
             * 退出
             */
            case R.id.btn_loadfail_actionbar_back:
                finish();
                break;
            /**
             * 从图片选择界面，到拍照界面
             */
            case R.id.btn_choose_take:
                // Source tag "photo" goes into the stats; showStep(1) picks the camera facing from
                // stepIndex.
                photoSource = "photo";
                showStep(1);
                break;
            /**
             * 从图片选择界面到相册界面
             */
            case R.id.btn_choose_ablumb:
                photoSource = "file";
                Intent intent = new Intent(this, SelectPhotoActivity.class);
                intent.putExtra("issns", false);
                intent.putExtra("maxCount", 1);
                // Request code 3 is matched in onActivityResult together with result code 200 and
                // the "loadimagepath" list.
                startActivityForResult(intent, 3);
                break;
            /**
             * 跳转到新手指南界面
             */
            case R.id.btn_takephoto_xinshouzhinan:
                hideTips();
                MineNavigator.getInstance().openWebView(this, "新手指南",
                        "http://www.guide.example/jzt/clkd/paizhaojiqiao_");
                break;

            case R.id.btn_choose_take_xuanfu:
                xuanfuTipLayout.setVisibility(View.GONE);
                photoSource = "photo";
                showStep(1);
                break;
            /**
             * 从相册中选择图片
             */
            case R.id.btn_choose_ablumb_xuanfu:
                xuanfuTipLayout.setVisibility(View.GONE);
                photoSource = "file";
                Intent intent2 = new Intent(this, SelectPhotoActivity.class);
                intent2.putExtra("issns", false);
                intent2.putExtra("maxCount", 1);
                startActivityForResult(intent2, 3);
                break;
            // From the body step this goes back to the face step: the default face image is
            // reloaded, the body photo dropped, and playStepAnim(2) brings the face button back to
            // the large slot.
            case R.id.btn_choose_actionbar_back:
                // 返回，如果是第0个直接关闭
                if (stepIndex == 0) {
                    finish();
                } else {
                    ImageLoader.loadImage(defaultFaceImage, menuDetail.miscConf.picUrl1);
                    ImageUtils.recycleBitmapLegacy(bodyBitmap);
                    stepIndex--;
                    playStepAnim(2);
                }
                break;
            /**
             * 从拍照界面返回到选择界面
             */
            case R.id.btn_take_actionbar_back:
                showStep(0);
                break;
            // Shows the upload overlay and asks the filter fragment for the current result;
            // uploadHandler watermarks it and uploads it.
            case R.id.layout_addhuodong:
                uploadAllLayout.setVisibility(View.VISIBLE);
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "upload_" + menuDetail.menuId + "_" + menuDetail.id + "_click_null_"
                                + photoSource, actionFrom);
                lvJingFragment.loadEntities(uploadHandler);
                break;
            case R.id.btn_shiyihuodong_quxiaoupload:
                // Cancels requests tied to this activity and resets the overlay's inner layouts
                // for next time.
                ImageDownloader.getInstance().cancel(this);
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "upload_" + menuDetail.menuId + "_" + menuDetail.id + "_cancel_null_"
                                + photoSource, actionFrom);
                uploadFailLayout.setVisibility(View.GONE);
                uploadingLayout.setVisibility(View.VISIBLE);
                uploadAllLayout.setVisibility(View.GONE);
                break;

            case R.id.btn_shiyihuodong_fail_tryagain:
                uploadFailLayout.setVisibility(View.GONE);
                uploadingLayout.setVisibility(View.VISIBLE);
                lvJingFragment.loadEntities(uploadHandler);
                break;
            case R.id.btn_shiyihuodong_fail_quxiao:
                uploadAllLayout.setVisibility(View.GONE);
                uploadFailLayout.setVisibility(View.GONE);
                uploadingLayout.setVisibility(View.VISIBLE);
                break;
            // 保存
            case R.id.camera_share_save:
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "save_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_"
                                + photoSource, actionFrom);
                lvJingFragment.loadEntities(saveHandler);
                break;
            // 分享
            case R.id.camera_share_share:
                shareInfo = new ShareInfoEntity();
                lvJingFragment.loadEntities(shareHandler);
                break;

            // 换脸调整期间的提示按钮
            case R.id.layout_shuangzhicaozuotishi:
                hideTips();
                break;
            case R.id.layout_take_tip_all:
                hideTips();
                break;
            case R.id.rap_takephoto_showtip:
                // Toggles the camera tip; the stat is sent only when the tip opens.
                if (takeTipLayout.getVisibility() == View.VISIBLE) {
                    showTipRadio.setChecked(false);
                    takeTipLayout.setVisibility(View.GONE);
                } else {
                    showTipRadio.setChecked(true);
                    takeTipLayout.setVisibility(View.VISIBLE);
                    if (menuDetail != null) {
                        StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                                menuDetail.id + "", "tips_" + menuDetail.menuId + "_" + menuDetail.id, actionFrom);
                    }
                }
                break;
            case R.id.layout_takephoto_bottom_bg:
                hideTips();
                break;
            case R.id.layout_takephoto_adjust_showtip:
                // The stat records the step as stepIndex + 1, so the face step reports 1 and the
                // body step 2.
                if (doubleOperationTipLayout.getVisibility() == View.VISIBLE) {
                    doubleOperationTipLayout.setVisibility(View.GONE);
                } else {
                    StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                            menuDetail.id + "", "tips_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_null_"
                                    + (stepIndex + 1), actionFrom);
                    doubleOperationTipLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_takephoto_finish:
                finish();
                break;
            case R.id.layout_takephoto_showtip:
                if (takeTipLayout.getVisibility() == View.VISIBLE) {
                    showTipRadio.setChecked(false);
                    takeTipLayout.setVisibility(View.GONE);
                } else {
                    showTipRadio.setChecked(true);
                    StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                            menuDetail.id + "", "tips_" + menuDetail.menuId + "_" + menuDetail.id, actionFrom);
                    takeTipLayout.setVisibility(View.VISIBLE);
                }
                break;
            /**
             * 半换脸动作
             */
            case R.id.camera_adjust_hecheng_half_changeface:
                // Ends the face step: the enabled flag guards against a double tap, and the
                // loading view is shown and hidden again at once. Then comes the chooser screen,
                // stepIndex goes to 1, and playStepOneAnim runs, which reads faceBitmap.
                Logger.logDebug("--------------------", "half");
                try {
                    if (!halfChangeFaceText.isEnabled()) {
                        return;
                    }
                    halfChangeFaceText.setEnabled(false);
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    hideTips();
                    ImageUtils.recycleBitmapLegacy(halfFaceBitmap);
                    loadingLayout.setVisibility(View.GONE);
                    halfChangeFaceText.setEnabled(true);
                    progressText.setText("");
                    showStep(0);
                    stepIndex++;
                    playStepOneAnim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            /**
             * 完成换脸动作
             */
            case R.id.camera_adjust_hecheng_finish_changeface:
                // Starts the final composite. The adjust view's capture is handed to
                // FaceComposeTask on a new thread with mode 0, and the button is enabled again
                // once the thread has started.
                Logger.logDebug("--------------------", "hecheng");

                finishChangeFaceText.setEnabled(false);

                if (loadingLayout != null) {
                    progressText.setText(getResources().getString(R.string.hechengingchangeface));
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "deal_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_"
                                + photoSource, actionFrom);
                hideTips();
                Bitmap rotatedBitMap = adjustImageView.captureBitmap();
                new Thread(new FaceComposeTask(rotatedBitMap, 0)).start();

                finishChangeFaceText.setEnabled(true);
                break;

            // Drops the result and body photos and returns to the chooser.
            case R.id.camera_back_result:
                ImageUtils.recycleBitmapLegacy(resultBitmap);
                ImageUtils.recycleBitmapLegacy(bodyBitmap);
                showStep(0);
                break;
            /**
             * 分享
             */
            case R.id.layout_dialog_wxfriend:
                shareChannel = "Friend";
                prepareShare();
                shareTo(1, new File(sharePhotoPath).getAbsolutePath());
                break;
            case R.id.layout_dialog_wxcircle:
                shareChannel = "Circle";
                prepareShare();
                shareTo(2, new File(sharePhotoPath).getAbsolutePath());
                break;
            case R.id.layout_dialog_qqfriend:
                shareChannel = "QQ";
                prepareShare();
                shareTo(3, new File(sharePhotoPath).getAbsolutePath());
                break;
            case R.id.layout_dialog_qqzone:
                shareChannel = "Qzone";
                prepareShare();
                shareTo(4, new File(sharePhotoPath).getAbsolutePath());
                break;
            case R.id.layout_dialog_sina:
                shareChannel = "Weibo";
                prepareShare();
                // Only this channel sends a click stat before sharing.
                StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                        menuDetail.id + "", "share_" + menuDetail.menuId + "_" + menuDetail.id + "_click_"
                                + shareChannel + "_" + photoSource, actionFrom);
                shareTo(5, new File(sharePhotoPath).getAbsolutePath());
                break;
            /**
             * 切换前后摄像头
             */
            case R.id.camera_change:
                hideTips();
                try {
                    switchCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            /**
             * 闪光灯
             */
            case R.id.camera_flash:
                hideTips();
                // 前置摄像头点击提示“前置摄像头不支持闪光灯”，后置摄像头点击可正常开关
                if (camera == null) {
                    return;
                }
                if (cameraFacing == 1) {
                    Toast toast = Toast.makeText(getApplicationContext(), "前置摄像头不支持闪光灯", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                Camera.Parameters pa = camera.getParameters();
                if (pa == null || pa.getFlashMode() == null) {
                    return;
                }
                if (pa.getFlashMode().equals("off")) {
                    pa.setFlashMode("torch");
                    flashText.setText("ON");
                } else {
                    pa.setFlashMode("off");
                    flashText.setText("OFF");
                }
                camera.setParameters(pa);
                break;
            // The button stays disabled after a successful capture; releaseCamera, called from
            // showStep(2), enables it again.
            case R.id.camera_take:
                takeButton.setEnabled(false);

                hideTips();

                if (camera != null) {
                    try {
                        camera.takePicture(shutterCallback, null, pictureCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "拍照失败,请重试", Toast.LENGTH_SHORT).show();
                        takeButton.setEnabled(true);
                    }
                    StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                            menuDetail.id + "", "photo_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_null_"
                                    + (stepIndex + 1), actionFrom);
                }
                break;
            /**
             * 取消提示
             */
            case R.id.layout_xuanfu_tip:
                xuanfuTipLayout.setVisibility(View.GONE);
                break;

            /**
             * 取消悬浮提示
             */
            case R.id.btn_back_xuanfutip:
                xuanfuTipLayout.setVisibility(View.GONE);
                break;

            case R.id.btn_default_face:
                xuanfuTipLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_default_bg:
                xuanfuTipLayout.setVisibility(View.VISIBLE);
                break;
            /**
             * 图片背景
             */
            case R.id.img_backgroud:
                // Hides the tips only while the frame is GONE.
                if (frameLayout.getVisibility() == View.GONE)
                    hideTips();
                break;
            case R.id.tv_takephoto_lookdetail:
                // Opens the item detail with menuDetail.itemId, which onCreate set to "0".
                Intent switchIntent = new Intent();
                switchIntent.setClass(getApplicationContext(), DetailActivity.class);
                switchIntent.putExtra("detail-action-from", actionFrom.toString());
                switchIntent.putExtra("detail-intent", menuDetail.itemId);
                startActivity(switchIntent);
                break;
            case R.id.layout_fail_reload:
                initHuodong();
                break;
            default:
                break;
        }
    }

    /**
     * QZONE shares with the title and default text; other channels share a mini-program card when
     * menuDetail.wxMiniProgram is set, otherwise just the image path.
     */
    private void shareTo(int shareChannel, String path) {
        if (menuDetail == null) {
            return;
        }
        statsEntity = CommonStatsEntity.buildImgEntity(menuDetail, false, shareInfo, shareChannel);

        SharePlatform shareChannelIntersal = SharePlatform.fromCode(shareChannel);

        if (shareChannelIntersal.equals(SharePlatform.QZONE)) {
            JcnApplication.getApp().initComponent(this).share(this, shareChannelIntersal,
                    menuDetail.imgShareTitle, menuDetail.imgShareDefaultText, "", path, shareListener);
        } else {
            if (null != menuDetail.wxMiniProgram) {
                JcnApplication.getApp().initComponent(this).share(this, SharePlatform.WXMINIPROGRAM, "",
                        "", "", null, "", menuDetail.wxMiniProgram, shareListener);
            } else {
                JcnApplication.getApp().initComponent(this).share(this, shareChannelIntersal, path,
                        shareListener);
            }
        }
    }

    /**
     * Marks success for onResume and reports the stats entity built in shareTo.
     */
    private void onShareSuccess() {
        shareResult = 1;
        if (statsEntity != null) {
            ShareHelper.reportStats(statsEntity);
        }
    }

    /**
     * Also reports the stats entity; only shareResult tells the two outcomes apart.
     */
    private void onShareFailed() {
        shareResult = -1;
        if (statsEntity != null) {
            ShareHelper.reportStats(statsEntity);
        }
    }

    /**
     * Copies the channel, photo source and entry point into menuDetail so
     * CommonStatsEntity.buildImgEntity can read them in shareTo.
     */
    public void prepareShare() {
        menuDetail.mShareType = shareChannel;
        menuDetail.mPhotoType = photoSource;
        menuDetail.actionFrom = actionFrom;
    }

    /**
     * 按钮监听
     */
    @Override
    protected void initListener() {
        audioSwitchButton.setOnClickListener(this);
        showTipRadio.setOnClickListener(this);
        takeButton.setOnClickListener(this);
        flashLayout.setOnClickListener(this);
        changeCameraButton.setOnClickListener(this);
        takeBackButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        resultBackButton.setOnClickListener(this);
        lookDetailText.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        beginnerGuideText.setOnClickListener(this);
        showTipLayout.setOnClickListener(this);
        bottomBgLayout.setOnClickListener(this);
    }

    /**
     * 初始化活动信息，并显示选择界面
     */
    public void initHuodong() {
        lvJingCode = 100;
        huodongEntity = menuDetail.dressingActivity;
        if (huodongEntity != null) {
            addHuodongLayout.setVisibility(View.VISIBLE);

            lvJingCode += 60;
            // The upload request takes the menu id as dre_id.
            huodongEntity.dre_id = menuDetail.id;

            if (!TextUtils.isEmpty(huodongEntity.title)) {
                huodongTitleText.setText(huodongEntity.title);
            }
            if (!TextUtils.isEmpty(huodongEntity.description)) {
                huodongDescriptionText.setText(huodongEntity.description.replace("\\n", "\n"));
            }
        } else {
            addHuodongLayout.setVisibility(View.GONE);
        }

        lookDetailText.setVisibility(View.GONE);

        showStep(4);
    }

    /**
     * 切换界面：0 选择界面，1 拍照界面，2 图像调整界面，3 结果分享界面，4 初始选择界面
     *
     * @param step
     */
    public void showStep(int step) {
        pendingStep = step;
        animImage.setVisibility(View.GONE);
        adjustImageView.setVisibility(View.GONE);
        cameraSurface.setVisibility(View.VISIBLE);
        hideTips();
        resultShown = false;
        mainUiLayout.setVisibility(View.GONE);
        resultMainLayout.setVisibility(View.GONE);
        chooseAllLayout.setVisibility(View.GONE);
        takeLayout.setVisibility(View.GONE);
        adjustLayout.setVisibility(View.GONE);
        whiteBgImage.setVisibility(View.GONE);
        defaultAllLayout.setVisibility(View.GONE);

        resultActionBarLayout.setVisibility(View.GONE);

        switch (step) {
            // 拍照或者选择相册
            case 0:
                mainUiLayout.setVisibility(View.VISIBLE);
                chooseAllLayout.setVisibility(View.VISIBLE);
                cameraSurface.setVisibility(View.GONE);
                releaseCamera();
                defaultAllLayout.setVisibility(View.VISIBLE);
                animAfterAllLayout.setVisibility(View.INVISIBLE);
                chooseBottomLayout.setVisibility(View.VISIBLE);
                break;
            // 拍照
            case 1:
                mainUiLayout.setVisibility(View.VISIBLE);
                takeLayout.setVisibility(View.VISIBLE);

                if (stepIndex == 0) {
                    faceBgImage.setVisibility(View.VISIBLE);
                    bodyBgImage.setVisibility(View.GONE);
                    // The face step uses the front camera and the body step the back camera;
                    // startPreview falls back if one is missing.
                    cameraFacing = 1;
                } else {
                    faceBgImage.setVisibility(View.GONE);
                    bodyBgImage.setVisibility(View.VISIBLE);
                    cameraFacing = 2;
                }
                startPreview();
                break;

            // 调整
            case 2:
                chooseAllLayout.setVisibility(View.INVISIBLE);
                defaultAllLayout.setVisibility(View.INVISIBLE);
                animAfterAllLayout.setVisibility(View.INVISIBLE);
                doubleOperationTipLayout.setVisibility(View.VISIBLE);

                mainUiLayout.setVisibility(View.VISIBLE);
                adjustLayout.setVisibility(View.VISIBLE);
                // With maxStep 2, stepIndex 0 gets the half-swap button and stepIndex 1 the finish
                // button.
                if (stepIndex < maxStep - 1) {
                    halfChangeFaceText.setVisibility(View.VISIBLE);
                    finishChangeFaceText.setVisibility(View.GONE);
                } else {
                    finishChangeFaceText.setVisibility(View.VISIBLE);
                    halfChangeFaceText.setVisibility(View.GONE);
                }

                releaseCamera();

                adjustImageView.setVisibility(View.VISIBLE);
                cameraSurface.setVisibility(View.GONE);
                break;

            // 结果分享
            case 3:
                resultActionBarLayout.setVisibility(View.VISIBLE);
                resultShown = true;
                resultMainLayout.setVisibility(View.VISIBLE);
                break;

            case 4:
                mainUiLayout.setVisibility(View.VISIBLE);
                chooseAllLayout.setVisibility(View.VISIBLE);
                cameraSurface.setVisibility(View.GONE);
                releaseCamera();
                defaultAllLayout.setVisibility(View.VISIBLE);
                animAfterAllLayout.setVisibility(View.INVISIBLE);
                // Same as step 0 except the chooser bottom stays hidden until faceZoomInAnim's end
                // listener shows it.
                chooseBottomLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 播放选择界面各按钮的切换动画
     */
    public void playStepAnim(int index) {
        if (index == 0) {
            faceZoomInAnim.start();

            bgShrinkLeftAnim.start();

            plusMoveAnim.start();
        } else if (index == 1) {
            faceShrinkLeftAnim.start();

            bgZoomInAnim.start();

            plusMoveLeftAnim.start();
        } else if (index == 2) {
            faceShrinkRightAnim.start();

            bgShrinkRightAnim.start();

            plusMoveBackAnim.start();
        } else if (index == 3) {
            faceZoomOutAnim.start();

            bgZoomOutAnim.start();

            plusResetAnim.start();
        }
    }

    /**
     * 初始化动画
     */
    public void initAnimations() {
        Logger.logDebug("++++initAnim+++++++", defaultFaceButton.getLeft() + "----------" + animAfterLeftLayout.getLeft());

        float toX;
        float toY;

        toX = animAfterLeftLayout.getLeft() - defaultFaceButton.getLeft();
        toY = animAfterLeftLayout.getTop() - defaultFaceButton.getTop();

        faceZoomInAnim = new AnimatorSet();
        // 1.25 is the large slot and 0.625, half of it, the small one, so a big button is twice a
        // small one.
        ObjectAnimator scalex = ObjectAnimator.ofFloat(defaultFaceButton, "scaleX", 1.25f);
        ObjectAnimator scaley = ObjectAnimator.ofFloat(defaultFaceButton, "scaleY", 1.25f);
        ObjectAnimator pivotx = ObjectAnimator.ofFloat(defaultFaceButton, "pivotX", 0);
        ObjectAnimator pivoty = ObjectAnimator.ofFloat(defaultFaceButton, "pivotY", 0);
        ObjectAnimator translationx = ObjectAnimator.ofFloat(defaultFaceButton, "translationX", toX);
        ObjectAnimator translationy = ObjectAnimator.ofFloat(defaultFaceButton, "translationY", toY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            faceZoomInAnim.playTogether(pivotx, pivoty, scalex, scaley, translationx, translationy);
        }
        faceZoomInAnim.setDuration(1200);

        faceZoomInAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Once the face button is in the large slot, it alone is clickable and the chooser
            // bottom appears.
            @Override
            public void onAnimationEnd(Animator animation) {
                chooseBottomLayout.setVisibility(View.VISIBLE);
                defaultFaceButton.setEnabled(true);
                defaultBgButton.setEnabled(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        faceShrinkRightAnim = new AnimatorSet();

        ObjectAnimator scalex4 = ObjectAnimator.ofFloat(defaultFaceButton, "scaleX", 1.25f);
        ObjectAnimator scaley4 = ObjectAnimator.ofFloat(defaultFaceButton, "scaleY", 1.25f);
        ObjectAnimator pivotx4 = ObjectAnimator.ofFloat(defaultFaceButton, "pivotX", 0);
        ObjectAnimator pivoty4 = ObjectAnimator.ofFloat(defaultFaceButton, "pivotY", 0);
        ObjectAnimator translationx4 = ObjectAnimator.ofFloat(defaultFaceButton, "translationX", toX);
        ObjectAnimator translationy4 = ObjectAnimator.ofFloat(defaultFaceButton, "translationY", toY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            faceShrinkRightAnim.playTogether(pivotx4, pivoty4, scalex4, scaley4, translationx4, translationy4);
        }
        faceShrinkRightAnim.setDuration(1200);

        faceShrinkRightAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // The same end state as faceZoomInAnim, since this set plays when returning from the
            // body step to the face step.
            @Override
            public void onAnimationEnd(Animator animation) {
                chooseBottomLayout.setVisibility(View.VISIBLE);
                defaultFaceButton.setEnabled(true);
                defaultBgButton.setEnabled(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // Returns the face button to its layout place at scale 1; it has no end listener, so the
        // enabled flags stay as they were.
        faceZoomOutAnim = new AnimatorSet();

        ObjectAnimator scalex2 = ObjectAnimator.ofFloat(defaultFaceButton, "scaleX", 1f);
        ObjectAnimator scaley2 = ObjectAnimator.ofFloat(defaultFaceButton, "scaleY", 1f);
        ObjectAnimator pivotx2 = ObjectAnimator.ofFloat(defaultFaceButton, "pivotX", 0);
        ObjectAnimator pivoty2 = ObjectAnimator.ofFloat(defaultFaceButton, "pivotY", 0);
        ObjectAnimator translationx2 = ObjectAnimator.ofFloat(defaultFaceButton, "translationX", 0);
        ObjectAnimator translationy2 = ObjectAnimator.ofFloat(defaultFaceButton, "translationY", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            faceZoomOutAnim.playTogether(pivotx2, pivoty2, translationx2, translationy2, scalex2, scaley2);
        }

        faceZoomOutAnim.setDuration(1200);

        float toX5 = animAfterLeftSmallLayout.getLeft() - defaultFaceButton.getLeft();
        float toY5 = animAfterLeftSmallLayout.getTop() - defaultFaceButton.getTop();

        faceShrinkLeftAnim = new AnimatorSet();
        ObjectAnimator scalexFaceShrinkLeft = ObjectAnimator.ofFloat(defaultFaceButton, "scaleX", 0.625f);
        ObjectAnimator scaleyFaceShrinkLeft = ObjectAnimator.ofFloat(defaultFaceButton, "scaleY", 0.625f);
        ObjectAnimator pivotxFaceShrinkLeft = ObjectAnimator.ofFloat(defaultFaceButton, "pivotX", 0);
        ObjectAnimator pivotyFaceShrinkLeft = ObjectAnimator.ofFloat(defaultFaceButton, "pivotY", 0);
        ObjectAnimator translationxFaceShrinkLeft = ObjectAnimator.ofFloat(defaultFaceButton, "translationX", toX5);
        ObjectAnimator translationyFaceShrinkLeft = ObjectAnimator.ofFloat(defaultFaceButton, "translationY", toY5);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            faceShrinkLeftAnim.playTogether(pivotxFaceShrinkLeft, pivotyFaceShrinkLeft, translationxFaceShrinkLeft,
                    translationyFaceShrinkLeft, scalexFaceShrinkLeft, scaleyFaceShrinkLeft);
        }

        faceShrinkLeftAnim.setDuration(1200);

        faceShrinkLeftAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // The face button is now the small finished thumbnail, so only the body button takes
            // clicks.
            @Override
            public void onAnimationEnd(Animator animation) {
                chooseBottomLayout.setVisibility(View.VISIBLE);
                defaultFaceButton.setEnabled(false);
                defaultBgButton.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // toX and toY are reused here for the body button's move to the large slot.
        toX = animAfterLeftLayout.getLeft() - defaultBgButton.getLeft();
        toY = animAfterLeftLayout.getTop() - defaultBgButton.getTop();

        bgZoomInAnim = new AnimatorSet();
        ObjectAnimator bgZoomInScalex = ObjectAnimator.ofFloat(defaultBgButton, "scaleX", 1.25f);
        ObjectAnimator bgZoomInScaley = ObjectAnimator.ofFloat(defaultBgButton, "scaleY", 1.25f);
        ObjectAnimator bgZoomInPivotx = ObjectAnimator.ofFloat(defaultBgButton, "pivotX", 0);
        ObjectAnimator bgZoomInPivoty = ObjectAnimator.ofFloat(defaultBgButton, "pivotY", 0);
        ObjectAnimator bgZoomInTranslationx = ObjectAnimator.ofFloat(defaultBgButton, "translationX", toX);
        ObjectAnimator bgZoomInTranslationy = ObjectAnimator.ofFloat(defaultBgButton, "translationY", toY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bgZoomInAnim.playTogether(bgZoomInPivotx, bgZoomInPivoty, bgZoomInTranslationx, bgZoomInTranslationy,
                    bgZoomInScalex, bgZoomInScaley);
        }

        bgZoomInAnim.setDuration(1200);

        bgZoomOutAnim = new AnimatorSet();
        ObjectAnimator bgZoomOutScalex = ObjectAnimator.ofFloat(defaultBgButton, "scaleX", 1f);
        ObjectAnimator bgZoomOutScaley = ObjectAnimator.ofFloat(defaultBgButton, "scaleY", 1f);
        ObjectAnimator bgZoomOutPivotx = ObjectAnimator.ofFloat(defaultBgButton, "pivotX", 0);
        ObjectAnimator bgZoomOutPivoty = ObjectAnimator.ofFloat(defaultBgButton, "pivotY", 0);
        ObjectAnimator bgZoomOutTranslationx = ObjectAnimator.ofFloat(defaultBgButton, "translationX", 0);
        ObjectAnimator bgZoomOutTranslationy = ObjectAnimator.ofFloat(defaultBgButton, "translationY", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bgZoomOutAnim.playTogether(bgZoomOutPivotx, bgZoomOutPivoty, bgZoomOutTranslationx, bgZoomOutTranslationy,
                    bgZoomOutScalex, bgZoomOutScaley);
        }

        bgZoomOutAnim.setDuration(1200);

        // The small right slot is the body button's place during the face step; both shrink sets
        // target it.
        float toX2 = animAfterRightLayout.getLeft() - defaultBgButton.getLeft();
        float toY2 = animAfterRightLayout.getTop() - defaultBgButton.getTop();

        bgShrinkLeftAnim = new AnimatorSet();

        ObjectAnimator bgShrinkLeftScalex = ObjectAnimator.ofFloat(defaultBgButton, "scaleX", 0.625f);
        ObjectAnimator bgShrinkLeftScaley = ObjectAnimator.ofFloat(defaultBgButton, "scaleY", 0.625f);
        ObjectAnimator bgShrinkLeftPivotx = ObjectAnimator.ofFloat(defaultBgButton, "pivotX", 0);
        ObjectAnimator bgShrinkLeftPivoty = ObjectAnimator.ofFloat(defaultBgButton, "pivotY", 0);
        ObjectAnimator bgShrinkLeftTranslationx = ObjectAnimator.ofFloat(defaultBgButton, "translationX", toX2);
        ObjectAnimator bgShrinkLeftTranslationy = ObjectAnimator.ofFloat(defaultBgButton, "translationY", toY2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bgShrinkLeftAnim.playTogether(bgShrinkLeftScalex, bgShrinkLeftScaley, bgShrinkLeftPivotx,
                    bgShrinkLeftPivoty, bgShrinkLeftTranslationx, bgShrinkLeftTranslationy);
        }

        bgShrinkLeftAnim.setDuration(1200);

        bgShrinkRightAnim = new AnimatorSet();

        ObjectAnimator bgShrinkRightScalex = ObjectAnimator.ofFloat(defaultBgButton, "scaleX", 0.625f);
        ObjectAnimator bgShrinkRightScaley = ObjectAnimator.ofFloat(defaultBgButton, "scaleY", 0.625f);
        ObjectAnimator bgShrinkRightPivotx = ObjectAnimator.ofFloat(defaultBgButton, "pivotX", 0);
        ObjectAnimator bgShrinkRightPivoty = ObjectAnimator.ofFloat(defaultBgButton, "pivotY", 0);
        ObjectAnimator bgShrinkRightTranslationx = ObjectAnimator.ofFloat(defaultBgButton, "translationX", toX2);
        ObjectAnimator bgShrinkRightTranslationy = ObjectAnimator.ofFloat(defaultBgButton, "translationY", toY2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bgShrinkRightAnim.playTogether(bgShrinkRightScalex, bgShrinkRightScaley, bgShrinkRightPivotx,
                    bgShrinkRightPivoty, bgShrinkRightTranslationx, bgShrinkRightTranslationy);
        }

        bgShrinkRightAnim.setDuration(1200);

        // The plus moves by the gap between its own position and one of the two target plus
        // images.
        Logger.logDebug("----------move---", animAfterRightPlus.getLeft() + "---" + animBeforePlus.getLeft());
        plusMoveAnim = new AnimatorSet();

        ObjectAnimator translationxMove = ObjectAnimator.ofFloat(animBeforePlus, "translationX",
                animAfterRightPlus.getLeft() - animBeforePlus.getLeft());
        ObjectAnimator translationyMove = ObjectAnimator.ofFloat(animBeforePlus, "translationY",
                animAfterRightPlus.getTop() - animBeforePlus.getTop());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            plusMoveAnim.playTogether(translationxMove, translationyMove);
        }

        plusMoveAnim.setDuration(1200);

        // Same target as plusMoveAnim, because going back to the face step restores that first
        // layout.
        plusMoveBackAnim = new AnimatorSet();

        ObjectAnimator translationx2Move = ObjectAnimator.ofFloat(animBeforePlus, "translationX",
                animAfterRightPlus.getLeft() - animBeforePlus.getLeft());
        ObjectAnimator translationy2Move = ObjectAnimator.ofFloat(animBeforePlus, "translationY",
                animAfterRightPlus.getTop() - animBeforePlus.getTop());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            plusMoveBackAnim.playTogether(translationx2Move, translationy2Move);
        }

        plusMoveBackAnim.setDuration(1200);

        // Clears the plus translation so it returns to its layout place.
        plusResetAnim = new AnimatorSet();

        ObjectAnimator translationxReset = ObjectAnimator.ofFloat(animBeforePlus, "translationX", 0);
        ObjectAnimator translationyReset = ObjectAnimator.ofFloat(animBeforePlus, "translationY", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            plusResetAnim.playTogether(translationxReset, translationyReset);
        }

        plusResetAnim.setDuration(1200);

        plusMoveLeftAnim = new AnimatorSet();

        ObjectAnimator translationxMoveLeft = ObjectAnimator.ofFloat(animBeforePlus, "translationX",
                animAfterLeftPlus.getLeft() - animBeforePlus.getLeft());
        ObjectAnimator translationyMoveNormal = ObjectAnimator.ofFloat(animBeforePlus, "translationY",
                animAfterLeftPlus.getTop() - animBeforePlus.getTop());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            plusMoveLeftAnim.playTogether(translationxMoveLeft, translationyMoveNormal);
        }

        plusMoveLeftAnim.setDuration(1200);
    }

    /**
     * 释放图片资源并删除临时文件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoadManager.getInstance().recoverData();

        Logger.logDebug("+++++++++++++++++", "++++++++++++");
        ImageUtils.recycleBitmapLegacy(tempBitmapOne);
        ImageUtils.recycleBitmapLegacy(tempBitmapTwo);
        ImageUtils.recycleBitmapLegacy(resultBitmap);
        ImageUtils.recycleBitmapLegacy(halfFaceBitmap);
        ImageUtils.recycleBitmapLegacy(faceBitmap);
        ImageUtils.recycleBitmapLegacy(bodyBitmap);

        ImageUtils.deleteFile("hers/takephoto");
    }

    /**
     * 拍照和选择图片后的回传处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK && requestCode == 4) {
                // Clears the adjust view first so it does not draw the bitmap about to be
                // recycled.
                adjustImageView.setImageBitmap(null);
                if (stepIndex == 0) {
                    ImageLoader.loadImage(defaultFaceImage, menuDetail.miscConf.picUrl1);
                    ImageUtils.recycleBitmapLegacy(faceBitmap);
                } else {
                    ImageUtils.recycleBitmapLegacy(bodyBitmap);
                }

                if (menuDetail != null) {
                    StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                            menuDetail.id + "", "file_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_null_"
                                    + (stepIndex + 1), actionFrom);
                }

                Uri uri = data.getData();
                Logger.logDebug("----abulm", uri.toString() + "");
                pickedPath = ImageUtils.getRealPathFromUri(this, uri);
                Logger.logDebug("-------------", pickedPath + "");
                if (stepIndex == 0) {
                    faceBitmap = ImageUtils.decodeSampledBitmap(pickedPath);
                } else {
                    bodyBitmap = ImageUtils.decodeSampledBitmap(pickedPath);
                }

                showStep(2);
                detectFaces(pickedPath);
            } else if (resultCode == 200 && requestCode == 3) {
                adjustImageView.setImageBitmap(null);
                if (stepIndex == 0) {
                    ImageLoader.loadImage(defaultFaceImage, menuDetail.miscConf.picUrl1);
                    ImageUtils.recycleBitmapLegacy(faceBitmap);
                } else {
                    ImageUtils.recycleBitmapLegacy(bodyBitmap);
                }

                if (menuDetail != null) {
                    StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "",
                            menuDetail.id + "", "file_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_null_"
                                    + (stepIndex + 1), actionFrom);
                }

                pickedPath = data.getStringArrayListExtra("loadimagepath").get(0);
                Logger.logDebug("-------------", pickedPath + "");
                if (stepIndex == 0) {
                    faceBitmap = ImageUtils.decodeSampledBitmap(pickedPath);
                } else {
                    bodyBitmap = ImageUtils.decodeSampledBitmap(pickedPath);
                }

                showStep(2);
                detectFaces(pickedPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测人脸，并初始化调整界面和五官标记的位置
     */
    public void detectFaces(String path) {
        Logger.logDebug("++++++++++++", "lookingforeye");

        if (stepIndex == 0) {
            if (faceBitmap == null) {
                return;
            }
        } else {
            if (bodyBitmap == null) {
                return;
            }
        }

        if (path != null) {
            int angle = ImageUtils.getExifRotation(path);

            if (angle != 0) {
                if (stepIndex == 0) {
                    faceBitmap = ImageUtils.rotateBitmapByAngle(angle, faceBitmap);
                } else {
                    bodyBitmap = ImageUtils.rotateBitmapByAngle(angle, bodyBitmap);
                }
            }
        }

        detectedPoints = new int[6];
        faceRect = new int[6];

        boolean hasFace;

        if (stepIndex == 0) {
            // Native detection reads a file, so the upright photo is saved first; the same file
            // later feeds FaceComposeTask.
            facePhotoPath = ImageUtils.saveBitmap(faceBitmap, "", "hers/takephoto", true, 0);
            hasFace = jni.detectFace(facePhotoPath, faceModelPath, detectedPoints, faceRect);
        } else {
            bodyPhotoPath = ImageUtils.saveBitmap(bodyBitmap, "", "hers/takephoto", true, 0);
            hasFace = jni.detectFace(bodyPhotoPath, faceModelPath, detectedPoints, faceRect);
        }

        Logger.logDebug("face detect ", hasFace + "---" + faceModelPath);

        // Without a detected face, the whole photo is used as the rect and the markers are placed by hand.
        if (!hasFace || faceRect[2] <= 0 || faceRect[3] <= 0) {
            Bitmap current = stepIndex == 0 ? faceBitmap : bodyBitmap;
            faceRect[0] = 0;
            faceRect[1] = 0;
            faceRect[2] = current.getWidth();
            faceRect[3] = current.getHeight();
            Toast.makeText(this, "未检测到人脸，请手动调整五官位置", Toast.LENGTH_SHORT).show();
        }

        Logger.logDebug("DressingChangeFaceActivity", detectedPoints[0] + "-----" + detectedPoints[1] + "-----"
                + detectedPoints[2] + "-----" + detectedPoints[3] + "-----" + detectedPoints[4] + "-----"
                + detectedPoints[5]);

        Logger.logDebug("DressingChangeFaceActivity", faceRect[0] + "-----" + faceRect[1] + "-----" + faceRect[2]
                + "-----" + faceRect[3]);

        // Offsets start from the raw detected points, in photo pixels, before any pinch or pan.
        resetOffsets();
        adjustImageView.setVisibility(View.GONE);

        // The smaller of two ratios fits the rect into the frame: screen width / rect width, and
        // frame height less 45dp / rect height. E.g. 1080 px, a 540×500 rect and 45dp = 135 px
        // give min(2, 2.43) = 2, and a rect left of 270 gives x1 = -540.
        float widthScale = ScreenUtils.getScreenWidth() / faceRect[2];
        float heightScale = (float) ((ScreenUtils.getScreenWidth() * 1.25 - ScreenUtils.dip2px(45.0F)) / faceRect[3]);
        float alphaAfterScale = widthScale < heightScale ? widthScale : heightScale;
        fitScale = alphaAfterScale;
        currentScale = alphaAfterScale;

        float x1 = 0 - faceRect[0] * alphaAfterScale;
        float y1 = 0 - faceRect[1] * alphaAfterScale;

        if (stepIndex == 0) {
            adjustImageView.setImageWithTransform(faceBitmap, x1, y1, alphaAfterScale, alphaAfterScale, this);
        } else {
            adjustImageView.setImageWithTransform(bodyBitmap, x1, y1, alphaAfterScale, alphaAfterScale, this);
        }

        eyeMouthPositions = new float[6];
        // Marker centres in view pixels: the point's distance from the rect corner times the fit
        // scale, e.g. (370 - 270) × 2 = 200.
        eyeMouthPositions[0] = (detectedPoints[0] - faceRect[0]) * alphaAfterScale;
        eyeMouthPositions[1] = (detectedPoints[1] - faceRect[1]) * alphaAfterScale;
        eyeMouthPositions[2] = (detectedPoints[2] - faceRect[0]) * alphaAfterScale;
        eyeMouthPositions[3] = (detectedPoints[3] - faceRect[1]) * alphaAfterScale;
        eyeMouthPositions[4] = (detectedPoints[4] - faceRect[0]) * alphaAfterScale;
        eyeMouthPositions[5] = (detectedPoints[5] - faceRect[1]) * alphaAfterScale;

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) leftEyeImage.getLayoutParams();
        params1.setMargins(0, 0, params1.width - leftEyeImage.getWidth(), params1.height - leftEyeImage.getHeight());
        leftEyeImage.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) rightEyeImage.getLayoutParams();
        params2.setMargins(0, 0, params2.width - rightEyeImage.getWidth(), params2.height - rightEyeImage.getHeight());
        rightEyeImage.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mouthImage.getLayoutParams();
        params3.setMargins(0, 0, params3.width - mouthImage.getWidth(), params3.height - mouthImage.getHeight());
        mouthImage.setLayoutParams(params3);

        // Translations put each marker's centre on its scaled point, the same rule the drag
        // listener uses.
        leftEyeImage.setTranslationX((float) ((detectedPoints[0] - faceRect[0]) * alphaAfterScale - leftEyeBitmap
                .getWidth() / 2.0));
        leftEyeImage.setTranslationY((float) ((detectedPoints[1] - faceRect[1]) * alphaAfterScale - leftEyeBitmap
                .getHeight() / 2.0));

        rightEyeImage.setTranslationX((detectedPoints[2] - faceRect[0]) * alphaAfterScale - rightEyeBitmap.getWidth()
                / 2);
        rightEyeImage.setTranslationY((detectedPoints[3] - faceRect[1]) * alphaAfterScale - rightEyeBitmap.getHeight()
                / 2);

        mouthImage.setTranslationX((detectedPoints[4] - faceRect[0]) * alphaAfterScale - mouthBitmap.getWidth() / 2);
        mouthImage.setTranslationY((detectedPoints[5] - faceRect[1]) * alphaAfterScale - mouthBitmap.getHeight() / 2);

        Logger.logDebug("------lookforeye-------", alphaAfterScale + "---" + x1 + "----------" + y1 + "---"
                + leftEyeImage.getWidth() + "----" + leftEyeImage.getLeft());

        if (stepIndex == 0) {
            // The copy is sized to the photo's pixel size so that, scaled by the fit factor about
            // its top-left and moved to (x1, y1), it matches the adjust view exactly.
            adjustAnimImage.getLayoutParams().width = faceBitmap.getWidth();
            adjustAnimImage.getLayoutParams().height = faceBitmap.getHeight();
            adjustAnimImage.setImageBitmap(faceBitmap);
        } else {
            adjustAnimImage.getLayoutParams().width = bodyBitmap.getWidth();
            adjustAnimImage.getLayoutParams().height = bodyBitmap.getHeight();
            adjustAnimImage.setImageBitmap(bodyBitmap);
        }

        adjustAnimImage.setVisibility(View.VISIBLE);
        AnimatorSet currentSet = new AnimatorSet();
        ObjectAnimator scalex = ObjectAnimator.ofFloat(adjustAnimImage, "scaleX", alphaAfterScale);

        ObjectAnimator scaley = ObjectAnimator.ofFloat(adjustAnimImage, "scaleY", alphaAfterScale);

        ObjectAnimator translatex = ObjectAnimator.ofFloat(adjustAnimImage, "translationX", x1);
        ObjectAnimator translatey = ObjectAnimator.ofFloat(adjustAnimImage, "translationY", y1);

        ObjectAnimator pivotx = ObjectAnimator.ofFloat(adjustAnimImage, "pivotX", 0);
        ObjectAnimator pivoty = ObjectAnimator.ofFloat(adjustAnimImage, "pivotY", 0);

        currentSet.playTogether(scalex, scaley, translatex, translatey, pivotx, pivoty);
        currentSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Swaps in the live adjust view, frees the copy's bitmap, and resets the copy's
            // transform within 100 ms so the next run starts from scale 1.
            @Override
            public void onAnimationEnd(Animator animation) {
                adjustImageView.setVisibility(View.VISIBLE);
                adjustAnimImage.setVisibility(View.GONE);
                adjustAnimImage.setImageBitmap(null);

                AnimatorSet currentSet2 = new AnimatorSet();

                ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(adjustAnimImage, "scaleX", 1f);

                ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(adjustAnimImage, "scaleY", 1f);

                ObjectAnimator pivotX2 = ObjectAnimator.ofFloat(adjustAnimImage, "pivotX", 0f);

                ObjectAnimator pivotY2 = ObjectAnimator.ofFloat(adjustAnimImage, "pivotY", 0f);

                ObjectAnimator translateX2 = ObjectAnimator.ofFloat(adjustAnimImage, "translationX", 0f);

                ObjectAnimator translateY2 = ObjectAnimator.ofFloat(adjustAnimImage, "translationY", 0f);

                currentSet2.playTogether(pivotX2, pivotY2, translateX2, translateY2, scaleX2, scaleY2);

                currentSet2.setDuration(100);

                currentSet2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // 开启动画
        currentSet.setDuration(1200);
        currentSet.start();
    }

    @Override
    public void onFirstDown() {
        Logger.logDebug("activity ", "统计这次行为 ---------------------");
        if (menuDetail != null) {
            StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.id + "",
                    "adjust_" + menuDetail.menuId + "_" + menuDetail.id + "_null_null_" + photoSource + "_"
                            + (stepIndex + 1), actionFrom);
        }
    }

    /**
     * 第一步完成后，把脸部照片缩小移动到左侧的动画
     */
    public void playStepOneAnim() {
        stepOneImage.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth() * ScreenUtils.dip2px(200.0F)
                / ScreenUtils.dip2px(140.0F));
        stepOneImage.setImageBitmap(faceBitmap);
        stepOneImage.setVisibility(View.VISIBLE);

        float thumbScaleX = ScreenUtils.dip2px(140.0F) / ScreenUtils.getScreenWidth();
        float thumbScaleY = (ScreenUtils.dip2px(200.0F) * 1f) / stepOneImage.getLayoutParams().height;

        // No layout offset is subtracted, so the target is the slot's left and top taken as
        // translation from the copy's own position.
        float x1 = animAfterLeftLayout.getLeft() - 0;
        float y1 = animAfterLeftLayout.getTop() - 0;

        AnimatorSet currentSet = new AnimatorSet();
        ObjectAnimator scalex = ObjectAnimator.ofFloat(stepOneImage, "scaleX", thumbScaleX);

        ObjectAnimator scaley = ObjectAnimator.ofFloat(stepOneImage, "scaleY", thumbScaleY);

        ObjectAnimator translatex = ObjectAnimator.ofFloat(stepOneImage, "translationX", x1);
        ObjectAnimator translatey = ObjectAnimator.ofFloat(stepOneImage, "translationY", y1);

        ObjectAnimator pivotx = ObjectAnimator.ofFloat(stepOneImage, "pivotX", 0);
        ObjectAnimator pivoty = ObjectAnimator.ofFloat(stepOneImage, "pivotY", 0);

        currentSet.playTogether(scalex, scaley, translatex, translatey, pivotx, pivoty);
        currentSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                defaultFaceImage.setImageBitmap(faceBitmap);

                playStepAnim(1);

                stepOneImage.setVisibility(View.GONE);
                stepOneImage.setImageBitmap(null);

                AnimatorSet currentSet2 = new AnimatorSet();

                ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(stepOneImage, "scaleX", 1f);

                ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(stepOneImage, "scaleY", 1f);

                ObjectAnimator pivotX2 = ObjectAnimator.ofFloat(stepOneImage, "pivotX", 0f);

                ObjectAnimator pivotY2 = ObjectAnimator.ofFloat(stepOneImage, "pivotY", 0f);

                ObjectAnimator translateX2 = ObjectAnimator.ofFloat(stepOneImage, "translationX", 0f);

                ObjectAnimator translateY2 = ObjectAnimator.ofFloat(stepOneImage, "translationY", 0f);

                currentSet2.playTogether(pivotX2, pivotY2, translateX2, translateY2, scaleX2, scaleY2);

                currentSet2.setDuration(100);

                currentSet2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // 开启动画
        currentSet.setDuration(1200);
        currentSet.start();
    }

    /**
     * Turns a JPEG frame into a photo of screen width × 1.25. A 320×240 frame that does not match
     * the screen size triggers the permission dialog instead. Portrait frames are cropped, and
     * mirrored for the front camera, and go straight to the adjust view. Landscape frames are
     * first rotated by the camera angle (front ones also mirrored) and then passed to detectFaces.
     */
    public void handlePicture(byte[] data) {
        if (data == null) {
            return;
        }
        photoRate = 1.25f;
        Logger.logDebug("====", "mrate " + photoRate);
        Bitmap oB = null;
        if (data != null) {
            oB = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        if (oB != null) {
            Logger.logDebug("DressingChangeFaceActivity", "原始图" + oB.getWidth() + "---" + oB.getHeight());
            if (oB.getWidth() == 320 && oB.getHeight() == 240 && oB.getWidth() != (int) ScreenUtils.getScreenWidth()
                    && oB.getHeight() != (int) ScreenUtils.getScreenHeight()) {
                DialogUtils.showCameraPermissionDialog(this);
                return;
            }

            if (oB.getWidth() < oB.getHeight()) {
                // 宽度小于高度的图像，不需要旋转
                if (cameraFacing == 2) {
                    // Keeps the top width × 1.25 rows; e.g. a 1080×1920 frame becomes 1080×1350,
                    // then is resized to the screen width.
                    Bitmap temp = Bitmap.createBitmap(oB, 0, 0, oB.getWidth(), (int) (oB.getWidth() * photoRate));
                    ImageUtils.recycleBitmapLegacy(oB);

                    if (stepIndex == 0) {
                        faceBitmap = ImageUtils.resizeBitmap(temp, (int) (ScreenUtils.getScreenWidth()),
                                (int) (ScreenUtils.getScreenWidth() * photoRate), true);
                        // Hands the photo to the adjust view with this activity as the callback,
                        // skipping face detection in this branch.
                        adjustImageView.setImageWithCallback(faceBitmap, this);
                    } else {
                        bodyBitmap = ImageUtils.resizeBitmap(temp, (int) (ScreenUtils.getScreenWidth()),
                                (int) (ScreenUtils.getScreenWidth() * photoRate), true);
                        adjustImageView.setImageWithCallback(bodyBitmap, this);
                    }
                } else {
                    // 前置不需要旋转，但是需要翻转
                    Bitmap temp = ImageUtils.flipBitmap(oB, 0);
                    ImageUtils.recycleBitmapLegacy(oB);
                    Bitmap temp2 = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
                            (int) (temp.getWidth() * photoRate));
                    ImageUtils.recycleBitmapLegacy(temp);

                    if (stepIndex == 0) {
                        faceBitmap = ImageUtils.resizeBitmap(temp2, (int) (ScreenUtils.getScreenWidth()),
                                (int) (ScreenUtils.getScreenWidth() * photoRate), true);
                        adjustImageView.setImageWithCallback(faceBitmap, this);
                    } else {
                        bodyBitmap = ImageUtils.resizeBitmap(temp2, (int) (ScreenUtils.getScreenWidth()),
                                (int) (ScreenUtils.getScreenWidth() * photoRate), true);
                        adjustImageView.setImageWithCallback(bodyBitmap, this);
                    }
                }
            } else {
                Bitmap temp;
                Bitmap temp2;
                // 宽度不小于高度，需要旋转后裁剪
                if (cameraFacing == 2) {
                    // 后置需要旋转不需要翻转
                    temp = ImageUtils.rotateBitmap(oB, (float) backAngle);
                    ImageUtils.recycleBitmapLegacy(oB);
                    temp2 = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), (int) (temp.getWidth() * photoRate));
                    ImageUtils.recycleBitmapLegacy(temp);
                } else {
                    // 前置需要旋转、裁剪和翻转
                    if (ScreenUtils.isMeizuMx2()) {
                        temp = ImageUtils.rotateBitmap(oB, (float) frontAngle);
                    } else {
                        temp = ImageUtils.rotateBitmap(oB, (float) -frontAngle);
                    }
                    ImageUtils.recycleBitmapLegacy(oB);
                    Bitmap temp3;

                    // If the rotated front frame is shorter than width × 1.25, it keeps height - 1
                    // rows instead, so the crop stays inside the frame.
                    if ((int) (temp.getWidth() * photoRate) <= temp.getHeight()) {
                        temp3 = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), (int) (temp.getWidth() * photoRate));
                    } else {
                        temp3 = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight() - 1);
                    }
                    ImageUtils.recycleBitmapLegacy(temp);
                    temp2 = ImageUtils.flipBitmap(temp3, 0);
                    ImageUtils.recycleBitmapLegacy(temp3);
                }
                if (stepIndex == 0) {
                    faceBitmap = ImageUtils.resizeBitmap(temp2, (int) (ScreenUtils.getScreenWidth()),
                            (int) (ScreenUtils.getScreenWidth() * photoRate), true);
                    Logger.logDebug("-------------------------------------", faceBitmap.getWidth() + "--"
                            + faceBitmap.getHeight());
                } else {
                    bodyBitmap = ImageUtils.resizeBitmap(temp2, (int) (ScreenUtils.getScreenWidth()),
                            (int) (ScreenUtils.getScreenWidth() * photoRate), true);
                }

                // Null path: the frame was rotated above, so detectFaces skips EXIF and just saves
                // and detects.
                detectFaces(null);
            }
        }
    }

    @Override
    public void showHuodongResult(HuodongResultEntity openResult) {
        uploadProgressBar.setProgress(uploadProgressBar.getMax());
        StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.id + "",
                "upload_" + menuDetail.menuId + "_" + menuDetail.id + "_success_null_" + photoSource, actionFrom);

        if (openResult != null) {
            huodongEntity.huodongResultEntity = openResult;
            huodongEntity.id = menuDetail.id;

            if (huodongEntity == null || huodongEntity.huodongResultEntity == null) {
                return;
            }

            Bundle bundle = MineNavigator.getInstance().buildWebViewBundle(5,
                    huodongEntity.huodongResultEntity.typeName, huodongEntity.huodongResultEntity.gotoUrl,
                    huodongEntity.huodongResultEntity.canShare == 1, huodongEntity);

            boolean threadBackFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

            uploadAllLayout.setVisibility(View.GONE);

            if (threadBackFlag) {
                Message msg = new Message();
                msg.what = 7;
                msg.obj = bundle;
                stepHandler.sendMessageDelayed(msg, 1000);
            } else {
                ActivityUtils.startActivity(this, WebViewActivity.class, bundle);
            }
        }
    }

    @Override
    public void showProgress(float progress) {
        uploadProgressBar.setProgress((int) (progress * 100.0F * 4.0F / 5.0F));
    }

    @Override
    public void showUploadFailed(String message) {
        Logger.logDebug("onFailure", message + "");
        StatsRecorder.sendMenuClick("dressing", menuDetail.menuId, menuDetail.typeId + "", menuDetail.id + "",
                "upload_" + menuDetail.menuId + "_" + menuDetail.id + "_fail_null_" + photoSource, actionFrom);
        uploadFailLayout.setVisibility(View.VISIBLE);
        uploadProgressBar.setProgress(0);
        uploadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initHeader() {
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    /**
     * 在子线程合成换脸结果，并交给滤镜列表显示
     */
    class FaceComposeTask implements Runnable {

        Bitmap bitmap;
        int mode;

        FaceComposeTask(Bitmap bitmap, int mode) {
            this.bitmap = bitmap;
            this.mode = mode;
        }

        @Override
        public void run() {
            stepHandler.sendEmptyMessage(0);
            Logger.logDebug("-------------------------", "合成结果");
            compositePath = ImageUtils.generateFilePath("", "hers/takephoto", true, 0);
            Logger.logDebug("-------------------------", facePhotoPath + "---" + bodyPhotoPath + "---" + compositePath);
            for (int i = 0; i < 6; i++) {
                Logger.logDebug("-------------------------", faceOffsets[i] + "-----" + bodyOffsets[i]);
            }
            // Only the six used offset slots are passed, each truncated from float to int.
            int[] face = new int[6];
            int[] body = new int[6];
            for (int i = 0; i < face.length; i++) {
                face[i] = (int) faceOffsets[i];
                body[i] = (int) bodyOffsets[i];
            }

            // Composes from the two saved photo files and the two point sets and writes the result
            // to compositePath.
            jni.getPicForChangeFace(facePhotoPath, bodyPhotoPath, compositePath, face, body);

            lvJingEntity = new LvjingImageEntity(compositePath, "");
            lvJingEntity.id = "YT";
            // The filter fragment receives the composite path plus a derived output path in
            // hers/lvjing with the "YT" tag; save, share and upload later read lvjing_img_path.
            lvJingEntity.lvjing_img_path = ImageUtils.buildFileName(compositePath, "hers/lvjing", true, "YT");
            final ArrayList<LvjingImageEntity> lvjingImages = new ArrayList<LvjingImageEntity>();
            lvjingImages.add(lvJingEntity);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    lvJingFragment.setData(lvjingImages, 0, 1, lvJingCode);
                }
            });
            stepHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }
}
