/*
 * Draws one input texture over a full-frame quad with a small GLES20 program. draw binds the
 * framebuffer, clears it, sets the viewport to the filter size and binds the input to unit 0.
 * onPreDraw then feeds the quad's buffers and the sampler, four vertices are drawn as a triangle
 * strip, and the framebuffer is unbound. getTextureId goes through getOutputTexture, so a subclass
 * that hands on another texture changes both.
 */
package cn.j.guang.ui.helper.cosplay.gl;

import android.opengl.GLES20;

import cn.jalrevik.guang.ui.helper.cosplay.BaseCosplayRenderer;

import java.nio.FloatBuffer;

/**
 * A GLES20 program over one full-frame quad that draws its input texture into its own framebuffer
 * (or, when made without one, into the framebuffer currently bound). Subclasses change the
 * shaders, the quad's buffers and the uniforms set before the draw.
 */
public class BaseFilter extends GlFilter {

    /**
     * Passes position and texture coordinate straight through; replacement vertex shaders must
     * keep these attribute names for bindLocations to find them.
     */
    public static final String DEFAULT_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    /**
     * Copies the input pixel unchanged.
     */
    public static final String DEFAULT_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Triangle-strip order in clip space: top-left, bottom-left, top-right, bottom-right.
     */
    private static final float[] VERTICES = {-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};
    /**
     * t runs bottom up (top-left gets t = 1), matching textures rendered by other filters; bitmap
     * inputs need t flipped, as FaceWarpFilter does.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int positionLocation;
    private int texCoordLocation;
    private int inputTextureLocation;

    public BaseFilter(int width, int height) {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER, width, height);
    }

    public BaseFilter(String vertexShader, String fragmentShader, int width, int height) {
        super(vertexShader, fragmentShader, width, height);
    }

    /**
     * Goes through init, so subclasses that load textures there are set up on this path too.
     */
    @Override
    public void attach(Object config) {
        if (config != null) {
            // Anything other than a BaseCosplayRenderer fails the cast; null keeps the current
            // config.
            setConfig((BaseCosplayRenderer) config);
        }
        init(getGlThread(), output, true);
    }

    public FloatBuffer buildVertexBuffer() {
        if (vertexBuffer == null) {
            vertexBuffer = createFloatBuffer(VERTICES);
        }
        // Rewound because glVertexAttribPointer reads from the buffer's current position.
        vertexBuffer.position(0);
        return vertexBuffer;
    }

    public FloatBuffer buildTexCoordBuffer() {
        if (texCoordBuffer == null) {
            texCoordBuffer = createFloatBuffer(TEX_COORDS);
        }
        texCoordBuffer.position(0);
        return texCoordBuffer;
    }

    @Override
    public void bindLocations(int programId) {
        // glGetAttribLocation returns -1 for a name the shader lacks.
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    }

    public void bindAttributes(int programId) {
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, buildVertexBuffer());
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, buildTexCoordBuffer());
        // The sampler reads unit 0, where draw binds the input.
        GLES20.glUniform1i(inputTextureLocation, 0);
    }

    /**
     * Runs with the program in use, right before the draw call.
     */
    public void onPreDraw(int programId) {
        // Overrides that set more uniforms should still call this, or the quad has no attributes;
        // FilterChain relies on it for its target draws too.
        bindAttributes(programId);
    }

    /**
     * The texture this filter rendered into; subclasses that pass their input through return that.
     */
    public int getOutputTexture() {
        return textureId;
    }

    @Override
    public int getTextureId() {
        return getOutputTexture();
    }

    @Override
    public void draw() {
        bindFramebuffer();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        onPreDraw(programId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Arrays are disabled after the draw so a later program with other attributes does not
        // read these.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        unbindFramebuffer();
    }
}
