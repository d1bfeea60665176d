/*
 * Warps the frame around tracked face points with a shader the model supplies. bindLocations looks
 * up one uniform per listed point, in list order. canDraw reads the current face points, which
 * drawFrame and getTextureId then use. With no face, the layer reports its input as its output, so
 * the next filter sees the frame unchanged.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import static android.opengl.GLES20.*;

import android.graphics.PointF;

import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.layer.GlLayer;
import cn.j.guang.ui.helper.cosplay.model.ShapeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reshapes the face with the model's own fragment shader, which gets the frame, the frame size
 * ("win_size") and each face point named by the model as "loc_N" (0..1, y up). With no face the
 * input passes through.
 */
public class ShapeChangeLayer extends GlLayer {

    private final FaceActionSource faceSource;
    private final List<Integer> pointIndexes;
    /**
     * Uniform locations, in the same order as pointIndexes; rebuilt on every bind.
     */
    private final List<Integer> pointLocations = new ArrayList<>();
    private int inputTextureLocation;
    private int winSizeLocation;
    private PointF[] facePoints;

    public ShapeChangeLayer(ShapeModel model, FaceActionSource faceSource, int width, int height) {
        super(width, height);
        this.faceSource = faceSource;
        // A model without points gives an empty list, so only the frame and size uniforms are set.
        this.pointIndexes = model.getPoints() != null ? model.getPoints() : new ArrayList<Integer>();
        loadModel(model);
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        inputTextureLocation = glGetUniformLocation(programId, "inputImageTexture");
        winSizeLocation = glGetUniformLocation(programId, "win_size");
        pointLocations.clear();
        for (Integer index : pointIndexes) {
            pointLocations.add(glGetUniformLocation(programId, "loc_" + index));
        }
    }

    @Override
    protected boolean canDraw() {
        // Read once per draw, so drawFrame and getTextureId see the same face.
        facePoints = faceSource != null ? faceSource.getFacePoints() : null;
        return facePoints != null;
    }

    @Override
    public int getTextureId() {
        return facePoints != null ? super.getTextureId() : inputTexture;
    }

    @Override
    protected void drawFrame() {
        // Face points are in full-frame pixels; a halved (split window) layer is half that size.
        float frameWidth = isHalved() ? width * 2 : width;
        float frameHeight = isHalved() ? height * 2 : height;
        glUniform2f(winSizeLocation, width, height);
        for (int i = 0; i < pointIndexes.size(); i++) {
            // Each index must be below the number of face points, or the array access throws.
            PointF point = facePoints[pointIndexes.get(i)];
            // Example: for a 360x640 halved layer of a 720x1280 frame, point (360, 320) gives
            // (0.5, 0.75). y is flipped for GL's bottom-up texture space.
            glUniform2f(pointLocations.get(i), point.x / frameWidth, 1 - point.y / frameHeight);
        }
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, inputTexture);
        glUniform1i(inputTextureLocation, 0);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
