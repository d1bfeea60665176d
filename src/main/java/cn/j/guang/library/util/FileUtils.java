package cn.j.guang.library.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import cn.j.hers.business.util.KeyboardUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files, assets and the URIs that the image loader takes for them ("file://" for local files,
 * "res:///id" for resources).
 */
public class FileUtils {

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
        return withExtension || dot < 0 ? name : name.substring(0, dot);
    }

    /** Image format read from the file's header ("gif", "png", "jpeg"...), else its extension. */
    public static String getFileFormat(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (!TextUtils.isEmpty(options.outMimeType)) {
            return options.outMimeType.substring(options.outMimeType.indexOf('/') + 1);
        }
        return getExtension(path);
    }

    public static long getFileSize(File file) {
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
        writeToFile(new FileInputStream(src), dst);
    }

    public static void moveFile(File src, File dst) throws IOException {
        if (!src.renameTo(dst)) {
            copyFile(src, dst);
            src.delete();
        }
    }

    /** Writes in to file (creating its folder) and closes in. */
    public static void writeToFile(InputStream in, File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            IoUtils.closeQuietly(in);
            out.close();
        }
    }

    public static void saveStream(InputStream in, File file) throws IOException {
        writeToFile(in, file);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static byte[] readBytes(String path) throws IOException {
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
            dst.delete();
        }
    }

    /** Copies the asset into the app's files folder, once. */
    public static void copyAsset(Context context, String name) {
        File dst = new File(context.getFilesDir(), name);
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
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteFile(String path) {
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
        if (file.exists() && !delete(file)) {
            throw new IOException("cannot delete " + file);
        }
    }
}
