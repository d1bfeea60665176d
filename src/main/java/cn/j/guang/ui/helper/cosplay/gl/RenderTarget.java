/*
 * Wraps one EGL surface as a RenderContext backed by a GlThread. The surface is a window surface
 * for a given Surface or SurfaceTexture, or an offscreen pbuffer when that object is null.
 * makeCurrent and swapBuffers delegate to the thread. A one-shot pixel capture can be requested
 * and is served during the next swap.
 */
package cn.j.guang.ui.helper.cosplay.gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.view.Surface;

import cn.j.guang.ui.helper.render.output.RenderContext;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public class RenderTarget implements RenderContext {

    private GlThread glThread;
    private EGLSurface surface = EGL10.EGL_NO_SURFACE;
    private int width;
    private int height;
    private boolean enabled;
    private boolean pendingCapture;
    private BitmapCallback callback;

    public RenderTarget(GlThread glThread, SurfaceTexture surfaceTexture, int width, int height) {
        setupWithSurface(glThread, surfaceTexture, width, height);
    }

    public RenderTarget(GlThread glThread, Surface surface, int width, int height) {
        setupWithSurface(glThread, surface, width, height);
    }

    /**
     * A null thread leaves glThread null and the surface EGL_NO_SURFACE, so every later method
     * does nothing. For a window surface, width and height are only stored for reporting and
     * readback, since EGL takes the surface size from the window.
     */
    private void setupWithSurface(GlThread glThread, Object obj, int width, int height) {
        if (glThread == null) {
            return;
        }
        if (obj != null) {
            this.glThread = glThread;
            surface = this.glThread.createWindowSurface(obj);
            this.width = width;
            this.height = height;
        } else {
            setupPbuffer(glThread, width, height);
        }
    }

    private void setupPbuffer(GlThread glThread, int width, int height) {
        this.glThread = glThread;
        surface = this.glThread.createPbufferSurface(width, height);
        this.width = width;
        this.height = height;
    }

    @Override
    public void makeCurrent() {
        if (glThread != null) {
            glThread.makeCurrent(surface);
        }
    }

    @Override
    public void swapBuffers() {
        if (glThread != null) {
            // Pixels are read before the swap, because the back buffer contents are undefined
            // afterwards; the request is cleared so that each requestBitmap yields exactly one
            // capture.
            if (pendingCapture && callback != null) {
                captureBitmap();
                pendingCapture = false;
                callback = null;
            }
            glThread.swapBuffers(surface);
        }
    }

    @Override
    public void release() {
        if (glThread != null) {
            glThread.makeCurrentDefault();
            glThread.destroySurface(surface);
        }
        surface = EGL10.EGL_NO_SURFACE;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A second request made before the next swap replaces the callback, so only the latest one is
     * called.
     */
    public synchronized void requestBitmap(BitmapCallback callback) {
        this.pendingCapture = true;
        this.callback = callback;
    }

    /**
     * Reads from the currently bound framebuffer, so this surface must be current. A 720x1280
     * target needs 720*1280*4 = 3,686,400 bytes, and the RGBA bytes are copied straight into the
     * ARGB_8888 bitmap.
     */
    private void captureBitmap() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 4);
        ((Buffer) byteBuffer).position(0);
        GLES10.glReadPixels(0, 0, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, byteBuffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        if (callback != null) {
            callback.onCaptured(bitmap);
        }
    }

    @Override
    public boolean shouldDraw(int position, GlFilter glFilter) {
        return true;
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    public interface BitmapCallback {
        void onCaptured(Bitmap bitmap);
    }
}
