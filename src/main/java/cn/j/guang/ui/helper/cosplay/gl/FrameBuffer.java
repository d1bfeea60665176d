package cn.j.guang.ui.helper.cosplay.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Blends a second texture (unit 1, "inputImageTexture2") over the input (unit 0) into this
 * filter's framebuffer. The default shader lays the second texture, premultiplied, over the input.
 */
public class FrameBuffer extends BaseFilter {

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 over = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    gl_FragColor = over + base * (1.0 - over.a);\n"
            + "}";

    private int maskTexture = -1;
    private FloatBuffer texCoord2Buffer;
    private int texCoord2Location;
    private int maskTextureLocation;

    public FrameBuffer(int width, int height) {
        this(VERTEX_SHADER, FRAGMENT_SHADER, width, height);
    }

    public FrameBuffer(String vertexShader, String fragmentShader, int width, int height) {
        super(vertexShader, fragmentShader, width, height);
    }

    public void setMaskTexture(int texture) {
        maskTexture = texture;
    }

    public FloatBuffer buildTexCoord2Buffer() {
        if (texCoord2Buffer == null) {
            texCoord2Buffer = createFloatBuffer(new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f});
        }
        texCoord2Buffer.position(0);
        return texCoord2Buffer;
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        texCoord2Location = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        maskTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
    }

    @Override
    public void bindAttributes(int programId) {
        super.bindAttributes(programId);
        GLES20.glEnableVertexAttribArray(texCoord2Location);
        GLES20.glVertexAttribPointer(texCoord2Location, 2, GLES20.GL_FLOAT, false, 0, buildTexCoord2Buffer());
        GLES20.glUniform1i(maskTextureLocation, 1);
    }

    @Override
    public void draw() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
        super.draw();
        GLES20.glDisableVertexAttribArray(texCoord2Location);
    }
}
