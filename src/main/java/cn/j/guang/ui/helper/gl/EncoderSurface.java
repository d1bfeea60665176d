package cn.j.guang.ui.helper.gl;

import android.view.Surface;

import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.render.output.RenderContext;

import javax.microedition.khronos.egl.EGLSurface;

/**
 * A chain target that draws each frame into a video encoder's input surface, then tells the
 * listener that a frame went in.
 */
public class EncoderSurface implements RenderContext {

    public interface FrameListener {
        void onFrameRendered(long timeStamp);
    }

    private EglContextHolder contextHolder;
    private EGLSurface eglSurface;
    private final int width;
    private final int height;
    private boolean enabled = true;
    private FrameListener frameListener;

    public EncoderSurface(EglContextHolder contextHolder, Surface surface, int width, int height) {
        this.contextHolder = contextHolder;
        this.eglSurface = contextHolder.createWindowSurface(surface);
        this.width = width;
        this.height = height;
    }

    public void setSharedContext(EglContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public void makeCurrent() {
        contextHolder.makeCurrent(eglSurface);
    }

    @Override
    public void swapBuffers() {
        contextHolder.swapBuffers(eglSurface);
        contextHolder.restore();
        if (frameListener != null) {
            frameListener.onFrameRendered(System.nanoTime());
        }
    }

    @Override
    public void release() {
        contextHolder.destroySurface(eglSurface);
        contextHolder.release();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isRecordable() {
        return true;
    }

    @Override
    public boolean shouldDraw(int position, GlFilter glFilter) {
        return true;
    }
}
