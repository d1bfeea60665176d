/*
 * Plays one audio clip at a time through one shared MediaPlayer. The input is either a local path
 * or a URL; a URL is first downloaded into an audio cache directory and then played from there.
 * play() hands URLs to loadAndPlay(), which calls back into play() with the cached file path, so
 * only local playback creates a player. The state field links the steps: play, pause, resume,
 * stop, completion and release write it, and getProgress() and isPlaying() read it. While a clip
 * plays, a Timer task posts progress values to the main thread for the one registered
 * PlayProgressListener.
 */
package cn.jalrevik.guang.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.StorageUtils;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {

    /**
     * getInstance() creates this holder lazily, without locking.
     */
    public static AudioPlayer instance;
    public MediaPlayer mediaPlayer;

    /**
     * Bound to the main looper; the progress timer runs on its own thread and uses this handler to
     * deliver listener callbacks on the UI thread.
     */
    private Handler mainHandler;
    private Timer progressTimer;
    private TimerTask progressTask;

    /**
     * Local file path last passed to play(); isCurrent() compares against it and release() clears
     * it.
     */
    private String currentPath;
    /**
     * -1 is the idle value: it is set at construction, after release() and when loading a clip
     * throws an IOException.
     */
    private volatile int state = -1; // 0=playing; 1=pause; 2=stop; 3=complete
    private PlayProgressListener progressListener;


    private AudioPlayer() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * For a URL this returns at once and plays later from the downloaded copy; a failed download
     * only shows a toast, and the listener is not called. For a local path, current playback is
     * stopped and the old player released before a new one is built, so only one clip sounds.
     * prepare() is synchronous, so the caller's thread blocks while the file is opened.
     */
    public void play(String path, final PlayCompleteListener listener) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (FileUtils.isUrl(path)) {
            loadAndPlay(path, new DownloadPlayCallback() {
                @Override
                public void onDownloaded(String path) {
                    play(path, listener);
                }

                @Override
                public void onFailed() {
                    ToastUtils.showToast(JcnApplication.getContext(), "音频文件下载失败，请返回重试");
                }
            });
        } else {
            // 本地音频播放
            stop();
            // stop() only halts the old player; releasing it here frees its native resources
            // before a new player replaces it.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Set before focus is requested, so isCurrent() matches this path even if focus is
            // refused and nothing plays.
            currentPath = path;
            if (requestAudioFocus()) {
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    state = 0;
                    // The timer starts only after start() returns; an IOException skips this line,
                    // so a clip that failed to load gets no progress timer.
                    startProgressTimer();
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // The player is reset to idle. Returning false makes MediaPlayer also
                            // call the completion listener, so an error runs the same completion
                            // steps as a normal end.
                            mediaPlayer.reset();
                            return false;
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {

                            // Order matters: onPlayComplete() sets state 3 first, so the stop()
                            // below keeps it at 3 rather than 2, and getProgress() keeps returning
                            // 1.0 for the finished clip.
                            onPlayComplete();

                            if (listener != null) {
                                listener.onComplete();
                            }

                            stop();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // State -1 makes getProgress() return 0 and isPlaying() false for the clip
                    // that failed to load.
                    state = -1;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles focus changes: a transient loss pauses, a full loss stops, and regaining focus only
     * logs without resuming.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Logger.logDebug("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS_TRANSIENT");
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Logger.logDebug("OnAudioFocusChangeListener", "AUDIOFOCUS_GAIN");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Logger.logDebug("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS");
                stop();
            }

        }
    };

    /**
     * Requests long-term focus on the music stream; only AUDIOFOCUS_REQUEST_GRANTED counts as
     * success.
     */
    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) JcnApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Acts only while the player is actually playing, so pausing a stopped or completed clip
     * leaves its state unchanged.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = 1;
        }
    }

    /**
     * pause() leaves the progress timer running, so resuming after a pause needs no new timer.
     */
    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            state = 0;
        }
    }

    /**
     * State 3 is kept so a finished clip still reads as complete; every other state becomes 2. The
     * timer is cancelled and dropped so the next play() can create a fresh one. The player is
     * stopped but not released; play() or release() frees it.
     */
    public void stop() {
        if (state != 3) {
            state = 2;
        }
        if (progressTask != null && progressTimer != null) {
            progressTask.cancel();
            progressTimer.cancel();
            progressTask = null;
            progressTimer = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Full teardown: afterwards the instance holds no player and no path, state is -1, and the
     * next play() starts from scratch.
     */
    public void release() {
        stop();
        state = -1;
        currentPath = null;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Called by the completion listener before the per-call PlayCompleteListener, so progress
     * listeners hear of completion first.
     */
    public void onPlayComplete() {
        state = 3;
        if (progressListener != null) {
            progressListener.onComplete();
        }
    }

    /**
     * Each playback gets a new Timer thread, which stop() cancels. The task fires every 10 ms but
     * posts work to the main thread only while a listener is set.
     */
    private void startProgressTimer() {
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (progressListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread. A value of 0 (not started, stopped or idle)
                            // is skipped, so listeners never receive a progress of 0.
                            float progress = getProgress();
                            if (progress > 0.f && progressListener != null) {
                                progressListener.onProgress(progress);
                            }
                        }
                    });
                }
            }
        };
        progressTimer.schedule(progressTask, 0, 10); // 每10ms回调一次进度
    }

    /**
     * Fraction of the clip played. While playing or paused it is position divided by duration, so
     * 1500 ms into a 6000 ms clip gives 0.25. Complete gives 1.0; stopped and idle give 0.
     */
    public float getProgress() {
        switch (state) {
            case 0:
            case 1:
                if (mediaPlayer != null) {
                    return mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                }
                return 0.f;
            case 3:
                return 1.f;
            default:
                return 0.f;
        }
    }

    /**
     * A URL is mapped to the same cache file path that play() ends up using, so a remote clip
     * matches once its download has been played. A null or empty path never matches.
     */
    public boolean isCurrent(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            if (FileUtils.isUrl(path)) {
                File cacheFile = getCacheFile(path, "hers/audio_cache", true);
                path = cacheFile.getAbsolutePath();
            }
            return path.equals(currentPath);
        }
    }

    public boolean isPlaying() {
        return state == 0;
    }

    public int getState() {
        return state;
    }

    public void setProgressListener(PlayProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Clears the listener only if it is the one currently set, so an old owner cannot remove a
     * newer listener.
     */
    public void removeProgressListener(PlayProgressListener listener) {
        if (progressListener == listener) {
            progressListener = null;
        }
    }


    /**
     * An existing cache file is passed to the callback synchronously, on the calling thread.
     * Otherwise the download writes to the cache file, and the callback runs when the downloader
     * reports completion or an error. The file name comes from the last URL segment, so two URLs
     * ending in the same name share one cache file.
     */
    public void loadAndPlay(final String url, final DownloadPlayCallback callback) {
        final File file = getCacheFile(url, "hers/audio_cache", true);
        if (file.exists()) {
            // 缓存已经存在
            Logger.logDebug("PlayerView", "fiel exist  ;play");
            if (callback != null) {
                callback.onDownloaded(file.getAbsolutePath());
            }
        } else {
            // 缓存不存在
            File tempFile = new File(file.getAbsolutePath() + ".temp");
            // A leftover ".temp" file next to the cache target is deleted before a new download
            // starts.
            if (tempFile.exists()) {
                // 残留的临时文件，删掉
                tempFile.delete();
            }
            Logger.logDebug("PlayerView", "fiel not exist  ;download " + tempFile.getAbsolutePath());
            ImageDownloader.getInstance().downloadToFile(
                    this, url, file,
                    new DownloadCallback() {

                        @Override
                        public void onProgress(long current, long total) {
                        }

                        @Override
                        public void onError(int type, String msg) {
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }

                        @Override
                        public void onComplete(Object param) {
                            finishDownload((File) param);
                        }

                        @Override
                        public void onStart() {
                        }

                        // Reports the cache path computed before the download started, not the
                        // File passed in by the downloader.
                        public void finishDownload(final File downloaded) {
                            Logger.logDebug("PlayerView", "finish download");
                            if (callback != null) {
                                callback.onDownloaded(file.getAbsolutePath());
                            }
                        }
                    });
        }
    }

    /**
     * 根据URL地址计算本地存储路径
     */
    public static File getCacheFile(String url, String dir, boolean visible) {
        // A null or empty URL yields null rather than a File.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        File dirs = StorageUtils.getCacheDir(JcnApplication.getContext(), dir);
        // ImageUtils.createNoMediaFile runs on the directory only when visible is false; every
        // call in this class passes true.
        if (!visible) {
            ImageUtils.createNoMediaFile(dirs.getAbsolutePath());
        }

        // Takes everything after the last '/', including any query string; ".../voice/abc.amr"
        // becomes abc.amr. A URL with no '/' gives lastIndexOf -1, plus 1 is 0, so the whole
        // string becomes the name.
        String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
        String pathname = dirs + "/" + filename;
        return new File(pathname);
    }

    /**
     * Result of loadAndPlay(): the local path of the cached file, or a failure with no details.
     */
    public interface DownloadPlayCallback {
        void onDownloaded(String path);

        void onFailed();
    }

    /**
     * Receives progress fractions on the main thread, then one onComplete() when a clip finishes
     * or errors.
     */
    public interface PlayProgressListener {
        void onProgress(float progress);

        void onComplete();
    }

    /**
     * Per-call completion hook passed to play(); it runs after the progress listener's
     * onComplete().
     */
    public interface PlayCompleteListener {
        void onComplete();
    }
}
