/*
 * Splits the screen into windows, each showing the input through its own SplitGroup effect chain.
 * canDraw runs before this layer's framebuffer is bound. In it, each window scales the input to
 * half size, runs it through its group and records the result. drawFrame then binds those results
 * to the samplers splitWindow1, splitWindow2 and so on, and the model's fragment shader composes
 * them into one frame. The SplitMode sets how many result slots and sampler uniforms exist.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ResourceUtils;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.model.TTSplitModel;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;

import java.util.ArrayList;
import java.util.List;

public class SplitFourLayer extends GlLayer {

    private FaceActionSource faceDetector;
    private SplitMode windowMode;
    /**
     * Nine units cover the largest mode; window j uses unit j.
     */
    private int[] textureUnits = {GL_TEXTURE0, GL_TEXTURE0 + 1, GL_TEXTURE0 + 2, GL_TEXTURE0 + 3, GL_TEXTURE0 + 4, GL_TEXTURE0 + 5, GL_TEXTURE0 + 6, GL_TEXTURE0 + 7, GL_TEXTURE0 + 8,};
    private TTSplitModel model;

    /**
     * One result texture per window, sized by the mode's count, or 4 when no mode is given.
     */
    private int[] outputTextures;
    private List<SplitGroup> subLayers = new ArrayList<>();
    private List<Integer> splitWindowLocations = new ArrayList<>();
    /**
     * Created on the first canDraw, one for each sub layer present at that time.
     */
    private List<BaseFilter> windowRenderers;

    public SplitFourLayer(int width, int height, TTSplitModel splitModel, List<SplitGroup> layers, FaceActionSource detector, SplitMode mode) {
        super(width, height);
        faceDetector = detector;
        subLayers = layers;
        windowMode = mode;
        model = splitModel;
        outputTextures = new int[mode != null ? mode.getCount() : 4];
        loadSplitShaders(splitModel);
    }

    public FaceActionSource getFaceDetector() {
        return faceDetector;
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        // Sub layers are updated once here, after this layer's own attach.
        updateSubLayers();
    }

    private void loadSplitShaders(TTSplitModel model) {
        String vertexSource = ResourceUtils.readRawResource(JcnApplication.getAppContext(), R.raw.vertex_common);
        String fragmentSource = ResourceUtils.readFileFromDir(model.getResPath(), model.getGLSLName());

        setVertexShader(vertexSource);
        setFragmentShader(fragmentSource);
    }

    public void updateSubLayers() {
        if (subLayers != null) {
            for (int i = 0; i < subLayers.size(); i++) {
                subLayers.get(i).updateLayers();
            }
        }
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        if (windowMode != null) {
            for (int i = 0; i < windowMode.getCount(); i++) {
                // Names are 1-based: window 0 maps to splitWindow1. With no mode, no locations are
                // added and drawFrame binds nothing.
                splitWindowLocations.add(glGetUniformLocation(programId, "splitWindow" + (i + 1)));
            }
        }
    }

    private void ensureWindowRenderers() {
        if (windowRenderers == null) {
            windowRenderers = new ArrayList<>(subLayers.size());
            for (int i = 0; i < subLayers.size(); i++) {
                // Sizes use integer halving, so a 720x1280 layer gives 360x640 windows.
                BaseFilter renderer = new BaseFilter(width / 2, height / 2);
                renderer.attach(getConfig());
                windowRenderers.add(renderer);
            }
        }
    }

    @Override
    protected boolean canDraw() {
        // Runs on every frame but builds the renderers only once.
        ensureWindowRenderers();

        // If any list is missing, no window is rendered and drawFrame binds whatever
        // outputTextures already holds, which is 0 before the first render.
        if (subLayers == null || outputTextures == null || windowRenderers == null) {
            return true;
        }

        // Each window renders the input at half size, then runs it through its sub layer
        for (int i = 0; i < subLayers.size() && i < outputTextures.length && i < windowRenderers.size(); i++) {
            // Renderer i and group i serve window i. The loop stops at the shortest of the three
            // lists, so extra sub layers get no window.
            BaseFilter renderer = windowRenderers.get(i);
            renderer.setInputTexture(inputTexture);
            renderer.draw();

            SplitGroup layer = subLayers.get(i);
            layer.setInputTexture(renderer.getTextureId());
            layer.draw();

            int t = layer.getTextureId();
            // A negative id means the group produced nothing, so the window shows the unscaled
            // input instead.
            if (t < 0) {
                t = inputTexture;
            }
            outputTextures[i] = t;
        }
        return true;
    }

    @Override
    protected void drawFrame() {
        if (outputTextures != null && textureUnits != null && splitWindowLocations != null) {
            // Bounded by all three lengths, so only windows with both a result slot and a found
            // uniform location are bound.
            for (int j = 0; j < outputTextures.length && j < textureUnits.length && j < splitWindowLocations.size(); j++) {
                glActiveTexture(textureUnits[j]);
                glBindTexture(GL_TEXTURE_2D, outputTextures[j]);
                glUniform1i(splitWindowLocations.get(j), j);
            }
        }
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void release() {
        super.release();

        // Sub layers and window renderers are released before the recorded result textures are
        // deleted.
        if (subLayers != null) {
            for (int i = 0; i < subLayers.size(); i++) {
                subLayers.get(i).release();
            }
        }
        if (windowRenderers != null) {
            for (int i = 0; i < windowRenderers.size(); i++) {
                windowRenderers.get(i).release();
            }
        }

        if (outputTextures != null) {
            for (int i = 0; i < outputTextures.length; i++) {
                glDeleteTextures(1, new int[]{outputTextures[i]}, 0);
            }
        }
        Logger.logVerbose(CosplayPlayer.LOG_TAG, CosplayPlayer.describeLayer(model, "destory", this));
    }

    public enum SplitMode {
        /**
         * Window counts are 3, 4 and 9; getCount's default branch is not reached by these three
         * constants.
         */
        three, four, nine;

        public int getCount() {
            switch (this) {
                case three:
                    return 3;
                case four:
                    return 4;
                case nine:
                    return 9;
                default:
                    return 4;
            }
        }
    }
}
