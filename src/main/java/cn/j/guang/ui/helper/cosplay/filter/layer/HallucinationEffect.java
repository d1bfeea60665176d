/*
 * Feeds each output back into the next frame. attach makes a same-size pass-through filter, and
 * draw copies this layer's result into it after drawing. bindEffectTextures hands that copy to the
 * shader on unit 1, so each frame mixes in the one before.
 */
package cn.j.guang.ui.helper.cosplay.filter.layer;

import static android.opengl.GLES20.*;

import android.os.SystemClock;

import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;

/**
 * The "hallucination" effect: the model's shader mixes the frame with this layer's previous
 * output ("lastFrameTexture", unit 1), which leaves trails behind moving things.
 */
public class HallucinationEffect extends EffectLayer {

    /**
     * A separate copy is needed because a draw cannot read the texture it is writing into.
     */
    private BaseFilter lastFrame;
    private int lastFrameLocation;

    public HallucinationEffect(int width, int height, BaseModel model) {
        // Its cycle starts when the effect is created.
        super(width, height, model, SystemClock.elapsedRealtime());
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        lastFrame = new BaseFilter(width, height);
        lastFrame.attach(getConfig());
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        lastFrameLocation = glGetUniformLocation(programId, "lastFrameTexture");
    }

    @Override
    protected void bindEffectTextures() {
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, lastFrame.getTextureId());
        glUniform1i(lastFrameLocation, 1);
    }

    @Override
    public void draw() {
        super.draw();
        // Kept for the next frame once this one is done.
        lastFrame.setInputTexture(getTextureId());
        lastFrame.draw();
    }

    @Override
    public void release() {
        super.release();
        // Null when attach never ran.
        if (lastFrame != null) {
            lastFrame.release();
        }
    }
}
