package cn.j.guang.ui.helper.render.output;

import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

/**
 * A surface that a FilterChain draws its finished frame into: a window or pbuffer (RenderTarget),
 * the GL view's own framebuffer (InputTextureTarget) or an encoder's input (EncoderSurface).
 */
public interface RenderContext {

    void makeCurrent();

    void swapBuffers();

    void release();

    int getWidth();

    int getHeight();

    /**
     * A chain draws into enabled targets; a recordable one is drawn into in any case.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isRecordable();

    /**
     * Whether the overlay filter at this position of the chain is drawn into this target.
     */
    boolean shouldDraw(int position, GlFilter glFilter);
}
