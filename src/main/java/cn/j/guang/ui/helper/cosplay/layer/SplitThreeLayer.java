/*
 * Runs SplitFourLayer in SplitMode.three and also feeds the shader one face landmark.
 * bindLocations looks up the loc_46 uniform, and each drawFrame uploads face point 46, normalized
 * to the frame size, before the parent draws.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import android.graphics.PointF;
import android.opengl.GLES20;

import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.model.TTSplitModel;

import java.util.List;

public class SplitThreeLayer extends SplitFourLayer {

    private int pointUniformLocation;

    public SplitThreeLayer(int width, int height, TTSplitModel model, List<SplitGroup> group, FaceActionSource config) {
        super(width, height, model, group, config, SplitMode.three);
    }

    @Override
    public void bindLocations(int program) {
        super.bindLocations(program);
        pointUniformLocation = GLES20.glGetUniformLocation(program, "loc_46");
    }

    @Override
    protected void drawFrame() {
        // 特有
        if(getFaceDetector() != null) {
            PointF[] mFacePts = getFaceDetector().getFacePoints();
            if (mFacePts != null) {
                // Requires the face point array to hold at least 47 entries; without face points
                // the uniform keeps its last uploaded value.
                PointF pointF = mFacePts[46];
                float[] point = new float[2];
                // Pixel coordinates become 0..1 texture space, e.g. x = 360 on a 720-wide frame
                // gives 0.5.
                point[0] = pointF.x / width;
                point[1] = pointF.y / height;
                GLES20.glUniform2f(pointUniformLocation, point[0], point[1]);
            }
        }
        super.drawFrame();
    }


}
