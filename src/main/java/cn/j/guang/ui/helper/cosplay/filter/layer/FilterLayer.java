/*
 * Applies a lookup-table colour filter. Either constructor loads the shaders: from the model, or
 * from the asset folder with "glsl" as the second argument. attach then loads the colour map from
 * the same source. drawFrame binds the frame and the map to units 0 and 1 before one quad draw.
 */
package cn.j.guang.ui.helper.cosplay.filter.layer;

import static android.opengl.GLES20.*;

import cn.j.guang.JcnApplication;
import cn.j.guang.ui.helper.cosplay.layer.GlLayer;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;

/**
 * A colour filter: its shader looks each pixel of the frame up in the filter's colour map
 * ("map.png", bound as "inputImageTexture2" on unit 1). The shader and map come from the model's
 * folder, or from an assets folder such as "ttfilter/12".
 */
public class FilterLayer extends GlLayer {

    /**
     * Exactly one of model and assetPath is set, depending on the constructor used.
     */
    private BaseModel model;
    private String assetPath;
    /**
     * -1 until attach loads the map.
     */
    private int mapTexture = -1;
    private int inputTextureLocation;
    private int mapTextureLocation;

    public FilterLayer(int width, int height, BaseModel model) {
        super(width, height);
        this.model = model;
        loadModel(model);
    }

    public FilterLayer(int width, int height, String assetPath) {
        super(width, height);
        this.assetPath = assetPath;
        loadShaders(assetPath, "glsl");
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        // A model's own folder takes priority; the asset folder is used only when there is no
        // model.
        mapTexture = model != null ? loadTexture(model.getResPath(), StickerModel.FILTER_PNG)
                : loadAssetTexture(JcnApplication.getAppContext(), assetPath, StickerModel.FILTER_PNG);
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        inputTextureLocation = glGetUniformLocation(programId, "inputImageTexture");
        mapTextureLocation = glGetUniformLocation(programId, "inputImageTexture2");
    }

    @Override
    protected void drawFrame() {
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, inputTexture);
        glUniform1i(inputTextureLocation, 0);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, mapTexture);
        glUniform1i(mapTextureLocation, 1);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void release() {
        super.release();
        // The map belongs to this layer and is freed with it.
        glDeleteTextures(1, new int[]{mapTexture}, 0);
    }
}
