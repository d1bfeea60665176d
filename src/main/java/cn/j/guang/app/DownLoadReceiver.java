/*
 * Handles DownloadManager completion broadcasts. It clears the updating flag, looks up the
 * finished download by id and, on success, shows a toast with the title and opens the package
 * installer for the local file. When the download whose id is saved under addownid fails, it
 * deletes the partial apk and resets that id. installApk is static and picks an intent form by URI
 * scheme and API level.
 */
package cn.j.guang.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.DownloadBuilder;

import java.io.File;

public class DownLoadReceiver extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent != null) {
            Logger.logVerbose("DownLoadReceiver", "" + intent.getAction());
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // Defaults to -1 when the extra is absent.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Logger.logVerbose("DownLoadReceiver", "downId " + downId);
                DownloadManager downloadManager =
                        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = null;
                if (downloadManager != null) {
                    try {
                        DownloadManager.Query query = new DownloadManager.Query()
                                .setFilterById(downId);

                        // query may throw IllegalArgumentException, which is caught and leaves
                        // cursor null, so only the flag below is reset.
                        cursor = downloadManager.query(query);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                }

                // Reset for every completion broadcast, whatever the status and even when no row
                // is found.
                PrefUtils.putPref("sp_versionupdate_notice_isupdating", false);
                // Only the first row is read; a null or empty cursor ends handling here.
                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    int status = cursor.getInt(columnIndex);

                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:

                            String fileName =
                                    cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                            ToastUtils.showToast(context, title + " " + "下载完成");
                            installApk(context, fileName.replace("file://", ""));
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // Only the download tracked under addownid is cleaned up; other failed
                            // downloads are left alone.
                            if (downId == (long) PrefUtils.getPref("addownid", 0L)) {
                                File failurefile = new File(Environment.getExternalStoragePublicDirectory(DownloadBuilder.downloadDir), DownloadBuilder.apkFileName);
                                if (failurefile.exists()) {
                                    failurefile.delete();
                                }
                                PrefUtils.putPref("addownid", 0L);
                            }

                            break;
                    }
                }
            }

        }
    }

    /**
     * Tries three forms in order. The path is first parsed as a URI and, if it has a scheme, the
     * installer starts right away; a plain path has no scheme and falls through, as does an
     * ActivityNotFoundException. From Q a FileProvider content URI with a read grant is used,
     * otherwise a file URI.
     */
    public static void installApk(Context context, String filePath) {

        try {
            // An empty or null path returns without trying anything.
            if (TextUtils.isEmpty(filePath)) return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
            if (intent.getData().getScheme() != null) {
                context.startActivity(intent);
                return;
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // getUriForFile throws if the authority cn.j.hers.fileprovider does not match a
            // provider declared by the app.
            Uri apkUri = FileProvider.getUriForFile(context, "cn.j.hers.fileprovider", new File(filePath));
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return;
        }

        Intent i = new Intent();
        // From N, an empty VmPolicy replaces the current one, which lets the file URI below be
        // passed to the installer without FileUriExposedException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        File file = new File(filePath);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //设置标记
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //读取uri权限
        //  设置动作为 查看
        i.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        i.setDataAndType(uri, "application/vnd.android.package-archive");

        context.startActivity(i);
    }
}
