/*
 * Runs a dedicated thread that owns an EGL context, optionally sharing another one, and serves GL
 * work through a Handler on its own Looper. The constructor starts the thread. The run method sets
 * up EGL with a small pbuffer surface made current and uploads a default texture. It then reports
 * onReady or onGlError to the listener on this thread before looping. Callers create window or
 * pbuffer surfaces, switch the context between them with makeCurrent and makeCurrentDefault, and
 * post Runnables so that GL calls execute here.
 */
package cn.j.guang.ui.helper.cosplay.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.talrolor.hers.business.JcnBizApplication;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GlThread extends Thread {

    /**
     * Per-thread slot: run sets it and release clears it, so it holds this instance only when read
     * on this thread.
     */
    private static ThreadLocal<GlThread> currentThread = new ThreadLocal<>();

    private GlThreadListener owner;
    private EGL10 egl;
    private boolean ready = false;
    private EGLDisplay eglDisplay;
    private Handler handler;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface pbufferSurface;
    private int textureId = -1;
    private EGLContext sharedContext;

    /**
     * Starts the thread at once; handler stays null until run begins, so post may only be used
     * after onReady.
     */
    public GlThread(GlThreadListener owner, EGLContext sharedContext) {
        this.owner = owner;
        this.sharedContext = sharedContext;
        start();
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        Exception ex = null;
        try {
            initEgl(sharedContext);
        } catch (Exception e) {
            ex = e;
            e.printStackTrace();
        }
        // Set even when EGL setup failed; the owner learns the outcome through onReady or
        // onGlError.
        ready = true;
        currentThread.set(this);
        if (owner != null) {
            if (ex == null) {
                owner.onReady(this);
            } else {
                owner.onGlError(ex.getLocalizedMessage());
            }
        }
        try {
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initEgl(EGLContext sharedContext) {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] versions = new int[2];
        egl.eglInitialize(eglDisplay, versions);
        eglConfig = FileUtils.chooseConfig(egl, eglDisplay);
        eglContext = FileUtils.createContext(sharedContext, egl, eglDisplay, eglConfig);
        // The pbuffer gives the context a surface to be current on before any window exists; the
        // texture upload below needs a current context.
        pbufferSurface = createPbufferSurface(480, 852);
        makeCurrentDefault();

        // default texture, handed out by getTextureId()
        Bitmap bitmap = BitmapFactory.decodeResource(JcnBizApplication.getInstance().getResources(), R.drawable.nice);
        textureId = FileUtils.loadTexture(bitmap, textureId, true);
    }

    public int getTextureId() {
        return textureId;
    }

    public EGLSurface createWindowSurface(Object surface) {
        int[] attribList = { EGL10.EGL_NONE };
        try {
            return egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attribList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public EGLSurface createPbufferSurface(int width, int height) {
        try {
            final int[] surfaceAttribs = {
                    EGL10.EGL_WIDTH, width,
                    EGL10.EGL_HEIGHT, height,
                    EGL10.EGL_NONE
            };
            return egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void destroySurface(EGLSurface eglSurface) {
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            try {
                // The pbuffer is made current first so that the surface being destroyed is not
                // bound.
                egl.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
                egl.eglDestroySurface(eglDisplay, eglSurface);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        eglSurface = EGL10.EGL_NO_SURFACE;

    }

    /**
     * Returns false without touching EGL when setup never ran or when the surface is null or
     * EGL_NO_SURFACE.
     */
    public boolean makeCurrent(EGLSurface surface) {
        if (eglDisplay == null) {
            return false;
        }
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            return false;
        }
        return egl.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
    }

    /**
     * Returns EGL_SUCCESS, or the code from eglGetError when the swap fails.
     */
    public int swapBuffers(EGLSurface surface) {
        int error = 0;
        if (!egl.eglSwapBuffers(eglDisplay, surface)) {
            error = egl.eglGetError();
        } else {
            error = EGL10.EGL_SUCCESS;
        }
        return error;
    }

    public void makeCurrentDefault() {
        egl.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
    }

    /**
     * Must run on this thread, for example through post: Looper.myLooper returns the calling
     * thread's looper, so only a call made here quits this loop. Any exception is logged, not
     * rethrown.
     */
    public void release() {
        try {
            currentThread.set(null);
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, pbufferSurface);
            egl.eglTerminate(eglDisplay);
            int[] tex = new int[] { textureId };
            GLES20.glDeleteTextures(1, tex, 0);
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL10.EGL_NO_CONTEXT;

            try {
                Looper.myLooper().quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public interface GlThreadListener {
        void onReady(GlThread glThread);

        void onGlError(String errMsg);
    }
}
