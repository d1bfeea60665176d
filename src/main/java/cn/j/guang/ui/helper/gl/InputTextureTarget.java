package cn.j.guang.ui.helper.gl;

import android.opengl.GLES20;

import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.render.output.RenderContext;

/**
 * The GL view's own framebuffer as a chain target. The view's context is already current and the
 * view swaps after drawing, so this only binds framebuffer 0. When it is disabled the chain leaves
 * it alone and the camera input layer draws the view.
 */
public class InputTextureTarget implements RenderContext {

    private final int width;
    private final int height;
    private boolean enabled;

    public InputTextureTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void makeCurrent() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void swapBuffers() {
    }

    @Override
    public void release() {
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
        return false;
    }

    @Override
    public boolean shouldDraw(int position, GlFilter glFilter) {
        return true;
    }
}
