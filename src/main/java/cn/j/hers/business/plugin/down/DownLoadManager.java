/*
 * Runs a single shared download manager that resumes the current user's saved downloads and queues
 * new URLs on a thread pool. Each URL becomes a DownLoadTask that shares this manager as its
 * listener and a DownLoadState flag. The tasks report back through the DownLoadListener callbacks,
 * which turn them into local broadcasts, or for plugins into an install. cacheDownLoad, keyed by
 * URL, keeps one running task per URL and is guarded by synchronizing on itself. recoverData must
 * run before any download starts, and the constructor calls it.
 */
package cn.j.hers.business.plugin.down;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.plugin.JcnPluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理类
 */
public class DownLoadManager implements DownLoadListener {

    /**
     * Broadcast actions for non-plugin downloads; plugin progress uses its own literal action in
     * onProgress.
     */
    public static final String ACTION_DOWN_LOAD_PROGRESS = "ACTION_DOWN_LOAD_PROGRESS";
    public static final String ACTION_DOWN_LOAD_ERROR    = "ACTION_DOWN_LOAD_ERROR";
    public static final String ACTION_DOWN_LOAD_SUCCESS  = "ACTION_DOWN_LOAD_SUCCESS";
    public static final String ACTION_DOWN_LOAD_WAIT     = "ACTION_DOWN_LOAD_WAIT";

    //是否在后台运行
    public static boolean isBackgroundRun       = false;

    /**
     * Handed to every task by reference; replacing it in recoverData leaves tasks started earlier
     * holding the old object, which stopDownLoad set to stopped.
     */
    private DownLoadState                 downLoadState;
    private static DownLoadManager        downLoadManager;
    private ExecutorService               pool;
    /**
     * URL to running task, used to refuse a second task for the same URL; entries are removed on
     * success or error.
     */
    private HashMap<String,DownLoadTask>  cacheDownLoad;
    private DataKeeper                    datakeeper;
    private String                        userId;

    private DownLoadManager() {
        downLoadState = new DownLoadState();
        cacheDownLoad = new HashMap<>();
        datakeeper = DataKeeper.getDao();
        // An empty user ID is read again from preferences in recoverData and addTask, in case it
        // was not set yet.
        userId = PrefUtils.getString("Member-jcnuserid", "");
        recoverData();
    }

    public static DownLoadManager getInstance() {
        if (downLoadManager == null) {
            downLoadManager = new DownLoadManager();
        }
        return downLoadManager;
    }

    public boolean isDownloading(String url) {
        synchronized (cacheDownLoad) {
            return cacheDownLoad.get(url) != null;
        }
    }

    /**
     * Clears the URL cache so every URL can be queued again, and interrupts pool threads through
     * shutdownNow. It also sets the stop flag on the state object the current tasks share. The
     * pool is set to null so creatAndExecTask or recoverData builds a new one.
     */
    public void stopDownLoad() {
        synchronized (cacheDownLoad) {
            cacheDownLoad.clear();
            if (pool != null) {
                pool.shutdownNow();
                pool = null;
            }
            downLoadState.stopDownload = true;
        }
    }

    /**
     * Stops everything, then starts a fresh state object and pool, and requeues every saved record
     * for the user.
     */
    public void recoverData() {
        stopDownLoad();
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
        }

        downLoadState = new DownLoadState();
        downLoadState.stopDownload = false;
        //从数据库中恢复
        if (TextUtils.isEmpty(userId)) {
            userId = PrefUtils.getString("Member-jcnuserid", "");
        }
        ArrayList<SQLDownLoadInfo> dList = datakeeper.getUserDownLoadInfo(userId);
        if (dList != null && dList.size() > 0) {
            for (int i = 0, size = dList.size(); i < size; i++) {
                SQLDownLoadInfo download = dList.get(i);

                File tempFile = download.getTempFile();
                // A missing or empty temp file means nothing can be resumed, so the saved sizes
                // are reset to 0 and the download restarts from the beginning.
                if (!tempFile.exists() || tempFile.length() <= 0) {
                    download.setDownloadSize(0);
                    download.setFileSize(0);

                    datakeeper.updateDownLoadInfo(download);
                }

                creatAndExecTask(download);
            }
        }
    }

    /**
     * Returns -1 when a plugin is requested on Android P or newer, or when a saved record is
     * already complete. Returns 1 when a new record is created and queued, and 0 when an
     * unfinished saved record is requeued.
     */
    public int addTask(String url,boolean isPlugin) {
        if (isPlugin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return -1;
        }

        // The MD5 of the URL serves as both the task ID and the file name, so the same URL always
        // maps to the same record.
        String taskId = Md5Utils.md5(url);

        if (TextUtils.isEmpty(userId)) {
            userId = PrefUtils.getString("Member-jcnuserid", "");
        }
        final SQLDownLoadInfo finalSqlDownLoadInfo = datakeeper.getDownLoadInfo(userId,taskId);
        if (finalSqlDownLoadInfo == null) {
            final SQLDownLoadInfo downLoadInfo = new SQLDownLoadInfo();
            downLoadInfo.setUserID(userId);
            downLoadInfo.setDownloadSize(0);
            downLoadInfo.setFileSize(0);
            downLoadInfo.setTaskID(taskId);
            downLoadInfo.setFileName(taskId);
            downLoadInfo.setUrl(url);
            downLoadInfo.setPlugin(isPlugin);

            datakeeper.saveDownLoadInfo(downLoadInfo);

            creatAndExecTask(downLoadInfo);
            return 1;
        } else {
            // A record counts as complete only when its file size is known (above 0) and equals
            // the downloaded size. For example, 2048 of 2048 is complete, while 0 of 0 falls
            // through and is requeued.
            if (finalSqlDownLoadInfo.getFileSize() > 0 && finalSqlDownLoadInfo.getDownloadSize() == finalSqlDownLoadInfo.getFileSize()) {
                File file ;
                if (finalSqlDownLoadInfo.isPlugin()) {
                    file = new File(ImageUtils.getDirFilePath("hers/plugin",finalSqlDownLoadInfo.getTaskID()));
                } else {
                    file = new File(ImageUtils.getDirFilePath("hers/tiktok",finalSqlDownLoadInfo.getTaskID()));
                }

                // The stored size is compared with the file actually on disk. On a match,
                // onSuccess runs on a new thread, not the caller's thread. On a mismatch, the
                // record is reset and downloaded again, and the method still returns -1.
                if (file.length() == finalSqlDownLoadInfo.getFileSize()) {
                    new Thread(){
                        @Override
                        public void run() {
                            onSuccess(finalSqlDownLoadInfo);
                        }
                    }.start();
                } else {
                    finalSqlDownLoadInfo.setDownloadSize(0);
                    finalSqlDownLoadInfo.setFileSize(0);
                    datakeeper.saveDownLoadInfo(finalSqlDownLoadInfo);

                    creatAndExecTask(finalSqlDownLoadInfo);
                }
                return -1;
            }
        }

        creatAndExecTask(finalSqlDownLoadInfo);
        return 0;
    }

    private void creatAndExecTask(SQLDownLoadInfo data) {
        synchronized (cacheDownLoad) {
            // A task is skipped only when all three hold: it is a plugin, the device is offline,
            // and downloads are stopped. Non-plugin tasks are always created.
            if (data.isPlugin() && !NetworkUtils.isConnected(JcnBizApplication.getContext()) && downLoadState.stopDownload) {
                return;
            }

            DownLoadTask task = new DownLoadTask(data, this, downLoadState);
            // A task is created each time, but it is only cached and submitted if no task for this
            // URL is running; otherwise it is dropped.
            if (cacheDownLoad.get(data.getUrl()) == null) {
                cacheDownLoad.put(data.getUrl(), task);
                // onStart fires before submit, so the wait broadcast goes out before the task can
                // run.
                onStart(data);
                if (pool == null) {
                    pool = Executors.newCachedThreadPool();
                }
                pool.submit(task);
            }
        }
    }

    @Override
    public void onStart(SQLDownLoadInfo info) {
        if (!info.isPlugin()) {
            //通知更新页面状态
            Intent localIntent = new Intent(ACTION_DOWN_LOAD_WAIT);
            localIntent.putExtra("KEY_PLUGIN_URL", info.getUrl());
            LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
        }
    }

    @Override
    public void onProgress(SQLDownLoadInfo info, long fileSize) {

        // Progress is a fraction from 0 to 1 computed from the info's sizes, for example 512 of
        // 2048 gives 0.25. Float division means a file size of 0 gives NaN or Infinity, not an
        // exception.
        float progress = ((float)info.getDownloadSize())/info.getFileSize();

        if (info.isPlugin()) {
            //通知更新页面状态
            Intent localIntent = new Intent("ACTION_PLUGIN_DOWN_LOAD_PROGRESS");
            localIntent.putExtra("KEY_PLUGIN_URL", info.getUrl());
            localIntent.putExtra("KEY_PLUGIN_DOWN_LOAD_PROGRESS",progress);
            LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
        } else {
            //通知更新页面状态
            Intent localIntent = new Intent(ACTION_DOWN_LOAD_PROGRESS);
            localIntent.putExtra("KEY_PLUGIN_URL", info.getUrl());
            localIntent.putExtra("KEY_PLUGIN_DOWN_LOAD_PROGRESS",progress);
            LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
        }
    }

    @Override
    public void onStop(SQLDownLoadInfo fileInfo, boolean isDelete) {
    }

    @Override
    public void onError(SQLDownLoadInfo info) {
        synchronized (cacheDownLoad) {
            // Removing the URL lets a later addTask or recoverData start this download again.
            cacheDownLoad.remove(info.getUrl());
        }
        if (!info.isPlugin()) {
            //通知更新页面状态
            Intent localIntent = new Intent(ACTION_DOWN_LOAD_ERROR);
            localIntent.putExtra("KEY_PLUGIN_URL", info.getUrl());
            LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
        }
    }

    @Override
    public void onSuccess(SQLDownLoadInfo info) {
        synchronized (cacheDownLoad) {
            cacheDownLoad.remove(info.getUrl());
        }
        if (info.isPlugin()) {
            // Plugins are installed only below Android P, matching the refusal in addTask.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                installPlugin(info.getFilePath());
            }
        } else {
            //通知更新页面状态
            Intent localIntent = new Intent(ACTION_DOWN_LOAD_SUCCESS);
            localIntent.putExtra("KEY_PLUGIN_URL", info.getUrl());
            localIntent.putExtra("filePath", info.getFilePath());
            LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
        }
    }

    /**
     * Hands the downloaded file to the plugin manager and broadcasts the outcome with the package
     * name; the error message on failure is not forwarded.
     */
    private void installPlugin(String filePath) {

        // 安装插件
        JcnPluginManager.getInstance().installPlugin(filePath, new JcnPluginManager.InstallCallBack() {
            @Override
            public void onSuccess(String packageName) {
                Intent localIntent = new Intent("ACTION_PLUGIN_INSTALL_SUCCESS");
                localIntent.putExtra("KEY_PLUGIN_PACKAGE_NAME", packageName);
                LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
            }

            @Override
            public void onFail(String packageName, String errorMessage) {
                Intent localIntent = new Intent("ACTION_PLUGIN_INSTALL_FAIL");
                localIntent.putExtra("KEY_PLUGIN_PACKAGE_NAME", packageName);
                LocalBroadcastManager.getInstance(JcnBizApplication.getContext()).sendBroadcast(localIntent);
            }
        });
    }

    /**
     * A mutable stop flag that tasks read through a shared reference, so one flag can stop every
     * task started with it.
     */
    public static class DownLoadState {
        public boolean stopDownload;

        public DownLoadState() {
            stopDownload = false;
        }
    }
}
