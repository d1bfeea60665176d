/*
 * Runs a looper thread that owns an EGL context and an external OES texture wrapped in a
 * SurfaceTexture, into which the media player decodes. Each new frame is drawn as a quad onto the
 * attached TextureView's window surface, or onto a 480x800 offscreen pbuffer when none is
 * attached. The constructor starts the thread. run() sets up EGL and GL first, then the handler,
 * then ready, so getSurfaceTexture returns null until messages can be handled. Other threads act
 * only through messages: 2 new frame, 3 change view, 4 tear down, 5 resize. This keeps every GL
 * call on the thread where the context is current.
 */
package cn.jalrevik.guang.ui.view.mediaplayer.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 在独立线程中使用 gl 把视频帧渲染到 TextureView.
 */
public class RenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    public static final String TAG = "a";

    /**
     * With scale 1 the corners span clip space from -1 to 1, in the order top-left, bottom-left,
     * bottom-right, top-right.
     */
    private static float[]     vertexCoords;

    private static float       scale        = 1;
    static {
        vertexCoords = new float[] {
                -scale, scale, -scale, -scale, scale, -scale, scale,
                scale };
    }

    private static short[] drawOrder = new short[] { 0, 1, 2, 0, 2, 3 };
    /**
     * Four floats (s, t, 0, 1) per corner, matching the vec4 attribute that the shader multiplies
     * by the SurfaceTexture transform; the top-left corner samples (0, 1).
     */
    private static float[] texCoords = new float[] { 0.0f, 1.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f,
            1.0f };

    /**
     * Refreshed from the SurfaceTexture on each new frame, inside the same lock as updateTexImage.
     */
    private float[] transformMatrix = new float[16];

    /**
     * The offscreen surface keeps the context current while no view is attached.
     */
    private static int[] pbufferAttribs = new int[] { EGL10.EGL_WIDTH, 480,
            EGL10.EGL_HEIGHT, 800, EGL10.EGL_NONE };

    private EGL10 egl;
    private EGLDisplay eglDisplay;

    private EGLConfig eglConfig;

    private EGLSurface pbufferSurface;

    private static int[] textureIds = new int[1];


    private FloatBuffer texCoordBuffer;

    private FloatBuffer vertexBuffer;

    private ShortBuffer indexBuffer;

    private int textureUniform;
    private int texCoordAttrib;
    private int positionAttrib;
    private int transformUniform;
    private EGLContext eglContext;
    private Handler handler;
    private int program;
    private SurfaceTexture surfaceTexture;
    /**
     * Set only after Looper.loop() returns, which happens when releaseEgl quits the looper.
     */
    private boolean finished=false;
    private boolean ready;

    protected int viewWidth;
    protected int viewHeight;

    private TextureView textureView;

    /**
     * Null means drawFrame swaps the pbuffer instead of a window surface.
     */
    private EGLSurface windowSurface;

    /**
     * Lets a repeat request for the same SurfaceTexture return without rebuilding the window
     * surface.
     */
    private SurfaceTexture currentSurfaceTexture;

    public RenderThread() {
        start();
    }

    @Override
    public void run() {
        initEgl();
        initGl();
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    updateFrame();
                }
                else if (msg.what == 3) {
                    TextureView tv = msg.obj != null ? (TextureView) msg.obj : null;
                    updateSurface(tv);
                }
                else if (msg.what == 4) {
                    releaseEgl();
                }
                else if (msg.what == 5) {
                    viewWidth = msg.arg1;
                    viewHeight = msg.arg2;
                }
            }
        };
        ready = true;
        Looper.loop();
        finished = true;
    }

    /**
     * With a null view the pbuffer is made current before the window surface is destroyed, so the
     * context is never left bound to a destroyed surface.
     */
    private void updateSurface(TextureView texture) {
        if (texture == null) {
            textureView = null;
            currentSurfaceTexture = null;
            restoreContext();
            if (windowSurface != null) {
                egl.eglDestroySurface(eglDisplay, windowSurface);
                windowSurface = null;
            }
            return;
        }
        SurfaceTexture sufTexture = texture.getSurfaceTexture();

        if (currentSurfaceTexture == sufTexture) return;

        currentSurfaceTexture = sufTexture;
        if (windowSurface != null) {
            egl.eglDestroySurface(eglDisplay, windowSurface);
            windowSurface = null;
        }

        if (sufTexture != null) {
            textureView = texture;
            EGLSurface newWindowSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, sufTexture, null);
            // The new window surface becomes the current draw and read target for all later
            // frames.
            egl.eglMakeCurrent(eglDisplay, newWindowSurface, newWindowSurface, eglContext);
            windowSurface= newWindowSurface ;
        }
        else {
            textureView = null;
            restoreContext();
        }

        // Drawing at once shows the last decoded frame on the new surface without waiting for the
        // next one.
        viewWidth = texture.getWidth();
        viewHeight = texture.getHeight();
        drawFrame();
    }

    public boolean isFinished() {
        return finished;
    }
    /**
     * Checks the read surface only, then makes the pbuffer current for drawing and reading.
     */
    public void restoreContext() {
        EGLSurface cur = egl.eglGetCurrentSurface(EGL10.EGL_READ);
        if (cur != pbufferSurface) {
            egl.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
        }
    }

    /**
     * The handler must already exist; TextureMediaPlayer waits for getSurfaceTexture to return
     * non-null first, which happens only after the handler is created.
     */
    public void requestSurface(TextureView surface) {
        Message m = new Message();
        m.what = 3;
        m.obj = surface;
        handler.sendMessage(m);
    }

    /**
     * The size is read on the caller's thread and only stored by the render thread, so it applies
     * from the next drawFrame.
     */
    public void requestResize(TextureView tv) {
        Message m = new Message();
        m.what = 5;
        m.arg1 = tv.getWidth();
        m.arg2 = tv.getHeight();
        handler.sendMessage(m);
    }

    /**
     * Teardown runs on the render thread; the caller waits 200 ms once unless the loop has already
     * ended, which does not prove that teardown finished.
     */
    public void release() {
        if(handler!=null){
            Message m = new Message();
            m.what = 4;
            handler.sendMessage(m);
        }

        if(isFinished())return;
        try {
            Thread.sleep(200);
        }
        catch (InterruptedException e) {
             e.printStackTrace();
        }
    }

    private void initEgl() {
        // Errors are printed, not thrown, so a failed setup leaves the thread running without a
        // usable context.
        this.egl = (EGL10) EGLContext.getEGL();
        eglDisplay=egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);

        eglConfig = EglHelper.chooseConfig(egl, eglDisplay);
        pbufferSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig,
                pbufferAttribs);
        eglContext = EglHelper.createContext(egl, eglDisplay, eglConfig);
        try {

            if (pbufferSurface == null
                    || pbufferSurface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("GL error:"
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            egl.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface,
                    eglContext);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment shader needs the external-image extension and a samplerExternalOES, because
     * SurfaceTexture frames can only be sampled that way.
     */
    private void initShaders() {
        String vertex = "attribute vec4 vPosition;\n"
                + "attribute vec4 vTexCoordinate;\n"
                + "uniform mat4 textureTransform;\n"
                + "varying vec2 v_TexCoordinate;\n" + "void main () {\n"
                + "v_TexCoordinate = (textureTransform * vTexCoordinate).xy;\n"
                + "gl_Position = vPosition;\n" + "}\n";

        String fragment = "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES texture;\n"
                + "varying vec2 v_TexCoordinate;\n" + "void main() {\n"
                + "  vec4 color = texture2D(texture, v_TexCoordinate);\n"
                + "  gl_FragColor = color;\n" + "}\n";

        // Both shaders are compiled, then linked with names bound to locations; the locations are
        // queried again below in any case.
        program=EglHelper.linkProgram(
                EglHelper.compileShader(35633, vertex),
                EglHelper.compileShader(35632, fragment),
                new String[] { "texture", "vPosition", "vTexCoordinate",
                        "textureTransform" });

        GLES20.glUseProgram(program);

        textureUniform = GLES20.glGetUniformLocation(program, "texture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "vTexCoordinate");
        positionAttrib = GLES20.glGetAttribLocation(program, "vPosition");
        transformUniform = GLES20
                .glGetUniformLocation(program, "textureTransform");
    }

    /**
     * Direct buffers in native byte order (2 bytes per short, 4 per float) are needed for GL to
     * read client memory; position is reset to 0 after put so GL reads from the start.
     */
    private void initBuffers() {
        ShortBuffer shortBuffer = ByteBuffer
                .allocateDirect(drawOrder.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        this.indexBuffer = shortBuffer;
        shortBuffer.put(drawOrder);
        indexBuffer.position(0);

        FloatBuffer floatBuffer = ByteBuffer
                .allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.vertexBuffer = floatBuffer;
        floatBuffer.put(vertexCoords);
        vertexBuffer.position(0);
    }

    /**
     * The external texture is made on unit 0 and wrapped in a SurfaceTexture; that SurfaceTexture
     * is the decoder's output and raises onFrameAvailable for each frame.
     */
    private void initTexture() {
        FloatBuffer texBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer = texBuffer;
        texBuffer.put(texCoords);
        texCoordBuffer.position(0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        checkGlError("Texture generate");

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError("Texture bind");

        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    /**
     * updateTexImage must run on the thread where the texture's context is current, which is why
     * frames arrive as messages.
     */
    private boolean updateFrame() {
        synchronized (this) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
        drawFrame();
        return true;
    }

    private void drawFrame() {
        // Clears to transparent black. The viewport uses the live view size when a view is
        // attached, otherwise the last size stored by a resize message.
        GLES20.glClearColor(0,0,0,0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (textureView != null) {
            GLES20.glViewport(0, 0, textureView.getWidth(), textureView.getHeight());
        }
        else {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        }

        drawQuad();
        try {
            if(windowSurface!=null){
                egl.eglSwapBuffers(eglDisplay, windowSurface);
            }else{
                egl.eglSwapBuffers(eglDisplay,pbufferSurface);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions are read as 2 floats per vertex and texture coordinates as 4, and all six indices
     * are drawn with the current transform.
     */
    private void drawQuad() {
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false,
                0, this.vertexBuffer);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(textureUniform, 0);

        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glVertexAttribPointer(texCoordAttrib, 4, GLES20.GL_FLOAT, false,
                0, this.texCoordBuffer);
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, transformMatrix,
                0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    private void initGl() {
        // Buffers first, then the texture, which needs the current context, then the shaders that
        // sample it.
        initBuffers();
        initTexture();
        initShaders();
    }

    /**
     * Loops until GL reports no error, logging and clearing every queued error flag.
     */
    private void checkGlError(String op) {
        int error = 0;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError "
                    + GLUtils.getEGLErrorString(error));
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        // Non-null only after the handler exists, which TextureMediaPlayer polls for.
        if (ready) return this.surfaceTexture;

        return null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            Message m = new Message();
            m.what = 2;
            handler.sendMessage(m);

        }
    }

    /**
     * GL objects are deleted while the context is still current. Then the context is unbound, the
     * surfaces, context and display are freed, and the looper quits so run() can set finished.
     */
    private void releaseEgl(){
        try {
            if (egl == null)
                return;
            GLES20.glDeleteTextures(1, textureIds, 0);
            GLES20.glDeleteProgram(program);
            surfaceTexture.release();
            surfaceTexture.setOnFrameAvailableListener(null);

            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            egl.eglDestroySurface(eglDisplay, pbufferSurface);
            if(windowSurface!=null){
                egl.eglDestroySurface(eglDisplay, windowSurface);
            }
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglTerminate(eglDisplay);
            Looper.myLooper().quit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
