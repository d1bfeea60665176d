/*
 * A RelativeLayout video player view that renders a BackgroundMediaPlayer onto a TextureView and
 * switches its start buttons, control bar, thin progress bar, loading and fail layouts according
 * to a UI type and the player's callbacks. onFinishInflate binds the child views and applies the
 * current uiType. A player is either created lazily by initBackgroundMediaPlayer or handed over by
 * attachMediaPlayer, and in both cases this view registers itself as the player's callback.
 * Because the texture can only be given to the player once a Surface exists, attachMediaPlayer
 * defers itself through pendingAttach until onSurfaceTextureAvailable. A main-thread handler hides
 * the control bar 3000 ms after most play/pause clicks.
 */
package cn.j.guang.ui.view.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.DialogUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.SoftReference;

/**
 * 播放器view
 */
public class BackgroudMediaPlayerView extends RelativeLayout implements TextureView.SurfaceTextureListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, BackgroundMediaPlayer.Callback {

    /**
     * UI type codes compared against uiType. Any other value, including the default 0, takes the
     * fallback branch in layoutForUiType.
     */
    public static int UI_TYPE_PREVIEW = 1;
    public static int UI_TYPE_NORMAL = 2;
    public static int UI_TYPE_THUMB_ONLY = 3;
    public static int UI_TYPE_FULL_CONTROLS = 4;
    public static int UI_TYPE_NO_CONTROLS = 5;

    private TextureView surfaceView;
    /**
     * Set in onSurfaceTextureAvailable and nulled in onSurfaceTextureDestroyed; its non-null value
     * is what marks the texture as ready for the player.
     */
    Surface surface = null;

    private SimpleDraweeView previewImage;
    private String videoPath;
    private String thumbnailUrl;
    private ImageView startButton, startThumbButton;
    private ProgressBar progressBarNoThumb;
    private SeekBar progressSeekBar;
    private ImageView playButton;
    private TextView playedTimeText, durationText;
    private ImageView fullScreenButton;
    private LinearLayout mediaControlLayout;
    private View bottomGradientView;

    private boolean floatCtrlAlways = false;
    private LinearLayout loadingLayout;
    private TextView tipsText;

    private int videoHeight, videoWidth;
    private OnClickListener fullScreenListener;
    /**
     * Posts message 0, which hides the control bar and gradient and shows the thin progress bar.
     */
    private Handler handler = new WeakHandler(this);

    private int uiType;

    private BackgroundMediaPlayer backgroundMediaPlayer;
    /**
     * A value of -1 makes checkNetworkBlocked block playback when not on WiFi; any other value
     * allows it.
     */
    int is3GPlay = 0;

    private LinearLayout failLayout;
    private TextView failTipsText;

    private ImageView pauseImage;

    @TargetApi(21)
    public BackgroudMediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BackgroudMediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackgroudMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroudMediaPlayerView(Context context) {
        super(context);
    }

    /**
     * findView
     * 
     * @param id
     * @return
     */
    public <T extends View> T findView(int id) {
        // This is an unchecked cast, so a mismatched target type fails with ClassCastException
        // where the result is assigned.
        return (T) findViewById(id);
    }

    public BackgroundMediaPlayer getBackgroundMediaPlayer() {
        return backgroundMediaPlayer;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All these views must be bound before layoutForUiType runs; setUiType tests
        // mediaControlLayout for null to tell whether this step has happened.
        progressSeekBar = findView(R.id.sb_progress);
        progressBarNoThumb = findView(R.id.sb_progress_nothumb);
        playButton = findView(R.id.iv_play);
        playedTimeText = findView(R.id.tv_played_time);
        durationText = findView(R.id.tv_duration);
        fullScreenButton = findView(R.id.iv_full_screen);
        mediaControlLayout = findView(R.id.layout_media_ctrl);
        bottomGradientView = findView(R.id.bottom_gradient_view);
        startButton = findView(R.id.iv_start);
        startThumbButton = findView(R.id.iv_start_thumb);
        loadingLayout = findView(R.id.pb_loading);
        tipsText = findView(R.id.tv_tips);
        previewImage = findView(R.id.iv_preview_img);
        surfaceView = findView(R.id.surfaceview);
        failLayout = findView(R.id.layout_fail);
        failTipsText = findView(R.id.record_fail_tips);
        pauseImage = findView(R.id.pauseimg);

        playButton.setOnClickListener(this);
        surfaceView.setSurfaceTextureListener(this);

        layoutForUiType();
    }

    public TextureView getSurfaceView() {
        return surfaceView;
    }

    public SimpleDraweeView getPreview() {
        return previewImage;
    }

    public void showPreviewImage(String url) {
        previewImage.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(previewImage, url);
    }

    public void showThumbnail() {
        previewImage.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(previewImage, thumbnailUrl);
    }

    public void setPath(String path) {
        this.videoPath = path;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnailUrl = thumbnail;
    }

    public void setvHeight(int vHeight) {
        videoHeight = vHeight;
        // Without a player, the size is only stored, and initBackgroundMediaPlayer applies it
        // later.
        if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.setVideoHeight(videoHeight);
        }
    }

    public void setvWidth(int vWidth) {
        videoWidth = vWidth;
        if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.setVideoWidth(vWidth);
        }
    }

    public int getvHeight() {
        return videoHeight;
    }

    public int getvWidth() {
        return videoWidth;
    }

    public void setFullScreenOnClickListener(OnClickListener listener) {
        fullScreenListener = listener;
        // This needs onFinishInflate to have bound fullScreenButton first.
        fullScreenButton.setOnClickListener(fullScreenListener);
    }

    public void setFullScrBtnVisibility(int visibility) {
        fullScreenButton.setVisibility(visibility);
    }

    public void updateFullScreenIcon() {
        if (uiType != UI_TYPE_FULL_CONTROLS) {
            // The icon depends only on whether uiType is FULL_CONTROLS.
            fullScreenButton.setImageResource(R.drawable.ltj_sp_quanpin);
        } else {
            fullScreenButton.setImageResource(R.drawable.ltj_sp_shouduo);
        }
    }

    public void showLoading() {
        // Taps on the view are disabled so they cannot toggle playback while loading.
        setOnClickListener(null);
        setStartButtonsVisibility(View.GONE);
        mediaControlLayout.setVisibility(View.GONE);
        progressBarNoThumb.setVisibility(View.VISIBLE);
        togglePlayPause();
    }

    public boolean togglePlayPause() {
        // Creates a player lazily, with no scroll callback.
        if (backgroundMediaPlayer == null) {
            initBackgroundMediaPlayer(null);
        }
        if (backgroundMediaPlayer.isPlaying()) {
            backgroundMediaPlayer.pause();
            // Returns false when playback was paused and true when playback was started.
            return false;
        } else {
            // Looping is switched off before play because setLoadingVisibility hides the loading
            // layout whenever the player loops.
            backgroundMediaPlayer.getPlayer().setLooping(false);
            backgroundMediaPlayer.play();
            return true;
        }
    }

    public void pausePlayback() {
        if (backgroundMediaPlayer != null && backgroundMediaPlayer.isPlaying()) {
            backgroundMediaPlayer.pause();
        }
    }

    public void release() {
        if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.release();
            // Nulled so the next togglePlayPause builds a new player.
            backgroundMediaPlayer = null;
        }
    }

    /**
     * 初始化backgroudMediaPlayer
     * 
     * @param listener
     */
    public void initBackgroundMediaPlayer(MediaPlayerCallback listener) {
        Logger.log("initBackgroundMediaPlayer", "---------");
        // The new player uses the current videoPath, so setPath must be called before this.
        backgroundMediaPlayer = new BackgroundMediaPlayer();
        backgroundMediaPlayer.setDataSource(videoPath);
        this.scrollListener = listener;
        backgroundMediaPlayer.setListener(this);
        // The stored size is forwarded only when both dimensions are non-zero.
        if (videoHeight!=0 && videoWidth!=0){
            backgroundMediaPlayer.setVideoHeight(videoHeight);
            backgroundMediaPlayer.setVideoWidth(videoWidth);
        }
        // Without a surface yet, onSurfaceTextureAvailable hands the texture over later.
        if (surface != null) {
            backgroundMediaPlayer.setTextureView(surfaceView);
        }
    }

    /**
     * 进入播放器页面 绑定播放器
     * 
     * @param mp
     * @param playerView
     * @param listener
     */
    public void attachMediaPlayer(BackgroundMediaPlayer mp, BackgroudMediaPlayerView playerView, MediaPlayerCallback listener) {
        backgroundMediaPlayer = mp;
        this.parentView = playerView;
        this.scrollListener = listener;
        // Replaces whatever callback the player had, so events now reach this view.
        backgroundMediaPlayer.setListener(null);
        backgroundMediaPlayer.setListener(this);
        // If the surface is not ready yet, pendingAttach makes onSurfaceTextureAvailable rerun
        // this method with the saved arguments.
        if (null == surface) {
            pendingAttach = true;
            return;
        }
        MediaPlayer mediaPlayer = backgroundMediaPlayer.getPlayer();
        // Rebuilds the UI from the player's current condition: playing, state code 1, state code
        // 4, or anything else. The codes are read from BackgroundMediaPlayer.getState.
        if (backgroundMediaPlayer.isPlaying()) {
            // The aspect is fitted here only if this view has not yet received onPlayerReady.
            if (!prepared) {
                DialogUtils.fitTextureViewAspect(backgroundMediaPlayer.getVideoWidth(), backgroundMediaPlayer.getVideoHeight(), getMeasuredWidth(), getMeasuredHeight(), surfaceView);
            }
            setStartButtonsVisibility(View.GONE);
            int currentPostion = mediaPlayer.getCurrentPosition();
            // While playing at position 0, the loading layout and preview image are shown; past 0,
            // the preview is hidden so the video is visible.
            if (currentPostion == 0) {
                setLoadingVisibility(View.VISIBLE);
                previewImage.setVisibility(View.VISIBLE);
            } else {
                previewImage.setVisibility(View.GONE);
            }
            playButton.setImageResource(R.drawable.ltj_shipinquanping_zanting);
        } else if (backgroundMediaPlayer.getState() == 1) {
            hideControls();
        } else if (backgroundMediaPlayer.getState() == 4) {
            if (!prepared) {
                DialogUtils.fitTextureViewAspect(backgroundMediaPlayer.getVideoWidth(), backgroundMediaPlayer.getVideoHeight(), getMeasuredWidth(), getMeasuredHeight(), surfaceView);
            }
            showPlayState();
            updateProgress(0, mediaPlayer.getDuration());
        } else {
            int currentPostion = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            // At the start or the end, the paused layout with thumbnail is shown. Mid-video, the
            // player shows stop buttons and current progress instead: for example, 30000 of 60000
            // ms displays 00:30 / 01:00.
            if (currentPostion == 0 || currentPostion == duration) {
                showPlayState();
            } else {
                onStop();
                onProgress(currentPostion, duration);
            }
            setLoadingVisibility(View.GONE);
        }
        // The texture is bound only after the UI has been restored.
        backgroundMediaPlayer.setTextureView(surfaceView);
    }

    public void setFloatCtrlViewAlways(boolean alwaysShow) {
        floatCtrlAlways = alwaysShow;
    }

    MediaPlayerCallback scrollListener;
    BackgroudMediaPlayerView parentView;

    @Override
    public void onClick(View view) {
        if (view == startButton || view == startThumbButton) {
            setOnClickListener(null);
            togglePlayPause();
            setStartButtonsVisibility(View.GONE);
            // Message 0 hides the control bar after 3000 ms.
            handler.sendEmptyMessageDelayed(0, 3000);
        } else if (view == playButton) {
            // This branch calls the player without a null check, so a player must exist when
            // playButton is clicked.
            if (backgroundMediaPlayer.isPlaying()) {
                backgroundMediaPlayer.pause();
                handler.sendEmptyMessageDelayed(0, 3000);
            } else {
                backgroundMediaPlayer.getPlayer().setLooping(false);
                backgroundMediaPlayer.play();
                setStartButtonsVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        } else if (view == this) {
            // When floatCtrlAlways is true, taps on the view itself do nothing.
            if (floatCtrlAlways) {
                return;
            }
            // Outside THUMB_ONLY, pausing shows the control bar and cancels any pending hide so
            // the bar stays up; resuming schedules the hide again.
            if (uiType != UI_TYPE_THUMB_ONLY) {
                if (backgroundMediaPlayer.isPlaying()) {
                    backgroundMediaPlayer.pause();
                    progressBarNoThumb.setVisibility(View.GONE);
                    mediaControlLayout.setVisibility(View.VISIBLE);
                    bottomGradientView.setVisibility(View.VISIBLE);
                    handler.removeMessages(0);
                } else {
                    backgroundMediaPlayer.getPlayer().setLooping(false);
                    backgroundMediaPlayer.play();
                    setStartButtonsVisibility(View.GONE);
                    handler.sendEmptyMessageDelayed(0, 3000);
                }

            } else {
                // In THUMB_ONLY, a tap only toggles playback and leaves the bars as they are.
                if (backgroundMediaPlayer.isPlaying()) {
                    backgroundMediaPlayer.pause();
                } else {
                    backgroundMediaPlayer.getPlayer().setLooping(false);
                    backgroundMediaPlayer.play();
                    setStartButtonsVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Set to true in onPlayerReady; once true, attachMediaPlayer skips refitting the texture
     * aspect.
     */
    boolean prepared=false;

    public void layoutForUiType() {
        updateFullScreenIcon();
        // Each branch sets the start buttons, control bar and gradient for one UI type.
        if (uiType == UI_TYPE_PREVIEW) {
            setStartButtonsVisibility(View.VISIBLE);
            startButton.setOnClickListener(this);
            startThumbButton.setOnClickListener(this);
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
        } else if (uiType == UI_TYPE_FULL_CONTROLS) {
            setStartButtonsVisibility(View.VISIBLE);
            startButton.setOnClickListener(this);
            startThumbButton.setOnClickListener(this);
            if (floatCtrlAlways) {
                mediaControlLayout.setVisibility(View.VISIBLE);
                bottomGradientView.setVisibility(View.VISIBLE);
            } else {
                mediaControlLayout.setVisibility(View.GONE);
                bottomGradientView.setVisibility(View.GONE);
            }
        } else if (uiType == UI_TYPE_THUMB_ONLY) {
            setStartButtonsVisibility(View.GONE);
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
            // THUMB_ONLY shrinks the thin progress bar to 2 dp and pads the full-screen button.
            progressBarNoThumb.getLayoutParams().height = ScreenUtils.dpToPx(2);
            fullScreenButton.setPadding(ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(7), ScreenUtils.dpToPx(7), ScreenUtils.dpToPx(7));
        } else if (uiType == UI_TYPE_NO_CONTROLS) {
            setStartButtonsVisibility(View.GONE);
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
        } else {
            setStartButtonsVisibility(View.VISIBLE);
            startButton.setOnClickListener(this);
            startThumbButton.setOnClickListener(this);
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
        }
    }

    /**
     * 非WiFi网络且不允许播放时显示失败提示
     * 
     * @return 是否被拦截
     */
    public boolean checkNetworkBlocked() {
        // Only non-WiFi networks are checked; on WiFi the method returns false and leaves the fail
        // layout as it is.
        if (!NetworkUtils.isWifi(this.getContext())) {
            if (is3GPlay == -1) {
                failLayout.setVisibility(View.VISIBLE);
                // Start listeners are removed so playback cannot be started while blocked.
                startButton.setOnClickListener(null);
                startThumbButton.setOnClickListener(null);
                if (uiType == UI_TYPE_THUMB_ONLY) {
                    failTipsText.setText("");
                }
                return true;
            } else {
                failLayout.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /* 是否是3G网络播放 -1不播放 */
    public void setIs3Gplay(int is3GPlay) {
        this.is3GPlay = is3GPlay;
        // The check runs at once, so the fail views must already be bound.
        checkNetworkBlocked();
    }

    public void setUiType(int type) {
        uiType = type;
        // Before inflation, the type is only stored, and onFinishInflate applies it.
        if (mediaControlLayout != null)
            layoutForUiType();
    }

    @Override
    public void onStop() {
        playButton.setImageResource(R.drawable.ltj_shipinquanping_bofang);
        setStartButtonsVisibility(View.VISIBLE);
        setLoadingVisibility(View.GONE);
    }

    public void setStartButtonsVisibility(int visibility) {
        // GONE hides both buttons. Any other value shows exactly one: startThumbButton in
        // THUMB_ONLY, startButton otherwise.
        if (visibility == View.GONE) {
            startThumbButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
        } else {
            if (uiType == UI_TYPE_THUMB_ONLY) {
                startButton.setVisibility(View.GONE);
                startThumbButton.setVisibility(visibility);
            } else {
                startButton.setVisibility(visibility);
                startThumbButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        // Forwards the start to the callback passed to init or attach, if one was given.
        if (scrollListener != null)
            scrollListener.start();
        playedTimeText.setText(formatTime(0));
        playButton.setImageResource(R.drawable.ltj_shipinquanping_zanting);
    }

    @Override
    public void onComplete() {
        if (scrollListener != null)
            scrollListener.stop();
        showPlayState();
    }

    /**
     * 暂停状态show
     */
    public void showPlayState() {
        playButton.setImageResource(R.drawable.ltj_shipinquanping_bofang);
        setStartButtonsVisibility(View.VISIBLE);
        // Hides the loading layout.
        onPlaying();
        // Shows the thumbnail over the video.
        showThumbnail();
        if (uiType == UI_TYPE_THUMB_ONLY) {
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
        } else {
            mediaControlLayout.setVisibility(View.VISIBLE);
            bottomGradientView.setVisibility(View.VISIBLE);
        }
        progressBarNoThumb.setVisibility(View.GONE);
    }

    /**
     * 关闭控件
     */
    public void hideControls() {
        setStartButtonsVisibility(View.VISIBLE);
        mediaControlLayout.setVisibility(View.GONE);
        bottomGradientView.setVisibility(View.GONE);
    }

    @Override
    public void onPreparing() {
        // During preparation, taps are disabled and only the loading layout stays visible.
        setOnClickListener(null);
        progressSeekBar.setOnSeekBarChangeListener(this);
        setLoadingVisibility(VISIBLE);
        setStartButtonsVisibility(View.GONE);
        mediaControlLayout.setVisibility(View.GONE);
        bottomGradientView.setVisibility(View.GONE);
        progressBarNoThumb.setVisibility(View.GONE);
    }

    @Override
    public void onPlayerReady(MediaPlayer mp) {
        // Fits the texture to the player's reported video size within this view's measured size.
        DialogUtils.fitTextureViewAspect(backgroundMediaPlayer.getVideoWidth(), backgroundMediaPlayer.getVideoHeight(), getMeasuredWidth(), getMeasuredHeight(), surfaceView);
        Log.e("onPrepared", "onPrepared "+backgroundMediaPlayer.getVideoWidth()  +"_"+backgroundMediaPlayer.getVideoHeight());
        prepared = true;
        if (uiType == UI_TYPE_THUMB_ONLY) {
            this.setOnClickListener(this);
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
            progressBarNoThumb.setVisibility(View.VISIBLE);
            // The bar's max is the duration in milliseconds, matching the positions passed to
            // updateProgress.
            progressBarNoThumb.setMax(mp.getDuration());
        } else if (uiType == UI_TYPE_NO_CONTROLS) {
            // In NO_CONTROLS, taps on the view are disabled.
            this.setOnClickListener(null);
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
            progressBarNoThumb.setVisibility(View.GONE);
        } else {
            mediaControlLayout.setVisibility(View.GONE);
            bottomGradientView.setVisibility(View.GONE);
            progressBarNoThumb.setVisibility(View.VISIBLE);
            this.setOnClickListener(this);
            progressSeekBar.setMax(mp.getDuration());
        }
        setLoadingVisibility(View.GONE);
        progressSeekBar.setOnSeekBarChangeListener(this);
    }

    public void setVideoSize(int w, int h) {
        setvWidth(w);
        setvHeight(h);
        if (backgroundMediaPlayer != null)
            DialogUtils.fitTextureViewAspect(backgroundMediaPlayer.getVideoWidth(), backgroundMediaPlayer.getVideoHeight(), getMeasuredWidth(),
                    getMeasuredHeight(), surfaceView);
    }

    public void setLoadingVisibility(int visibility) {
        // A looping player never shows the loading layout or tips. If reading the player throws,
        // the exception is printed and the normal visibility below is applied.
        try {
            if (backgroundMediaPlayer != null) {
                MediaPlayer mp = backgroundMediaPlayer.getPlayer();
                if (mp.isLooping()) {
                    loadingLayout.setVisibility(View.GONE);
                    tipsText.setVisibility(View.GONE);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingLayout.setVisibility(visibility);
        // The tips text depends only on uiType, not on the visibility argument.
        if (uiType == UI_TYPE_THUMB_ONLY) {
            tipsText.setVisibility(View.GONE);
        } else {
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStall() {
        setLoadingVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaying() {
        setLoadingVisibility(View.GONE);
    }

    @Override
    public void onVideoSize(int w, int h) {
        DialogUtils.fitTextureViewAspect(w, h, getMeasuredWidth(), getMeasuredHeight(), surfaceView);
    }

    @Override
    public void onProgress(int currentPosition, int duration) {
        // The preview image is hidden once playback passes 100 ms.
        if (previewImage.getVisibility()== View.VISIBLE && currentPosition>100){
            previewImage.setVisibility(View.GONE);
        }
        updateProgress(currentPosition, duration);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging the seek bar pauses playback; onStopTrackingTouch then seeks to the dropped
        // position.
        backgroundMediaPlayer.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.log("tracking", seekBar.getMax() + "   " + seekBar.getProgress());
        if (backgroundMediaPlayer != null) {
            // The seek bar's progress is in milliseconds because updateProgress sets its max to
            // the duration.
            backgroundMediaPlayer.seekTo(seekBar.getProgress());
        }
    }

    /**
     * 更新bottonProgressBar
     * 
     * @param currentPosition
     * @param duration
     */
    public void updateProgress(int currentPosition, int duration) {
        // Both bars take the duration as their max, so progress is measured in milliseconds.
        pauseImage.setVisibility(View.GONE);
        playedTimeText.setText(formatTime(currentPosition));
        durationText.setText(formatTime(duration));

        progressSeekBar.setMax(duration);
        progressSeekBar.setProgress(currentPosition);

        progressBarNoThumb.setMax(duration);
        progressBarNoThumb.setProgress(currentPosition);
        // Tap and seek listeners are re-registered on every update, which undoes the disabling
        // done in onPreparing and showLoading.
        this.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        if (uiType != UI_TYPE_THUMB_ONLY) {
            // In NO_CONTROLS, the click listener on the control bar's parent is cleared.
            if (uiType == UI_TYPE_NO_CONTROLS) {
                ((ViewGroup) mediaControlLayout.getParent()).setOnClickListener(null);
            }
        }
    }

    @Override
    public void onPlayerError(MediaPlayer mp, int what, int extra) {
        setStartButtonsVisibility(View.VISIBLE);
        mediaControlLayout.setVisibility(View.GONE);
        bottomGradientView.setVisibility(View.GONE);
        setLoadingVisibility(View.GONE);
        this.setOnClickListener(null);
        // Drops the player after an error, so the next togglePlayPause creates a new one.
        release();
    }

    /**
     * 时间格式化
     * 
     * @param position
     * @return
     */
    public String formatTime(int position) {
        // Whole seconds, with minutes not wrapped into hours: 125400 ms gives 02:05, and 3725000
        // ms gives 62:05.
        int totalSeconds = position / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60);
        return new StringBuilder().append(minutes < 10 ? "0" + minutes : minutes + "").append(":")
                .append(seconds < 10 ? "0" + seconds : seconds + "").toString();
    }

    /**
     * 根据视频尺寸，手机屏幕自动调整大小（宽度撑满，高度自适应）
     * 
     * @param vWidrh
     * @param vHeight
     * @param screenWidth
     */
    public void fitToWidth(int vWidrh, int vHeight, int screenWidth) {
        // The height follows the video's aspect ratio. For example, a 1280x720 video on a 1080 px
        // screen gives 720/1280*1080 = 607.5, which is stored as 607.
        int screenHeightDest = (int) ((float) vHeight / (float) vWidrh * screenWidth);
        getLayoutParams().width = screenWidth;
        getLayoutParams().height = screenHeightDest;
        setLayoutParams(getLayoutParams());

        Logger.log("dest ", "video " + vWidrh + "----" + vHeight);
        Logger.log("dest ", "view " + screenWidth + "----" + screenHeightDest + " ----" + getBottom());
    }

    /**
     * 根据视频尺寸，手机屏幕自动调整大小（最大不能超过屏幕宽或高）
     * 
     * @param vWidrh
     * @param vHeight
     */
    public void fitToMaxSize(int vWidrh, int vHeight) {
        // The longer side of the video is set to half of the screen width, and the
        // shorter side is scaled by the aspect ratio.
        int maxScreenSize = (int) (ScreenUtils.getScreenWidth() / 2.0);

        int screenw, screenh;

        // For example, with a 1080 px screen, the max is 540: 1920x1080 becomes 540x303, 720x1280
        // becomes 303x540, and equal sides take the else branch to 540x540.
        if (vWidrh > vHeight) {// 横屏
            screenw = maxScreenSize;
            screenh = (int) ((float) vHeight / (float) vWidrh * maxScreenSize);

        } else {// 竖屏
            screenw = (int) ((float) vWidrh / (float) vHeight * maxScreenSize);
            screenh = maxScreenSize;
        }

        getLayoutParams().width = screenw;
        getLayoutParams().height = screenh;
        setLayoutParams(getLayoutParams());
    }

    /**
     * Runs on the main looper, so its UI changes happen on the UI thread. It holds the view
     * through a SoftReference and handles only message 0.
     */
    private static class WeakHandler extends Handler {
        private SoftReference<BackgroudMediaPlayerView> viewRef;

        WeakHandler(BackgroudMediaPlayerView view) {
            super(Looper.getMainLooper());
            viewRef = new SoftReference<BackgroudMediaPlayerView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroudMediaPlayerView view = viewRef.get();
            switch (msg.what) {
            case 0:
                // If the view has been collected, the message is dropped.
                if (view == null) {
                    return;
                }
                view.mediaControlLayout.setVisibility(View.GONE);
                view.bottomGradientView.setVisibility(View.GONE);
                view.progressBarNoThumb.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Set when attachMediaPlayer runs before a surface exists; cleared when
     * onSurfaceTextureAvailable replays the attach.
     */
    boolean pendingAttach = false;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.log("onSurfaceTexture", "  Available  " + toString());
        // Once the surface exists, either the deferred attach is completed or the texture is
        // handed to an existing player.
        surface = new Surface(surfaceTexture);
        if (pendingAttach) {
            pendingAttach = false;
            attachMediaPlayer(backgroundMediaPlayer, parentView, scrollListener);
        } else if (backgroundMediaPlayer != null) {
            backgroundMediaPlayer.setTextureView(surfaceView);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.log("onSurfaceTexture", "  Destroyed  " + toString());
        if (surface != null) {
            // Releasing and nulling the surface makes later init calls skip setTextureView until a
            // new texture arrives.
            surface.release();
            surface = null;
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
