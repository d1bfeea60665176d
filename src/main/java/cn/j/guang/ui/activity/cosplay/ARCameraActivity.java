/*
 * Camera screen that shows the front camera through a TextureView and applies stickers loaded from
 * the server. A click on the record button captures a photo, while onRecordStart and onRecordEnd
 * bracket a video; either way ARResultActivity is opened with the saved file. ARCameraHelper
 * listens to the texture's surface and does the rendering and recording. The PreviewHost callback
 * setSurfaceSize starts the CameraPreview. Three flags coordinate the lifecycle: rendering lets
 * onResume restart a paused preview, recording blocks back navigation, and finishing keeps late
 * recording callbacks from navigating during teardown.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.AppConfig;
import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;
import cn.j.guang.ui.helper.cosplay.camera.CameraPreview;
import cn.j.guang.ui.helper.cosplay.record.ArLoader;
import cn.j.guang.ui.view.RecordView;
import cn.j.guang.ui.view.pop.TiezhiDialog;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.ui.helper.cosplay.ARCameraHelper;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cosplay.TiezhiListEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.util.EventReporter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.magic.camera.CameraSupport;
import com.media.encoder.MagicFrame;
import com.cmcm.adsdk.utils.PerferenceUtil;

import java.util.ArrayList;

public class ARCameraActivity extends BaseActivity implements Camera.PreviewCallback, View.OnClickListener, PreviewHost, ArLoader.ArLoadListener, RecordView.OnRecordListener {

    private RecordView recordButton;
    private ImageView backButton, stickerButton;
    private TextView tipsText, faceTipsText, stickerTipsText;
    private TextureView previewTexture;

    private String mediaPath;
    private ARCameraHelper cameraHelper;
    private SurfaceTexture surfaceTexture;
    private CameraPreview cameraRenderer;

    /**
     * True while the camera preview runs. onPause clears it so the next onResume restarts the
     * preview on the saved surface.
     */
    private boolean rendering = false;
    /**
     * recording marks a video in progress and blocks back. finishing is set only in onDestroy.
     */
    private boolean recording, finishing;
    private String outputPath;
    /**
     * 1 for an mp4 video, 2 for a jpg photo; gotoResult chooses its path from it.
     */
    private int mediaType;

    private TiezhiDialog stickerMenu = null;

    /**
     * Reset when a recording starts; onRecordingStopped measures clip length against it.
     */
    private long recordStartTime = System.currentTimeMillis();

    /**
     * Counts onRecordingStopped calls so that only every second call is acted on.
     */
    private int frameCount;

    /**
     * Taken from the bean extra; it selects which sticker list is requested.
     */
    private String itemId;

    @Override
    protected void onPrepareLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮
        setContentView(R.layout.activity_arcarmera);

        setSwipeBackEnable(false);//不支持右滑关闭界面

        // A failed camera check only shows a toast; the screen still opens.
        if (!CameraSupport.isCameraSupported()) {
            ToastUtils.showToast(getContext(), getContext().getString(R.string.mic_unuse));
        }
    }

    /**
     * Requests the item's sticker list. On success the sticker menu is built; errors are ignored,
     * so stickerMenu stays null and the sticker button shows a network-error toast.
     */
    private void loadStickers(Context context, String id) {
        HttpClient.getObject(AppConfig.mobileApiUrl + "/?method=arPasters&itemId=" + id, TiezhiListEntity.class, new Response.Listener<TiezhiListEntity>() {

            @Override
            public void onResponse(final TiezhiListEntity response) {
                showTiezhiList(response);
            }

            public void showTiezhiList(final TiezhiListEntity response) {
                showStickerMenu(response.pasterList);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, context);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // The media path comes from the activity's own intent. The event is reported for any path
        // that is not an http or https URL.
        mediaPath = getIntent().getStringExtra("KEY_PATH");
        MenuDetailEntity beanEntity = (MenuDetailEntity) intent.getSerializableExtra("bean");
        if (beanEntity != null)
            itemId = beanEntity.itemId;

        if (!URLUtil.isNetworkUrl(mediaPath)) {
            EventReporter.reportEvent(this, "dressing_camera_local_video");
        }
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        DownLoadManager.getInstance().stopDownLoad();//停止下载，释放带宽资源

        recordButton = (RecordView) findViewById(R.id.iv_record);
        backButton = (ImageView) findViewById(R.id.iv_back);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        faceTipsText = (TextView) findViewById(R.id.tv_tips_face);
        stickerTipsText = (TextView) findViewById(R.id.tv_tips_sticker);
        previewTexture = (TextureView) findViewById(R.id.tv_magic_canvas);
        stickerButton = (ImageView) findViewById(R.id.iv_tiezhi);
        recordButton.setOnClickListener(this);
        recordButton.setOnRecordListener(this);
        backButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);

        adjustVolume();

        // Without a media path the screen closes before the helper is created or stickers are
        // requested.
        if (TextUtils.isEmpty(mediaPath)) {
            finish();
            return;
        }

        cameraHelper = new ARCameraHelper(Uri.parse(mediaPath), this);
        previewTexture.setSurfaceTextureListener(cameraHelper);

        loadStickers(this, itemId);
    }

    @Override
    public void setSurfaceSize(SurfaceTexture surface, int newWidth, int newHeight) {
        // Keeps the surface for onResume and starts the front-camera preview on it; the size
        // arguments are not used.
        surfaceTexture = surface;
        cameraRenderer = new CameraPreview(this);
        cameraRenderer.setPreviewCallback(this);
        cameraRenderer.startFrontPreview(surface);
        rendering = true;
    }

    /**
     * 将媒体音量设为最大音量的三分之一
     */
    public void adjustVolume() {
        // The volume is set by integer division, so a maximum of 15 gives 5.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //Adjust the volume here
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 3, AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a video records, the same as the on-screen back button.
        if (recording)
            return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            if (recording)
                return;
            finish();
        } else if (view == recordButton) {
            // A click while not recording takes a photo of the rendered frame.
            if (!recording) {

                cameraHelper.requestBitmap(new RenderTarget.BitmapCallback() {

                    @Override
                    public void onCaptured(final Bitmap bitmap) {
                        Matrix matrix = new Matrix();//垂直翻转，恢复图片方向
                        matrix.preScale(1.0f, -1.0f);
                        // The original bitmap is recycled once the flipped copy exists, and the
                        // copy is recycled after being written as a jpg.
                        final Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        bitmap.recycle();

                        outputPath = ImageUtils.getDirFilePath("hers/ar_video_cache", System.currentTimeMillis() + ".jpg");
                        mediaType = 2;
                        ImageUtils.compressBitmapToFile(bmp, outputPath);
                        bmp.recycle();
                        // gotoResult is posted to the main thread because it starts an activity.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                gotoResult();
                            }
                        });
                    }
                });
            }
        } else if (view == stickerButton) {
            // The menu exists only after loadStickers succeeded.
            if (stickerMenu != null) {
                stickerMenu.show();
            } else {
                Toast.makeText(this, getString(R.string.ar_net_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the sticker dialog; each selected sticker path is handed to the helper to apply.
     */
    private void showStickerMenu(ArrayList<ArTiezhiEntity> menus) {

        stickerMenu = new TiezhiDialog(ARCameraActivity.this);
        stickerMenu.setListener(new TiezhiDialog.StickerSelectListener() {
            @Override
            public void onStickerSelected(final String path) {
                cameraHelper.applySticker(path);
            }
        });

        stickerMenu.addStickers(menus);
        stickerMenu.setAnchorViews(stickerButton, recordButton, tipsText);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first-use tip shows until three recordings have been started (counted in
        // startRecording), only on API 18 and up, and is hidden while the sticker menu is open.
        if (PerferenceUtil.getInt("KEY_HAS_RECORD", 0) < 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (stickerMenu == null || !stickerMenu.isShowing()) {
                tipsText.setVisibility(View.VISIBLE);
            } else {
                tipsText.setVisibility(View.GONE);
            }
        } else {
            tipsText.setVisibility(View.GONE);
        }

        try {
            // Restarts preview and recorder only after a pause. Before setSurfaceSize has run,
            // cameraRenderer is null and nothing is restarted.
            if (!rendering && cameraRenderer != null) {
                rendering = true;
                cameraRenderer.switchPreview(surfaceTexture);
                cameraHelper.getRecorder().start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first so onResume knows to restart; a video still recording is stopped here.
        rendering = false;
        try {
            if (cameraRenderer != null) {
                cameraRenderer.stopPreview();
                cameraHelper.getRecorder().pause();
            }

            if (recording) {
                stopRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoadManager.getInstance().recoverData();//恢复下载
        ImageUtils.deleteFile("hers/ar_tiezhi_tmp");
        try {
            // finishing is set before anything is stopped, so onRecordEnd and onRecordingStopped
            // do nothing during teardown. An exception, such as when the preview never started,
            // skips the remaining steps.
            finishing = true;
            cameraRenderer.stopPreview();
            cameraHelper.release();
            recordButton.stopRecording();

            if (recording)
                stopRecording();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecording() {
        // The counter rises on every start, including below API 18 where only a toast follows.
        PerferenceUtil.putInt("KEY_HAS_RECORD", PerferenceUtil.getInt("KEY_HAS_RECORD", 0) + 1);
        tipsText.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 /* 18 */) {
            ToastUtils.showToast(this, getString(R.string.android_not_support));
            return;
        }

        if (!recording) {
            recording = true;
            outputPath = ImageUtils.getDirFilePath("hers/ar_video_cache", System.currentTimeMillis() + ".mp4");
            mediaType = 1;
            // Width is fixed at 480 and height follows the preview's aspect, rounded up to an even
            // number. A 1080x1920 preview gives ratio 0.5625 and height 853, which becomes 854.
            float ratio = (float) previewTexture.getWidth() / previewTexture.getHeight();
            int width = 480;
            int height = (int) (width / ratio);
            height = (height % 2 != 0) ? height + 1 : height;
            try {
                // If starting throws, only a toast is shown.
                cameraHelper.startRecording(width, height, outputPath, this);
            } catch (Exception e) {
                ToastUtils.showToast(this, getString(R.string.android_record_error));
                e.printStackTrace();
            }
            recordStartTime = System.currentTimeMillis();
            resetRecordListener();
        }
    }

    public void stopRecording() {
        if (cameraHelper != null)
            cameraHelper.stopRecording();
    }

    private void gotoResult() {
        // Sticker use is reported with the selected id whenever the menu was loaded.
        if (stickerMenu != null)
            EventReporter.reportEventType(this, "dressing_camera_sticker_use", String.valueOf(stickerMenu.getSelectedId()));

        // Photos open the result at once. For videos the recorder is paused and the result opens
        // 500 ms later, with recording still true until then, so back stays ignored.
        if (mediaType == 2) {
            // The launch intent is reused, so its extras, such as KEY_PATH and bean, go along to
            // ARResultActivity.
            Intent intent = getIntent();
            intent.setClass(ARCameraActivity.this, ARResultActivity.class);
            intent.putExtra("mediaUrl", outputPath);
            intent.putExtra("type", mediaType);
            intent.putExtra("request_from", "dressing_ar");
            startActivityForResult(intent, 100);
        } else {
            cameraHelper.getRecorder().pause();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    recording = false;
                    Intent intent = getIntent();
                    intent.setClass(ARCameraActivity.this, ARResultActivity.class);
                    intent.putExtra("mediaUrl", outputPath);
                    intent.putExtra("type", mediaType);
                    intent.putExtra("request_from", "dressing_ar");
                    startActivityForResult(intent, 100);
                }
            }, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the result screen succeeds for request 100, this screen also finishes with
        // RESULT_OK.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    public int getPreviewWidth() {
        // The preview size and surface come straight from the TextureView.
        return previewTexture.getWidth();
    }

    @Override
    public int getPreviewHeight() {
        return previewTexture.getHeight();
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return previewTexture.getSurfaceTexture();
    }

    @Override
    public void onRecordEnd() {
        // Stops only a recording that is in progress and not being torn down.
        if (recording && !finishing) {
            stopRecording();
        }
    }

    @Override
    public void onRecordStart() {
        startRecording();
    }

    private void resetRecordListener() {
        recordButton.setOnRecordListener(this);
    }

    @Override
    public void setOrientation(int numberOfFaces) {
        // Shows the no-face tip if it is hidden; the face count argument is not read.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (ARCameraActivity.this.faceTipsText == null)
                    return;
                if (!ARCameraActivity.this.faceTipsText.isShown()) {
                    ARCameraActivity.this.faceTipsText.setVisibility(View.VISIBLE);
                    ARCameraActivity.this.faceTipsText.setText(R.string.no_face);
                }
            }
        });
    }

    @Override
    public void release() {
        // Hides the no-face tip; INVISIBLE keeps its layout space.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (ARCameraActivity.this.faceTipsText == null)
                    return;
                if (ARCameraActivity.this.faceTipsText.isShown()) {
                    ARCameraActivity.this.faceTipsText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void setParameter(final String message, final int duration) {
        // Shows the message, then hides it after the given number of seconds; for example, 3
        // becomes a 3000 ms delay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stickerTipsText.setVisibility(View.VISIBLE);
                stickerTipsText.setText(message);
            }
        });

        // hide after duration
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stickerTipsText.setVisibility(View.INVISIBLE);
            }
        }, duration * 1000);
    }

    @Override
    public void onRecordingStopped(MagicFrame frame, String frameMessage) {
        // Acts on every second call: the first raises frameCount to 1 and returns, and the second
        // raises it to 2, resets it to 0 and continues.
        frameCount++;

        if (frameCount <= 1)
            return;
        else
            frameCount = 0;

        if (!finishing) {
            // Clips under 2000 ms are dropped with a toast and recording is cleared; longer clips
            // go to the result screen.
            if (System.currentTimeMillis() - recordStartTime < 2000) {
                recording = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getContext(), getString(R.string.record_time_short));
                    }
                });
            } else {
                gotoResult();
            }
        }
    }

    @Override
    public void onRecordingStarted(MagicFrame renderedFrame,
                                RenderTarget mRenderTarget) {
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each frame goes to the helper along with whether the renderer can switch, and the buffer
        // is then handed back to the camera for reuse.
        cameraHelper.processFrame(data, camera, cameraRenderer.canSwitch());
        camera.addCallbackBuffer(data);
    }

}
