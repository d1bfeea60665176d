/*
 * Draws frames that arrive through a SurfaceTexture onto a full-screen quad, center-cropping them
 * to the filter's size. Setup through attach or init creates an external OES texture and wraps it
 * in a SurfaceTexture, which callers obtain through getSurfaceTexture. Each new frame is latched
 * on the GL thread and its transform matrix stored. Then either the chained next filter or this
 * filter is drawn. Drawing binds the base class framebuffer, feeds the quad and the crop
 * coordinates, and finally calls the onAfterDraw hook.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.render.output.RenderContext;

/**
 * A filter that draws the external OES texture of a SurfaceTexture.
 */
public class ExternalTextureFilter extends GlFilter {

    protected SurfaceTexture surfaceTexture;
    protected int[] textureIds = new int[1];
    /**
     * Filled by getTransformMatrix on the GL thread after each latched frame and uploaded as
     * textureTransform on every draw; it holds all zeros until the first frame arrives.
     */
    protected float[] transformMatrix = new float[16];
    /**
     * Checked when a frame arrives; false drops the frame without latching or drawing it.
     */
    protected boolean drawEnabled = true;
    /**
     * Set first in release so that frame callbacks arriving afterwards stop posting work.
     */
    protected boolean released;
    private GlFilter nextFilter;
    /**
     * Clip-space quad in triangle-strip order: top-left, bottom-left, top-right, bottom-right,
     * matching the order of the pairs returned by computeTexCoords.
     */
    private float[] vertexCoords = new float[]{-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};
    /**
     * Size of the incoming frames, used only for their aspect ratio when cropping; width and
     * height from the base class are the drawing viewport.
     */
    private int sourceWidth;
    private int sourceHeight;


    private int positionLocation;
    private int textureLocation;
    private int texCoordLocation;
    private int transformLocation;

    /**
     * The preview size becomes the base width and height (viewport and offscreen texture), while
     * the output size only sets the source aspect ratio.
     */
    public ExternalTextureFilter(int previewWidth, int previewHeight, int outputWidth, int outputHeight) {
        super("attribute vec4 position;\n"
                        + "attribute vec4 inputTextureCoordinate;\n"
                        + "uniform mat4 textureTransform;\n"
                        + "varying vec2 textureCoordinate;\n"
                        + "\n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = position;\n"
                        + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
                        + "}",
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 textureCoordinate;\n"
                        + "uniform samplerExternalOES inputImageTexture;\n"
                        + "\n"
                        + "void main()\n"
                        + "{\n"
                        + "   vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
                        + "   gl_FragColor = textureColor;\n"
                        + "}\n",
                previewWidth, previewHeight);
        this.sourceWidth = outputWidth;
        this.sourceHeight = outputHeight;
    }

    public void setNextFilter(GlFilter next) {
        this.nextFilter = next;
    }

    public GlFilter getNextFilter() {
        return nextFilter;
    }

    public void setSourceSize(int w, int h) {
        this.sourceWidth = w;
        this.sourceHeight = h;
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        initTexture();
    }

    @Override
    public void init(GlThread glThread, RenderContext context, boolean enabled) {
        super.init(glThread, context, enabled);
        initTexture();
    }

    /**
     * Each call generates a new OES texture on unit 0 and a new SurfaceTexture that replaces the
     * field, so it must run on the GL thread with a context current.
     */
    protected void initTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

        surfaceTexture = new SurfaceTexture(textureIds[0]);
        // The listener can be called on an arbitrary thread, so it only checks flags and posts;
        // updateTexImage has to run on the thread whose context owns the texture.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(final SurfaceTexture texture) {
                if (released) return;
                if (getGlThread() == null) return;
                if (!drawEnabled) return;
                getGlThread().post(new Runnable() {
                    @Override
                    public void run() {
                        // An IllegalStateException from latching is logged, and drawing continues
                        // with the previous texture contents and matrix.
                        try {
                            texture.updateTexImage();
                            texture.getTransformMatrix(transformMatrix);
                        } catch(IllegalStateException e){
                            e.printStackTrace();
                        }
                        // When a filter is chained, that filter draws instead of this one.
                        if (nextFilter != null) {
                            nextFilter.draw();
                        } else {
                            draw();
                        }
                    }
                });
            }
        });
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Center-crops the source to the viewport aspect by narrowing texture coordinates on one axis.
     * Example: a 1280x720 source (ratio 1.778) into a 720x1280 viewport gives 1.778*1280=2276,
     * which is not below 720, so ws=2276 and c=(1-720/2276)/2=0.342, giving left 0.342, right
     * 0.658 and the full height.
     */
    private float[] computeTexCoords() {
        float left = 0;
        float right = 1;
        float top = 1;
        float bot = 0;

        float ratio1 = sourceWidth * 1f / sourceHeight;

        // A source narrower than the viewport overflows vertically once scaled to the viewport
        // width, so top and bottom move inward by the same amount.
        if (ratio1 * height < width) {
            float hs = width / ratio1;
            float c = (1 - height / hs) / 2;
            top -= c;
            bot += c;
        } else {
            float ws = ratio1 * height;
            float c = (1 - width / ws) / 2;
            left += c;
            right -= c;
        }

        return new float[]{left, top, left, bot, right, top, right, bot};
    }

    @Override
    public void bindLocations(int programHandle) {
        positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
        textureLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
        texCoordLocation = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        transformLocation = GLES20.glGetUniformLocation(programHandle, "textureTransform");
    }

    /**
     * Both buffers are rebuilt on every draw, which picks up any change made through
     * setSourceSize, setWidth or setHeight.
     */
    public void drawAttributes(int programHandle) {
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(vertexCoords));
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, createFloatBuffer(computeTexCoords()));

        // The sampler reads texture unit 0, where draw binds the OES texture.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transformMatrix, 0);

    }

    @Override
    public void draw() {
        // Renders into the offscreen framebuffer when the base class created one; otherwise it
        // renders into whatever framebuffer is currently bound.
        bindFramebuffer();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programId);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

        drawAttributes(programId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        unbindFramebuffer();
        onAfterDraw();
    }

    @Override
    public void release() {
        released = true;
        super.release();
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        GLES20.glDeleteTextures(1, textureIds, 0);
    }

    /**
     * Hook that runs after each draw; empty in this class.
     */
    protected void onAfterDraw() {

    }

    protected void onPrepared() {

    }
}
