/*
 * Frees the app's cache space and reports how much of it is in use. clearCache walks the WebView
 * data folder, the external cache and the app's storage folder named hers, deleting files but
 * keeping any path that contains one of the protected folder names, then clears the in-memory
 * image cache. getCacheSizeText sums the same hers folder with the same exclusion list through
 * getDirSize, and formatSize turns the byte count into text, so the size shown covers the files
 * clearCache would remove there. clearTempDirs empties three scratch folders on the app executor.
 */
package cn.jalrevik.guang.utils;

import android.content.Context;
import android.os.Environment;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.StorageUtils;

import java.io.File;
import java.math.BigDecimal;

public class AppInitializer {

    public static void clearCache(Context context) {
        if(context.getCacheDir() != null) {
            // The WebView folder sits beside the cache dir under the app data directory; the path
            // is built only when getCacheDir is not null, because getParentFile is called on it.
            File webViewCache = new File(context.getCacheDir().getParentFile().getAbsolutePath() + "/app_webview");
            deleteRecursive(webViewCache);
        }

        // getExternalCacheDir can return null when external storage is unavailable;
        // deleteRecursive returns at once on null.
        deleteRecursive(context.getExternalCacheDir());
        File hersDir = StorageUtils.getStorageDir(context, "hers");
        deleteRecursive(hersDir);
        ImageLoader.clearMemoryCache();
    }

    public static String getCacheSizeText(Context context) {
        String str = "";
        // Any exception is printed and the empty string is returned instead of a size.
        try {

            File hersDir=StorageUtils.getStorageDir(context, "hers");
            long l= getDirSize(hersDir);
            str = formatSize(0 + l);
            Logger.logVerbose("--size ", "0--" + l + "---" + str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;

    }

    /**
     * Deletes only plain files: a directory is walked but never removed itself, so the folder tree
     * stays in place. Returns the delete result for a file, and false for a directory, a missing
     * path or null.
     */
    private static boolean deleteRecursive(File file) {
        if(file == null) {
        } else if(!file.exists()) {
        } else {
            if(file.isDirectory()) {
                // list() can return null on an I/O error; the directory is then left alone.
                String[] files = file.list();
                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = new File(file, files[i]);
                        // Saved user content, plugins and unpacked stickers are kept
                        if (!f.getAbsolutePath().contains("hers/magic_history") && !f.getAbsolutePath().contains("hers/ar_video_save") && !f.getAbsolutePath().contains("hers/plugin") && !f.getAbsolutePath().contains("hers/temp") && !f.getAbsolutePath().contains("Local Storage") && !f.getAbsolutePath().contains("ar_tiezhi_unzip") && !f.getAbsolutePath().contains("ar_tiezhi_unzip_1")) {
                            deleteRecursive(f);
                        }
                    }
                }
            } else {
                boolean result = file.delete();
                Logger.logVerbose("deleteDir", "result " + result + "   " + file);
                return result;
            }
        }

        return false;
    }
    /**
     * Sums file lengths in bytes below dir, recursing into subfolders and skipping the same
     * protected paths deleteRecursive keeps. A null dir or a failed listing throws inside the try,
     * is printed, and the total gathered so far is returned, e.g. 0 for a null dir; a failure in a
     * subfolder loses only that subfolder's share.
     */
    public static long getDirSize(File dir) throws Exception {
        long result = 0;

        try {
            File[] files = dir.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (!files[i].getAbsolutePath().contains("hers/magic_history") && !files[i].getAbsolutePath().contains("hers/ar_video_save") && !files[i].getAbsolutePath().contains("hers/plugin") && !files[i].getAbsolutePath().contains("hers/temp") && !files[i].getAbsolutePath().contains("Local Storage") && !files[i].getAbsolutePath().contains("ar_tiezhi_unzip") && !files[i].getAbsolutePath().contains("ar_tiezhi_unzip_1")) {
                    // Sum the file size in bytes
                    if (files[i].isDirectory()) {
                        result += getDirSize(files[i]);
                    } else {
                        result += files[i].length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result; // return the file size
    }

    /**
     * Picks the largest 1024-step unit that keeps the value at least 1 and rounds half up to two
     * decimals. Example: 1536 bytes is 1.5 KB, shown as "1.50KB"; 5242880 bytes is "5.00MB".
     * Anything under 1024 bytes, including 0, is "0K".
     */
    public static String formatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString keeps BigDecimal from carrying the full binary
            // expansion of the double into the rounding.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
    }

    /**
     * The work runs on the app executor, so this returns before the folders are gone. A failure is
     * printed and skips the deletions after it.
     */
    public static void clearTempDirs() {
        JcnApplication.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = StorageUtils.getStorageDir(JcnApplication.getContext(), "hers/change_face");
                    FileUtils.deleteDirectory(dir);
                    dir = StorageUtils.getStorageDir(JcnApplication.getContext(), "hers/upload_temp");
                    FileUtils.deleteDirectory(dir);
                    // This folder is taken from the external storage root directly, not through
                    // StorageUtils, and it is one of the paths clearCache keeps.
                    ImageUtils.deleteFolder(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hers/temp");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
