/*
 * Lays two model images over the frame. attach loads them from the model's folder, and
 * bindEffectTextures puts the line image on unit 1 and the grain on unit 2 after the base class
 * binds the frame to unit 0. release deletes both textures after the base resources.
 */
package cn.j.guang.ui.helper.cosplay.filter.layer;

import static android.opengl.GLES20.*;

import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.model.TTEffectModel;

/**
 * The "oldfilm" effect: the model's scratch lines and grain images ("lineTexture" on unit 1,
 * "noiseTexture" on unit 2) laid over the frame by its shader.
 */
public class OldFilmEffect extends EffectLayer {

    /**
     * Both stay -1 until attach.
     */
    private int lineTexture = -1;
    private int noiseTexture = -1;
    private int lineLocation;
    private int noiseLocation;

    public OldFilmEffect(int width, int height, BaseModel model, long startTime) {
        super(width, height, model, startTime);
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        // Both files are read from the model's own folder; unlike FilterLayer, there is no asset
        // fallback.
        lineTexture = loadTexture(model.getResPath(), TTEffectModel.OLD_FILM_PNG_1);
        noiseTexture = loadTexture(model.getResPath(), TTEffectModel.OLD_FILM_PNG_2);
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        lineLocation = glGetUniformLocation(programId, "lineTexture");
        noiseLocation = glGetUniformLocation(programId, "noiseTexture");
    }

    @Override
    protected void bindEffectTextures() {
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, lineTexture);
        glUniform1i(lineLocation, 1);
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, noiseTexture);
        glUniform1i(noiseLocation, 2);
    }

    @Override
    public void release() {
        super.release();
        glDeleteTextures(2, new int[]{lineTexture, noiseTexture}, 0);
    }
}
