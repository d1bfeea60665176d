/*
 * A MediaPlayer subclass that routes video output through a RenderThread: the player decodes into
 * the thread's SurfaceTexture, and the thread draws each frame onto the attached TextureView. If
 * the thread's SurfaceTexture is not available within 5 seconds, setTextureView falls back to
 * decoding straight into the view's own SurfaceTexture. The setDisplay and setSurface overrides
 * throw, so output can only be set through setTextureView. Playback calls print and swallow
 * exceptions, and position queries return 0 on error. release runs the native release on a
 * background executor and asks the render thread to tear down.
 */
package cn.jalrevik.guang.ui.view.mediaplayer.gl;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import cn.j.guang.JcnApplication;

/**
 * 使用 gl textureId 进行 surfaceTexture 渲染.
 */
public class TextureMediaPlayer extends MediaPlayer {
    private RenderThread renderThread;
    private Surface      surface;
    private TextureView  textureView;

    @Override
    @Deprecated
    public void setDisplay(SurfaceHolder sh) {
        throw new RuntimeException("此方法不可用");
    }

    @Override
    @Deprecated
    public void setSurface(Surface surface) {
        throw new RuntimeException("此方法不可用");
    }

    /**
     * A null view is ignored. Any other view is stored even when it cannot be used yet, so
     * updateRenderSize can use it later; attaching waits until the view has a SurfaceTexture and a
     * non-zero size.
     */
    public void setTextureView(TextureView texture) {
        if (texture == null) return;
        this.textureView = texture;
        if (texture.getSurfaceTexture() == null || texture.getWidth() == 0 || texture.getHeight() == 0) return;
        if (ensureRenderer()) {
            renderThread.requestSurface(texture);
        }
        else {
            super.setSurface(new Surface(texture.getSurfaceTexture()));
        }
    }

    public boolean isRendering() {
        return ensureRenderer();
    }

    /**
     * Creates the thread once and blocks the caller up to 5 s for its SurfaceTexture, then sets it
     * as the player's output surface. On timeout the thread is released and the field reset, so a
     * later call tries again; once created, later calls return true at once.
     */
    private boolean ensureRenderer() {
        if (renderThread == null) {
            renderThread = new RenderThread();
            SurfaceTexture sufTexture = waitForSurfaceTexture(renderThread);
            if (sufTexture != null) {
                surface = new Surface(sufTexture);
                super.setSurface(surface);
                surface.release();
                return true;
            }
            else {
                renderThread.release();
                renderThread = null;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Polls every 30 ms: a SurfaceTexture ready after about 90 ms returns after three sleeps, and
     * after 5000 ms it returns null. An interrupt is printed and polling goes on.
     */
    private SurfaceTexture waitForSurfaceTexture(RenderThread render) {
        long start = System.currentTimeMillis();
        SurfaceTexture st = null;
        while ((st = render.getSurfaceTexture()) == null) {
            try {
                if (System.currentTimeMillis() - start > 5000) return null;
                Thread.sleep(30);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return render.getSurfaceTexture();
    }

    @Override
    public void release() {
        try {
            // 在后台线程中释放播放器.
            JcnApplication.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                }
            });
            if (renderThread != null) renderThread.release();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releasePlayer() {
        super.release();
    }

    @Override
    public void pause() {
        try {
            super.pause();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            super.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int msec) {
        try {
            super.seekTo(msec);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until both the render thread and a view exist.
     */
    public void updateRenderSize() {
        if (renderThread != null && textureView != null) {
            renderThread.requestResize(textureView);
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            return super.getCurrentPosition();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        try {
            return super.getDuration();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        try {
            super.prepareAsync();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
