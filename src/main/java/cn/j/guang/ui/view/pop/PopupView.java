/*
 * A player control bar, inflated into the host's container, that drives a PLVideoTextureView. Its
 * play button toggles between play and pause, or reloads host.getUrl() after stop, and its SeekBar
 * seeks when released. A main-thread Handler reposts progressTicker about once a second while
 * progressUpdating is set, copying position and duration into the labels and the SeekBar. State
 * changes go to an optional LiveStateView. The constructor inflates before it binds, because
 * bindViews reads rootView.
 */
package cn.j.guang.ui.view.pop;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.j.guang.ui.helper.live.PlayerControl;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.hers.business.presenter.live.state.LiveStateView;

import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.util.Locale;

public class PopupView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Bound to the main looper, so the ticker runs on the UI thread where it updates views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private PlayerControl host;
    private View rootView;
    private PLVideoTextureView videoView;

    private ImageView playButton;
    private TextView playedTimeText;
    private TextView durationText;
    private SeekBar progressBar;

    /**
     * Set by stop(); the next play-button click then reloads the source rather than resuming.
     */
    private boolean stopped = false;

    /**
     * Read by progressTicker; clearing it keeps a tick that is already running from rescheduling
     * itself.
     */
    private boolean progressUpdating;

    private LiveStateView playbackListener;

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (!progressUpdating) {
                return;
            }

            long duration = videoView.getDuration();
            long pos = videoView.getCurrentPosition();

            // Clamps both values to non-negative and caps the position at the duration, so pos
            // 5200 with duration 5000 becomes 5000.
            if (pos < 0) {
                pos = 0;
            }
            if (duration < 0) {
                duration = 0;
            }
            if (pos > duration) {
                pos = duration;
            }
            // After clamping, pos never exceeds duration, so this branch runs only when duration
            // is 0. Both labels then show 00:00 and polling stops until startProgressUpdates is
            // called again.
            if (duration == 0 || duration < pos) {
                if (pos >= duration) {
                    durationText.setText(formatTime(duration));
                    playedTimeText.setText(formatTime(duration));
                    stopProgressUpdates();
                    return;
                }
                durationText.setText("");
                playedTimeText.setText("");
                progressBar.setProgress(0);
            } else {
                if (!progressBar.isEnabled()) {
                    progressBar.setEnabled(true);
                }
                // The SeekBar works in milliseconds, with max set to the duration and progress to
                // the position. For example, 65000 of 180000 shows 01:05 and 03:00.
                progressBar.setMax((int) duration);
                durationText.setText(formatTime(duration));
                playedTimeText.setText(formatTime(pos));
                progressBar.setProgress((int) pos);
            }

            // Reschedules itself through startProgressUpdates, one second later.
            startProgressUpdates();
        }
    };

    /**
     * inflateView must run before bindViews, because bindViews looks up ids in rootView.
     */
    public PopupView(PlayerControl host, PLVideoTextureView videoView) {
        this.host = host;
        this.videoView = videoView;
        inflateView();
        bindViews();
    }

    private void inflateView() {
        // Inflated with the application context and no parent; attachView adds the view to the
        // host container at full width with wrapped height.
        LayoutInflater inflater = LayoutInflater.from(JcnApplication.getApp());
        View view = inflater.inflate(R.layout.window_player_ctrl, null);
        attachView(view);
    }

    /**
     * Replaces rootView and adds the view to the host container; the ids that bindViews later
     * looks up are resolved against this view.
     */
    public void attachView(View view) {
        rootView = view;
        host.getContainer().addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public View getView() {
        return rootView;
    }

    private void bindViews() {
        playButton = (ImageView) getView().findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);

        playedTimeText = (TextView) getView().findViewById(R.id.tv_played_time);
        durationText = (TextView) getView().findViewById(R.id.tv_duration);

        progressBar = (SeekBar) getView().findViewById(R.id.sb_progress);
        // A placeholder max of 100 until the first tick with a positive duration sets the real
        // one.
        progressBar.setMax(100);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setThumbOffset(1);
    }


    /**
     * Makes the bar visible, starts polling after one second and notifies onLiveStart.
     */
    public void show() {
        showView();
        startProgressUpdates();
        if (playbackListener != null) {
            playbackListener.onLiveStart();
        }
    }

    public void pause() {
        // Pauses the player, swaps the button image and notifies onLiveEnd, the same callback that
        // notifyPaused and stop use.
        videoView.pause();
        playButton.setImageResource(R.drawable.ltj_shipinquanping_bofang);
        if (playbackListener != null) {
            playbackListener.onLiveEnd();
        }
    }

    public void play() {
        // Starts the player, swaps the button image and notifies the listener through the same
        // callback as notifyPlaying.
        videoView.start();
        playButton.setImageResource(R.drawable.ltj_shipinquanping_zanting);
        if (playbackListener != null) {
            playbackListener.onLiveError();
        }
    }

    /**
     * Only notifies the listener; the player and the button image are left as they are.
     */
    public void notifyPaused() {
        if (playbackListener != null) {
            playbackListener.onLiveEnd();
        }
    }

    /**
     * Only notifies the listener, with the callback that play() uses; nothing else changes.
     */
    public void notifyPlaying() {
        if (playbackListener != null) {
            playbackListener.onLiveError();
        }
    }

    /**
     * Each call posts another delayed tick without removing a pending one, so two calls in a row
     * queue two ticks.
     */
    public void startProgressUpdates() {
        progressUpdating = true;
        handler.postDelayed(progressTicker, 1000);
    }

    /**
     * Clears the flag and removes any pending tick from the handler.
     */
    public void stopProgressUpdates() {
        progressUpdating = false;
        handler.removeCallbacks(progressTicker);
    }

    public void showView() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hideView() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * After stop(), a click reloads host.getUrl(), starts playback, shows a loading message and
     * returns without toggling. Otherwise the click toggles on isPlaying.
     */
    @Override
    public void onClick(View view) {
        if (view == playButton) {
            if (stopped) {
                videoView.setVideoPath(host.getUrl());
                videoView.start();
                host.showMessage(JcnApplication.getApp().getString(R.string.video_loading));
                playButton.setImageResource(R.drawable.ltj_shipinquanping_zanting);
                stopped = false;
                return;
            }

            if (videoView.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * Resets and disables the SeekBar; progressTicker enables it again on the first tick with a
     * positive duration.
     */
    public void stop() {
        stopped = true;
        progressBar.setProgress(0);
        progressBar.setEnabled(false);
        videoView.stopPlayback();
        playButton.setImageResource(R.drawable.ltj_shipinquanping_bofang);
        if (playbackListener != null) {
            playbackListener.onLiveEnd();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Polling pauses while the thumb is dragged, so ticks do not move it under the finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        stopProgressUpdates();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds because the max was set to the duration, so the value goes
        // straight to seekTo and the listener; polling then resumes.
        long progress = seekBar.getProgress();
        videoView.seekTo(progress);
        if (playbackListener != null) {
            playbackListener.onProgressChanged(progress);
        }
        startProgressUpdates();
    }

    /**
     * Converts milliseconds to mm:ss, or to hh:mm:ss once an hour is reached. For example, 3725000
     * ms gives 3725 s, s = 5, m = 62 % 60 = 2 and h = 1, so the result is 01:02:05; 65000 ms gives
     * 01:05.
     */
    private static String formatTime(long t) {
        t /= 1000;
        int s = (int) t % 60;
        int m = (int) (t / 60) % 60;
        int h = (int) t / 3600;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.US, "%02d:%02d", m, s);
        }
    }

    /**
     * May be null; every notification checks it before calling.
     */
    public void setPlaybackListener(LiveStateView playbackListener) {
        this.playbackListener = playbackListener;
    }
}
