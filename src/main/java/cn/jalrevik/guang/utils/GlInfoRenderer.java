/*
 * Draws nothing and only records the GL_RENDERER string into a static field once a GL surface
 * using this renderer is created, so other code can read the renderer name afterwards.
 */
package cn.jalrevik.guang.utils;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlInfoRenderer implements GLSurfaceView.Renderer {

    public static String rendererInfo;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread; the field stays null until the surface is created.
        rendererInfo = gl.glGetString(GL10.GL_RENDERER);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {

    }
}
