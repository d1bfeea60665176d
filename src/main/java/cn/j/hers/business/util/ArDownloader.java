/*
 * Works out where a downloaded file or its unpacked folder lives in app storage, fetches a missing
 * file through ImageDownloader, and keeps the folder under a size cap. downloadFile first maps the
 * URL to a local file with getDownloadFile and reports an existing file at once. Only when the
 * file is missing does it trim the folder with trimCacheAbove100 or trimCacheAbove200 and start
 * the download. Trimming measures the folder with getFolderSizeMb and deletes from the oldest end
 * of listFilesByDateDesc. Results reach the caller only through DownloadCallback.
 */
package cn.j.hers.business.util;

import android.content.Context;
import android.text.TextUtils;

import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.StorageUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.ImageDownloader;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ArDownloader {

    /**
     * Maps a URL to dirPath plus the text after its last slash, so a URL ending in a/b/c.zip gives
     * <dir>/c.zip; an empty URL gives null. Unless ispsd is set, ImageUtils.createNoMediaFile is
     * called on the folder. The file itself is not created here.
     */
    public static File getDownloadFile(String fileUrl, String dirPath, boolean ispsd) {
        if (TextUtils.isEmpty(fileUrl)) return null;
        File hersDir = StorageUtils.getStorageDir(JcnBizApplication.getContext(), dirPath);
        if (!ispsd) {
            ImageUtils.createNoMediaFile(hersDir.getAbsolutePath());
        }

        String gfileSaveName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
        String downloadName = hersDir + "/" + gfileSaveName;
        return new File(downloadName);
    }

    /**
     * Folder for a URL: the last path part, cut at its first dot, under rootPath. A file name
     * pack.v2.zip gives rootPath/pack, and a name without a dot is used whole.
     */
    public static File getDirForUrl(String fileUrl, String rootPath, boolean ispsd) {
        if (TextUtils.isEmpty(fileUrl)) return null;

        String gfileSaveName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
        int dotIndex = gfileSaveName.indexOf(".");
        String fileName = dotIndex < 0 ? gfileSaveName : gfileSaveName.substring(0, dotIndex);
        File file = StorageUtils.getStorageDir(JcnBizApplication.getContext(), rootPath + "/" + fileName);
        if (!ispsd) {
            ImageUtils.createNoMediaFile(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * 根据文件名下载，已存在的文件不重复下载
     *
     * @param fileUrl  文件url 地址
     * @param callback
     */
    public static void downloadFile(final Context context, final String fileUrl, final String dirPath, boolean ispsd, final DownloadCallback callback, int defaultCache) {
        // An empty URL is reported through onFailure, and nothing is touched on disk.
        if (TextUtils.isEmpty(fileUrl)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final File curfile = getDownloadFile(fileUrl, dirPath, ispsd);
        //已经存在
        if (curfile.exists()) {
            // A file already present under that name counts as done; no freshness check is made,
            // so a changed remote file with the same name is not fetched again.
            Logger.logVerbose("AppDownloadHelper", "fiLE exist  " + fileUrl);
            if (callback != null) {
                callback.onComplete2(curfile);
            }
            return;
        }

        // defaultCache picks the cap: 1 means 100 MB, 2 means 200 MB, and any other value skips
        // trimming. Trimming runs before the new file is written.
        if (defaultCache == 1) {
            ArDownloader.trimCacheAbove100(curfile.getParentFile());
        } else if (defaultCache == 2) {
            ArDownloader.trimCacheAbove200(curfile.getParentFile());
        }
        final File downFile = new File(curfile.getAbsolutePath() + ".temp");
        if (downFile.exists()) {
            downFile.delete();
        }
        Logger.logVerbose("AppDownloadHelper", "fiel not exist  ;download " + downFile.getAbsolutePath());
        ImageDownloader.getInstance().downloadToFile(context, fileUrl, curfile, new cn.j.hers.business.network.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long current, long total) {
                if (callback != null)
                    callback.onProgress2((int) current, (int) total);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onComplete(Object response) {
                // The response is cast to File, so the downloader must deliver the saved file as
                // its result.
                notifyComplete((File) response);
            }


            public void notifyComplete(File downFile) {
                if (callback != null)
                    callback.onComplete2(downFile);
            }
        });
    }


    public interface DownloadCallback {
        void onFailure();

        void onProgress2(final int current, final int total);

        void onComplete2(final File file);
    }

    /**
     * Above 200 MB, deletes at most the two oldest entries once, so the folder can still exceed
     * the cap afterwards. Example: 205 MB spread over five files loses the two with the earliest
     * modification times.
     */
    public static void trimCacheAbove200(File file) {
        //如果总文件大于200M，删除最旧的两个文件
        long totalSize = getFolderSizeMb(file);
        if (totalSize > 200) {
            File[] files = listFilesByDateDesc(file);
            int max = files.length;
            for (int i = 0; i < 2 && i < max; i++) {
                files[max - i - 1].delete();
            }
        }
    }

    /**
     * Same as trimCacheAbove200, with a 100 MB threshold.
     */
    public static void trimCacheAbove100(File file) {
        //如果总文件大于100M，删除最旧的两个文件
        long totalSize = getFolderSizeMb(file);
        if (totalSize > 100) {
            File[] files = listFilesByDateDesc(file);
            int max = files.length;
            for (int i = 0; i < 2 && i < max; i++) {
                files[max - i - 1].delete();
            }
        }
    }

    /**
     * 计算文件或文件夹大小（MB），不存在时返回0
     *
     * @param folder
     * @return
     */
    public static long getFolderSizeMb(File folder) {
        long sizeLong = 0;
        if (!folder.exists()) {
            System.out.println("\u6587\u4ef6\u6216\u8005\u6587\u4ef6\u5939\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u8def\u5f84\u662f\u5426\u6b63\u786e\uff01");
            return sizeLong;
        }

        if (folder.isDirectory()) {
            for (File childFile : folder.listFiles()) {
                sizeLong += getFolderSizeMb(childFile);
            }
        } else {
            // Directories are summed recursively, and each file is truncated to whole megabytes
            // first, so ten files of 0.9 MB total 0 and a 1.5 MB file counts as 1.
            sizeLong = folder.length() / 1024 / 1024;
        }

        return sizeLong;
    }

    public static File[] listFilesByDateDesc(File filePath) {
        File[] files = filePath.listFiles();     //取得文件夹file目录下的文件，存入File数组中

        //按修改时间从新到旧排序
        Arrays.sort(files, new Comparator() {
            // A newer modification time sorts first, so index 0 is the newest and the last index
            // the oldest. Only the sign of the long difference is returned, since the difference
            // itself may not fit an int.
            public int compare(Object o1, Object o2) {
                File file1 = (File) o1;
                File file2 = (File) o2;
                long diff = file1.lastModified() - file2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }
        });
        return files;
    }
}
