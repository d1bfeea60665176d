/*
 * Blends three textures in one pass into the filter's framebuffer: the upstream inputTexture, a
 * texture set by setFirstTexture, and a second texture uploaded from pixel data. The second
 * texture's alpha decides, per pixel, how much of the first texture replaces the input, and it is
 * sampled through a center crop fitted to the output size. Until both extra textures exist and the
 * latest pixel data was non-null, draw passes inputTexture through untouched. getTextureId returns
 * whichever texture draw chose last.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.opengl.GLES20;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 用于叠加面具
 */
public class MaskBlendFilter extends GlFilter {

    /**
     * -1 marks a texture that has not been supplied yet; draw checks both fields.
     */
    private int firstTexture = -1;
    private int secondTexture = -1;
    private FloatBuffer vertexBuffer;

    private float[] vertexCoords = new float[] {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f
    };

    private float[] textureCoords = new float[] {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private FloatBuffer textureBuffer;

    /**
     * Becomes false when updateSecondTexture receives null, which makes draw pass the input
     * through.
     */
    private boolean hasTexture = false;

    private int positionLocation;
    private int textureCoordLocation;
    private int textureCoordLocation2;
    private int textureLocation;
    private int texture2Location;
    private int texture3Location;

    private boolean secondReady = false;

    /**
     * Set by draw and returned by getTextureId, so it is -1 before the first draw.
     */
    private int outputTexture = -1;
    private boolean firstReady = false;
    //用于融合第一第二的参数
    public static String FRAGMENT_SHADER = "precision lowp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "   vec4 textureColor = texture2D(inputImageTexture, vec2(textureCoordinate.x,1.0-textureCoordinate.y));\n" +
            "   vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   vec4 textureColor3 = texture2D(inputImageTexture3, vec2(textureCoordinate.x,1.0-textureCoordinate.y));\n" +
            "   gl_FragColor = mix(textureColor3,textureColor,textureColor2.a);\n" +
            "}";

    public static String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    public MaskBlendFilter(int width, int height) {
        super(VERTEX_SHADER, FRAGMENT_SHADER, width, height);
    }

    /**
     * Crops the second texture's coordinates so content 0.75 × height wide fills the output
     * without stretching. For 1080×1920, 0.75×1920 = 1440 is not below 1080, so scaleX = (1 −
     * 1080/1440)/2 = 0.125 and x runs 0.125–0.875. For 1080×1080, 810 < 1080, so scaleY = (1 −
     * 1080/1440)/2 = 0.125 and y runs 0.125–0.875.
     */
    private float[] computeCropCoords() {
        float scaleX = 0, scaleY = 0;

        float MASK_SRC_SIZE = 0.75f;
        if ((MASK_SRC_SIZE * height) < width) {
            float mspectRatio = width / MASK_SRC_SIZE;
            scaleY = (1 - ((float) height / mspectRatio)) / 2;
        } else {
            scaleX = (1 - (width / (MASK_SRC_SIZE * height))) / 2.0f;
        }

        float xleft     = 0 + scaleX;
        float xright    = 1 - scaleX;
        float ytop      = 0 + scaleY;
        float ybottom   = 1 - scaleY;

        // Vertex order matches vertexCoords: top-left, bottom-left, top-right, bottom-right.
        return new float[] {
                xleft, ytop,
                xleft, ybottom,
                xright, ytop,
                xright, ybottom,
        };
    }

    @Override
    public void bindLocations(int programId) {
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        textureCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureCoordLocation2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
    }

    public void bindAttributes(int programId) {
        // The fixed quad buffers are built once and reused, whereas the crop buffer below is
        // rebuilt on every call from the current width and height.
        if (vertexBuffer == null) {
            vertexBuffer = createFloatBuffer(vertexCoords);
        }

        if (textureBuffer == null) {
            textureBuffer = createFloatBuffer(textureCoords);
        }

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        GLES20.glEnableVertexAttribArray(textureCoordLocation2);
        GLES20.glVertexAttribPointer(textureCoordLocation2, 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(computeCropCoords()));

        // Sampler units must match the glActiveTexture bindings in draw: 0 for the first texture,
        // 1 for the second, 2 for the input.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniform1i(texture2Location, 1);
        GLES20.glUniform1i(texture3Location, 2);
    }

    @Override
    public int getTextureId() {
        return outputTexture;
    }

    @Override
    public void draw() {
        // Defaults to this filter's own output texture. The fallback branch swaps in inputTexture
        // so later filters see the frame unchanged.
        outputTexture = super.getTextureId();
        if (firstTexture != -1 && secondTexture != -1 && hasTexture) {
            if (secondReady || firstReady) {
                bindFramebuffer();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glViewport(0, 0, width, height);
                GLES20.glUseProgram(programId);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstTexture);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTexture);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
                // Called after glUseProgram because glUniform1i applies to the program currently
                // in use.
                bindAttributes(programId);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                unbindFramebuffer();
                setVisible(true);
            } else {
                setVisible(false);
            }
        } else {
            outputTexture = inputTexture;
        }
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glDeleteTextures(1, new int[] {firstTexture}, 0);
        GLES20.glDeleteTextures(1, new int[] {secondTexture}, 0);
    }

    /**
     * 更新第二个 texture 的数据
     */
    public void updateSecondTexture(IntBuffer dataBuffer, int width, int height) {
        if (dataBuffer == null) {
            //如果第二个textture数据为null的时候，不进行渲染
            hasTexture = false;
            return;
        }

        secondReady = true;
        hasTexture = true;

        // The stored id (−1 the first time) is passed in and replaced with the id that comes back.
        secondTexture = FileUtils.loadTexture(dataBuffer, width, height, secondTexture);
    }

    /**
     * 记录叠加面具的的masktexture
     */
    public void setFirstTexture(int textureId) {
        // Only the id is kept here; release deletes it along with the second texture.
        firstReady = true;
        firstTexture = textureId;
    }
}
