/*
 * Drives a screen that takes one portrait, checks it for a face with a native call, runs repeated
 * face changes through FaceChangePresenter, collects the accepted results in a horizontal album
 * strip, uploads them through AlbumUploadQueue and then opens the album web page. Intent extras
 * choose photo mode, which needs several images (5 by default), or video mode, which needs one
 * image and uploads it at once without the face check. Decoding and the native check run on plain
 * background threads, and every view update is posted back with runOnUiThread. The presenter and
 * the upload queue report back through the CosplayPhotoView and UploadProgressView callbacks, and
 * fields such as selectedPhotoPath, selectedBitmap, selectedInfo, isProcessing and the two upload
 * counters carry state between these steps. finish resumes downloads, removes the last result
 * file, releases the upload queue and cancels the presenter.
 */
package cn.j.guang.ui.activity.cosplay;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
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
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.AlbumAdapter;
import cn.j.guang.ui.view.LoadingButton;
import cn.j.guang.ui.view.RecentMagicView;
import cn.j.guang.ui.view.laddin.MainView;
import cn.j.guang.ui.view.list.HorizontalListView;
import cn.j.guang.ui.view.progress.HProgressView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.cosplay.view.CosplayPhotoView;
import cn.j.hers.business.presenter.cosplay.view.UploadProgressView;
import cn.j.hers.business.presenter.dressing.AlbumUploadQueue;
import cn.j.hers.business.presenter.dressing.FaceChangePresenter;
import cn.j.hers.business.util.EventReporter;

import java.io.File;
import java.util.UUID;

/**
 * Implements the click listener for its own buttons and the two presenter view interfaces, so it
 * passes itself to FaceChangePresenter and to each upload task as the callback target.
 */
public class MakeAlbumActivity extends BaseActivity implements OnClickListener, CosplayPhotoView, UploadProgressView{

    private TextView magicTipAll;
    private HorizontalListView photoListView;
    private ImageView photoView;
    private TextView selectedNumText;
    private TextView percentText;
    private View tabLayout;
    private View resultLayout;
    private View maskLayout;
    private View changeLayout;
    private View magicSwitchView;
    private View uploadLayout;
    private View bianPointView;
    private View bottomMaskView;
    private HProgressView uploadProgress;
    private TextView refreshText;
    private MainView laddinView;

    private ImageView magicAnimView;
    private ImageView magicChangeView;
    private TextView magicTipChange;
    private TranslateAnimation scanAnimation;
    private RotateAnimation bianRotateAnimation;
    private AnimationDrawable changeFrames;

    private ObjectAnimator switchHideAnimator;
    private ObjectAnimator photoFadeOutAnimator;
    private ObjectAnimator photoFadeInAnimator;
    private ObjectAnimator viewFadeInAnimator;

    private View picLayout;
    private View cameraLayout;
    private View shareLayout;
    private LoadingButton centerButton;

    /**
     * Created on the first startChangeFaceTask call and reused for every later face change;
     * cancelled in finish.
     */
    private FaceChangePresenter changeFaceTask;
    /**
     * Created lazily by getUploadTask so that both photo and video mode share one queue; released
     * in finish.
     */
    private AlbumUploadQueue uploadTask;

    private String imagePath;
    private String pathFrom;
    private String itemId;
    private String albumUrl;
    /**
     * Number of images that completes the album: 5 unless the intent says otherwise, forced to 1
     * in video mode. It also sizes the photo strip and is the divisor for upload progress.
     */
    private int imageCount;

    /**
     * Compressed copy of the incoming image written by processImage; it is the input for the
     * native check, the presenter and the video-mode upload.
     */
    private String changeFacePath;
    /**
     * Output path reserved in processImage and handed to the native check and the presenter.
     */
    private String changeFaceOutPath;
    /**
     * File of the latest face-change result; each new result deletes the previous file before
     * replacing this path.
     */
    private String selectedPhotoPath;
    private Bitmap selectedBitmap;
    private AlbumAdapter photoAdapter;
    /**
     * One random id per activity instance, passed to every upload task and appended to the album
     * URL so all uploads land in the same album.
     */
    private String albumId = UUID.randomUUID().toString();
    /**
     * Blocks a second add on the share button while the fly-in animation and the next face change
     * are still running; cleared when the next result arrives.
     */
    private boolean isProcessing = false;
    /**
     * Replaced by the native check's output with its trailing flag removed, then handed to the
     * presenter.
     */
    private float[] faceFeatures = new float[154];
    private boolean isVideoChange;
    /**
     * Stays true unless the intent sets "uploadThird" to exactly 0; passed to every upload task.
     */
    private boolean uploadThird = true;
    /**
     * Keeps the recent-history entry from being added more than once per screen.
     */
    private boolean recentMagicSaved = false;
    /**
     * Parameters of the latest face-change result; null until the first result, so the add button
     * is ignored and upload tasks send "0" as its item id.
     */
    private FaceChangePresenter.FaceChangeParams selectedInfo;


    @Override
    protected void onPrepareLayout() {
        // If inflating the layout throws, the screen shows an error toast and finishes;
        // setSwipeBackEnable still runs afterwards.
        try {
            setContentView(R.layout.activity_make_album);
        } catch (Exception e) {
            ToastUtils.showToast(JcnApplication.getAppContext(), R.string.common_alert_apperror);
            finish();
        }
        setSwipeBackEnable(false);
    }

    @Override
    protected void onPrepareViews() {
        // Downloads are paused while this screen is open; finish calls recoverData to resume them.
        DownLoadManager.getInstance().stopDownLoad();
        findViewById(R.id.common_left_button).setOnClickListener(this);
        findViewById(R.id.common_right_button).setOnClickListener(this);
        photoView = (ImageView) findViewById(R.id.iv_photo_show);
        photoView.setImageBitmap(null);
        photoView.setDrawingCacheEnabled(true);
        picLayout = findViewById(R.id.layout_pic);
        cameraLayout = findViewById(R.id.layout_camera);
        centerButton = (LoadingButton) findViewById(R.id.layout_center);
        shareLayout = findViewById(R.id.layout_share);
        changeLayout = findViewById(R.id.layout_change);
        magicSwitchView = findViewById(R.id.magic_switch);
        uploadLayout = findViewById(R.id.layout_upload);
        bottomMaskView = findViewById(R.id.bottom_mask_view);
        bianPointView = findViewById(R.id.iv_bian_point);
        laddinView = (MainView) findViewById(R.id.mv_laddin_view);
        laddinView.setVisibility(View.GONE);
        uploadProgress = (HProgressView) findViewById(R.id.pb_upload_progress);
        refreshText = (TextView) findViewById(R.id.tv_refresh);
        refreshText.setOnClickListener(this);
        percentText = (TextView) findViewById(R.id.tv_percent);
        selectedNumText = (TextView) findViewById(R.id.tv_selected_num);
        photoListView = (HorizontalListView) findViewById(R.id.hlv_select_photo);

        // The share layout adds the current result to the album, while the change layout asks for
        // another face change.
        shareLayout.setOnClickListener(addPictureListener);
        changeLayout.setOnClickListener(retryListener);

        tabLayout = findViewById(R.id.layout_tab);
        resultLayout = findViewById(R.id.layout_result);
        maskLayout = findViewById(R.id.layout_mengceng);
        magicAnimView = (ImageView) findViewById(R.id.magic_anim);
        magicChangeView = (ImageView) findViewById(R.id.magic_change);
        magicTipChange = (TextView) findViewById(R.id.magic_tip_change);
        magicTipAll = (TextView) findViewById(R.id.magic_tip_all);

        //设置扫描动画
        scanAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        // Moves the scan image from the top of its parent to its full height (0.0 to 1.0 of the
        // parent) every 2 seconds, restarting forever; startLoadingAnim plays it and
        // stopLoadingAnim cancels it.
        scanAnimation.setDuration(2000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanAnimation.setRepeatMode(Animation.RESTART);


        //设置边转动动画
        bianRotateAnimation = new RotateAnimation(0,359,Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f);
        // Spins the point view from 0 to 359 degrees about the parent centre every 2 seconds;
        // showMagicProgress cancels it and stopMagicProgress starts it again.
        bianRotateAnimation.setDuration(2000);
        bianRotateAnimation.setInterpolator(new LinearInterpolator());
        bianRotateAnimation.setRepeatCount(Animation.INFINITE);
        bianRotateAnimation.setRepeatMode(Animation.RESTART);
        bianPointView.setAnimation(bianRotateAnimation);


        //设置换脸开关消失的动画
        PropertyValuesHolder holder;
        // Fades the switch from alpha 1 to 0 while scaling it from 0 to 4 times its size over 600
        // ms.
        holder = PropertyValuesHolder.ofFloat("alpha",1,0f);
        PropertyValuesHolder holder1;
        holder1 = PropertyValuesHolder.ofFloat("scaleX", 0f, 4f);
        PropertyValuesHolder holder2;
        holder2 = PropertyValuesHolder.ofFloat("scaleY", 0f, 4f);

        switchHideAnimator = ObjectAnimator.ofPropertyValuesHolder(magicSwitchView, holder,holder1,holder2);
        switchHideAnimator.setDuration(600);

        // Both end and cancel hide the switch, so an interrupted animation never leaves it on
        // screen.
        switchHideAnimator.addListener(new AnimatorListener() {

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                magicSwitchView.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animation) {
                magicSwitchView.setVisibility(View.GONE);
            }
        });

        //换脸特效淡入
        viewFadeInAnimator = ObjectAnimator.ofFloat(laddinView,
                "alpha", 0f, 1);
        // Fades the flying-image view in over 200 ms before its path animation starts.
        viewFadeInAnimator.setDuration(200);
        viewFadeInAnimator.addListener(new AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // Aims the flight at the centre of the next free strip slot, or at the strip itself
            // when no free slot is found, then starts the flip; cancel does the same so the add
            // flow still completes.
            public void onAnimationEnd(Animator animation) {
                int[] location = getLastItemLocation();
                if (location!= null) {
                    laddinView.updatePath(location[0], location[1]);
                }
                laddinView.animateFlip(false);
            }

            public void onAnimationCancel(Animator animation) {
                int[] location = getLastItemLocation();
                if (location!= null) {
                    laddinView.updatePath(location[0], location[1]);
                }
                laddinView.animateFlip(false);
            }
        });

        //换脸图层 淡出 动画
        photoFadeOutAnimator = ObjectAnimator.ofFloat(photoView, "alpha", 1f, 0.5f);
        // The swap happens at half opacity: fade to 0.5 over 300 ms, set the new bitmap on end or
        // cancel, then fade back to 1 over 300 ms.
        photoFadeOutAnimator.setDuration(300);

        photoFadeOutAnimator.addListener(new AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                showPhoto(selectedPhotoPath, selectedBitmap);
                photoFadeInAnimator.start();
            }

            public void onAnimationCancel(Animator animation) {
                showPhoto(selectedPhotoPath, selectedBitmap);
                photoFadeInAnimator.start();
            }
        });

        //换脸图层 淡入 动画
        photoFadeInAnimator = ObjectAnimator.ofFloat(photoView, "alpha", 0.5f, 1f);
        photoFadeInAnimator.setDuration(300);

        magicChangeView.setImageResource(R.drawable.magic_anim);
        changeFrames = (AnimationDrawable) magicChangeView.getDrawable();
    }

    @Override
    protected void onPrepareProperties() {
        // A missing intent is replaced by an empty one, so every read below falls back to its
        // default.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }

        imagePath = intent.getStringExtra("imagePath");
        pathFrom = intent.getStringExtra("PATH_FROM");
        itemId = intent.getStringExtra("itemId");
        albumUrl = intent.getStringExtra("albumUrl");
        // Photo mode collects 5 images unless the caller passes another count.
        imageCount = intent.getIntExtra("imageCount", 5);
        // The "VideoChange" type switches to single-image mode, overriding any passed count.
        if ("VideoChange".equals(intent.getStringExtra("otype"))) {
            isVideoChange = true;
            imageCount = 1;
        }
        // Only an explicit 0 turns third-party upload off; a missing extra keeps the default of 1.
        if (intent.getIntExtra("uploadThird", 1) == 0) {
            uploadThird = false;
        }
        // setupByMode reads imageCount and isVideoChange, so it has to run after both are parsed.
        setupByMode();
    }

    private void setupByMode() {
        if (isVideoChange) {
            setupVideoMode();
        } else {
            setupPhotoMode();
        }

        // With no image path nothing is processed, and the screen stays in whatever layout the
        // mode set up.
        if (!TextUtils.isEmpty(imagePath)) {
            processImage(imagePath);
        }
    }

    private void setupPhotoMode() {
        showPickerLayout();
        startLoadingAnim();
        // The counter starts at "0/N"; the adapter receives this TextView and the count.
        selectedNumText.setText("0/" + imageCount);
        photoAdapter = new AlbumAdapter(imageCount, selectedNumText, itemId);
        photoListView.setAdapter(photoAdapter);
        LayoutParams params = photoListView.getLayoutParams();
        // Each slot is 56 dp wide with a 10 dp gap between slots: for 5 images that is 5*56 + 4*10
        // = 320 dp.
        params.width = ActivityUtils.dip2px(this, (float) (imageCount * 56 + (imageCount - 1) * 10));
        photoListView.setLayoutParams(params);
    }


    private void setupVideoMode() {
        // Video mode hides the picker, tab and bottom mask, removes the photo margins so the image
        // fills the area, and shows the uploading state straight away.
        hideAllViews();
        tabLayout.setVisibility(View.GONE);
        bottomMaskView.setVisibility(View.GONE);
        MarginLayoutParams params = (MarginLayoutParams)photoView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        photoView.setLayoutParams(params);
        showUploading();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation the saved bundle is merged into the intent extras before super.onCreate,
        // so the later property reads pick up imagePath, itemId and the other values again.
        if (savedInstanceState != null) {
             Intent intent = getIntent();
            if (intent == null) {
                intent = new Intent();
            }
            setIntent(intent);
            intent.putExtras(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves nothing when the intent has no extras. putAll runs after the two putString calls,
        // so intent values for "imagePath" and "itemId" overwrite the field values.
        if (getIntent() != null && getIntent().getExtras() != null) {
            outState.putString("imagePath", imagePath);
            outState.putString("itemId", itemId);
            outState.putAll(getIntent().getExtras());
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * A worker thread decodes a thumbnail, writes a compressed copy to a newly generated path and
     * reserves a second path for output. Back on the UI thread it shows the image, then uploads it
     * directly in video mode or runs the face check in photo mode. Any Throwable stops the loading
     * animation and shows the face error.
     */
    private void processImage(final String path) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = ImageUtils.decodeThumbnail(path);
                    changeFacePath = ImageUtils.generateFilePath("", "hers/change_face", false,
                            0);
                    ImageUtils.compressBitmapToFile(bitmap, changeFacePath);
                    changeFaceOutPath = ImageUtils.generateFilePath("", "hers/change_face", false,
                            0);
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            selectedBitmap = bitmap;
                            showPhoto(changeFacePath, bitmap);
                            if (isVideoChange ) {
                                getUploadTask().submit(createUploadTask(changeFacePath));
                            } else {
                                checkFace();
                            }
                        }
                    });
                } catch (Throwable exc) {
                    exc.printStackTrace();
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            stopLoadingAnim();
                            showFaceError();
                        }
                    });
                }
            }
            
        }.start();
    }

    /**
     * Adds the original image to the recent-history view the first time a face-change result is
     * shown.
     */
    private void saveRecentMagic() {
        if (!recentMagicSaved) {
            RecentMagicView.addHistoryImage(imagePath, pathFrom);
            recentMagicSaved = true;
        }
    }
    
    /**
     * Runs the native check on a worker thread with the compressed image, the app files directory
     * and the output path.
     */
    private void checkFace() {
        new Thread() {
            @Override
            public void run() {
                Myjni jni = new Myjni();
                String path = getApplicationContext().getFilesDir().getAbsolutePath();
                faceFeatures = jni.preChangeFace(changeFacePath, path, changeFaceOutPath);
                // The native call returns features followed by one flag value: an array of length
                // n keeps its first n-1 values as features.
                float[] tempFeatures = new float[faceFeatures.length - 1];
                // the last value returned by the native check is the result flag
                final float resultFlag = faceFeatures[faceFeatures.length - 1];
                System.arraycopy(faceFeatures, 0, tempFeatures, 0, faceFeatures.length - 1);
                faceFeatures = tempFeatures;
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        stopLoadingAnim();
                        // A flag of exactly 0 means a face was found and the first face change
                        // starts; any other value shows the face error.
                        if (resultFlag == 0.0f) {
                            startChangeFaceTask();
                            EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_check_pass",
                                    itemId);
                        } else {
                            showFaceError();
                            EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_check_fail",
                                    itemId);
                        }
                    }
                });
            }
            
        }.start();
    }
    
    @Override
    public void onClick(View v) {
        // The left button closes the screen, the right button opens the main activity and closes
        // this one, and the refresh text resubmits the uploads.
        if (v.getId() == R.id.common_left_button) {
            finish();
        } else if (v.getId() == R.id.common_right_button) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (v == refreshText) {
            // Clears failures so checkUploadFinished can reach its total again. Photo mode
            // resubmits every strip item; video mode builds a new task for the compressed image.
            failedCount = 0;
            showUploading();
            if (photoAdapter != null) {
                getUploadTask().submitAll(photoAdapter.getItems());
            } else if (isVideoChange) {
                getUploadTask().submit(createUploadTask(changeFacePath));
            }
        }

    }
    
    /**
     * Shows the progress overlay and starts one face change. The presenter is built once with the
     * paths and features from checkFace, with its own uploading turned off because this screen
     * uploads through AlbumUploadQueue. Results come back through showImageWithBitmap or
     * showImage.
     */
    private void startChangeFaceTask() {
        showMagicProgress("正在释放魔法...");
        if (changeFaceTask == null) {
            changeFaceTask = new FaceChangePresenter(changeFacePath, changeFaceOutPath, faceFeatures,
                    this, 1, itemId);
            changeFaceTask.setUploadEnabled(false);
        }
        changeFaceTask.startFaceChange();
    }
    
    /**
     * Resets everything, then shows only the tab bar and the loading button's container.
     */
    private void showPickerLayout() {
        hideAllViews();
        tabLayout.setVisibility(View.VISIBLE);
        ((ViewGroup)centerButton.getParent()).setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the mask with a face-not-recognised tip and two buttons. Each button reports an event,
     * opens the photo picker or the camera with all current extras and closes this screen so the
     * flow restarts with a new image.
     */
    private void showFaceError() {
        maskLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        ((ViewGroup)centerButton.getParent()).setVisibility(View.GONE);
        magicTipAll.setVisibility(View.VISIBLE);
        magicTipAll.setText("无法识别脸部\n小主,再拍张照片试试吧~");
        picLayout.setVisibility(View.VISIBLE);
        cameraLayout.setVisibility(View.VISIBLE);
        picLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_photo_select", itemId);
                Intent intent = new Intent(MakeAlbumActivity.this, MakeAlbumSelectPhotoActivity.class);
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
                EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_photo_take", itemId);
                Intent intent = new Intent(MakeAlbumActivity.this, MakeAlbumCameraActivity.class);
                if (getIntent() != null) {
                    intent.putExtras(getIntent());
                }
                startActivity(intent);
                finish();
            }
        });
    }
    

    /**
     * Ignores the tap until a result and its parameters exist, while an add is running, or when
     * the album is full. With imageCount 5 and 4 items the new count is 5 and the add goes ahead;
     * with 5 items it would be 6 and the tap is ignored.
     */
    public OnClickListener addPictureListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_add_picture", itemId);
            final int newItemCount = photoAdapter.getItems().size() + 1;
            if (selectedPhotoPath == null || selectedInfo == null || imageCount < newItemCount || isProcessing) {
                return;
            }
            photoListView.setSelection(newItemCount);
            isProcessing = true;
            // The result bitmap flies from the photo area to the strip; when the flight ends, the
            // result becomes an upload task in the strip.
            laddinView.setBitmap(selectedBitmap, photoView.getWidth(), photoView.getHeight());
            laddinView.setOnAnimationEnd(new MainView.OnAnimationEndListener() {
                
                @Override
                public void onAnimationFinished(Animation animation) {
                    photoAdapter.addItem(createUploadTask(selectedPhotoPath));
                    photoAdapter.notifyDataSetChanged();
                    // Reaching imageCount locks the strip and submits every item; otherwise the
                    // next face change starts at once so the user gets a new result to add.
                    if (photoAdapter.getItems().size() == imageCount) {
                        photoAdapter.lock();
                        EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_selected", itemId);
                        showUploading();
                        getUploadTask().submitAll(photoAdapter.getItems());
                    } else {
                        startChangeFaceTask();
                    }
                }
            });
            viewFadeInAnimator.start();
            laddinView.setVisibility(View.VISIBLE);
        }
    };
    
    public OnClickListener retryListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Starts another face change only while the album still has a free slot.
            final int newItemCount = photoAdapter.getItems().size() + 1;
            if (newItemCount > imageCount) {
                return;
            }
            startChangeFaceTask();
        }
    };

    private void showResultLayout() {
        // Hides the tab bar, shows the result actions and hides the right title button.
        tabLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.common_right_button).setVisibility(View.GONE);
    }

    private int uploadedCount = 0;
    private int failedCount = 0;

    public AlbumUploadQueue getUploadTask() {
        // Built on first use; every upload task created here reports back to this activity.
        if (uploadTask == null) {
            uploadTask = new AlbumUploadQueue();
        }
        return uploadTask;
    }

    private AlbumUploadQueue.AlbumUploadTask createUploadTask(String portrait) {
        // Each task gets its own copy of the image at a fresh temp path, because onUploadSuccess
        // deletes the uploaded file. A failed copy is only logged, and the task is still built
        // with the temp path.
        String tempPath =ImageUtils.generateFilePath("", "hers/upload_temp", false, 0);
        try {
            FileUtils.copyFile(new File(portrait), new File(tempPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sends "0" as the result id when no face-change parameters exist yet, as in video mode.
        AlbumUploadQueue.AlbumUploadTask albumUploadTask = new AlbumUploadQueue.AlbumUploadTask(tempPath, itemId, selectedInfo == null ? "0" : selectedInfo.itemId, albumId, isVideoChange, uploadThird, this);
        albumUploadTask.statsTag = itemId;
        return albumUploadTask;
    }

    /**
     * Finds where the flying image should land and returns that point's centre in window
     * coordinates.
     */
    private int[] getLastItemLocation() {
        int childCount = photoListView.getChildCount();

        // first list item without a tag is the next free slot
        View lastItem = null;
        // The scan stops at the first child with no tag; when none is found, the whole strip is
        // the target.
        for (int i = 0; i < childCount; i++) {
            View child = photoListView.getChildAt(i);
            if (child.getTag() == null) {
                lastItem = child;
                break;
            }
        }
        int[] arrayOfInt = new int[2];
        if (lastItem == null) {
            lastItem = photoListView;
        }

        if (lastItem != null) {  
            // Adds half the size to the window position: a child at (100, 800) that is 56 by 56 px
            // gives (128, 828).
            lastItem.getLocationInWindow(arrayOfInt);
            int offsetX = lastItem.getWidth()/2;
            int offsetY = lastItem.getHeight()/2;
            arrayOfInt[0] += offsetX;
            arrayOfInt[1] += offsetY;
            Logger.logDebug("x-y" , "x="+arrayOfInt[0]+"_y="+arrayOfInt[1]);
            return arrayOfInt;
            
        }
      return null;
    }
    
    private void showUploading() {
        // Stops the refresh text from acting as a retry button while uploads run; showUploadError
        // makes it clickable again.
        refreshText.setClickable(false);
        uploadLayout.setVisibility(View.VISIBLE);
        refreshText.setVisibility(View.VISIBLE);
        refreshText.setText("正在合成,请稍候...");
        refreshText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Hides the tip and mask, makes the refresh text clickable with a refresh icon, and onClick
     * resubmits on tap.
     */
    private void showUploadError() {
        magicTipAll.setVisibility(View.GONE);
        maskLayout.setVisibility(View.GONE);
        refreshText.setClickable(true);
        refreshText.setVisibility(View.VISIBLE);
        refreshText.setText("矮油,出错了诶~继续");
        refreshText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ltj_bbb_jgy_shuxin, 0);
    }
    
    /**
     * Hides every state-specific view so each mode can then show only what it needs.
     */
    private void hideAllViews() {
        tabLayout.setVisibility(View.GONE);
        picLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
        maskLayout.setVisibility(View.GONE);
        ((ViewGroup)centerButton.getParent()).setVisibility(View.GONE);
        magicTipChange.setVisibility(View.GONE);
        magicTipAll.setVisibility(View.GONE);
        magicChangeView.setVisibility(View.GONE);
        magicAnimView.setVisibility(View.GONE);
        magicSwitchView.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);
    }
    
    /**
     * Starts the scan sweep and the button's loading state while the image is decoded and checked.
     */
    private void startLoadingAnim() {
        magicAnimView.setVisibility(View.VISIBLE);
        magicAnimView.startAnimation(scanAnimation);
        centerButton.startLoading();
    }
    
    /**
     * Ends the scan sweep, clears the animation from the view and switches the button to its
     * success state.
     */
    private void stopLoadingAnim() {
        magicAnimView.setVisibility(View.GONE);
        scanAnimation.cancel();
        centerButton.showSuccess();
        magicAnimView.setAnimation(null);
    }

    /**
     * Disables the change and share layouts during a face change so no second request or add can
     * start, pauses the point rotation and plays the frame animation.
     */
    private void showMagicProgress(String string) {
        magicTipAll.setVisibility(View.GONE);
        maskLayout.setVisibility(View.VISIBLE);
        magicChangeView.setVisibility(View.VISIBLE);
        magicTipChange.setVisibility(View.VISIBLE);

        bianRotateAnimation.cancel();
        magicTipChange.setText(string);
        centerButton.startRotate();
        changeFrames.start();
        changeLayout.setClickable(false);
        shareLayout.setClickable(false);
    }
    
    /**
     * Undoes showMagicProgress: hides the overlay, stops the frames, restarts the point rotation
     * and re-enables both layouts.
     */
    private void stopMagicProgress() {
        maskLayout.setVisibility(View.GONE);
        magicChangeView.setVisibility(View.GONE);
        magicTipChange.setVisibility(View.GONE);
        centerButton.stopRotate();
        changeFrames.stop();
        //开始边旋转动画
        bianRotateAnimation.start();
        changeLayout.setClickable(true);
        shareLayout.setClickable(true);
    }
    
    /**
     * Pops the switch and starts the photo fade-out; its end listener swaps in selectedBitmap.
     */
    private void showMagicSwitch() {
        magicSwitchView.setVisibility(View.VISIBLE);
        switchHideAnimator.start();
        photoFadeOutAnimator.start();
    }

    
    /**
     * Only the bitmap is shown; the path argument is not used.
     */
    public void showPhoto(final String path, Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
    }
    
    @Override
    public void showImageWithBitmap(final String path, final Bitmap bitmap, final FaceChangePresenter.FaceChangeParams info) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                selectedInfo = info;
                stopMagicProgress();
                try {
                    new File(selectedPhotoPath).delete();
                } catch (Exception e) {}
                selectedPhotoPath = path;
                selectedBitmap = bitmap;
                // Clearing the flag here lets the share button add this new result.
                isProcessing = false;
                showMagicSwitch();
                showResultLayout();
                
                saveRecentMagic();
            }
        });
    }
    
    @Override
    public void showImage(final String path) {
        EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_change_error", itemId);
        runOnUiThread(new Runnable() {
                                       
                    @Override
                    public void run() {
                        showRetryMessage("矮油,出错了诶~重试");
                    }
                });
    }


    
    /**
     * Shows the result actions and a tip over the mask; tapping the tip runs retryListener, which
     * requests another face change while the album has room.
     */
    public void showRetryMessage(String msg) {
        showResultLayout();
        stopMagicProgress();
        maskLayout.setVisibility(View.VISIBLE);
        magicTipAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ltj_bbb_jgy_shuxin, 0);
        magicTipAll.setVisibility(View.VISIBLE);
        magicTipAll.setText(msg);
        magicTipAll.setOnClickListener(retryListener);
    }

    @Override
    public void updateProgress(final String portrait, final float progress, final int type) {
        // Only video mode shows per-file progress. It is scaled by 0.95, so a progress of 1.0
        // shows as 95% and onUploadSuccess sets the final value.
        if (isVideoChange) {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    float newProgress = progress * 0.95f;
                    uploadProgress.setProgress(newProgress);
                    percentText.setText((int)(newProgress * 100) + "%");
                }
            });
        }
    }
    
    @Override
    public synchronized void onUploadSuccess(String portrait, String web, int type) {
        FileUtils.deleteFile(new File(portrait));
        runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        uploadedCount++;
                        float progress = (float)uploadedCount / imageCount;
                        uploadProgress.setProgress(progress);
                        percentText.setText((int)(progress * 100) + "%");
                        checkUploadFinished();
                    }
                });
    }
    
    @Override
    public synchronized void onUploadFailure(String portrait, String web, int type) {
        failedCount++;
        runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        checkUploadFinished();
                    }
                });
    }
    
    private void checkUploadFinished() {
        // Acts only once successes plus failures reach imageCount. Any failure shows the retry
        // state; otherwise the album page opens.
        if (uploadedCount + failedCount == imageCount) {
            if (failedCount > 0) {
                showUploadError();
            } else {
                EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_upload_success", itemId);
                String url = albumUrl;
                // Adds the album id with "?" or "&" depending on whether the URL already has a
                // query, then always appends menuId with "&". For example, a URL with no query
                // ends with "?albumid=<id>&menuId=<itemId>".
                if (url.contains("?")) {
                    url += "&albumid=" + albumId;
                } else {
                    url += "?albumid=" + albumId;
                }
                url += "&menuId=" + itemId;
                MineNavigator.getInstance().openWebView(this, "主题相册", url);
                finish();
                // The counters are reset after the album page is opened and finish has run.
                uploadedCount = 0;
                failedCount = 0;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    
    @Override
    public void finish() {
        super.finish();
        DownLoadManager.getInstance().recoverData();
        try {
            if (selectedPhotoPath != null) {
                FileUtils.removeFile(new File(selectedPhotoPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uploadTask != null) {
            uploadTask.release();
        }
        if (changeFaceTask != null) {
            changeFaceTask.cancel();
        }
    }

}
