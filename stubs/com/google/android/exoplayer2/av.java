// Stand-in for ExoPlayer 2: a player over android.media.MediaPlayer (prepare a source, volume, looping, start); a source it can't open just doesn't play.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

public class av {
    private static final String TAG = "ExoStandIn";

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean playWhenReady;

    private av() {
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) mp.start();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "playback error " + what + "/" + extra);
            return true;
        });
    }

    public static class a_2 {
        public a_2(Context context) {
        }

        /** Builds the player. */
        public av a() {
            return new av();
        }
    }

    /** Prepares the source. */
    public void a(aa source) {
        prepared = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(source.url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "can't open " + source.url, e);
        }
    }

    /** Sets the volume, 0 to 1. */
    public void a(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /** Plays the source over and over. */
    public void w() {
        mediaPlayer.setLooping(true);
    }

    /** Starts playing as soon as the source is ready. */
    public void A_() {
        playWhenReady = true;
        if (prepared && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    /** Where the video is drawn. */
    public void setVideoSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void release() {
        mediaPlayer.release();
    }
}
