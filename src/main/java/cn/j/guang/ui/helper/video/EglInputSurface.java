package cn.j.guang.ui.helper.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import cn.j.guang.ui.helper.cosplay.filter.SurfaceTextureFilter;

/**
 * Gives a producer a Surface backed by the SurfaceTexture of a SurfaceTextureFilter and passes
 * frames to that filter one at a time. onFrameAvailable sets frameReady under frameLock.
 * awaitFrame blocks until the flag is set, clears it, then latches the image with updateTexImage;
 * drawFrame then renders it through the filter. The producer must not queue a second frame before
 * the first has been consumed, or onFrameAvailable throws. The EGL handles start as the EGL14 "no"
 * values, and release tears them down only if a display was set.
 */
class EglInputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTextureFilter renderer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean frameReady;
    private Object frameLock = new Object();
    private int width;
    private int height;
    private FrameCallback frameListener;

    public EglInputSurface(int width,int height,FrameCallback listener){
        frameListener = listener;
        this.width = width;
        this.height = height;
        initRenderer();
    }

    private void initRenderer() {
        renderer = new SurfaceTextureFilter(width,height,frameListener);
        renderer.init(null, null, true);
        surfaceTexture = renderer.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    public void release() {
        renderer.release();
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        surface.release();
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        renderer = null;
        surface = null;
        surfaceTexture = null;
    }

    public Surface getSurface() {
        return surface;
    }

    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameReady) {
                try {
                    // Each wait lasts up to 10 s. Any wake-up without a frame, whether a timeout
                    // or a spurious one, throws instead of waiting again.
                    frameLock.wait(10000);
                    if (!frameReady) {
                        throw new RuntimeException("Surface frame wait timed out");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameReady = false;
        }
        // Called outside the lock. updateTexImage needs the GL context that owns the texture to be
        // current on the calling thread.
        surfaceTexture.updateTexImage();
    }

    public void drawFrame() {
        renderer.draw();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            // A second frame arriving before awaitFrame consumed the first throws rather than
            // silently replacing it.
            if (frameReady) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameReady = true;
            frameLock.notifyAll();
        }
    }
}
