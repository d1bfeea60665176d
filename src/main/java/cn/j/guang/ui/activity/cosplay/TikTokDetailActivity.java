/*
 * Runs a camera recording screen where the user films to a template's music track and gets back a
 * muxed video. A template directory is either passed in directly or, when launched from a scheme,
 * fetched by the presenter, downloaded through DownLoadManager broadcasts and decrypted into a
 * directory. Both paths meet in loadLocalAudio, which extracts PCM and then builds the GL
 * renderer; the renderer's ModeSelector callbacks start the camera preview and the looping preview
 * music. A record tap runs a 3 s countdown through MessageHandler, startRecord restarts the music
 * with recording on, and the recording begins on the first audio frame. When the recorder
 * finishes, ffmpeg joins the video with the music and the result screen opens; the flags
 * recording, isPaused, isStopping, cameraReady and pendingStart coordinate these asynchronous
 * steps.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.AppBootstrap;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.widget.LyricView;
import cn.j.guang.library.widget.TimeDownView;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.talrolor.guang.ui.adapter.FilterAdapter;
import cn.zendador.ui.helper.RecyclerItemClickListener;
import cn.j.guang.ui.helper.cosplay.controller.ModeSelector;
import cn.j.guang.ui.helper.cosplay.camera.BufferedCameraPreview;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraQuality;
import cn.j.guang.ui.helper.video.audio.AudioPlayer;
import cn.j.guang.ui.helper.video.audio.PcmExtractor;
import cn.j.guang.ui.helper.video.VideoRecorder.RecordCallback;
import cn.j.guang.ui.helper.video.model.TimerangeModel;
import cn.jalrevik.guang.ui.helper.cosplay.CameraCosplayRenderer;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.j.guang.ui.view.pop.TipsView;
import cn.j.guang.ui.view.post.CircleProgressView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cos.TikTokListEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.plugin.down.DataKeeper;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.plugin.down.SQLDownLoadInfo;
import cn.j.hers.business.presenter.cosplay.view.TikTokListView;
import cn.j.hers.business.presenter.dressing.TikTokDetailPresenter;
import cn.j.hers.business.util.ArDownloader;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;
import cn.obrovel.business.service.StatsRecorder;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TikTokDetailActivity extends BaseActivity implements View.OnClickListener, TikTokListView {
    /**
     * Wall-clock length of the last take in milliseconds, measured when synthesis starts and used
     * as the denominator for ffmpeg progress.
     */
    private long recordDuration;
    /**
     * Static so the static trackEvent can attach it to every stats event; each new instance
     * overwrites it.
     */
    public static String itemId;
    /**
     * Synthesis progress from 0 to 100, written by ffmpeg callbacks and read by MessageHandler;
     * 100 is set on both success and failure and means open the result.
     */
    private int synthesisProgress;
    /**
     * Comes from the intent in local mode or is built in showTikTok in scheme mode, and is
     * forwarded to the result screen.
     */
    private MenuDetailEntity menuDetail;
    /**
     * tempPath is the template directory holding audio.txt; musicPath is filled by
     * loadAudioConfig; videoPath is the recorder's output file for the current take.
     */
    private String tempPath, musicPath, groupId, postContent, videoPath, name;
    /**
     * Created only in initRecordViews, so callbacks that can run earlier check it for null.
     */
    private CameraCosplayRenderer cosRecorder;
    /**
     * cameraReady is set when a preview starts and cleared in onPause; recording spans startRecord
     * to the end of a take; isPaused makes a late onRecordFinished skip synthesis; pendingStart
     * covers the countdown; localMode is set once a template directory is in use.
     */
    private boolean cameraReady = false, recording, isPaused, showFirstTip, localMode, pendingStart, fromScheme;
    private AudioPlayer musicPlayer;
    /**
     * Set to null in onDestroy; the ffmpeg callbacks test for null so they stop posting after
     * teardown.
     */
    private MessageHandler handler = new MessageHandler(this);
    private BufferedCameraPreview previewHelper;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("");
    private LyricView lyricView;
    private ProgressBar recordProgress;
    private TimeDownView timeDown;
    private TipsView tipsView;
    private RecyclerView filterList;
    private LinearLayoutManager layoutManager;
    private FilterAdapter lvjingAdapter;
    /**
     * Filter entries indexed by list position; position 0 means no effect, and the isSeleted flags
     * are kept so exactly one is set.
     */
    private ArrayList<LvjingPerformance> lvjingData;

    // res
    private ImageView recordButton, firstInTip, recordSecondButton, backButton;
    private TextView switchButton, nextStep, filterButton, faceTips, stickerTips, synthesisTips;
    private RelativeLayout lvjingLayout, maskLayout;
    private GLSurfaceView magicCanvas;
    private CircleProgressView progressView;

    /**
     * Created only in scheme mode; it loads the item and reports back through showTikTok and
     * showMessage.
     */
    private TikTokDetailPresenter downloadPresenter;
    /**
     * Set by showTikTok; until then the download receiver ignores every broadcast because it
     * matches on this bean's download URL.
     */
    private TikTokListEntity.KitTokBean kitToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature throws once content has been added, so all window setup is done
        // before delegating to the base class.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏并隐藏虚拟按键
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // KitKat and later get a translucent navigation bar; older releases hide the navigation
        // keys through system UI flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_tiktok_record);
        setSwipeBackEnable(false);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Stored in the static field so trackEvent and reportFps can read it without an instance.
        itemId = intent.getStringExtra("");
        name = intent.getStringExtra("name");
        groupId = intent.getStringExtra("groupId");
        fromScheme = intent.getBooleanExtra("from_scheme", false);
        // Requires the launching intent to carry an extras bundle; getExtras is dereferenced
        // directly.
        postContent = intent.getExtras().getString("postContent");
        // In scheme mode the template data does not exist yet; menuDetail is built in showTikTok
        // and tempPath is set in applyDownloaded.
        if (!fromScheme) {
            menuDetail = (MenuDetailEntity) intent.getSerializableExtra("bean");
            tempPath = intent.getStringExtra("tempPath");
        }
        CameraQuality.detectLevel();
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        Logger.logDebug(TAG, "onPrepareViews:" + Thread.currentThread().getName());
        super.onPrepareViews();
        // Below Jelly Bean the screen cannot work, so it shows a toast and closes before touching
        // any view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ToastUtils.showToast(this, getString(R.string.android_not_support_magicvideo));
            finish();
            return;
        }
        // The mask with its circular progress covers the screen while the template is downloaded
        // and its audio extracted; the GL canvas stays hidden until initRecordViews.
        maskLayout = findViewById(R.id.adapter_timeline_zhedangceng);
        progressView = findViewById(R.id.down_state_pro_cv);
        synthesisTips = findViewById(R.id.down_load_tips_tv);
        synthesisTips.setText(getString(R.string.in_synthesis_audio));
        maskLayout.setVisibility(View.VISIBLE);
        magicCanvas = findViewById(R.id.tv_magic_canvas);
        magicCanvas.setVisibility(View.GONE);
        // Scheme mode: fetch the item details, then listen for download broadcasts; they are
        // ignored until showTikTok sets kitToken.
        if (fromScheme) {
            downloadPresenter = new TikTokDetailPresenter(this);
            downloadPresenter.loadTikTokDetail(itemId);
            IntentFilter intentFilter = new IntentFilter(DownLoadManager.ACTION_DOWN_LOAD_PROGRESS);
            intentFilter.addAction(DownLoadManager.ACTION_DOWN_LOAD_SUCCESS);
            intentFilter.addAction(DownLoadManager.ACTION_DOWN_LOAD_ERROR);
            intentFilter.addAction(DownLoadManager.ACTION_DOWN_LOAD_WAIT);
            LocalBroadcastManager.getInstance(JcnApplication.getAppContext()).registerReceiver(downloadReceiver, intentFilter);
        } else {
            // Local mode: the template directory already exists, so audio preparation can start at
            // once.
            localMode = true;
            loadLocalAudio();
        }
    }

    /**
     * Parses audio.txt in tempPath as a TimerangeModel, resolves its audio file against that
     * directory and extracts it to PCM. A missing or empty config leaves filePath null, so the
     * activity finishes. Extraction progress drives the mask's progress view and, once it
     * finishes, initRecordViews builds the recording UI on the main thread.
     */
    private void loadLocalAudio() {
        String filePath = null;
        String audioConfig = null;
        File file;
        try {
            // A read failure is only logged; the empty-path check below then closes the screen.
            audioConfig = FileUtils.readTextFile(tempPath + "/audio.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(audioConfig)) {
            TimerangeModel audioModel = new Gson().fromJson(audioConfig, TimerangeModel.class);
            file = new File(tempPath, audioModel.audio);
            filePath = file.getAbsolutePath();
        }
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }
        PcmExtractor extractor = new PcmExtractor();
        extractor.setSource(filePath);
        extractor.startExtraction(new PcmExtractor.ExtractListener() {
            @Override
            public void onFinished(String filePath) {
                // Extraction callbacks are moved to the main thread before touching views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initRecordViews();
                    }
                });
            }

            @Override
            public void onProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In scheme mode the download fills the first half of the bar, so
                        // extraction is mapped onto 50 to 100; for example 41 becomes 41 / 2 + 50
                        // = 70 with integer division.
                        if (fromScheme) {
                            progressView.setProgress(progress / 2 + 50);
                        } else {
                            progressView.setProgress(progress);
                        }
                    }
                });
            }
        });
        trackEvent(this, "enter", "");
    }

    /**
     * Binds the recording controls, wires every clickable view to onClick and creates the renderer
     * with the mode and script callbacks. The camera preview and music are started from
     * magicCallback's setRange and finish, not here. The mask is hidden last, once the canvas is
     * visible.
     */
    private void initRecordViews() {
        recordButton = findViewById(R.id.iv_record);
        firstInTip = findViewById(R.id.first_in_tip_iv);
        recordSecondButton = findViewById(R.id.iv_record_second);
        backButton = findViewById(R.id.iv_back);
        tipsView = findViewById(R.id.prompt_lrc);
        lyricView = findViewById(R.id.lyric_lrc);
        timeDown = findViewById(R.id.down_time_tv);
        recordProgress = findViewById(R.id.recode_bar_pb);
        faceTips = findViewById(R.id.tv_tips_face);
        nextStep = findViewById(R.id.next_step_tv);
        stickerTips = findViewById(R.id.tv_tips_sticker);
        magicCanvas = findViewById(R.id.tv_magic_canvas);

        filterButton = findViewById(R.id.iv_lvjing);
        switchButton = findViewById(R.id.iv_switch);
        filterList = findViewById(R.id.recyclerView);
        lvjingLayout = findViewById(R.id.lvjing_rl);
        maskLayout = findViewById(R.id.adapter_timeline_zhedangceng);
        synthesisTips = findViewById(R.id.down_load_tips_tv);
        progressView = findViewById(R.id.down_state_pro_cv);

        // Filters are laid out as a horizontal strip.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);

        recordButton.setVisibility(View.VISIBLE);
        recordButton.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        // Stays disabled until updateProgress sees more than 3 s of recording.
        nextStep.setEnabled(false);
        recordSecondButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        magicCanvas.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        cosRecorder = new CameraCosplayRenderer(magicCallback, tempPath, magicCanvas, scriptCallback);
        magicCanvas.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        recordSecondButton.setVisibility(View.VISIBLE);
        maskLayout.setVisibility(View.GONE);
    }

    /**
     * Time of the last accepted progress update, used to throttle updateProgress.
     */
    private long lastUpdateTime;

    /**
     * Moves the tips, lyrics and record bar to the playback position. Both position and duration
     * are divided by 1000 before use as millisecond values. The record bar is shown only while
     * recording (showOnly); for example current 15000 of duration 30000 gives progress 50 with
     * secondary progress 51.
     */
    public void updateProgress(long position, long duration, boolean showOnly) {
        // isStopping is set while the music is being paused, so stale position callbacks do not
        // move the UI.
        if (isStopping) {
            return;
        }
        // Accepts at most one update per 100 ms, except a zero position, which always passes so a
        // restart shows at once.
        if (position != 0 && lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime < 100) {
            return;
        }
        lastUpdateTime = System.currentTimeMillis();
        long current = position / 1000;
        Logger.logVerbose("currentTime", "current = " + current);
        duration = duration / 1000;
        tipsView.setCurrentTimeMillis(current);
        lyricView.setCurrentTimeMillis(current);
        if (showOnly) {
            recordProgress.setVisibility(View.VISIBLE);
            int progress = (int) ((float) current / duration * 100);
            recordProgress.setSecondaryProgress(progress + 1);
            recordProgress.setProgress(progress);
            // Measured from startTime, so next step only unlocks once the take is well past the 2
            // s minimum checked in onRecordFinished.
            if (System.currentTimeMillis() - startTime > 3000) {
                nextStep.setEnabled(true);
            }
        } else {
            recordProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Renderer callbacks: getIndex and getCount report the canvas width and height, setIndex and
     * prepare show and hide the no-face tip, setRange starts the camera, and finish starts lyrics,
     * music and the filter list.
     */
    private ModeSelector magicCallback = new ModeSelector() {
        @Override
        public int getIndex() {
            return magicCanvas.getWidth();
        }

        @Override
        public int getCount() {
            return magicCanvas.getHeight();
        }

        @Override
        public void setIndex(final int index) {
            // The renderer may call this off the main thread, so the view change is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (faceTips != null && !faceTips.isShown()) {
                        faceTips.setVisibility(View.VISIBLE);
                        faceTips.setText(R.string.no_face);
                    }
                }
            });
        }

        @Override
        public void prepare() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (faceTips != null && faceTips.isShown()) {
                        faceTips.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        public void setRange(final int start, final int end) {
            // Starts the front camera feeding the renderer's SurfaceTexture, with frames handed
            // over through previewCallback.
            previewHelper = new BufferedCameraPreview(
                    TikTokDetailActivity.this);
            previewHelper.setPreviewCallback(previewCallback);
            previewHelper.startFrontPreview(cosRecorder.getSurfaceTexture());
            cameraReady = true;
            // Only on first use: after 5 s the handler shows the first-use tip unless a button
            // press has already cleared showFirstTip.
            if (PrefUtils.getBoolean("IS_FIRST_USE_TT", true)) {
                showFirstTip = true;
                handler.sendEmptyMessageDelayed(MessageHandler.HIDE_FIRST_IN_TIP, 5000);
            }
        }

        @Override
        public void finish() {
            // Music is started only if the camera came up; loadAudioConfig must run before
            // playMusic because playMusic returns early while musicPath is empty.
            if (cameraReady) {
                loadLyric(tempPath);
                loadAudioConfig(tempPath);
                playMusic(false);
            }
            initFilterList();
        }
    };

    /**
     * Read from the camera on the first frame and reused for every later frame.
     */
    private Camera.Size previewSize;

    /**
     * Hands each camera frame to the renderer, then returns the byte buffer with
     * addCallbackBuffer; with buffered previews the camera stops delivering frames once no buffer
     * is queued. Exceptions are logged so one bad frame does not end the preview.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                if (previewSize == null) {
                    previewSize = camera.getParameters().getPreviewSize();
                }
                cosRecorder.setFrame(data, previewSize, previewHelper.canSwitch());
                camera.addCallbackBuffer(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Called when the recorder closes its file. Takes ended by back, pause or reset have isPaused
     * set and are dropped. Takes shorter than 2 s show a toast and are not synthesized; longer
     * ones go to ffmpeg while the controls are reset on the main thread.
     */
    private RecordCallback recordCallback = new RecordCallback() {
        @Override
        public void onRecordFinished(String srcFile) {
            if (!isPaused) {
                if (System.currentTimeMillis() - startTime < 2000) {
                    recording = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(getContext(), getString(R.string.record_time_short));
                        }
                    });
                    return;
                }
                synthesizeVideo(srcFile);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetRecordUi();
                        cosRecorder.pauseEffects();
                    }
                });
            }
        }
    };

    /**
     * Set at construction and reset in startRecord; the 2 s minimum, the 3 s next-step unlock and
     * recordDuration are all measured from it.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Music player callbacks: onBuffering ends an active take by stopping the recorder, which is
     * how a take that runs with the track ends without a tap; onComplete resumes the renderer's
     * effects.
     */
    private AudioPlayer.PlaybackListener musicCallback = new AudioPlayer.PlaybackListener() {
        @Override
        public void onBuffering() {
            Logger.logDebug(CosplayPlayer.LOG_TAG, "Music[onCompletion]");
            if (recording && !isPaused) {
                trackEvent(TikTokDetailActivity.this, "finish", "");
                stopRecord();
            }
        }

        @Override
        public void onComplete() {
            Logger.logDebug(CosplayPlayer.LOG_TAG, "Music[onLoop]");
            if (cosRecorder != null) {
                cosRecorder.resumeEffects();
            }
        }
    };

    /**
     * The script player's end is only logged on the main thread.
     */
    private CosplayPlayer.PlaybackCallback scriptCallback = new CosplayPlayer.PlaybackCallback() {
        @Override
        public void onFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug(CosplayPlayer.LOG_TAG, "Script ==> onFinish");
                }
            });
        }
    };

    /**
     * Replaces any existing player with a new one for musicPath, in preview mode (doRecord false)
     * or record mode. Playback and, in record mode, the recorder both start on the GL thread when
     * the first audio frame is ready, keeping video aligned with audio. Position callbacks then
     * set the playback speed and record zoom from the renderer's speed curve and update the
     * progress UI. With no music path nothing plays.
     */
    public void playMusic(final boolean doRecord) {
        try {
            if (musicPlayer != null) {
                musicPlayer.release();
            }
            if (TextUtils.isEmpty(musicPath)) {
                return;
            }
            musicPlayer = new AudioPlayer();
            musicPlayer.setPath(musicPath);
            musicPlayer.setFirstFrameListener(new AudioPlayer.FirstFrameListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onFirstFrame() {
                    // Running on the GL thread keeps the recorder start in step with the
                    // renderer's frame handling.
                    cosRecorder.runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the stop flag so updateProgress accepts positions again for
                            // this run.
                            isStopping = false;
                            musicPlayer.play();
                            if (cosRecorder != null) {
                                cosRecorder.resumeEffects();
                            }
                            if (doRecord) {
                                isPaused = false;
                                // Each take gets a new file in the video directory named by the
                                // current time in milliseconds.
                                videoPath = ImageUtils.getDirFilePath("hers/tiktok_video", System.currentTimeMillis() + "");

                                int ratio = 480;
                                float videoRatio = magicCanvas.getWidth() / (float) magicCanvas.getHeight();
                                int height = (int) ((ratio / videoRatio)) % 2;
                                try {
                                    // The output size is fixed at 540 by 960 regardless of the
                                    // canvas size.
                                    cosRecorder.startRecording(540, 960, videoPath, recordCallback);
                                } catch (Exception ex) {
                                    // Starting the recorder failed; the user sees an error toast
                                    // on the main thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast(TikTokDetailActivity.this, getString(R.string.android_record_error));
                                        }
                                    });
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
            musicPlayer.setPositionListener(new AudioPlayer.PositionListener() {
                @Override
                public void onPosition(final long position, final long playbackDuration) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The speed is looked up with the position divided by 1000 and applied
                            // to both the music and the recorder zoom, so audio and video stay on
                            // the same time curve.
                            float speedAt = cosRecorder.getSpeedAt(position / 1000);
                            musicPlayer.setSpeed(speedAt);
                            cosRecorder.setRecordZoom(speedAt);
                            updateProgress(position, playbackDuration, doRecord);
                        }
                    });
                }
            });
            musicPlayer.setPlaybackListener(musicCallback);
            // Feeds decoded audio to the renderer's frame listener.
            musicPlayer.setDataListener(cosRecorder.getFrameListener());
            // Speed and zoom are reset to 1.0 so a new run does not inherit the previous run's
            // last speed.
            musicPlayer.setSpeed(1.0f);
            cosRecorder.setRecordZoom(1.0f);
            musicPlayer.setInputEnded(!doRecord);
            musicPlayer.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses the same audio.txt as loadLocalAudio, gives the time range to the renderer and
     * resolves musicPath; any failure is logged and leaves musicPath unchanged.
     */
    private void loadAudioConfig(String dir) {
        try {
            String audioConfig = FileUtils.readTextFile(dir + "/audio.txt");
            if (!TextUtils.isEmpty(audioConfig)) {
                TimerangeModel audioModel = new Gson().fromJson(audioConfig, TimerangeModel.class);
                cosRecorder.setTimeRange(audioModel);
                File file = new File(dir, audioModel.audio);
                musicPath = file.getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the template's lyric JSON and gives its tips and lyric lists to the two views; an
     * empty or unreadable file leaves them without lists.
     */
    private void loadLyric(String dir) {
        try {
            String lyric = FileUtils.readTextFile(dir + "");
            if (!TextUtils.isEmpty(lyric)) {
                TikTokListEntity.LyricEntity lyricEntity = new Gson().fromJson(lyric, TikTokListEntity.LyricEntity.class);
                tipsView.setLyricList(lyricEntity.getTips());
                lyricView.setLyricList(lyricEntity.getLyrics());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * During a take, back abandons it: the recorder is stopped, the controls reset, preview music
     * restarted and the video directory deleted. If onRecordFinished arrives after resetRecordUi
     * has set isPaused, no synthesis is started. Outside a take it closes the screen.
     */
    private void handleBack() {
        if (recording) {
            isStopping = true;
            stopRecord();
            resetRecordUi();
            playMusic(false);
            ImageUtils.deleteFile("hers/tiktok_video");
        } else {
            finish();
        }
    }

    /**
     * Returns the controls to the pre-record state and sets isPaused so a pending onRecordFinished
     * is ignored; the bar is reset to progress 0 with secondary progress 1, and effects are
     * stopped.
     */
    private void resetRecordUi() {
        recording = false;
        isPaused = true;
        lvjingLayout.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);
        nextStep.setVisibility(View.GONE);
        nextStep.setEnabled(false);
        recordProgress.setVisibility(View.GONE);
        recordProgress.setSecondaryProgress(1);
        recordProgress.setProgress(0);
        cosRecorder.stopEffects();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            handleBack();
        } else if (view == magicCanvas) {
            // A tap on the preview closes the filter panel; the record button comes back only in
            // local mode.
            if (lvjingLayout.isShown()) {
                lvjingLayout.setVisibility(View.GONE);
                if (localMode) {
                    recordButton.setVisibility(View.VISIBLE);
                } else {
                    recordButton.setVisibility(View.GONE);
                }
            }
        } else if (view == recordButton || view == recordSecondButton) {
            // Any record tap counts as having seen the first-use tip, so the pref is cleared and
            // the delayed tip will not show.
            if (firstInTip.isShown()) {
                firstInTip.setVisibility(View.GONE);
            }
            showFirstTip = false;
            PrefUtils.putBoolean("IS_FIRST_USE_TT", false);

            if (!recording) {
                // Synthesis needs ffmpeg, so recording is refused up front when it did not load.
                if (!AppBootstrap.ffmpegLoaded) {
                    showToast(R.string.ffmpeg_not_supported);
                    return;
                }
                if (cosRecorder != null) {
                    cosRecorder.startEffects();
                }
                // The preview music is paused with isStopping set so its last position callbacks
                // do not move the UI during the countdown.
                if (musicPlayer != null) {
                    isStopping = true;
                    musicPlayer.pause();
                }
                lvjingLayout.setVisibility(View.GONE);
                recordButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                nextStep.setVisibility(View.VISIBLE);
                nextStep.setEnabled(false);
                // The 3 s countdown matches the 3000 ms START_RECORD delay; the 100 ms message
                // rewinds tips and lyrics to the start first.
                timeDown.startCountDown(3);
                handler.sendEmptyMessageDelayed(MessageHandler.DELAY_UPDATE_PROGRESS, 100);
                handler.sendEmptyMessageDelayed(MessageHandler.START_RECORD, 3000);
                // Lets onPause reset the controls if the screen is left during the countdown.
                pendingStart = true;
            }
        } else if (view == filterButton) {
            if (lvjingLayout.isShown()) {
                lvjingLayout.setVisibility(View.GONE);
                if (localMode) {
                    recordButton.setVisibility(View.VISIBLE);
                } else {
                    recordButton.setVisibility(View.GONE);
                }
            } else {
                if (firstInTip.isShown()) {
                    firstInTip.setVisibility(View.GONE);
                }
                showFirstTip = false;
                PrefUtils.putBoolean("IS_FIRST_USE_TT", false);

                lvjingLayout.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.GONE);
                // Opening the panel scrolls to the filter stored in MainActivity.defaultTab, which
                // is shared across screens.
                scrollToFilter(MainActivity.defaultTab);
            }
        } else if (view == switchButton) {
            if (firstInTip.isShown()) {
                firstInTip.setVisibility(View.GONE);
            }
            // Switching needs the renderer's surface and a running preview helper; the view size
            // is then set from CameraQuality's target height and width.
            if (cosRecorder.getSurfaceTexture() != null && previewHelper != null) {
                previewHelper.switchPreview(cosRecorder.getSurfaceTexture());
                cosRecorder.setViewSize(CameraQuality.targetHeight, CameraQuality.targetWidth);
            }
        } else if (view == nextStep) {
            //收尾工作
            pauseRecord();
            // Effects are stopped first, then the recorder; the take then goes through
            // recordCallback like one ended by the music.
            stopRecord();
            trackEvent(this, "next", "");
        }
    }

    /**
     * Sends one stats event with a fixed type and source, the given action and target, and the
     * static itemId.
     */
    public static void trackEvent(@NonNull Context context, String action, String target) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("typeId", "dressing_d_sticker");
        map.put("subTypeId", "sticker");
        map.put("target", target);
        map.put("itemId", itemId);
        map.put("from", "dressing");
        StatsRecorder.recordStatsMap(context, map);
    }

    /**
     * Marks the chosen filter as the only selected one, stores it in MainActivity.defaultTab,
     * scrolls to it and applies it: position 0 clears effects, any other loads the effect under
     * ttfilter/ named by the entry's id. Nothing happens before the filter data exists.
     */
    private void selectFilter(final int position) {
        if (lvjingData == null) {
            return;
        }
        int size = lvjingData.size();
        for (int i = 0; i < size; i++) {
            if (position == i) {
                lvjingData.get(i).isSeleted = true;
            } else {
                lvjingData.get(i).isSeleted = false;
            }
        }
        MainActivity.defaultTab = position;
        scrollToFilter(position);
        if (position == 0) {
            cosRecorder.clearEffects();
        } else {
            cosRecorder.setEffect("ttfilter/" + lvjingData.get(position).id);
        }
    }

    /**
     * Makes sure the list exists, refreshes the selection marks and scrolls to the position. If
     * the target is the last visible item it scrolls one further so the next filter shows, capped
     * at the last item: with last visible 4 and 10 items, position 4 scrolls to 5; position 9
     * stays 9.
     */
    private void scrollToFilter(int position) {
        initFilterList();
        if (lvjingAdapter != null) {
            lvjingAdapter.notifyDataSetChanged();
        }
        int seletedLastposition = position;
        int lastposition = seletedLastposition;
        if (layoutManager.findLastVisibleItemPosition() == lastposition) {
            int newPosition = lastposition + 1;
            if (newPosition <= layoutManager.getItemCount() - 1) {
                lastposition = newPosition;
            }
        }
        filterList.smoothScrollToPosition(lastposition);
    }

    /**
     * Restarts the camera only when onPause stopped it and a preview helper exists; on the first
     * resume the renderer has not yet called setRange, so nothing is restarted here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!cameraReady && previewHelper != null) {
                previewHelper.startPreview(cosRecorder.getSurfaceTexture());
                cameraReady = true;
                // An existing player means music was playing before the pause, so preview music is
                // restarted from the beginning.
                if (musicPlayer != null) {
                    playMusic(false);
                }
                if (cosRecorder != null) {
                    cosRecorder.resumeEffects();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True from a music pause or stop until the next first audio frame; updateProgress ignores
     * positions while it is set.
     */
    private boolean isStopping;

    /**
     * Stops camera, music and effects, and clears cameraReady so a pending START_RECORD does
     * nothing and onResume restarts the preview. An active take is stopped and handled by
     * recordCallback; a take still in its countdown only has its controls reset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (previewHelper != null) {
                previewHelper.stopPreview();
            }
            if (musicPlayer != null) {
                isStopping = true;
                musicPlayer.pause();
            }
            if (cosRecorder != null) {
                cosRecorder.stopEffects();
            }
            cameraReady = false;
            if (recording) {
                stopRecord();
            } else if (pendingStart) {
                resetRecordUi();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tears down in dependency order: reportFps reads the renderer's fps before release, and the
     * handler is cleared and set to null last so delayed messages and ffmpeg callbacks stop
     * reaching this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(JcnApplication.getAppContext()).unregisterReceiver(downloadReceiver);
        ImageUtils.deleteFile("");
        reportFps();
        try {
            isPaused = true;
            previewHelper.stopPreview();
            if (recording) {
                stopRecord();
            }
            if (musicPlayer != null) {
                musicPlayer.release();
            }
            if (cosRecorder != null) {
                cosRecorder.release();
            }
            if (downloadPresenter != null) {
                downloadPresenter.destroy();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the renderer's average fps with the device model; "0" is sent when the renderer was
     * never created.
     */
    private void reportFps() {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "fps");
        map.put("typeId", "dressing_d_sticker");
        map.put("subTypeId", "sticker");
        map.put("target", Build.MODEL);
        if (cosRecorder != null) {
            map.put("avgFps", cosRecorder.fps + "");
        } else {
            map.put("avgFps", "0");
        }
        map.put("itemId", itemId);
        map.put("from", "dressing");
        StatsRecorder.recordStatsMap(this, map);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    /**
     * Sets recording and restarts the music in record mode; the recorder itself starts when the
     * first audio frame plays. startTime is taken here, so measured length includes the short wait
     * for that frame. The selected filter's title is reported when defaultTab is within the data.
     */
    public void startRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!recording) {
                recording = true;
                playMusic(true);
                startTime = System.currentTimeMillis();
            }
        } else {
            ToastUtils.showToast(this, getString(R.string.android_not_support));
        }
        if (lvjingData != null && MainActivity.defaultTab < lvjingData.size()) {
            EventReporter.reportEventLabel(JcnApplication.getAppContext(), "d_sticker_filter_use", lvjingData.get(MainActivity.defaultTab).title);
        }
        trackEvent(this, "record", "");
    }

    /**
     * Asks the renderer to stop recording; the finished file arrives through recordCallback.
     */
    public void stopRecord() {
        Logger.logInfo(TAG, "onClick:[StopRecord]");
        if (cosRecorder != null) {
            cosRecorder.stopRecording();
        }
    }

    /**
     * Stops only the renderer's effects; recording and isPaused are left as they are.
     */
    public void pauseRecord(){
        Logger.logInfo(TAG, "onClick:[StopRecord]");
        if (cosRecorder != null) {
            cosRecorder.stopEffects();
        }
    }

    /**
     * Static with a weak reference, so delayed messages such as the 5 s tip and the 3 s start do
     * not keep a finished activity alive; messages arriving after collection are dropped.
     */
    private static class MessageHandler extends Handler {
        WeakReference<TikTokDetailActivity> activityRef;
        static final int UPDATE_PROGRESS = 0;
        static final int DELAY_UPDATE_PROGRESS = 1;
        static final int START_RECORD = 2;
        static final int HIDE_FIRST_IN_TIP = 3;

        MessageHandler(TikTokDetailActivity acitvity) {
            activityRef = new WeakReference<>(acitvity);
        }

        @Override
        public void handleMessage(Message msg) {
            TikTokDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // While below 100 the mask shows synthesis progress; at exactly 100 it hides and
                // opens the result with the path in msg.obj. Progress messages carry no path, only
                // the final one does, and values above 100 match neither branch.
                case UPDATE_PROGRESS:
                    if (activity.synthesisProgress < 100) {
                        activity.synthesisTips.setText(activity.getString(R.string.in_synthesis_video));
                        activity.maskLayout.setVisibility(View.VISIBLE);
                        activity.progressView.setProgress(activity.synthesisProgress);
                    } else if (activity.synthesisProgress == 100) {
                        activity.maskLayout.setVisibility(View.GONE);
                        activity.openResult((String) msg.obj);
                    }
                    break;
                case DELAY_UPDATE_PROGRESS:
                    // Puts tips and lyrics back at time zero when the countdown starts.
                    activity.tipsView.setCurrentTimeMillis(0);
                    activity.lyricView.setCurrentTimeMillis(0);
                    break;
                case START_RECORD:
                    // If the camera was stopped during the countdown the start is skipped, and
                    // pendingStart stays set.
                    if (activity.cameraReady) {
                        activity.pendingStart = false;
                        activity.startRecord();
                    }
                    break;

                case HIDE_FIRST_IN_TIP:
                    // Despite the constant's name this shows the first-use tip, and only while
                    // showFirstTip is still set; the pref is cleared either way.
                    PrefUtils.putBoolean("IS_FIRST_USE_TT", false);
                    if (activity.showFirstTip) {
                        activity.firstInTip.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Reuses the incoming intent so its original extras go along to the result screen; request
     * code 100 is matched in onActivityResult.
     */
    private void openResult(String tempVideo) {
        Intent intent = getIntent();
        intent.setClass(this, TikTokResultActivity.class);
        intent.putExtra("bean", menuDetail);
        intent.putExtra("mediaUrl", tempVideo);
        intent.putExtra("postContent", postContent);
        intent.putExtra("name", name);
        intent.putExtra("type", 1);
        intent.putExtra("request_from", "mdressing_ar");
        startActivityForResult(intent, 100);
    }

    /**
     * A confirmed result closes this screen too with RESULT_OK; any other return resumes preview
     * music for another take.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            playMusic(false);
        }
    }

    /**
     * Builds the filter adapter once and applies the stored selection.
     */
    private void initFilterList() {
        if (lvjingAdapter == null) {
            lvjingData = LvjingPerformance.getTTLvjingData();
            // The adapter is assigned before selectFilter runs, so the initFilterList call inside
            // scrollToFilter sees it and does not build a second one.
            lvjingAdapter = new FilterAdapter(this, lvjingData);
            filterList.setAdapter(lvjingAdapter);
            selectFilter(MainActivity.defaultTab);
            lvjingAdapter.setListener(new RecyclerItemClickListener.ItemClickCallback() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "d_sticker_filter_click", lvjingData.get(position).title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    selectFilter(position);
                }
            });
        }
    }

    /**
     * Joins the recorded video with the music track through ffmpeg, copying both streams without
     * re-encoding and ending at the shorter stream. The arguments come from splitting the command
     * on single spaces, so the source and music paths must contain no spaces. Progress is parsed
     * from ffmpeg's log lines and posted to MessageHandler, which opens the result once
     * synthesisProgress reaches 100.
     */
    private void synthesizeVideo(String srcPath) {
        String tempVideo;
        synthesisProgress = 0;
        // The take length is taken here, when the recorder has already finished, and later used as
        // the denominator for ffmpeg progress.
        recordDuration = (System.currentTimeMillis() - startTime);
        tempVideo = ImageUtils.getDirFilePath("hers/tiktok_video", System.currentTimeMillis() + "");
        String cmd = "" + srcPath + "" + musicPath + " -c:v copy -c:a copy -shortest -strict -2 -bsf:a aac_adtstoasc " + tempVideo;
        FFmpeg ffmpegRunner = FFmpeg.getInstance(this);
        try {
            ffmpegRunner.execute(cmd.split(" "), new FFmpegExecuteResponseHandler() {
                private long startedAt;

                @Override
                public void onStart() {
                    synthesisProgress = 0;
                    startedAt = System.currentTimeMillis();
                    // Shows the mask as soon as ffmpeg starts.
                    handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
                }

                @Override
                public void onProgress(String message) {
                    try {
                        if (handler == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(message)) {
                            // A time= field at index 0 is ignored because of the greater-than-zero
                            // check.
                            int startPos = message.lastIndexOf("time=");
                            if (startPos > 0) {
                                int endPos = startPos + 16;
                                //time=00:00:00.00这个长度是16个字符
                                int timeStart = startPos + 5;
                                // Takes the 11 characters after time=; for time=00:00:12.34 that
                                // is 00:00:12.34, split into seconds 12 and fraction 34.
                                String time = message.substring(timeStart, endPos);
                                String[] subTime = time.split("\\.");
                                String[] hours = subTime[0].split("\\:");
                                float microSecond = Float.valueOf(hours[2]);
                                float microSecond2 = Float.valueOf(subTime[1]);
                                // Only the seconds field and the digits after the dot are used: 12
                                // * 1000 + 34 = 12034, and with recordDuration 15000 progress is
                                // 80.
                                float totalTimes = microSecond * 1000 + microSecond2;
                                synthesisProgress = (int) (totalTimes / recordDuration * 100);
                                handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
                                Logger.logVerbose("ffmpeg", "execute -->  onProgress = " + message + "count = " + synthesisProgress);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Logger.logVerbose("ffmpeg", "execute -->  onFailure");
                    // On failure the raw recording in srcPath is handed to the result screen
                    // instead of the muxed file.
                    synthesisProgress = 100;
                    if (handler == null) {
                        return;
                    }
                    Message msg = new Message();
                    msg.what = MessageHandler.UPDATE_PROGRESS;
                    msg.obj = srcPath;
                    long duration = System.currentTimeMillis() - startedAt;
                    // The mask stays at least 800 ms; a run that ended after 300 ms is posted with
                    // a 500 ms delay.
                    if (duration >= 800L) {
                        handler.sendMessage(msg);
                    } else {
                        handler.sendMessageDelayed(msg, 800L - duration);
                    }
                }

                @Override
                public void onSuccess(String message) {
                    synthesisProgress = 100;
                    if (handler == null) {
                        return;
                    }
                    Message msg = new Message();
                    msg.what = MessageHandler.UPDATE_PROGRESS;
                    // On success the muxed file is passed to the result screen, with the same 800
                    // ms minimum.
                    msg.obj = tempVideo;
                    long duration = System.currentTimeMillis() - startedAt;
                    if (duration >= 800L) {
                        handler.sendMessage(msg);
                    } else {
                        handler.sendMessageDelayed(msg, 800L - duration);
                    }
                    Logger.logVerbose("ffmpeg", "execute -->  onSuccess");
                }

                @Override
                public void onFinish() {
                    Logger.logVerbose("ffmpeg", "execute -->  onFinish");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * Turns the loaded item into menuDetail and post text, then decides how to obtain its package.
     * Downloads are looked up by the MD5 of the download URL and the stored member id. No record
     * means request storage permission and queue a download; a complete record whose file size
     * matches goes straight to applyDownloaded; otherwise the package is still downloading and the
     * receiver finishes the job.
     */
    @Override
    public void showTikTok(final TikTokListEntity.KitTokBean bean) {
        if (bean == null) {
            return;
        }
        kitToken = bean;
        name = bean.getTitle();
        menuDetail = new MenuDetailEntity();
        GroupEntity mGroupEntity = new GroupEntity();
        // groupId from the intent must be numeric; Long.valueOf throws otherwise.
        mGroupEntity.id = Long.valueOf(groupId);
        menuDetail.group = mGroupEntity;
        menuDetail.shareUrl = bean.getShareUrl();
        menuDetail.shareTitle = bean.getShareTitle();
        menuDetail.shareDescription = bean.getShareDescription();
        menuDetail.shareImgUrl = bean.getShareImgUrl();
        postContent = bean.getPostContent();
        DataKeeper dao = DataKeeper.getDao();

        String key = Md5Utils.md5(bean.getDownloadUrl());
        String user = PrefUtils.getString("Member-jcnuserid", "");
        SQLDownLoadInfo info = dao.getDownLoadInfo(user, key);
        if (info == null) {
            bean.setDownState(TikTokListEntity.KitTokBean.NOT_INSTALL);
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    DownLoadManager.getInstance().addTask(bean.getDownloadUrl(), false);
                }
            });
        } else {
            if (info.getFileSize() > 0 && info.getDownloadSize() == info.getFileSize()) {
                // 已经下载完成
                File file = new File(ImageUtils.getDirFilePath("hers/tiktok", info.getTaskID()));
                // The record says complete, but the file on disk must also match; if it does not,
                // the record is zeroed and the package downloaded again.
                if (file.length() == info.getFileSize()) {
                    bean.setLocalPath(info.getFilePath());
                    applyDownloaded(bean);
                } else {
                    info.setDownloadSize(0);
                    info.setFileSize(0);
                    dao.saveDownLoadInfo(info);
                    bean.setDownState(TikTokListEntity.KitTokBean.NOT_INSTALL);
                    PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            DownLoadManager.getInstance().addTask(bean.getDownloadUrl(), false);
                        }
                    });
                }
            } else {
                // A download is still running; its broadcasts update the progress and call
                // applyDownloaded on success.
                bean.setDownState(TikTokListEntity.KitTokBean.DOWN_LOADING);
            }
        }
    }

    @Override
    public void showMessage(String msg) {
        showToast(msg);
    }

    /**
     * Marks the package as downloaded and decrypts it into the directory ArDownloader gives for
     * its URL. A return of 0 makes that directory the template and starts audio preparation; any
     * other result only triggers cleanup, and the mask stays up.
     */
    private void applyDownloaded(TikTokListEntity.KitTokBean kitToken) {
        localMode = true;
        kitToken.setDownState(TikTokListEntity.KitTokBean.HAS_DOWN);
        File file = ArDownloader.getDirForUrl(kitToken.getDownloadUrl(), "", true);
        String unzippedPath = file.getAbsolutePath();
        int ret = Myjni.decryptFiles(kitToken.getLocalPath(), unzippedPath);
        if (ret == 0) {
            tempPath = unzippedPath;
            loadLocalAudio();
        } else {
            try {
                ImageUtils.deleteFile("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles download broadcasts for the current kitToken only, matched by download URL. Progress
     * arrives as a fraction from 0 to 1 and, in scheme mode, fills only the first half of the bar:
     * 0.6 becomes 60, then 30. Error and wait reset the bar to 1, and success stores the file path
     * and decrypts the package.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url = intent.getStringExtra("KEY_PLUGIN_URL");
            if (kitToken != null && kitToken.getDownloadUrl().equals(url)) {
                if (DownLoadManager.ACTION_DOWN_LOAD_PROGRESS.equals(action)) {
                    float proccess = intent.getFloatExtra("KEY_PLUGIN_DOWN_LOAD_PROGRESS", 0);
                    if (kitToken != null) {
                        if (fromScheme) {
                            progressView.setProgress(((int) (proccess * 100)) / 2);
                        } else {
                            progressView.setProgress(((int) (proccess * 100)));
                        }
                    }
                } else if (DownLoadManager.ACTION_DOWN_LOAD_ERROR.equals(action)) {
                    if (kitToken != null) {
                        progressView.setProgress(1);
                    }
                } else if (DownLoadManager.ACTION_DOWN_LOAD_SUCCESS.equals(action)) {
                    String path = intent.getStringExtra("filePath");
                    if (kitToken != null) {
                        kitToken.setLocalPath(path);
                        applyDownloaded(kitToken);
                    }

                } else if (DownLoadManager.ACTION_DOWN_LOAD_WAIT.equals(action)) {
                    // 新添加下载任务。
                    if (kitToken != null) {
                        progressView.setProgress(1);
                    }
                }
            }
        }
    };
}
