/*
 * Runs a list of filters in sequence on the input texture, but only while the face source reports
 * landmarks. It then draws the last resulting texture over the current render target with
 * premultiplied-alpha blending, followed by a full-frame watermark. Each filter's output texture
 * becomes the next one's input, so list order is render order. The filters passed in are owned
 * here, and release frees each of them along with the watermark. init must run before draw or
 * release, because init creates the watermark.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.opengl.GLES20;

import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;

import java.util.ArrayList;

public class BlendChainFilter extends BaseFilter {

    /**
     * Pass-through shaders: the quad keeps its positions and samples the chain's final texture
     * unchanged.
     */
    protected static String vertexShader = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    protected static String fragmentShader = "" +
            "precision lowp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            " }";

    private WatermarkFilter watermarkFilter;
    private FaceActionSource source;
    private ArrayList<GlFilter> filters;

    public BlendChainFilter(ArrayList<GlFilter> filters, FaceActionSource source, int width, int height) {
        super(vertexShader, fragmentShader, width, height);
        this.filters = filters;
        this.source = source;
    }

    @Override
    public void init(GlThread thread, RenderContext context, boolean isOutputFilter) {
        super.init(thread, context, isOutputFilter);
        watermarkFilter = new WatermarkFilter(width, height);
        watermarkFilter.init(null, null, false);
    }

    @Override
    public void draw() {
        // Starts from this filter's own input. With no face points the loop is skipped and that
        // input is drawn unchanged.
        int texture = inputTexture;
        if (source.getFacePoints() != null) {
            for (int i = 0; i < filters.size(); i++) {
                GlFilter filter = filters.get(i);
                filter.setInputTexture(texture);
                // Visibility is copied to each child on every frame rather than set on them
                // separately.
                filter.setVisible(isVisible());
                filter.draw();
                texture = filter.getTextureId();
            }
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA treats source colour as already multiplied by alpha.
        // Blending stays on through the watermark draw and is switched off only at the end.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // 画图
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        onPreDraw(programId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        watermarkFilter.draw();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        super.release();
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).release();
        }
        watermarkFilter.release();
    }
}
