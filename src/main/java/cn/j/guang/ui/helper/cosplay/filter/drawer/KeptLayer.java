/*
 * Turns each camera frame into a finished image on screen. drawFrame lets the renderer process the
 * frame, latches the newest camera image and its transform, and advances the effect engine when it
 * is ready. It then runs the filter chain and copies the chain's output through a pass-through
 * filter sized to the view, created on first use. Any collaborator left unset simply skips its
 * step.
 */
package cn.j.guang.ui.helper.cosplay.filter.drawer;

import android.graphics.SurfaceTexture;

import cn.j.guang.ui.helper.cosplay.filter.ExternalTextureFilter;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.jalrevik.guang.ui.helper.cosplay.CameraCosplayRenderer;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayEngine;

/**
 * The camera input of the GL view pipeline and the one that drives it: each frame it tracks the
 * face, latches the camera image, steps the effect script, runs the chain (in which it draws the
 * camera image first) and draws the chain's result onto the view.
 */
public class KeptLayer extends ExternalTextureFilter {

    private CameraCosplayRenderer renderer;
    private FilterChain filterChain;
    private CosplayEngine effectEngine;
    private BaseFilter screen;
    /**
     * Start at the filter size; the screen filter takes these values when it is first made.
     */
    private int viewWidth;
    private int viewHeight;

    public KeptLayer(int width, int height, int sourceWidth, int sourceHeight) {
        super(width, height, sourceWidth, sourceHeight);
        viewWidth = width;
        viewHeight = height;
    }

    public void setRenderer(CameraCosplayRenderer renderer) {
        this.renderer = renderer;
    }

    public void setFilterChain(FilterChain filterChain) {
        this.filterChain = filterChain;
    }

    public void setEffectEngine(CosplayEngine effectEngine) {
        this.effectEngine = effectEngine;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Before the first frame there is no screen yet; the stored size is used when it is made.
        if (screen != null) {
            screen.setWidth(width);
            screen.setHeight(height);
        }
    }

    /**
     * Runs on the GL thread, once per requested render.
     */
    public void drawFrame(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            return;
        }
        if (renderer != null) {
            renderer.processFrame();
        }
        try {
            // A failure here is only logged, and the frame goes on with whatever the camera
            // texture last held.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (effectEngine != null && effectEngine.isReady()) {
            effectEngine.updateFrame();
        }
        // Without a chain, the camera image is still latched each frame but nothing is drawn.
        if (filterChain == null) {
            return;
        }
        filterChain.draw();
        if (screen == null) {
            screen = new BaseFilter(viewWidth, viewHeight);
            screen.init(null, null, false);
        }
        // For a FilterChain this is its last framebuffer texture.
        screen.setInputTexture(filterChain.getTextureId());
        screen.draw();
    }

    @Override
    public void release() {
        super.release();
        if (screen != null) {
            screen.release();
            screen = null;
        }
    }
}
