/*
 * Runs a camera screen that feeds a live front-camera preview into a renderer, lets the user apply
 * sticker packages fetched from the server, and captures either a still JPEG or an MP4 clip, then
 * hands the file path to ARResultActivity. setSurfaceSize receives the TextureView surface and
 * opens the camera. Each preview frame then goes to the renderer, and its byte buffer is returned
 * to the camera. RecordView callbacks drive recording: onRecordStart starts the renderer pipeline,
 * onRecordEnd stops it, and onRecordingStopped decides whether the clip is long enough to show.
 * The recording and destroyed flags gate navigation, stop calls and result launches across
 * lifecycle events.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.AppConfig;
import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.helper.cosplay.CameraCosplayHelper;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;
import cn.j.guang.ui.helper.cosplay.camera.BufferedCameraPreview;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraQuality;
import cn.j.guang.ui.helper.cosplay.record.ArLoader;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.view.RecordView;
import cn.j.guang.ui.view.pop.TiezhiDialog;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cosplay.TiezhiListEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcm.adsdk.utils.PerferenceUtil;
import com.f.a.a_2;
import com.media.encoder.MagicFrame;

import java.util.ArrayList;

public class MMCameraActivity extends BaseActivity implements Camera.PreviewCallback, View.OnClickListener, PreviewHost, ArLoader.ArLoadListener, RecordView.OnRecordListener {
    private TextureView previewTexture;
    private TiezhiDialog tiezhiPopup = null;
    private String itemId;
    private TextView tipsView;
    private TextView stickerTipView;
    private TextView faceTipView;
    private RecordView recordButton;
    private ImageView backButton;
    private TextView switchButton;
    /**
     * Set at the start of onDestroy. onRecordEnd and onRecordingStopped check it so they neither
     * stop again nor open the result screen after teardown has begun.
     */
    private boolean destroyed;
    /**
     * Counts onRecordingStopped calls. Only every second call acts, and that call resets the count
     * to 0.
     */
    private int frameCounter;
    /**
     * Holds the output file of the latest capture, an .mp4 for video or a .jpg for a still. It is
     * sent to the result screen as mediaUrl.
     */
    private String videoPath;
    private SurfaceTexture surfaceTexture;
    private BufferedCameraPreview cameraHelper;
    /**
     * Tracks whether preview is running, so onResume restarts the camera only after onPause has
     * stopped it.
     */
    private boolean previewing = false;
    private CameraCosplayHelper renderer;
    /**
     * Start of the current clip, compared with the time in onRecordingStopped against a 2000 ms
     * minimum. It starts at construction time and is reset in startRecord.
     */
    private long recordStartTime = System.currentTimeMillis();
    /**
     * 1 marks a video and 2 marks a still image. openResultActivity uses it to choose an immediate
     * or a delayed launch.
     */
    private int    resultType;
    private TextView tiezhiButton;
    /**
     * True from startRecord until the pipeline fails to start, a clip is rejected as too short, or
     * the delayed launch in openResultActivity clears it. While true, back navigation is ignored.
     */
    private boolean recording;

    @Override
    protected boolean isShowInnerNotification() {
        return false;

    }

    @Override
    protected void onPrepareLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mm_carmera);

        setSwipeBackEnable(false);
        if (!a_2.d()) {
            ToastUtils
                    .showToast(getContext(), getContext().getString(R.string.mic_unuse));
        }
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // When the bean extra is absent, itemId stays null and String.format later writes it into
        // the sticker URL as the text "null".
        MenuDetailEntity obj = (MenuDetailEntity) intent.getSerializableExtra("bean");
        if (obj != null) {
            itemId = obj.itemId;
        }
        CameraQuality.detectLevel();
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        // Downloads are halted for the life of this screen; onDestroy calls recoverData to resume
        // them.
        DownLoadManager.getInstance().stopDownLoad();
        recordButton = (RecordView) findViewById(R.id.iv_record);
        backButton = (ImageView) findViewById(R.id.iv_back);
        tipsView = (TextView) findViewById(R.id.tv_tips);
        faceTipView = (TextView) findViewById(R.id.tv_tips_face);
        stickerTipView = (TextView) findViewById(R.id.tv_tips_sticker);
        previewTexture = (TextureView) findViewById(R.id.tv_magic_canvas);
        tiezhiButton = (TextView) findViewById(R.id.iv_tiezhi);
        switchButton = (TextView) findViewById(R.id.iv_switch);
        recordButton.setOnClickListener(this);
        recordButton.setOnRecordListener(this);
        backButton.setOnClickListener(this);
        tiezhiButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        initState();
        renderer = new CameraCosplayHelper(this);
        // The renderer receives the TextureView's surface events, and camera setup waits for
        // setSurfaceSize.
        previewTexture.setSurfaceTextureListener(renderer);
        // The sticker dialog exists only after this request succeeds. Until then the sticker
        // button shows a network-error toast.
        fetchArTiezhiList(this, itemId);
    }

    public void initState() {


    }

    @Override
    public void setSurfaceSize(SurfaceTexture st, int width2, int height2) {
        // The surface is kept so the camera can be switched on it and preview restarted on it in
        // onResume.
        surfaceTexture = st;
        cameraHelper = new BufferedCameraPreview(this);
        cameraHelper.setPreviewCallback(this);
        cameraHelper.startFrontPreview(st);
        previewing = true;

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The renderer gets the raw frame together with whether the camera can currently switch.
        renderer.onPreviewFrame(data, camera, cameraHelper.canSwitch());
        // The same byte array goes back to the camera's callback buffer queue so it can be filled
        // with a later frame.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void stopPreview() {

    }


    @Override
    public SurfaceTexture getSurfaceTexture() {

        return previewTexture.getSurfaceTexture();
    }

    @Override
    public int getPreviewWidth() {
        return previewTexture.getWidth();
    }

    @Override
    public int getPreviewHeight() {
        return previewTexture.getHeight();
    }

    @Override
    public void onBackPressed() {
        if (recording){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            if (recording){
                return;
            }
            finish();
        } else if (v == recordButton) {
            if (!recording) {
                // A tap does not capture at once. It registers a callback, and the renderer
                // delivers a frame bitmap to that callback. Taps while recording are ignored.
                renderer.setTaskListener(new RenderTarget.BitmapCallback() {

                    @Override
                    public void onCaptured(Bitmap bitmap) {
                        // Mirror the captured frame vertically
                        Matrix mat = new Matrix();
                        // A y scale of -1 flips rows top to bottom. createBitmap with this matrix
                        // returns a new bitmap, so the source can be recycled right after.
                        mat.preScale(1.0f, -1.0f);
                        final Bitmap image = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(),
                                bitmap.getHeight(), mat, false);
                        bitmap.recycle();
                        videoPath = ImageUtils.getDirFilePath("hers/ar_video_cache",
                                System.currentTimeMillis() + ".jpg");
                        // Marks the result as a still, so openResultActivity launches at once
                        // without the video delay.
                        resultType = 2;
                        // The JPEG is written on whatever thread delivered onCaptured; only the
                        // activity launch is moved to the UI thread.
                        ImageUtils.compressBitmapToFile(image, videoPath);
                        image.recycle();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                openResultActivity();
                            }
                        });

                    }
                });
            }
        } else if (v == tiezhiButton) {
            if (tiezhiPopup != null) {
                tiezhiPopup.show();
            } else {
                Toast.makeText(this, getString(R.string.ar_net_error),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == switchButton) {
            // Switching works only after setSurfaceSize has stored a surface. The render size is
            // reset from CameraQuality after each switch, with the target height passed first.
            if (surfaceTexture != null) {
                if (cameraHelper != null) {
                    cameraHelper.switchPreview(surfaceTexture);
                }
                renderer.setRenderSize(CameraQuality.targetHeight,
                        CameraQuality.targetWidth);
            }
        }
    }

    private void fetchArTiezhiList(Context mContext, String itemId) {
        // For itemId "42" this yields mobileApiUrl followed by "/?method=arPasters&itemId=42".
        String url = String.format("%s%s&itemId=%s", AppConfig.mobileApiUrl, "/?method=arPasters", itemId);
        HttpClient.getObject(url, TiezhiListEntity.class, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                handleTiezhiList((TiezhiListEntity) response);
            }

            public void handleTiezhiList(TiezhiListEntity response) {
                showTiezhiPopup(response.pasterList);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


            }
        }, mContext);
    }

    private void showTiezhiPopup(ArrayList<ArTiezhiEntity> data) {
        // Each successful response builds a new dialog whose selection applies the chosen sticker
        // directory to the renderer.
        tiezhiPopup = new TiezhiDialog(this);
        tiezhiPopup.setListener(new TiezhiDialog.StickerSelectListener() {

            @Override
            public void onStickerSelected(String dir) {
                renderer.applyStickerPackage(dir);
            }
        });
        tiezhiPopup.addStickers(data);
        tiezhiPopup.setAnchorViews(tiezhiButton, recordButton, tipsView, switchButton);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tip shows only while fewer than three recordings have been started (startRecord
        // increments the count) on API 18 or later. It is hidden while the sticker dialog is open.
        // For example, after the third recording the count is 3 and the tip stays hidden.
        if (PerferenceUtil.getInt(
                "KEY_HAS_RECORD", 0) < 3
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (tiezhiPopup != null && tiezhiPopup.isShowing()) {
                tipsView.setVisibility(View.GONE);
            } else {
                tipsView.setVisibility(View.VISIBLE);
            }
        } else {
            tipsView.setVisibility(View.GONE);
        }
        try {
            // The first preview start happens in setSurfaceSize. This only restarts a camera that
            // exists and was stopped by onPause.
            if (!previewing && cameraHelper != null) {
                cameraHelper.startPreview(surfaceTexture);
                previewing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            cameraHelper.stopPreview();
            previewing = false;
            // A recording in progress is stopped when the screen leaves the foreground.
            if (recording) {
                stopRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoadManager.getInstance().recoverData();
        // Removes the temporary sticker directory when the screen goes away.
        ImageUtils.deleteFile("hers/ar_tiezhi_tmp");
        try {
            // Set before the stop calls below, so any recording callbacks they cause skip stopping
            // again and skip opening results.
            destroyed = true;
            cameraHelper.stopPreview();
            renderer.clearRenderer();
            recordButton.stopRecording();
            if (recording) {
                stopRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecord() {
        // The counter increases on every attempt, including on older API levels and while already
        // recording. It limits how often onResume shows the tip.
        PerferenceUtil.putInt("KEY_HAS_RECORD",
                PerferenceUtil.getInt("KEY_HAS_RECORD", 0) + 1);
        tipsView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!recording) {
                recording = true;
                videoPath = ImageUtils.getDirFilePath("hers/ar_video_cache",
                        System.currentTimeMillis() + ".mp4");
                resultType = 1;
                // Width is fixed at 480 and height follows the preview aspect ratio. For example,
                // a 1080x1920 preview gives 480 / 0.5625 = 853.33, truncated to 853, then made
                // even as 854.
                int width = 480;
                int height = (int) (width / ((float) previewTexture.getWidth() / previewTexture
                        .getHeight()));
                // Round the video height up to an even value
                if (height % 2 != 0) {
                    height = height + 1;
                }
                try {
                    renderer.startPipeline(width,
                            height,
                            videoPath, this);
                } catch (Exception e) {
                    ToastUtils.showToast(this, getString(
                            R.string.android_record_error));
                    recording = false;
                    e.printStackTrace();
                }
                recordStartTime = System.currentTimeMillis();
                rebindRecordListener();
            }
        } else {
            ToastUtils.showToast(this, getString(R.string.android_not_support));
        }
    }

    public void stopRecord() {
        // The recording flag is not cleared here. onRecordingStopped or the delayed launch in
        // openResultActivity clears it.
        if (renderer != null) {
            renderer.stopPipeline();
        }

    }

    private void openResultActivity() {
        // Reusing the incoming intent carries its extras, such as bean, over to ARResultActivity.
        final Intent intent = getIntent();
        intent.setClass(this, ARResultActivity.class);
        if (tiezhiPopup != null) {
            intent.putExtra("INTENT_PARA_STICKER_ID",
                    tiezhiPopup.getSelectedId() + "");
        }
        intent.putExtra("INTENT_PARA_FROM", 1);
        intent.putExtra("mediaUrl", videoPath);
        intent.putExtra("type", resultType);
        intent.putExtra("request_from", "mdressing_ar");
        // A still launches at once. A video waits 500 ms on the main looper, and recording is
        // cleared only just before that launch, so back presses stay blocked during the wait.
        if (resultType == 2) {
            startActivityForResult(intent, 100);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    recording = false;
                    startActivityForResult(intent, 100);
                }
            }, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 100 matches both launches in openResultActivity. Only RESULT_OK is passed
        // on and closes this screen; any other result leaves the camera open.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void rebindRecordListener() {

        recordButton.setOnRecordListener(this);
    }

    @Override
    public void onRecordingStarted(MagicFrame frame, RenderTarget target) {

    }

    @Override
    public void onRecordStart() {
        startRecord();
    }

    @Override
    public void onRecordEnd() {
        // End events are ignored when no recording is active or teardown has begun.
        if (recording && !destroyed) {
            stopRecord();
        }
    }

    @Override
    public void setOrientation(int oritentation) {
        // The orientation argument is unused. The call posts to the UI thread and shows the
        // no_face tip only if it is not already visible.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (faceTipView != null && !faceTipView.isShown()) {
                    faceTipView.setVisibility(View.VISIBLE);
                    faceTipView.setText(R.string.no_face);
                }

            }
        });
    }

    @Override
    public void release() {
        // Uses INVISIBLE rather than GONE, so the tip keeps its layout space.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (faceTipView != null && faceTipView.isShown()) {
                    faceTipView.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    @Override
    public void setParameter(final String desp, int interval) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                stickerTipView.setVisibility(View.VISIBLE);
                stickerTipView.setText(desp);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stickerTipView.setVisibility(View.INVISIBLE);
            }
        }, interval * 1000);
    }

    @Override
    public void onRecordingStopped(MagicFrame frame, String path) {
        // Only the second call does anything. The first call raises the counter to 1 and returns;
        // the second reaches 2, resets it to 0 and goes on.
        frameCounter += 1;
        if (frameCounter > 1) {
            frameCounter = 0;
            if (!destroyed) {
                // Clips shorter than 2000 ms are rejected. For example, a stop 1500 ms after
                // startRecord clears recording and shows the too-short toast without opening
                // results.
                if (System.currentTimeMillis() - recordStartTime < 2000) {

                    recording = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(getContext(),
                                    getString(R.string.record_time_short));

                        }
                    });
                    return;
                }
                // A long enough clip opens results with resultType 1 and the MP4 path.
                openResultActivity();
            }
        }

    }
}
