/*
 * Draws frames delivered through an external OES texture into this filter's framebuffer. init
 * creates that texture and the SurfaceTexture around it, so it must run on the GL thread before
 * getSurfaceTexture or draw is used. Each draw copies the SurfaceTexture's current transform into
 * the shader, renders a full-screen quad, and then reports the filter's output texture id to the
 * FrameCallback. release frees the SurfaceTexture before deleting the GL texture it wraps.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import cn.j.guang.ui.helper.video.FrameCallback;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;

/**
 * 绘制onPreviewFrame的数据
 */
public class SurfaceTextureFilter extends GlFilter {

    private int positionLocation;
    private int textureCoordLocation;
    private int textureLocation;

    /**
     * Full-screen quad in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     */
    private float[] vertexCoords = new float[] {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f
    };
    private SurfaceTexture surfaceTexture;
    private int transformLocation;
    /**
     * Refilled from surfaceTexture on every draw and uploaded as the textureTransform uniform.
     */
    private float[] transformMatrix = new float[16];

    private int[] surfaceTextureId = new int[1];
    //回调方法
    private FrameCallback callback;

    public SurfaceTextureFilter(int width, int height, FrameCallback callback) {
        super(VERTEX_SHADER, FRAGMENT_SHADER, width, height);
        this.callback = callback;
    }

    @Override
    public void init(GlThread filterThread, RenderContext renderContext, boolean fullFrameRect) {
        super.init(filterThread, renderContext, fullFrameRect);
        // The texture is bound as GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D because the
        // fragment shader samples it through samplerExternalOES.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, surfaceTextureId, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureId[0]);

        surfaceTexture = new SurfaceTexture(surfaceTextureId[0]);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Texture y runs opposite to MaskBlendFilter's quad, with 1 at the top vertices; the vertex
     * shader then applies the transform matrix on top of these coordinates.
     */
    private float[] getTextureCoords() {
        return new float[] {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
        };
    }

    @Override
    public void bindLocations(int programId) {
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        textureCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        transformLocation = GLES20.glGetUniformLocation(programId, "textureTransform");
    }

    public void bindAttributes(int programId) {
        GLES20.glEnableVertexAttribArray(positionLocation);
        // New vertex and texture-coordinate buffers are created on every call.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(vertexCoords));
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(getTextureCoords()));
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transformMatrix, 0);
    }

    @Override
    public void draw() {
        // Reads the matrix for the frame currently held by surfaceTexture; bindAttributes uploads
        // it through textureTransform.
        surfaceTexture.getTransformMatrix(transformMatrix);
        bindFramebuffer();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);

        GLES20.glViewport(0, 0, width, height);

        GLES20.glUseProgram(programId);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureId[0]);
        bindAttributes(programId);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        unbindFramebuffer();

        // Reports textureId, the framebuffer texture just drawn into, only after the framebuffer
        // is unbound; a null callback skips this.
        if (callback != null) {
            callback.onProgress(textureId);
        }

    }

    @Override
    public void release() {
        super.release();
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        // The SurfaceTexture is released before the GL texture it wraps is deleted.
        surfaceTexture.release();
        GLES20.glDeleteTextures(1, surfaceTextureId, 0);
    }

    public static String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}";

    /**
     * The extension directive must precede the other statements for samplerExternalOES to compile.
     */
    public static String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "   vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "   gl_FragColor = textureColor;\n"
            + "}\n";

}
