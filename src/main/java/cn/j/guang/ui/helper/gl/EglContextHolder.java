package cn.j.guang.ui.helper.gl;

import cn.j.guang.library.util.FileUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL context on the current display that shares textures and programs with the given one
 * (the GL view's), with a recordable config, for drawing into an encoder's surface.
 */
public class EglContextHolder {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLConfig config;
    private final EGLContext context;
    private EGLSurface previousDraw;
    private EGLSurface previousRead;
    private EGLContext previousContext;

    public EglContextHolder(EGLContext sharedContext) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetCurrentDisplay();
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, attribs, configs, 1, new int[1]);
        config = configs[0];
        context = FileUtils.createContext(sharedContext, egl, display, config);
    }

    public EGLSurface createWindowSurface(Object surface) {
        return egl.eglCreateWindowSurface(display, config, surface, new int[]{EGL10.EGL_NONE});
    }

    /**
     * Remembers what was current, to be put back by restore.
     */
    public void makeCurrent(EGLSurface surface) {
        previousDraw = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        previousRead = egl.eglGetCurrentSurface(EGL10.EGL_READ);
        previousContext = egl.eglGetCurrentContext();
        egl.eglMakeCurrent(display, surface, surface, context);
    }

    public void swapBuffers(EGLSurface surface) {
        egl.eglSwapBuffers(display, surface);
    }

    public void restore() {
        if (previousContext != null) {
            egl.eglMakeCurrent(display, previousDraw, previousRead, previousContext);
        }
    }

    public void destroySurface(EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }

    public void release() {
        egl.eglDestroyContext(display, context);
    }
}
