// Stand-in for the Pili (Qiniu) PLDroid player: a player over android.media.MediaPlayer; its events (info codes as the platform's) go to the listeners on the main thread.
package com.pili.pldroid.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class PLMediaPlayer {
    /** The source could not be opened or read. */
    public static final int ERROR_CODE_IO_ERROR = -5;
    /** The platform player failed. */
    public static final int ERROR_CODE_UNKNOWN = -1;
    /** A source that can't be opened is reported after this long, as a failed connect would be. */
    private static final long OPEN_FAILURE_DELAY_MS = 1000;

    public interface OnPreparedListener { void onPrepared(PLMediaPlayer player); }

    public interface OnCompletionListener { void onCompletion(PLMediaPlayer player); }

    public interface OnErrorListener { boolean onError(PLMediaPlayer player, int errorCode); }

    public interface OnInfoListener { boolean onInfo(PLMediaPlayer player, int what, int extra); }

    public interface OnBufferingUpdateListener { void onBufferingUpdate(PLMediaPlayer player, int percent); }

    public interface OnSeekCompleteListener { void onSeekComplete(PLMediaPlayer player); }

    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(PLMediaPlayer player, int width, int height); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaPlayer mp = new MediaPlayer();
    private boolean prepared;
    private boolean startWhenPrepared;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnVideoSizeChangedListener onVideoSizeChanged;

    public PLMediaPlayer() {
        mp.setOnPreparedListener(p -> {
            prepared = true;
            if (onPrepared != null) onPrepared.onPrepared(this);
            if (startWhenPrepared) p.start();
        });
        mp.setOnCompletionListener(p -> { if (onCompletion != null) onCompletion.onCompletion(this); });
        // Every platform error reaches the listener as ERROR_CODE_UNKNOWN, dropping what and
        // extra, where the Pili player reports a specific error code.
        mp.setOnErrorListener((p, what, extra) -> onError == null || onError.onError(this, ERROR_CODE_UNKNOWN));
        mp.setOnInfoListener((p, what, extra) -> onInfo == null || onInfo.onInfo(this, what, extra));
        mp.setOnBufferingUpdateListener((p, percent) -> { if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(this, percent); });
        mp.setOnSeekCompleteListener(p -> { if (onSeekComplete != null) onSeekComplete.onSeekComplete(this); });
        mp.setOnVideoSizeChangedListener((p, w, h) -> { if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(this, w, h); });
    }

    /** Opens the source and prepares it; start() before or after plays it once ready. */
    public void setDataSource(String path, boolean startOnPrepared) {
        prepared = false;
        startWhenPrepared = startOnPrepared;
        try {
            mp.reset();
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (Exception e) {
            main.postDelayed(() -> {
                if (onError != null) onError.onError(this, ERROR_CODE_IO_ERROR);
            }, OPEN_FAILURE_DELAY_MS);
        }
    }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }

    public void setOnErrorListener(OnErrorListener l) { onError = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfo = l; }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBufferingUpdate = l; }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekComplete = l; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChanged = l; }

    public void setSurface(Surface surface) {
        mp.setSurface(surface);
    }

    public void start() {
        startWhenPrepared = true;
        if (prepared && !mp.isPlaying()) mp.start();
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared && mp.isPlaying()) mp.pause();
    }

    public void stop() {
        startWhenPrepared = false;
        main.removeCallbacksAndMessages(null);
        prepared = false;
        mp.reset();
    }

    public boolean isPlaying() {
        return prepared && mp.isPlaying();
    }

    public long getCurrentPosition() {
        return prepared ? mp.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mp.getDuration() : 0;
    }

    public void seekTo(long ms) {
        if (prepared) mp.seekTo((int) ms);
    }
}
