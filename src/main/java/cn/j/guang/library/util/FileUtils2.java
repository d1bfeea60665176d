package cn.j.guang.library.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import cn.j.guang.library.Library;
import cn.jalrevik.guang.ui.view.mediaplayer.gl.EglHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * OpenGL ES 2 helpers (EGL setup, textures, shaders) and the reading of effect files. Texture
 * and shader calls need a current GL context.
 */
public class FileUtils2 {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    // ---- EGL ----

    /** An RGBA 8888 config that can render with OpenGL ES 2. */
    public static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        return EglHelper.chooseConfig(egl, display);
    }

    /** An OpenGL ES 2 context sharing textures with shared (or none). */
    public static EGLContext createContext(EGLContext shared, EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, shared != null ? shared : EGL10.EGL_NO_CONTEXT, attributes);
    }

    // ---- textures ----

    private static int bindTexture(int textureId) {
        if (textureId == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureId;
    }

    /**
     * Uploads the bitmap into the texture textureId (a new one when -1) and returns its id, -1
     * when there is no bitmap. The bitmap is recycled afterwards when recycle.
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        textureId = bindTexture(textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }

    public static int loadBitmapTexture(Bitmap bitmap, int textureId, boolean recycle) {
        return loadTexture(bitmap, textureId, recycle);
    }

    public static int createTexture(Bitmap bitmap, int textureId, boolean recycle) {
        return loadTexture(bitmap, textureId, recycle);
    }

    /** Uploads width x height RGBA pixels into textureId (a new one when -1). */
    public static int loadTexture(IntBuffer data, int width, int height, int textureId) {
        textureId = bindTexture(textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, data);
        return textureId;
    }

    /** A new empty RGBA texture, e.g. to render into through a framebuffer. */
    public static int createTexture(int width, int height) {
        return loadTexture(null, width, height, -1);
    }

    // ---- shaders ----

    /** Compiles the shader; 0 when it does not compile. */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.logError("FileUtils2", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Links the two shaders; 0 when the program does not link. */
    public static int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Logger.logError("FileUtils2", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    // ---- files (null when they cannot be read) ----

    public static String readText(File file) {
        try {
            return ResourceUtils.read(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readText(String path) {
        return readText(new File(path));
    }

    public static String readFile(String path) {
        return readText(new File(path));
    }

    public static String readAssetText(String path) {
        try {
            return ResourceUtils.read(Library.getInstance().getAssets().open(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
