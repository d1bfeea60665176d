/*
 * Wraps a TextureMediaPlayer in a four-state machine (UN_INIT, LOADING, PLAYING, STOP) and turns
 * player events into calls on a Callback. play() drives the transitions: the first call starts
 * async preparation, then onPrepared sets PLAYING and calls play() again to start playback. A call
 * after completion rebuilds the player from the stored data source. While playing, a
 * ProgressUpdater on the main looper polls every 500 ms to report progress, stalls and late size
 * changes, and stops itself at the end. Until setListener is called, events go to a do-nothing
 * callback.
 */
package cn.j.guang.ui.view.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import cn.j.guang.library.util.Logger;
import cn.jalrevik.guang.ui.view.mediaplayer.gl.TextureMediaPlayer;

public class BackgroundMediaPlayer
    implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, OnVideoSizeChangedListener {
    /**
     * The current player. play() from STOP replaces it with a new instance, so an object returned
     * by getPlayer() earlier may be a released player.
     */
    private TextureMediaPlayer          mediaPlayer;

    private Callback                    listener;

    /**
     * Width and height are set by onPrepared when the player reports non-zero values, by the
     * setters only while still 0, and overwritten by ProgressUpdater when the player reports
     * different values.
     */
    private int                         videoWidth;

    private int                         videoHeight;

    private ProgressUpdater             progressUpdater = new ProgressUpdater();

    /**
     * Kept so that play() from STOP can hand the same source to the rebuilt player.
     */
    private String                      dataSource;

    /**
     * The state values only tell states apart; nothing compares them by order.
     */
    private static final int            UN_INIT         = 1;

    private static final int            PLAYING         = 3;
    private static final int            LOADING         = 2;
    private static final int            STOP            = 4;
    private TextureView                 textureView;

    // 播放状态.

    private int                         state           = UN_INIT;
    /**
     * When true, both onPrepared and the first advancing progress tick call pause(), so playback
     * halts once a frame is shown.
     */
    public boolean                      autoPause       = false;                        // 播放到开始的一帧后，就暂停.

    public BackgroundMediaPlayer() {
        // The default callback ignores every event, so callbacks never need a null check.
        listener = new Callback() {
            @Override
            public void onPlayerError(MediaPlayer mp, int what, int extra) {
            }

            @Override
            public void onVideoSize(int width, int height) {
            }

            @Override
            public void onStall() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onProgress(int cur, int total) {
            }

            @Override
            public void onPlayerReady(MediaPlayer mp) {
            }

            @Override
            public void onPreparing() {
            }

            @Override
            public void onPlaying() {
            }

            @Override
            public void onComplete() {
            }
        };
        // The player is built here so setDataSource and setTextureView can be called straight
        // after construction.
        initPlayer();
    }

    public MediaPlayer getPlayer() {
        return mediaPlayer;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Fills in only a missing value: with height 0, setVideoHeight(360) stores 360 and a later
     * setVideoHeight(720) is ignored.
     */
    public void setVideoHeight(int height) {
        if (this.videoHeight == 0) this.videoHeight = height;
    }

    public void setVideoWidth(int width) {
        if (this.videoWidth == 0) this.videoWidth = width;
    }

    public int getState() {
        return state;
    }

    /**
     * True once preparation has finished (PLAYING) or playback has ended (STOP); UN_INIT and
     * LOADING are not ready.
     */
    public boolean isReady() {
        return state == PLAYING || state == STOP;
    }

    /**
     * Registers this object for all five player events and uses the music stream. play() rebuilds
     * through this method so that a replacement player is wired the same way.
     */
    public void initPlayer() {
        mediaPlayer = new TextureMediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * A failing setDataSource is printed and swallowed, but the path is still stored, so a replay
     * from STOP tries it again.
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
        try {
            mediaPlayer.setDataSource(dataSource);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Stored so that onPrepared can attach the view again once the player is prepared.
     */
    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        mediaPlayer.setTextureView(textureView);
    }

    public void play() {
        // Reached from onPrepared and when resuming after pause(); starts the poller before the
        // player.
        if (state == PLAYING) {
            progressUpdater.start();
            mediaPlayer.start();
            listener.onStart();
        }
        else if (state == UN_INIT) {
            state = LOADING;
            listener.onPreparing();
            try {
                mediaPlayer.prepareAsync();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                state = STOP;
                listener.onStop();
            }
        }
        else if (state == STOP) {
            // The state is reset before the recursive play() so that the call takes the prepare
            // branch and does not loop here.
            state = UN_INIT;
            mediaPlayer.release();
            this.mediaPlayer = null;
            initPlayer();
            try {
                mediaPlayer.setDataSource(dataSource);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Called for its effect: the new player starts its render thread and attaches its
            // output surface before preparation.
            mediaPlayer.isRendering();
            play();
        }
    }

    public boolean isPlaying() {
        try {
            // LOADING counts as playing. A player call that throws reads as not playing.
            return mediaPlayer.isPlaying() || state == LOADING;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The state stays PLAYING, so the next play() resumes through the first branch without
     * preparing again.
     */
    public void pause() {
        mediaPlayer.pause();
        progressUpdater.stop();
        listener.onStop();
    }

    public void setAutoPause(boolean autoPause) {
        this.autoPause = autoPause;
    }

    /**
     * Neither the state nor the field changes here; the wrapper is not meant to be played after
     * this.
     */
    public void release() {
        mediaPlayer.release();
        progressUpdater.stop();
    }

    /**
     * A runnable that reposts itself on a main-looper Handler while playback advances.
     */
    public class ProgressUpdater implements Runnable {
        private Handler handler      = new Handler(Looper.getMainLooper());

        /**
         * start() posts only while stopped, so repeated start() calls never queue a second chain
         * of ticks.
         */
        private boolean stopped      = true;
        /**
         * Starts below any real position so the first tick is not taken as a stall.
         */
        private int     lastPosition = -100;
        /**
         * True at start and after each stall, so the video size is read again on the next
         * advancing tick.
         */
        private boolean needSizeCheck    = true;

        public void start() {
            if (stopped) {
                stopped = false;
                handler.post(this);
            }
        }

        public void stop() {
            stopped = true;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Reposts every 500 ms until checkProgress reports the end or stop() has run, then
            // marks itself stopped so start() can post again.
            boolean completed = checkProgress();
            if (!completed && !this.stopped) {
                this.handler.postDelayed(this, 500);
            }
            else {
                stopped = true;
            }
        }

        /**
         * Returns true when polling should end: when not playing or loading, when any call throws,
         * or when the position has reached a non-zero duration.
         */
        public boolean checkProgress() {
            try {
                if (isPlaying()) {
                    int duration = mediaPlayer.getDuration();
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // An unchanged position between two ticks 500 ms apart is reported as a stall.
                    if (currentPosition == lastPosition) {
                        // 重置掉宽高，再取一次宽高.

                        needSizeCheck = true;
                        listener.onStall();
                    }
                    else {
                        if (needSizeCheck) {
                            needSizeCheck = false;
                            int vw = mediaPlayer.getVideoWidth();
                            int vh = mediaPlayer.getVideoHeight();
                            // Reports only real changes: if onPrepared stored 640x360 and the
                            // player still says 640x360, no callback fires and no resize is
                            // requested.
                            if (vw != videoWidth || vh != videoHeight) {
                                videoWidth = vw;
                                videoHeight = vh;
                                listener.onVideoSize(videoWidth, videoHeight);
                                mediaPlayer.updateRenderSize();
                            }
                        }
                        listener.onPlaying();
                        // pause() stops this updater, so run() does not post again after this
                        // tick.
                        if (autoPause) pause();
                    }
                    lastPosition = currentPosition;
                    // Progress is reported on stalled ticks too; with duration 10000 and position
                    // 10000 this tick ends polling.
                    listener.onProgress(currentPosition, duration);
                    // "duration!=0" 解决 duration 未能正确设置的情况.
                    return duration <= currentPosition && duration != 0;
                }
            }
            catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * Events arrive roughly as onPreparing, then onPlayerReady and onPlaying, then repeated
     * onProgress and onPlaying or onStall, then onStop and onComplete.
     */
    public interface Callback {
        void onPlaying();

        void onPlayerError(MediaPlayer mp, int what, int extra);

        void onVideoSize(int width, int height);

        void onPlayerReady(MediaPlayer mp);

        void onPreparing();

        void onStall();

        void onStart();

        void onStop();

        void onProgress(int currentPosition, int duration);

        void onComplete();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int vw = mediaPlayer.getVideoWidth();
        int vh = mediaPlayer.getVideoHeight();
        if (vw != 0 && vh != 0) {
            videoWidth = vw;
            videoHeight = vh;
        }
        state = PLAYING;
        play();
        listener.onPlayerReady(mediaPlayer);
        listener.onPlaying();
        mediaPlayer.setTextureView(textureView);
        mediaPlayer.updateRenderSize();
        // In PLAYING state, pausing here lets a later play() resume without preparing again.
        if (autoPause) pause();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listener.onProgress(0, mediaPlayer.getDuration());
        state = STOP;
        listener.onStop();
        listener.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logVerbose("", what + "__" + extra);
        // 错误 -38,0 不回调给监听者.
        if (what != -38 || extra != 0) {
            if (state == LOADING) state = STOP;
            listener.onPlayerError(mp, what, extra);
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.logVerbose("", "loading .... " + percent);
    }

    public void seekTo(int time) {
        mediaPlayer.seekTo(time);
    }

    /**
     * Returns the share played: in LOADING or PLAYING, a position of 2500 in a 10000 duration
     * gives 0.25. STOP gives 1, UN_INIT gives 0, and a call that throws gives 1.
     */
    public float getProgress() {
        float progress = 0;
        switch (state) {
        case LOADING:
        case PLAYING:
            try {
                if (mediaPlayer != null) {
                    progress = (float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                }
            }
            catch (Exception e) {
                progress = 1;
            }
            break;
        case STOP:
            progress = 1;
            break;
        default:
        }
        return progress;
    }
}
