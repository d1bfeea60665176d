package cn.j.guang.library.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the app. Paths such as "hers/download" are taken under the external storage when it
 * is mounted, else under the app's files folder; the folder is created.
 */
public class StorageUtils {

    private static File root(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = Environment.getExternalStorageDirectory();
            if (external != null && (external.canWrite() || external.mkdirs())) {
                return external;
            }
        }
        return context.getFilesDir();
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getStorageDir(Context context, String path) {
        return mkdirs(new File(root(context), path));
    }

    public static File getFileDir(Context context, String path) {
        return getStorageDir(context, path);
    }

    public static File getDirectory(Context context, String path) {
        return getStorageDir(context, path);
    }

    /** path under the app's cache folder (the external one when there is one). */
    public static File getCacheDir(Context context, String path) {
        File cache = context.getExternalCacheDir();
        return mkdirs(new File(cache != null ? cache : context.getCacheDir(), path));
    }

    /** The app's cache folder: the external one when preferExternal and there is one. */
    public static File getCacheDir(Context context, boolean preferExternal) {
        File cache = preferExternal ? context.getExternalCacheDir() : null;
        return cache != null ? cache : context.getCacheDir();
    }
}
