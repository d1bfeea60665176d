/*
 * Static EGL10 and GLES20 helpers used by RenderThread. They pick an ES 2 RGBA8888 config with no
 * depth or stencil buffer, create a context on it, and compile and link shader programs. Compile
 * and link failures are logged with the driver's info log and thrown as RuntimeException, so
 * callers get either a non-zero handle or an exception.
 */
package cn.jalrevik.guang.ui.view.mediaplayer.gl;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglHelper {
    public static String TAG = "EGLUtil";

    public static EGLContext createContext(EGL10 egl, EGLDisplay display,
            EGLConfig config) {
        // 2.0
        int[] attriblist = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 0x002, EGL10.EGL_NONE };
        // EGL_NO_CONTEXT as the share argument means the new context shares no objects with other
        // contexts.
        EGLContext context = egl.eglCreateContext(display, config,
                EGL10.EGL_NO_CONTEXT, attriblist);
        return context;
    }

    /**
     * Asks for one matching config only. Returns null when none match and throws when the EGL call
     * itself fails.
     */
    public static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfigs = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        if (!egl.eglChooseConfig(display, getConfigAttribs(), configs, 1,
                numConfigs)) {
            throw new IllegalArgumentException("Failed to choose config:"
                    + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
        if (numConfigs[0] > 0) {
            return configs[0];
        }
        return null;
    }

    /**
     * A new array on each call, ended by EGL_NONE. Depth and stencil are 0 because only one
     * textured quad is drawn.
     */
    public static int[] getConfigAttribs() {
        return new int[] {
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE,
                8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE };
    }

    public static int compileShader(int type, String shadersrc) {
        int shader;
        int[] compiled = new int[1];
        shader = GLES20.glCreateShader(type);
        // Reads and discards one pending error flag.
        GLES20.glGetError();
        if (shader != 0) {
            GLES20.glShaderSource(shader, shadersrc);
            GLES20.glCompileShader(shader);
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // On failure the shader is deleted and set to 0, which leads to the exception below
            // instead of returning a broken handle.
            if (compiled[0] == 0) {
                Log.e(TAG,
                        "Error compiling shader: "
                                + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        if (shader == 0) {
            throw new RuntimeException("Error creating shader.");
        }
        return shader;
    }

    public static int linkProgram(int verShader, int fragShader, String[] attributes) {
        int program;
        int[] linked = new int[1];
        program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, verShader);
            GLES20.glAttachShader(program, fragShader);
            // Each name is bound to its array index before linking, because bindings take effect
            // only at link time; for example attributes[1] "vPosition" gets location 1.
            if (attributes != null) {
                int size = attributes.length;
                for (int i = 0; i < size; i++)
                    GLES20.glBindAttribLocation(program, i, attributes[i]);
            }
            GLES20.glLinkProgram(program);
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                Log.e(TAG,
                        "Error compiling program: "
                                + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
        return program;
    }
}
