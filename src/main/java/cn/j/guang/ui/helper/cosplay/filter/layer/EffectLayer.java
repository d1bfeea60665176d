/*
 * Base for time-driven full-frame effects. The constructor loads the model's shaders and
 * bindLocations finds the common uniforms. drawFrame binds the frame to unit 0 and sets size,
 * cycle progress and, for TTEffectModel only, magnification. It then lets subclasses bind extra
 * textures before the single quad draw.
 */
package cn.j.guang.ui.helper.cosplay.filter.layer;

import static android.opengl.GLES20.*;

import cn.j.guang.ui.helper.cosplay.layer.GlLayer;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.model.TTEffectModel;

/**
 * A timed full-frame effect drawn with the model's own fragment shader. It gets the frame
 * ("inputImageTexture"), the frame size ("win_size"), the position in the current cycle
 * ("progress", 0..1) and the model's "magnification".
 */
public class EffectLayer extends GlLayer {

    protected final BaseModel model;
    /**
     * Time origin passed to the model's getDwTime to find the elapsed time.
     */
    protected final long startTime;
    private int inputTextureLocation;
    private int winSizeLocation;
    private int progressLocation;
    private int magnificationLocation;

    public EffectLayer(int width, int height, BaseModel model, long startTime) {
        super(width, height);
        this.model = model;
        this.startTime = startTime;
        loadModel(model);
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        inputTextureLocation = glGetUniformLocation(programId, "inputImageTexture");
        winSizeLocation = glGetUniformLocation(programId, "win_size");
        progressLocation = glGetUniformLocation(programId, "progress");
        magnificationLocation = glGetUniformLocation(programId, "magnification");
    }

    /**
     * With a 1000 ms cycle, 2500 ms after the model's start gives 0.5.
     */
    protected float getProgress() {
        // Models other than TTEffectModel use a cycle of 1, so their progress is always 0. A
        // TTEffectModel cycle must be above 0, because a zero cycle makes the modulo throw
        // ArithmeticException.
        int cycle = model instanceof TTEffectModel ? ((TTEffectModel) model).getCycle() : 1;
        // A negative elapsed time, before the start, counts as 0.
        long time = Math.max(0, model.getDwTime(startTime));
        return (time % cycle) / (float) cycle;
    }

    @Override
    protected void drawFrame() {
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, inputTexture);
        glUniform1i(inputTextureLocation, 0);
        glUniform2f(winSizeLocation, width, height);
        glUniform1f(progressLocation, getProgress());
        // Other models leave magnification unset.
        if (model instanceof TTEffectModel) {
            glUniform1f(magnificationLocation, ((TTEffectModel) model).getMagnification());
        }
        // Called after the frame is bound, so subclasses use units 1 and up without disturbing
        // unit 0.
        bindEffectTextures();
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Binds any textures of the effect besides the frame, on units 1 and up.
     */
    protected void bindEffectTextures() {
    }
}
