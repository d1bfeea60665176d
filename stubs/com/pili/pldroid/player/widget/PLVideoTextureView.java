// Stand-in for the Pili (Qiniu) PLDroid player: a view that plays a video path into its TextureView through PLMediaPlayer.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoTextureView extends FrameLayout {
    private final TextureView textureView;
    private final PLMediaPlayer player = new PLMediaPlayer();
    private AVOptions options = new AVOptions();
    private Surface surface;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                surface = new Surface(st);
                player.setSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                player.setSurface(null);
                if (surface != null) surface.release();
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    /** How the video fits the view (accepted; the texture fills the view). */
    public void setDisplayAspectRatio(int ratio) {
    }

    /** Turns the picture clockwise by the given degrees. */
    public void setDisplayOrientation(int degrees) {
        textureView.setRotation(degrees);
    }

    public void setVideoPath(String path) {
        player.setDataSource(path, options.getInteger("start-on-prepared", 1) == 1);
    }

    public void start() { player.start(); }

    public void pause() { player.pause(); }

    public void stopPlayback() { player.stop(); }

    public boolean isPlaying() { return player.isPlaying(); }

    public long getCurrentPosition() { return player.getCurrentPosition(); }

    public long getDuration() { return player.getDuration(); }

    public void seekTo(long ms) { player.seekTo(ms); }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener l) { player.setOnPreparedListener(l); }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener l) { player.setOnCompletionListener(l); }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener l) { player.setOnErrorListener(l); }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener l) { player.setOnInfoListener(l); }

    public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener l) { player.setOnBufferingUpdateListener(l); }

    public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener l) { player.setOnSeekCompleteListener(l); }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener l) { player.setOnVideoSizeChangedListener(l); }
}
