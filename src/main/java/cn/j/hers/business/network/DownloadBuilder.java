/*
 * Enqueues APK downloads with Android's DownloadManager into a public external-storage directory,
 * and queries their status by id. One process-wide instance holds request options set through
 * chained setters. The target directory and file name live in static fields that setDestination
 * overwrites, so values from one call carry into later ones. download() is the one-shot path: it
 * derives a file name from the URL, configures the shared builder and enqueues.
 */
package cn.j.hers.business.network;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.util.UrlSigner;

import java.io.File;

/**
 * 应用内升级下载APK
 */
public class DownloadBuilder {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DownloadBuilder instance = null;

    /**
     * Static and rewritten by setDestination, so a value set for one download stays in effect for
     * every later enqueue.
     */
    public static String downloadDir = Environment.DIRECTORY_DOWNLOADS;
    /**
     * The initial name is built from the installed version code. download() replaces it with the
     * URL's file name.
     */
    public static String apkFileName = ScreenUtils.getVersionCode(JcnBizApplication.getInstance()) + "_download_hers.apk";

    private Context context;
    /**
     * Both Wi-Fi and mobile networks are allowed, and no setter changes this.
     */
    private int allowedNetworkTypes = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
    private String title = null;                                //下载提示标题
    /**
     * Never assigned here, so enqueueDownload passes null as the description.
     */
    private String description = null;                          //下载提示内容
    private boolean visibleInDownloadsUi = true;                 //是否在下载UI中显示
    private boolean showRunningNotification = true;             //是否显示下载时通知栏状态

    private DownloadBuilder(Context context) {
        // Keeps the application context, because the singleton outlives any activity passed in.
        this.context = context.getApplicationContext();
        // Default title, which download() replaces with the file name.
        this.title = "下载中";
    }

    public static DownloadBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadBuilder(context);
        }
        return instance;
    }

    /**
     * Returns the file name the download will be saved under, or null when the context or URL is
     * missing. The enqueue id is discarded, so callers cannot query status from this path.
     */
    public static String download(String downloadUrl, Context context) {
        if (context == null || TextUtils.isEmpty(downloadUrl)) {
            return null;
        }

        String fileName = UrlSigner.getFileNameFromUrl(downloadUrl);

        DownloadBuilder builder = getInstance(context);
        builder.setShowRunningNotification(true)
                .setVisibleInDownloadsUi(true)
                .setTitle(fileName)
                .setDestination("", fileName)
                .enqueueDownload(downloadUrl);

        return fileName;
    }

    /**
     * 设置标题
     */
    public DownloadBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 在 Downloads UI 中显示下载信息，如下载进度等
     */
    public DownloadBuilder setVisibleInDownloadsUi(boolean isFlag) {
        visibleInDownloadsUi = isFlag;
        return this;
    }

    /**
     * 设置下载路径存储路径
     */
    public DownloadBuilder setDestination(String dirType, String fileName) {
        // Empty arguments leave the previous static values in place rather than resetting them.
        // download() passes an empty dirType, so only the file name changes.
        if (!TextUtils.isEmpty(dirType)) {
            downloadDir = dirType;
        }

        if (!TextUtils.isEmpty(fileName)) {
            apkFileName = fileName;
        }
        return this;
    }


    /**
     * 当下载任务在处理过程中时，是否显示通知提示状态
     */
    public DownloadBuilder setShowRunningNotification(boolean isFlag) {
        this.showRunningNotification = isFlag;
        return this;
    }


    /**
     * Returns the DownloadManager id, or -1 when the public directory is null or any step throws.
     * An existing file at the target path is deleted before the request is enqueued.
     */
    public long enqueueDownload(String downloadUrl) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

            request.setAllowedNetworkTypes(allowedNetworkTypes);
            request.setShowRunningNotification(showRunningNotification);

            if (!TextUtils.isEmpty(title))
                request.setTitle(title);
            request.setDescription(description);

            request.setVisibleInDownloadsUi(visibleInDownloadsUi);

            request.setMimeType("application/vnd.android.package-archive");

            // A null directory ends the call with -1 before anything is enqueued.
            File apkDir = Environment.getExternalStoragePublicDirectory(downloadDir);
            if (apkDir == null) {
                return -1;
            }
            apkDir.mkdirs();
            File apkTmp = new File(Environment.getExternalStoragePublicDirectory(downloadDir), apkFileName);
            if (apkTmp.exists()) {
                apkTmp.delete();
            }

            // With an empty directory the chosen name is saved in preferences under
            // "downLoadName". Otherwise the request asks for a notification that stays after
            // completion.
            if (TextUtils.isEmpty(downloadDir)) {
                PrefUtils.putPref("downLoadName", apkFileName);
            } else {
                // VISIBILITY_VISIBLE_NOTIFY_COMPLETED keeps the notification after the download
                // finishes. It is only set on API levels above Honeycomb.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
            }
            request.setDestinationInExternalPublicDir(downloadDir, apkFileName);
            return downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Example: installed version code 41 gives "hers_upgrade_42.apk", named after the next
     * version.
     */
    public static String defaultApkFileName() {
        int vc = ScreenUtils.getVersionCode(JcnBizApplication.getInstance());
        return "hers_upgrade_" + (vc + 1) + ".apk";
    }

    /**
     * Works like enqueueDownload, with these differences: it always uses defaultApkFileName, sets
     * no description, always requests the completion notification, and returns -1 on failure
     * without logging.
     */
    public long enqueueApkDownload(String downloadUrl) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

            request.setAllowedNetworkTypes(allowedNetworkTypes);
            request.setShowRunningNotification(showRunningNotification);

            if (!TextUtils.isEmpty(title))
                request.setTitle(title);

            request.setVisibleInDownloadsUi(visibleInDownloadsUi);

            request.setMimeType("application/vnd.android.package-archive");

            File apkDir = Environment.getExternalStoragePublicDirectory(downloadDir);
            if (apkDir == null) {
                return -1;
            }
            apkDir.mkdirs();
            File apkTmp = new File(Environment.getExternalStoragePublicDirectory(downloadDir),
                    defaultApkFileName());
            if (apkTmp.exists()) {
                apkTmp.delete();
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            request.setDestinationInExternalPublicDir(downloadDir, defaultApkFileName());
            return downloadManager.enqueue(request);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * 根据返回的id查询下载的状态
     */
    public static int queryDownloadStatus(Context context, long downloadId) {
        // Returns one of DownloadManager's STATUS_ constants. It returns -1 for a non-positive id,
        // a null context, a missing row or a read error.
        int result = -1;
        if (downloadId <= 0 || context == null) {
            return result;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            } catch (Exception e) {
            } finally {
                // Once the cursor is non-null it is closed on every path.
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

}
