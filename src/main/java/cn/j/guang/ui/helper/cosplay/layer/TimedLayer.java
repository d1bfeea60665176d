package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import android.os.SystemClock;

import cn.j.guang.ui.helper.cosplay.model.TTFreezeModel;

/**
 * A freeze effect that shows from the model's show time on. Until it has started and its frozen
 * frame is ready it passes the input through; after that each frame the subclass sets the
 * shader's uniforms for the time since the show began.
 */
public abstract class TimedLayer extends GlLayer {

    private final TTFreezeModel model;
    private final long startTime;
    private boolean showing;

    public TimedLayer(int width, int height, TTFreezeModel model, long startTime) {
        super(width, height);
        this.model = model;
        this.startTime = startTime;
        loadModel(model);
    }

    public TTFreezeModel getModel() {
        return model;
    }

    /**
     * Milliseconds since the show began; startTime comes from SystemClock.elapsedRealtime().
     */
    protected long getElapsedTime() {
        return model.getDwTime(startTime);
    }

    protected abstract boolean isStarted(long current, long start);

    /**
     * Makes the frozen frame if there is none yet; false when it cannot.
     */
    protected abstract boolean ensureFreezeRenderer();

    protected abstract boolean isFreezeReady();

    protected abstract void applyFrameUniforms(TTFreezeModel model, long time);

    @Override
    protected boolean canDraw() {
        showing = isStarted(SystemClock.elapsedRealtime(), startTime) && ensureFreezeRenderer() && isFreezeReady();
        return showing;
    }

    @Override
    public int getTextureId() {
        return showing ? super.getTextureId() : inputTexture;
    }

    @Override
    protected void drawFrame() {
        applyFrameUniforms(model, getElapsedTime());
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
