/*
 * Runs a skin-smoothing shader read from a raw resource and feeds it two uniforms: a one-texel
 * step and a four-float params vector derived from the smooth, whiten and rosy levels. The levels
 * are kept in fields and re-uploaded each time bindAttributes runs. As a result, setWhitenLevel
 * only takes effect at that point, while setBeautyLevels uploads at once.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.opengl.GLES20;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ResourceUtils;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;

import java.nio.FloatBuffer;

/**
 * Beauty Filter, to make user look great.
 */
public class BeautyFilter extends BaseFilter {

    //磨皮指数; 美白参数; 红润参数
    private float smoothLevel = 80, whitenLevel = 100, ruddyLevel = 0;
    private int singleStepOffsetLocation;
    private int paramsLocation;

    public BeautyFilter(int width, int height) {
        super(BaseFilter.DEFAULT_VERTEX_SHADER, BaseFilter.DEFAULT_FRAGMENT_SHADER, width, height);
        // Replaces the default fragment shader with the raw beauty shader; the uniform names
        // looked up in bindLocations must exist in it.
        setFragmentShader(ResourceUtils.readRawText(JcnApplication.getAppContext(), R.raw.fragment_beauty));
    }

    public void setWhitenLevel(float whitenLevel) {
        this.whitenLevel = whitenLevel;
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        singleStepOffsetLocation = GLES20.glGetUniformLocation(programId, "singleStepOffset");
        paramsLocation = GLES20.glGetUniformLocation(programId, "params");
    }

    @Override
    public void bindAttributes(int programId) {
        super.bindAttributes(programId);
        // One texel in texture space, e.g. 1/720 ≈ 0.00139 for a 720-pixel-wide target.
        GLES20.glUniform2f(singleStepOffsetLocation, 1.0f / width, 1.0f / height);
        setBeautyLevels(smoothLevel, whitenLevel, ruddyLevel);
    }

    //选美参数设定；磨皮指数；美白参数；红润参数
    public void setBeautyLevels(float smooth, float white, float rosy) {
        applyBeautyParams(smooth, white, rosy, -1);
    }

    public void applyBeautyParams(float smooth, float white, float rosy, float reduceR) {
        this.smoothLevel = smooth;
        this.whitenLevel = white;
        this.ruddyLevel = rosy;

        float smoothDegree;
        float brightDegree;
        float ruddyDegree;
        float reducRed;

        // -1 selects the 0–100 slider mapping; any other reduceR treats all four values as plain
        // percentages. The fields are stored before rosy is rescaled, so re-running with them
        // yields the same uniform. Examples: smooth 80 gives (200−160)/100 = 0.4; white 100 gives
        // 0.62 and white 0 gives 1.0; rosy 0 becomes 15, so ruddyDegree is 0.15 and reducRed is
        // (5.25+15)/100 = 0.2025.
        if (reduceR == -1) {
            smoothDegree = (200 - smooth / 100.0f * 200) / 100.0f;

            //美白参数解析放大有效范围为0.62 ~ 1.0
            brightDegree = (100 - white / 100.0f * 38) / 100.0f;

            rosy = rosy / 100.0f * 35 + 15;
            ruddyDegree = rosy / 100.0f;

            // derived from the scaled rosy value, not from reduceR
            reducRed = (rosy / 100.0f * 35 + 15) / 100.0f;
        } else {
            smoothDegree = smooth / 100.0f;

            brightDegree = white / 100f;

            ruddyDegree = rosy / 100f;

            reducRed = reduceR / 100f;
        }

        float[] params = {smoothDegree, brightDegree, ruddyDegree, reducRed};
        GLES20.glUniform4fv(paramsLocation, 1, FloatBuffer.wrap(params));
    }
}
