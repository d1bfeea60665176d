/*
 * Base class for GLES 2 filters. It holds the shader sources, size and GL handles, and on init or
 * attach it compiles the program and lets the subclass look up its locations. It can also create
 * an offscreen texture with a framebuffer to render into. Subclasses implement bindLocations and
 * draw and can route output through bindFramebuffer and unbindFramebuffer, which redirect drawing
 * only when that offscreen target exists. Every GL call needs the context current on the GL
 * thread, and release frees what prepare created.
 */
package cn.j.guang.ui.helper.cosplay.gl;

import android.opengl.GLES20;
import android.os.SystemClock;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.jalrevik.guang.ui.helper.cosplay.BaseCosplayRenderer;
import cn.j.guang.ui.helper.render.output.RenderContext;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The base class of GLES filter.
 */
public abstract class GlFilter {

    private static final String TAG = "b";

    protected int programId;
    /**
     * A value of -1 means no input texture has been set yet.
     */
    protected int inputTexture = -1;
    protected RenderContext output;
    /**
     * Offscreen color texture created by prepare; 0 means none, which isRenderable reports as not
     * renderable.
     */
    protected int textureId;
    protected int width;
    protected int height;
    private String name;
    private String vertexShader;
    private String fragmentShader;
    private int[] framebufferIds = new int[1];
    /**
     * Set by prepare to whether an offscreen target was requested; together with textureId it
     * decides isRenderable.
     */
    private boolean ready = true;
    private boolean halved;
    private boolean visible = false;

    private GlThread glThread;
    private BaseCosplayRenderer filterConfig;

    /**
     * @param w width
     * @param h height
     */
    public GlFilter(int w, int h) {
        this.ready = true;
        this.width = w;
        this.height = h;
    }

    public GlFilter(String vs, String fs, int w, int h) {
        this.ready = true;
        this.width = w;
        this.height = h;
        this.vertexShader = vs;
        this.fragmentShader = fs;
    }

    public GlThread getGlThread() {
        return glThread;
    }

    public void setConfig(BaseCosplayRenderer config) {
        this.filterConfig = config;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Halves only once, and integer division drops an odd pixel: 721x1281 becomes 360x640. It
     * affects only the targets that prepare creates afterwards.
     */
    public void halve() {
        if (halved) return;
        halved = true;
        width /= 2;
        height /= 2;
    }

    public boolean isHalved() {
        return halved;
    }

    public void setWidth(int w) {
        this.width = w;
    }

    public void setHeight(int h) {
        this.height = h;
    }

    public void setVertexShader(String source) {
        this.vertexShader = source;
    }

    public void setFragmentShader(String source) {
        this.fragmentShader = source;
    }

    public abstract void bindLocations(int programHandle);

    public abstract void draw();

    /**
     * The boolean only decides whether an offscreen texture and framebuffer are created; the
     * program is compiled either way.
     */
    public void init(GlThread glThread, RenderContext output, boolean compile) {
        this.glThread = glThread;
        this.output = output;
        prepare(compile);
    }

    public void attach(Object config) {
        attachConfig(config, true);
    }

    /**
     * A null config keeps the current one, and a config of any type other than BaseCosplayRenderer
     * makes the cast throw ClassCastException.
     */
    private void attachConfig(Object config, boolean prepare) {
        if (config != null) {
            this.filterConfig = (BaseCosplayRenderer) config;
        }

        prepare(prepare);
    }

    public boolean isConfigMissing() {
        return this.filterConfig == null;
    }

    public BaseCosplayRenderer getConfig() {
        return filterConfig;
    }

    /**
     * The order matters: the offscreen target uses the current width and height, and bindLocations
     * needs the program that was just linked and made current.
     */
    private void prepare(boolean force) {

        ready = force;

        if (ready) {
            textureId = FileUtils.createTexture(width, height);
            attachFramebuffer(textureId);
        }

        long startTime = SystemClock.elapsedRealtime();
        createProgram();
        long endTime = SystemClock.elapsedRealtime();
        Logger.logInfo(TAG, "LayerName:[" + getName() + "] Type:[" + getClass().getSimpleName() + "] ComplieTime[" + (endTime-startTime) + "ms]");
        bindLocations(programId);
    }

    /**
     * Both conditions must hold; setTextureId can make textureId nonzero while ready stays false,
     * and that still reports false.
     */
    public boolean isRenderable() {
        if (textureId == 0) {
            return false;
        }
        if (!ready) {
            return false;
        }
        return true;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    protected void bindFramebuffer() {
        if (isRenderable()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        }
    }

    protected void unbindFramebuffer() {
        if (isRenderable()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    protected void createProgram() {
        int vertexShaderCompiled = FileUtils.loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragmentShaderCompiled = FileUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        programId = FileUtils.createProgram(vertexShaderCompiled, fragmentShaderCompiled);
        GLES20.glUseProgram(programId);
    }

    /**
     * Attaches the texture as color attachment 0, then unbinds both the texture and the
     * framebuffer so that later drawing goes to the default target until bindFramebuffer is
     * called.
     */
    public void attachFramebuffer(int textureId) {
        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

    }

    public void setInputTexture(int texture) {
        inputTexture = texture;
    }

    public int getTextureId() {
        return this.textureId;
    }

    /**
     * The framebuffer and texture are deleted only when renderable, mirroring what prepare
     * created; the program is deleted in every case.
     */
    public void release() {
        if (isRenderable()) {
            GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
            int[] temp = new int[]{textureId};
            GLES20.glDeleteTextures(1, temp, 0);
        }
        GLES20.glDeleteProgram(programId);
    }

    /**
     * Convenient method for creating a float buffer, will be frequently used sub classes.
     *
     * @param coords
     * @return
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        //allocate a float buffer
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * 4);//Float.SIZE / Byte.SIZE == 4
        //use the device hardware's native byte order
        byteBuffer.order(ByteOrder.nativeOrder());
        //create a floating point buffer from the ByteBuffer
        FloatBuffer fb = byteBuffer.asFloatBuffer();
        //add the coordinates to the FloatBuffer
        fb.put(coords);
        ((Buffer) fb).position(0);
        return fb;
    }

    /**
     * Same layout as createFloatBuffer at two bytes per short, with the position reset to 0 so GL
     * reads from the first index.
     */
    public static ShortBuffer createShortBuffer(short[] indices) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indices.length * 2); // short is 2 bytes
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer indexBuffer = byteBuffer.asShortBuffer();
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);
        return indexBuffer;
    }
}
