/*
 * Freezes one still of the input and shows it inside a moving quadrilateral, composited with the
 * live input and a mount image. It overrides TimedLayer hooks: isStarted gates on the model's
 * start show time, ensureFreezeRenderer takes the still, isFreezeReady reports whether it exists,
 * and applyFrameUniforms feeds the shader. The quadrilateral's corners come from a flat list of
 * per-step points in the model, while the mount region corners are fixed by the model.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import cn.j.guang.ui.helper.cosplay.model.TTFreezeModel;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

public class OnePicFreezeLayer extends TimedLayer {

    private GlFilter freezeRenderer;

    /**
     * Corners are ordered top-left, top-right, bottom-right, bottom-left. Entry i takes floats 2i
     * and 2i+1 of its point array.
     */
    private int[] mtRoiLocations = new int[4];
    private int[] ptLocations = new int[4];
    private int inputTextureLocation;
    private int mountTextureLocation;
    private int freezeLocation;
    private int winSizeLocation;

    private int mountTexture;
    private float[] picLocs;


    public OnePicFreezeLayer(int width, int height, TTFreezeModel model, long time) {
        super(width, height, model, time);
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        // An empty path or a failed decode leaves -1.
        mountTexture = loadTexture(getModel().getResPath(), "mount_000.png");
        picLocs = getModel().getFlatPicLocs();
    }

    @Override
    protected boolean ensureFreezeRenderer() {
        if (freezeRenderer == null) {
            // Only the first call captures anything. The copy is drawn right away, so it keeps the
            // input of that frame.
            freezeRenderer = new BaseFilter(width, height);
            freezeRenderer.attach(getConfig());
            freezeRenderer.setInputTexture(inputTexture);
            freezeRenderer.draw();
        }
        return true;
    }

    @Override
    protected void applyFrameUniforms(TTFreezeModel model, long time) {
        // Before attach, or when the model gives no points, no uniforms are set.
        if (picLocs == null) {
            return;
        }
        float[] p = interpolatePicLocs(getElapsedTime());
        glUniform2f(winSizeLocation, width, height);
        float[] mtRoiLocs = model.getMountRoiLoc();
        for (int i = 0; i < ptLocations.length; i++) {
            // y is flipped into texture space, so a model y of 0.2 becomes 0.8.
            glUniform2f(ptLocations[i], p[2 * i], 1 - p[2 * i + 1]);
        }
        for (int i = 0; i < mtRoiLocations.length; i++) {
            glUniform2f(mtRoiLocations[i], mtRoiLocs[2 * i], 1 - mtRoiLocs[2 * i + 1]);
        }

        // Units 0, 1 and 2 hold the input, the mount image and the frozen still.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, inputTexture);
        glUniform1i(inputTextureLocation, 0);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, mountTexture);
        glUniform1i(mountTextureLocation, 1);
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, freezeRenderer.getTextureId());
        glUniform1i(freezeLocation, 2);
    }

    @Override
    protected boolean isFreezeReady() {
        return freezeRenderer != null;
    }

    @Override
    protected boolean isStarted(long current, long start) {
        TTFreezeModel model = getModel();
        // True once at least startShowTime has elapsed since start; false while no model is set.
        return model != null && (current - start) >= model.getStartShowTime();
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);

        inputTextureLocation = glGetUniformLocation(programId, "inputImageTexture");
        mountTextureLocation = glGetUniformLocation(programId, "mountTexture");
        freezeLocation = glGetUniformLocation(programId, "freeze1");
        winSizeLocation = glGetUniformLocation(programId, "win_size");

        mtRoiLocations[0] = glGetUniformLocation(programId, "mt_roi_tl");
        mtRoiLocations[1] = glGetUniformLocation(programId, "mt_roi_tr");
        mtRoiLocations[2] = glGetUniformLocation(programId, "mt_roi_br");
        mtRoiLocations[3] = glGetUniformLocation(programId, "mt_roi_bl");

        ptLocations[0] = glGetUniformLocation(programId, "pt_tl");
        ptLocations[1] = glGetUniformLocation(programId, "pt_tr");
        ptLocations[2] = glGetUniformLocation(programId, "pt_br");
        ptLocations[3] = glGetUniformLocation(programId, "pt_bl");
    }

    // Takes the four corner points (8 floats) for the current 50 ms step, clamped to the last set
    private float[] interpolatePicLocs(long delta) {
        // Each 50 ms step advances one set of eight floats, so delta 130 gives step 2 and offset
        // 16. The offset is clamped to n - 8 so the last set holds once time runs past the list:
        // with n = 24, delta 500 gives 80, which is clamped to 16. n must be at least 8.
        int n = getModel().getPicLocsSize();
        float[] points = new float[8];
        int offset = (int) (delta / 50 * 8);
        offset = offset > n - 8 ? n - 8 : offset;
        for (int i = 0; i < 8; i++) {
            points[i] = picLocs[offset + i];
        }
        return points;
    }

    @Override
    public void release() {
        super.release();
        if (freezeRenderer != null) {
            freezeRenderer.release();
        }
    }
}
