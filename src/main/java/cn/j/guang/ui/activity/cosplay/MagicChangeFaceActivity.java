/*
 * Turns one photo into a face-changed image and lets the user share it or enter it in a game
 * group. The intent's image path is decoded and compressed on a worker thread. A second thread
 * runs the native face pre-processing, and only a zero status goes on to FaceChangePresenter,
 * which reports back through showImageWithBitmap or showImage. Views swap between loading,
 * changing, result and error states through a small set of show/hide helpers. Entering the game
 * hands posting to PostPresenter, whose callbacks update UploadingFragment. finish() deletes the
 * temporary result, restores the paused downloads and cancels the presenter.
 */
package cn.j.guang.ui.activity.cosplay;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.jalrevik.guang.service.ShareActions;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.dialog.post.MagicGroupDialog;
import cn.j.guang.ui.fragment.post.UploadingFragment;
import cn.j.guang.ui.fragment.post.UploadingImgFragment;
import cn.j.guang.ui.view.LoadingButton;
import cn.j.guang.ui.view.RecentMagicView;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.cos.DressingMenuEntity.MagicGoupInfo;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.dressing.FaceChangePresenter;
import cn.j.hers.business.presenter.cosplay.view.CosplayPhotoView;
import cn.j.hers.business.presenter.post.PostPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.j.hers.business.util.EventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 魔法换脸界面
 */
public class MagicChangeFaceActivity extends BaseActivity implements OnClickListener, CosplayPhotoView, PostActionView {
    /**
     * The layout views below are switched by hideAllViews, resetLayout, showFaceError,
     * showResultView and the changing-tip helpers; resultLayout is never hidden again once shown.
     */
    private View tabLayout;
    private View resultLayout;
    private View mengcengLayout;
    private View bianPointView;
    private View changeLayout;
    private View magicSwitchView;
    private TextView allTip;

    /**
     * scrollAnim runs on magicAnimView while loading, frameAnim plays while a change runs, and
     * rotateAnim spins bianPointView except during a change.
     */
    private TranslateAnimation scrollAnim;
    private AnimationDrawable frameAnim;
    private RotateAnimation rotateAnim;
    private ObjectAnimator switchFadeAnim;
    private ObjectAnimator photoFadeOutAnim;
    private ObjectAnimator photoFadeInAnim;
    private Random random = new Random();
    /**
     * Counts successful results in this activity instance only; it fills the #current_change#
     * placeholder when sharing.
     */
    private int currentChangeCount = 0;
    /**
     * Drawn anew for each result by nextRandomDelay (70 to 90) and passed to the share menu.
     */
    private int randomDelay;

    private String itemId;
    private String shareUrl;
    private String shareTitle;
    private String shareDesc;
    /**
     * Defaults to 0 when the intent has no shareFlags extra.
     */
    private int shareFlags;

    private MagicGoupInfo magicGroupInfo;

    private ImageView photoShow;
    private View picLayout;
    private View cameraLayout;
    private LoadingButton centerButton;
    private View shareLayout;
    private ImageView magicAnimView;
    private ImageView magicChangeView;
    private TextView changeTip;

    /**
     * changeFacePath holds the compressed input photo and faceDataPath is where the native step
     * writes its data; both are set by prepareFaceImage before runPreChange reads them.
     */
    private String changeFacePath;
    private String faceDataPath;
    /**
     * The latest result file; it is deleted when a newer result replaces it and again in finish().
     */
    private String resultImagePath;
    /**
     * Holds the decoded input first and then each result; the photo fade-out listener displays
     * whatever it holds when the fade ends.
     */
    private Bitmap resultBitmap;
    /**
     * Replaced in runPreChange by the native array minus its last (status) element; the initial
     * 154-float array is only used if that step never assigns it.
     */
    private float[] faceData = new float[154];
    /**
     * Guards recordRecent so that the original photo is added to the history once, however many
     * changes follow.
     */
    private boolean recentRecorded;

    /**
     * 来自
     */
    private String fromPath;

    private String imagePath;

    private FaceChangePresenter changePresenter;

    /**
     * Metadata of the latest successful change; the share listener does nothing while it is null.
     */
    private FaceChangePresenter.FaceChangeParams changeResult;
    // presenter
    private PostPresenter uploadPresenter;
    private boolean requesting = false;

    private UploadingFragment uploadingFragment;

    @Override
    protected void onPrepareLayout() {
        // If the layout fails to inflate, the user gets a generic error toast and the screen
        // closes instead of crashing.
        try {
            setContentView(R.layout.activity_change_face);
        } catch (Exception e) {
            ToastUtils.showToast(JcnApplication.getAppContext(), R.string.common_alert_apperror);
            finish();
        }
    }

    @Override
    protected void onPrepareViews() {
        ActivityUtils.init();
        setSwipeBackEnable(false);

        // The upload panel stays hidden until an upload starts; cancelling from its image view
        // cancels the form submission in uploadPresenter.
        uploadingFragment = (UploadingFragment) getSupportFragmentManager().findFragmentById(R.id.uploading_fragment);
        uploadingFragment.setRootVisibility(View.GONE);
        uploadingFragment.setImgListener(new UploadingImgFragment.CancelCallback() {
            @Override
            public void onCancel() {
                // 取消时直接取消表单提交
                uploadPresenter.cancel();
            }
        });

        photoShow = (ImageView) findViewById(R.id.iv_photo_show);
        findViewById(R.id.common_left_button).setOnClickListener(this);
        findViewById(R.id.common_right_button).setOnClickListener(this);
        photoShow = (ImageView) findViewById(R.id.iv_photo_show);
        photoShow.setImageBitmap(null);

        picLayout = findViewById(R.id.layout_pic);
        cameraLayout = findViewById(R.id.layout_camera);
        centerButton = (LoadingButton) findViewById(R.id.layout_center);
        shareLayout = findViewById(R.id.layout_share);
        changeLayout = findViewById(R.id.layout_change);
        magicSwitchView = findViewById(R.id.magic_switch);

        shareLayout.setOnClickListener(shareClickListener);
        changeLayout.setOnClickListener(changeClickListener);

        tabLayout = findViewById(R.id.layout_tab);
        resultLayout = findViewById(R.id.layout_result);
        mengcengLayout = findViewById(R.id.layout_mengceng);
        bianPointView = findViewById(R.id.iv_bian_point);
        magicAnimView = (ImageView) findViewById(R.id.magic_anim);
        magicChangeView = (ImageView) findViewById(R.id.magic_change);
        changeTip = (TextView) findViewById(R.id.magic_tip_change);
        allTip = (TextView) findViewById(R.id.magic_tip_all);

        // init anims
        scrollAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, .0f, Animation.RELATIVE_TO_PARENT, .0f,
                Animation.RELATIVE_TO_PARENT, .0f, Animation.RELATIVE_TO_PARENT, 1.f);
        scrollAnim.setDuration(2000);
        scrollAnim.setRepeatCount(Animation.INFINITE);
        scrollAnim.setInterpolator(new LinearInterpolator());
        scrollAnim.setRepeatMode(Animation.RESTART);

        // A full turn about the centre every 2000 ms that stops one degree short of 360, so the
        // restart at 0 does not repeat the end frame.
        rotateAnim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
        rotateAnim.setDuration(2000);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setRepeatMode(Animation.RESTART);
        // Attached here; showChangingTip cancels it and stopChanging starts it again.
        bianPointView.setAnimation(rotateAnim);

        // Over 600 ms the switch view fades from opaque to clear while growing from scale 0 to 4x.
        PropertyValuesHolder propAlpha = PropertyValuesHolder.ofFloat("alpha", 1.f, .0f);
        PropertyValuesHolder propX = PropertyValuesHolder.ofFloat("scaleX", .0f, 4.0f);
        PropertyValuesHolder propY = PropertyValuesHolder.ofFloat("scaleY", .0f, 4.0f);
        switchFadeAnim = ObjectAnimator.ofPropertyValuesHolder(magicSwitchView, propAlpha, propX, propY);
        switchFadeAnim.setDuration(600);
        switchFadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            // Hidden on both end and cancel, so an interrupted burst never stays over the photo.
            @Override
            public void onAnimationEnd(Animator animator) {
                magicSwitchView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                magicSwitchView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Dims the photo to half opacity in 300 ms; only then is the bitmap swapped, so the change
        // happens while it is dimmed.
        photoFadeOutAnim = ObjectAnimator.ofFloat(photoShow, "alpha", 1.f, .5f);
        photoFadeOutAnim.setDuration(300);
        photoFadeOutAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showPhoto(resultBitmap);
                photoFadeInAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Cancelling still swaps in resultBitmap and fades back in, so an interrupted
                // animation still shows the new result.
                showPhoto(resultBitmap);
                photoFadeInAnim.start();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Brings the photo from half back to full opacity; it is started only by the fade-out
        // listener.
        photoFadeInAnim = ObjectAnimator.ofFloat(photoShow, "alpha", .5f, 1.0f);
        photoFadeOutAnim.setDuration(300);

        magicChangeView.setImageResource(R.drawable.magic_anim);
        // This cast works only because magic_anim is an animation-list drawable; showChangingTip
        // and stopChanging start and stop it.
        frameAnim = (AnimationDrawable) magicChangeView.getDrawable();

        // Starting state: tab bar and centre button visible, loading animation running until the
        // native pre-processing reports back.
        resetLayout();
        startLoading();
    }

    /**
     * nextInt(21) yields 0 to 20, so the result is 70 to 90 inclusive; for example a draw of 13
     * gives 83.
     */
    public int nextRandomDelay() {
        return random.nextInt(21) + 70;
    }

    @Override
    protected void onPrepareProperties() {
        // get properties
        Intent intent = getIntent();
        // An empty intent stands in for a missing one, so every extra read below comes back as
        // null or 0.
        if (intent == null) {
            intent = new Intent();
        }

        magicGroupInfo = (MagicGoupInfo) intent.getSerializableExtra("gameInfo");
        imagePath = intent.getStringExtra("imagePath");
        fromPath = intent.getStringExtra("PATH_FROM");
        itemId = intent.getStringExtra("itemId");

        shareUrl = intent.getStringExtra("shareUrl");
        shareTitle = intent.getStringExtra("shareTitle");
        shareDesc = intent.getStringExtra("shareDesc");
        shareFlags = intent.getIntExtra("shareFlags", 0);

        // Without an image path no processing thread starts and the loading animation keeps
        // running.
        if (!TextUtils.isEmpty(imagePath)) {
            prepareFaceImage(imagePath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On restore, the extras saved by onSaveInstanceState are merged back into the intent
        // before super.onCreate, so onPrepareProperties reads the same values as the first launch.
        if (savedInstanceState != null) {
            Intent intent = getIntent();
            if (intent == null) {
                intent = new Intent();
            }
            setIntent(intent);
            intent.putExtras(savedInstanceState);
        }

        // Created before super.onCreate so the presenter already exists when anything later in the
        // lifecycle uses it.
        uploadPresenter = new PostPresenter(this);

        super.onCreate(savedInstanceState);

        // Downloads are stopped while this screen is open; finish() calls recoverData to resume
        // them.
        DownLoadManager.getInstance().stopDownLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving every intent extra lets onCreate rebuild the intent when the activity is
        // recreated.
        if (getIntent() != null && getIntent().getExtras() != null) {
            outState.putAll(getIntent().getExtras());
        }

        super.onSaveInstanceState(outState);

    }

    /**
     * Runs on a worker thread: decode a thumbnail, compress it to a new file, reserve a second
     * path for face data, then return to the UI thread to show the photo and start pre-processing.
     * Any Throwable, out-of-memory included, stops loading and shows the face error instead.
     */
    private void prepareFaceImage(final String path) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = ImageUtils.decodeThumbnail(path);
                    // 压缩图片
                    changeFacePath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
                    ImageUtils.compressBitmapToFile(bitmap, changeFacePath);

                    // Only a path is generated here; the native preChangeFace call is what writes
                    // to it.
                    faceDataPath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultBitmap = bitmap;
                            showPhoto(resultBitmap);
                            runPreChange();
                        }
                    });

                } catch (Throwable e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                            showFaceError();
                        }
                    });

                }
            }
        }.start();
    }

    /**
     * The native call returns face values with a status appended as the last element. For a
     * 155-element result, index 154 is the status and the first 154 values become faceData. If the
     * native library cannot be linked, the status stays -1.
     */
    private void runPreChange() {
        // 预处理
        new Thread() {
            @Override
            public void run() {
                Myjni jni = new Myjni();
                String appPath = getApplicationContext().getFilesDir().getAbsolutePath();
                float resultCode = -1;
                try {
                    faceData = jni.preChangeFace(changeFacePath, appPath, faceDataPath);
                    float[] tempFaceData = new float[faceData.length - 1];
                    resultCode = faceData[faceData.length - 1];
                    System.arraycopy(faceData, 0, tempFaceData, 0, faceData.length - 1);
                    faceData = tempFaceData;

                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }

                final float resultCode2 = resultCode;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                        // Only an exact 0 status goes on to the face change; any other value,
                        // including the -1 default, shows the face error.
                        if (resultCode2 == 0) {
                            startChange();
                        } else {
                            showFaceError();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Left closes this screen; right opens the main screen and closes this one.
        if (v.getId() == R.id.common_left_button) {
            finish();
        } else if (v.getId() == R.id.common_right_button) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * The presenter is built once, using the paths and faceData as they are at the first change,
     * and later clicks on the change button reuse it.
     */
    private void startChange() {

        showChangingTip("正在释放魔法...");

        if (changePresenter == null) {
            changePresenter = new FaceChangePresenter(changeFacePath, faceDataPath, faceData, this, 1, itemId);
        }

        changePresenter.startFaceChange();
    }

    private void resetLayout() {
        hideAllViews();
        tabLayout.setVisibility(View.VISIBLE);
        ((ViewGroup) centerButton.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Error state after a failed decode or a non-zero native status. The centre button is hidden
     * and the gallery and camera buttons are offered; both forward this intent's extras, such as
     * gameInfo and the share fields, to the next screen and close this one.
     */
    private void showFaceError() {
        mengcengLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        ((ViewGroup) centerButton.getParent()).setVisibility(View.GONE);
        allTip.setVisibility(View.VISIBLE);
        allTip.setText("无法识别脸部\n小主,再拍张照片试试吧~");
        picLayout.setVisibility(View.VISIBLE);
        cameraLayout.setVisibility(View.VISIBLE);

        picLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MagicChangeFaceActivity.this, MagicSelectPhotoActivity.class);
                if (getIntent() != null) {
                    intent.putExtras(getIntent());
                }
                startActivity(intent);
                finish();
            }
        });

        cameraLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MagicChangeFaceActivity.this, MagicCameraActivity.class);
                if (getIntent() != null) {
                    i.putExtras(getIntent());
                }
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Replaces the tab bar with the result bar and shows the button that leads to the main screen.
     */
    private void showResultView() {
        tabLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.common_right_button).setVisibility(View.VISIBLE);
    }

    /**
     * Leaves resultLayout and the photo untouched; only the overlay, tips, tab bar and buttons are
     * hidden.
     */
    private void hideAllViews() {
        tabLayout.setVisibility(View.GONE);
        picLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
        mengcengLayout.setVisibility(View.GONE);
        ((ViewGroup) centerButton.getParent()).setVisibility(View.GONE);
        changeTip.setVisibility(View.GONE);
        allTip.setVisibility(View.GONE);
        magicChangeView.setVisibility(View.GONE);
        magicAnimView.setVisibility(View.GONE);
        magicSwitchView.setVisibility(View.GONE);
    }

    private void startLoading() {
        magicAnimView.setVisibility(View.VISIBLE);
        magicAnimView.startAnimation(scrollAnim);
        centerButton.startLoading();
    }

    /**
     * Cancels scrollAnim and detaches it from the view, so the loading effect does not resume if
     * the view is shown again.
     */
    private void stopLoading() {
        magicAnimView.setVisibility(View.GONE);
        scrollAnim.cancel();
        centerButton.showSuccess();
        magicAnimView.setAnimation(null);
    }

    /**
     * While a change runs, the change and share buttons stop taking clicks, so a second change or
     * a share of a stale result cannot start until stopChanging.
     */
    private void showChangingTip(String tip) {
        allTip.setVisibility(View.GONE);
        mengcengLayout.setVisibility(View.VISIBLE);
        magicChangeView.setVisibility(View.VISIBLE);
        changeTip.setVisibility(View.VISIBLE);
        changeTip.setText(tip);

        centerButton.startRotate();
        frameAnim.start();
        rotateAnim.cancel();
        changeLayout.setClickable(false);
        shareLayout.setClickable(false);
    }

    /**
     * Undoes showChangingTip step by step: hides the overlay, stops the frame loop, restarts
     * rotateAnim and re-enables both buttons.
     */
    private void stopChanging() {
        mengcengLayout.setVisibility(View.GONE);
        magicChangeView.setVisibility(View.GONE);
        changeTip.setVisibility(View.GONE);
        centerButton.stopRotate();
        frameAnim.stop();
        rotateAnim.start();
        changeLayout.setClickable(true);
        shareLayout.setClickable(true);

    }

    /**
     * resultBitmap must be set before this runs, because the fade-out listener displays it when
     * the fade ends.
     */
    private void showSwitchAnim() {
        magicSwitchView.setVisibility(View.VISIBLE);
        switchFadeAnim.start();
        photoFadeOutAnim.start();
    }

    public void showPhoto(Bitmap bitmap) {
        photoShow.setImageBitmap(bitmap);
    }

    /**
     * Success callback from the presenter, moved onto the UI thread. Order matters: stopChanging
     * restores the buttons, the previous result file is deleted before resultImagePath is
     * overwritten, and resultBitmap is set before showSwitchAnim starts the fade that displays it.
     */
    @Override
    public void showImageWithBitmap(String path, final Bitmap bitmap, FaceChangePresenter.FaceChangeParams result) {
        // 去掉loading - show
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                randomDelay = nextRandomDelay();
                currentChangeCount++;
                // A total kept in preferences across sessions, used for the #total_change#
                // placeholder; it grows by one per successful result.
                PrefUtils.putInt("CHANGE_COUNT", PrefUtils.getInt("CHANGE_COUNT", 0) + 1);
                changeResult = result;
                stopChanging();

                // On the first result resultImagePath is null and new File(null) throws a
                // NullPointerException, which this catch absorbs.
                try {
                    new File(resultImagePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                resultImagePath = path;
                resultBitmap = bitmap;
                showSwitchAnim();

                showResultView();
                recordRecent();
            }
        });

    }

    /**
     * Records the original input photo, not the result, along with where the user came from.
     */
    private void recordRecent() {
        if (!recentRecorded) {
            RecentMagicView.addHistoryImage(imagePath, fromPath);
            recentRecorded = true;
        }
    }

    /**
     * Failure callback from the presenter; the path is ignored and a generic retry message is
     * shown.
     */
    @Override
    public void showImage(String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorTip("矮油,好像出错了诶,\n请稍后重试");
            }
        });
    }

    /**
     * Shows the result bar as well, so the change button is there to retry after an error.
     */
    public void showErrorTip(String tip) {
        showResultView();
        stopChanging();
        mengcengLayout.setVisibility(View.VISIBLE);
        allTip.setVisibility(View.VISIBLE);
        allTip.setText(tip);
    }

    /**
     * Needs both a result file and its metadata. The title and description fall back to defaults,
     * which are written back to the fields, and their placeholders are filled in. For example,
     * with currentChangeCount 2 and a stored total of 15, "#current_change# of #total_change#"
     * becomes "2 of 15". The last argument is true only when changeResult.isSave is 1.
     */
    public OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultImagePath == null || changeResult == null) {
                return;
            }
            // 分享
            MenuDetailEntity entity = new MenuDetailEntity();
            entity.itemId = itemId;
            entity.imgShareDefaultText = "你猜这是谁？ #她社区·虚拟屋#";
            entity.shareUrl = shareUrl;
            entity.shareFlags = shareFlags;

            int totalChange = PrefUtils.getInt("CHANGE_COUNT", 0);
            // A null description becomes empty, and the empty check below then gives it the
            // default text, so null and "" end the same way.
            if (shareDesc == null) {
                shareDesc = "";
            }
            if (TextUtils.isEmpty(shareTitle)) {
                shareTitle = "你猜这是谁？";
            }
            if (TextUtils.isEmpty(shareDesc)) {
                shareDesc = entity.imgShareDefaultText;
            }
            String shareDescription = shareDesc.replaceAll("#total_change#", totalChange + "").replaceAll(
                    "#current_change#", currentChangeCount + "");
            entity.shareTitle = shareTitle.replaceAll("#total_change#", totalChange + "").replaceAll(
                    "#current_change#", currentChangeCount + "");

            entity.shareDescription = shareDescription;
            try {
                DialogUtils.showShareMenu(MagicChangeFaceActivity.this, new ShareActions.MagicShareClickListener(
                        MagicChangeFaceActivity.this, entity, resultImagePath, changeResult), magicGroupInfo,
                        gameClickListener, randomDelay, changeResult.isSave == 1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Passed to the share menu as its game entry. A Dialog stored in the view's tag is cancelled
     * first, then the event is reported and posting is handed to uploadPresenter.
     */
    private OnClickListener gameClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Dialog) {
                ((Dialog) tag).cancel();
            }

            EventReporter.reportEvent(JcnApplication.getAppContext(), "game_play_from_dressing");
            uploadPresenter.send();
        }
    };
    /**
     * Runs another change on the same input photo with the presenter built by the first change.
     */
    public OnClickListener changeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startChange();
        }
    };

    @Override
    public void onBackPressed() {
        // Routes back through finish() so that the same cleanup runs as for the close button.
        finish();
    }

    /**
     * Resumes the downloads stopped in onCreate. Temporary files are deleted only when a result
     * exists, and a running change is cancelled.
     */
    @Override
    public void finish() {
        super.finish();

        DownLoadManager.getInstance().recoverData();

        try {
            if (resultImagePath != null) {
                FileUtils.delete(new File(resultImagePath));
                ImageUtils.deleteFile("hers/takephoto");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (changePresenter != null) {
            changePresenter.cancel();
        }

    }

    @Override
    public int getPostType() {
        return 5;
    }

    @Override
    public TextEditor getTextEditor() {
        return null;
    }

    /**
     * Builds a one-image post from the current result. It needs magicGroupInfo for the groupId,
     * and it also hands the entity to uploadingFragment, whose image list onActionClicked later
     * reads.
     */
    @Override
    public SnsPostEntity getPost() {

        // 拼图片
        List<String> paths = new ArrayList<String>();
        paths.add(resultImagePath);
        String contentStr = "";
        contentStr += SnsPostEntity.buildImgTags(paths);

        SnsPostEntity postEntity = new SnsPostEntity(contentStr, "", paths);
        postEntity.voteOptions = null;
        postEntity.recordInfo = null;
        postEntity.params.put("groupId", String.valueOf(magicGroupInfo.id));

        // 来源
        postEntity.params.put("request_from", String.valueOf(request_from));
        postEntity.params.put("request_sessionData", String.valueOf(request_sessionData));
        postEntity.from = SnsPostEntity.GAME_FROM_DRESSING;
        postEntity.media = SnsPostEntity.GAME_MEDIATYPE_IMG;

        uploadingFragment.setPostEntity(postEntity);

        return postEntity;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键时取消上传
        if (keyCode == KeyEvent.KEYCODE_BACK && uploadingFragment.getRootVisibility() == View.VISIBLE) {
            uploadPresenter.cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the post error codes to prompts: 6 opens login, 8, 9, 10 and 12 show messages, and any
     * other code is ignored.
     */
    @Override
    public void onActionWithText(int errorCode, String errorStr) {
        switch (errorCode) {
            case 6: // 需要登录
                startActivity(new Intent(this, MyLoginActivity.class));
                break;
            case 8:
                ToastUtils.createIconToast(this, R.drawable.detail_cha_icon, getString(R.string.post_tip_no_group),
                        0).show();
                break;
            case 9: // 没有内容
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
    public void refreshPost() {
        // Shows a loading dialog only if none is already showing, so repeated calls do not stack
        // dialogs.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ActivityUtils.showLoadingDialog(this);
        }
    }

    /**
     * The loading dialog is dismissed for every outcome. On code 0 the new post id is read from
     * jsonBody and stored in the group info before the group dialog opens, and only while the
     * activity is not finishing. A body with no id is logged and no dialog is shown.
     */
    @Override
    public void onActionWithPost(int upType, String msg, SnsPostEntity postEntity, JSONObject jsonBody) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        requesting = false;

        switch (upType) {
            case 0:
                try {
                    ToastUtils.showToast(this, "参赛成功");
                    long postId = jsonBody.getLong("id");
                    magicGroupInfo.setPostId(postId);

                    if (!isFinishing()) {
                        new MagicGroupDialog(this, magicGroupInfo).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
            // Codes 1 and 18 both show the message text from the response as it is.
            case 18:
                ToastUtils.showToast(this, msg);
                break;
            case 4:
                onNetErrorPrompt();
                break;
            case 5:
                showToast(R.string.common_alert_unknownerror);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the upload panel and a tip for the media type; for images the tip gets 1 and the image
     * count of the entity set by getPost, which holds one path.
     */
    @Override
    public void onActionClicked(final int otherIndex) {
        uploadingFragment.refreshVisibility();

        String tip = "";
        switch (otherIndex) {
            case 0:// 图片
                tip = String.format(getString(R.string.post_img_curr_upload), 1, uploadingFragment.getPostEntity().imagePaths
                        .size());
                uploadingFragment.setImage(tip);
                break;
            case 1:// 音频
                tip = getString(R.string.post_uploading_audio);
                uploadingFragment.setImage(tip);
                break;
            case 2:// 视频
                tip = getString(R.string.post_uploading_video);
                uploadingFragment.setImage(tip);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActionCancelled(int index) {
    }

    @Override
    public void onActionValueChanged(int index, float percent, String tip) {
        // Progress and tip come straight from the upload; the panel stays visible until a failure
        // or cancel code hides it.
        uploadingFragment.setProgress(percent);
        uploadingFragment.setImage(tip);
    }

    /**
     * Index picks the media type (0 image, 1 audio, 2 video) and code 15 means failure, 16 cancel.
     * An image failure only toasts and leaves the panel visible; audio and video failures hide it,
     * and audio falls back to a default message when the tip is empty.
     */
    @Override
    public void onActionCountChanged(int index, int code, String tip) {

        switch (index) {
            case 0:
                switch (code) {
                    case 15:// 失败
                        DialogUtils.showToast(tip);
                        break;
                    case 16:// 取消
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (code) {
                    case 15:// 失败
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(TextUtils.isEmpty(tip) ? getString(R.string.record_upload_fail) : tip);
                        break;
                    case 16:// 取消
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (code) {
                    case 15:// 失败
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(tip);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void showGoldenEgg(GoldenEgg egg) {
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
