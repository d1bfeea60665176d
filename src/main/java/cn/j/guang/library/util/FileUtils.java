/*
 * Static helpers with no shared state. The stream methods route through copy, and writeToFile
 * closes the input it is handed, so callers pass streams they no longer need. Deleting works depth
 * first through delete. The texture methods all go through bindTexture, which leaves the texture
 * bound on the current context, and the output of loadShader feeds createProgram. The read helpers
 * differ on failure: readAsset gives "", readText and readAssetText give null, and readBytes
 * throws.
 */
package cn.j.guang.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;

import cn.j.guang.library.Library;
import cn.j.hers.business.util.KeyboardUtils;
import cn.jalrevik.guang.ui.view.mediaplayer.gl.EglHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Files, assets and the URIs that the image loader takes for them ("file://" for local files,
 * "res:///id" for resources); OpenGL ES 2 helpers (EGL setup, textures, shaders) and the reading of
 * effect files. Texture and shader calls need a current GL context.
 */
public class FileUtils {

    /**
     * EGL10 has no name for this attribute key; createContext pairs it with 2 so the context is
     * OpenGL ES 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    // ---- URIs ----

    /** "res:///" + id, the URI the image loader takes for a drawable resource. */
    public static String getDrawableUri(int resId) {
        return "res:///" + resId;
    }

    /** A local path as a "file://" URL; a URL that already has a scheme, or an empty one, is kept. */
    public static String toFileUrl(String path) {
        if (TextUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }

    public static boolean isUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    // ---- names and sizes ----

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean exists(String path) {
        return fileExists(path);
    }

    public static boolean isFileExists(String path) {
        return fileExists(path);
    }

    /** The extension in lower case without the dot, "" when there is none. */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last path part is searched, so a dot in a folder name, as in "/a.b/c", gives
        // "". "photo.JPG" gives "jpg" and ".nomedia" gives "nomedia".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    public static String getFileName(String path, boolean withExtension) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // The last dot splits the name: "/x/a.tar.gz" without extension gives "a.tar".
        return withExtension || dot < 0 ? name : name.substring(0, dot);
    }

    /** Image format read from the file's header ("gif", "png", "jpeg"...), else its extension. */
    public static String getFileFormat(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the header is read, so no pixels are allocated. A file that is not a decodable
        // image leaves outMimeType null, and the extension is used instead.
        BitmapFactory.decodeFile(path, options);
        if (!TextUtils.isEmpty(options.outMimeType)) {
            // "image/jpeg" gives "jpeg".
            return options.outMimeType.substring(options.outMimeType.indexOf('/') + 1);
        }
        return getExtension(path);
    }

    public static long getFileSize(File file) {
        // A missing file, or null, counts as 0 bytes rather than an error.
        return file != null && file.exists() ? file.length() : 0;
    }

    public static long getFileSize(String path) {
        return TextUtils.isEmpty(path) ? 0 : getFileSize(new File(path));
    }

    public static long getFileLength(File file) {
        return getFileSize(file);
    }

    /** Path in dir for a download of url: the MD5 of the url, with the url's extension. */
    public static String getCachePathForUrl(File dir, String url) {
        String ext = getExtension(Uri.parse(url).getPath());
        return new File(dir, Md5Utils.md5(url) + (ext.isEmpty() ? "" : "." + ext)).getAbsolutePath();
    }

    // ---- reading and writing ----

    public static void copyFile(File src, File dst) throws IOException {
        // writeToFile closes the input stream opened here and creates the folder of dst.
        writeToFile(new FileInputStream(src), dst);
    }

    public static void moveFile(File src, File dst) throws IOException {
        // renameTo fails, for example, across file systems; copying and then deleting keeps the
        // move working there.
        if (!src.renameTo(dst)) {
            copyFile(src, dst);
            src.delete();
        }
    }

    /** Writes in to file (creating its folder) and closes in. */
    public static void writeToFile(InputStream in, File file) throws IOException {
        // Missing parent folders are made first so FileOutputStream can create the file.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            // in is closed before out, and both are closed even when the copy throws.
            IoUtils.closeQuietly(in);
            out.close();
        }
    }

    public static void saveStream(InputStream in, File file) throws IOException {
        writeToFile(in, file);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB steps until read reports -1; neither stream is closed, which is left to
        // the caller.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static byte[] readBytes(String path) throws IOException {
        // The whole file is held in memory; a missing file throws FileNotFoundException.
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String readTextFile(String path) throws IOException {
        return new String(readBytes(path), "UTF-8");
    }

    public static String readAsset(Context context, String name) {
        try {
            // A missing asset gives "", so callers cannot tell it apart from an empty asset.
            return ResourceUtils.read(context.getAssets().open(name));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void copyAssetFile(Context context, String assetPath, File dst) {
        try {
            writeToFile(context.getAssets().open(assetPath), dst);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes what was written, so the existence check in copyAsset never
            // later takes a partial file as done.
            dst.delete();
        }
    }

    /** Copies the asset into the app's files folder, once. */
    public static void copyAsset(Context context, String name) {
        File dst = new File(context.getFilesDir(), name);
        // Only existence is checked, so a file already there is kept even when the asset differs
        // from it.
        if (!dst.exists()) {
            copyAssetFile(context, name, dst);
        }
    }

    /** Tells the media scanner about a new file so the gallery shows it. */
    public static void scanFile(File file) {
        KeyboardUtils.scanMediaFile(file.getPath());
    }

    // ---- deleting ----

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because a folder that still holds files cannot be deleted; listFiles
        // is null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Only the top-level result is returned; a child that stays makes this delete fail, so
        // false covers that case too.
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteFile(String path) {
        // A null or empty path gives false without touching the disk.
        return !TextUtils.isEmpty(path) && delete(new File(path));
    }

    public static boolean removeFile(File file) {
        return delete(file);
    }

    public static void deleteDir(File dir) throws IOException {
        deleteOrThrow(dir);
    }

    public static void deleteDirectory(File dir) throws IOException {
        deleteOrThrow(dir);
    }

    public static boolean deleteRecursively(File dir) {
        return delete(dir);
    }

    public static void deleteOrThrow(File file) throws IOException {
        // A file that is already gone is not an error; an IOException comes only when something
        // exists and stays.
        if (file.exists() && !delete(file)) {
            throw new IOException("cannot delete " + file);
        }
    }

    // ---- EGL ----

    /** An RGBA 8888 config that can render with OpenGL ES 2. */
    public static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        return EglHelper.chooseConfig(egl, display);
    }

    /** An OpenGL ES 2 context sharing textures with shared (or none). */
    public static EGLContext createContext(EGLContext shared, EGL10 egl, EGLDisplay display, EGLConfig config) {
        // The attribute list ends with EGL_NONE. A null shared context is passed as
        // EGL_NO_CONTEXT, so no textures are shared.
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, shared != null ? shared : EGL10.EGL_NO_CONTEXT, attributes);
    }

    // ---- textures ----

    private static int bindTexture(int textureId) {
        // -1 asks for a fresh texture name; any other id is reused and its contents overwritten.
        if (textureId == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // LINEAR filtering without mipmaps, together with CLAMP_TO_EDGE, is what OpenGL ES 2 needs
        // before a texture whose sides are not powers of two can be used.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture stays bound to GL_TEXTURE_2D, which the upload that follows relies on.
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
        // The upload comes before recycling, since texImage2D reads the pixels of the bitmap.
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
        // With data null, as createTexture passes it, storage of width x height is allocated and
        // left without contents.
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
        // On failure the compiler's message is logged and the shader is deleted, so nothing is
        // left behind.
        if (compiled[0] == 0) {
            Logger.logError("FileUtils", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Links the two shaders; 0 when the program does not link. */
    public static int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        // The shaders stay attached and are not deleted here; the caller still owns them.
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // On failure the linker's message is logged and the program is deleted.
        if (linked[0] == 0) {
            Logger.logError("FileUtils", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    // ---- files (null when they cannot be read) ----

    public static String readText(File file) {
        try {
            // Any failure, a missing file included, gives null instead of throwing.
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
            // Reads from the assets of the Library instance, so no Context is needed; failure
            // gives null, unlike the "" of readAsset.
            return ResourceUtils.read(Library.getInstance().getAssets().open(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
