/*
 * Manages APK downloads for the app through one shared instance that runs queued DownloadInfo
 * records one at a time, on top of the queue kept by BaseQueueManager. Callers enqueue or stop
 * apps through the add, stop and delete methods. These write the record to the downloading-app
 * table through DbUtils first, broadcast a status Intent, and then hand the record to handelQueue.
 * The queue later calls doAction, which reloads the row by app id and runs a DownloadTask
 * synchronously. That task retries, switches to backup hosts and writes the file in HTTP Range
 * chunks. Shared state is the current task and app id, the pause flag, two caches of paused
 * records that resumeAllDownloadTask re-queues, and static download-rate fields.
 */
package com.cmcm.picks.down.logic.basic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.text.TextUtils;

import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.db.DbUtils;
import com.cmcm.picks.down.db.DownloadingAppDbAdapter;
import com.cmcm.picks.down.file.BaseQueue;
import com.cmcm.picks.down.file.BaseQueueManager;
import com.cmcm.picks.down.logic.bean.DownloadAppBean;
import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.picks.down.util.CConstant;
import com.cmcm.picks.down.util.NetWorkUtil;
import com.cmcm.picks.down.util.StringUtil;
import com.cmcm.utils.DebugLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager For Downloading 1. single download 2. multi download
 */
public class DownLoadAppManager extends BaseQueueManager implements
        DownloadJarApplication.NetworkListener {
    /**
     * Lazily created singleton; only getInstance assigns it, under the class lock.
     */
    private static DownLoadAppManager appManager = null;

    /**
     * Intent action for every status broadcast sent by the two updateDownLoadStatus overloads;
     * receivers read the progress, id or package name, and status extras.
     */
    public static final String DOWNLOAD_APP_ACTION = "download.app.SDK.DOWNLOAD_APP";
    public static final String NETWORK_CHANGE_ACTION = "download.app.SDK.NETWORK_CHANGE";

    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String DOWNLOAD_APP_PROGRESS = "progress";
    public static final String DOWNLOAD_APP_ID = "id";
    public static final String DOWNLOAD_APP_PKNAME = "pkname";
    public static final String CMD_RESULT = "cmd_result";
    public static String DOWNLOAD_PAUSEDATA = "pauseData";
    public static String DOWNLOAD_RESUMEDATA = "resumeData";
    public static String DOWNLOAD_APPBEAN = "downloadAppBean";
    public static final String DOWNLOAD_APP_RESUME = "download_resume";
    public static String DOWNLOAD_APP_PAUSE = "download_pause";

    /**
     * Minimum milliseconds between database saves and progress callbacks inside getContent's read
     * loop; a save also happens whenever progress reaches 100.
     */
    public static final long MIN_PROGRESS_TIME = 750;
    public static final int MIN_PROGRESS_STEP = 4096;
    private static final String TAG = "DownLoadAppManager";
    /**
     * The three hosts below form a fallback chain in switchDownloadUrl: any other URL moves to
     * BACK_URL, a URL on BACK_URL or BACK_URL2 moves to DIRECT_IP_URL, and a URL on DIRECT_IP_URL
     * has nowhere further to go.
     */
    public static final String BACK_URL = "http://backup-one.example/apk";
    public static final String DIRECT_IP_URL = "http://203.0.113.45/apk";
    public static final String BACK_URL2 = "http://backup-two.example/apk";

    boolean bRet = false;

    /**
     * Two-decimal format used only for rates above 1000 K/s; for example 1500 K/s becomes "1.50"
     * followed by "M/s".
     */
    public static DecimalFormat DF = new DecimalFormat("#.00");
    /**
     * Shown by downloadFromNotify when the network is of type 1 or 2 and mobile downloading is not
     * currently allowed; nothing is shown while it is null.
     */
    private Dialog dialog;

    public interface DownloadingListener {
        void notifyDownloading(int count);
    }

    /**
     * Receives the count of active plus queued downloads: queue size + 1 when a task starts, 0
     * from doFinish.
     */
    private ArrayList<DownloadingListener> downloadingListeners = new ArrayList<DownloadingListener>();

    /**
     * Permission to download on network types 1 and 2. It expires VALID_TIME_ON_MOBILE ms after
     * timeOfOnMobile, as checked lazily in isDownloadOnMobile.
     */
    private boolean isDownloadOnMobile = false;
    private long timeOfOnMobile = System.currentTimeMillis();
    /** 有效时长为半小时 */
    private static final int VALID_TIME_ON_MOBILE = 1000 * 60 * 30;;
    /**
     * Records paused by loss of network or by pauseDownloadingTask, keyed by app id.
     * resumeAllDownloadTask re-queues and then clears them, and doAction or a delete removes an
     * entry.
     */
    private ConcurrentHashMap<Integer, DownloadInfo> appIdCache = new ConcurrentHashMap<Integer, DownloadInfo>();
    /**
     * Records stopped through the stop-to-DB paths, keyed by app id. They are merged into
     * appIdCache only when resumeAllDownloadTask is called with isOnWifi true.
     */
    private HashMap<Integer, DownloadInfo> onlyWifiDownloadCache = new HashMap<Integer, DownloadInfo>();
    /**
     * Last network type seen; NetworkChangeNotify acts only when the reported type differs from
     * this value.
     */
    private int curNetType = NetWorkUtil.NETWORK_TYPE_UNKNOWN;

    /**
     * These three fields describe the download running inside doAction. They are set before
     * DownloadTask.execute and reset afterwards, so outside doAction the task and record are null
     * and Download_AppId is -1, or 0 before the first run.
     */
    private DownloadTask mCurrentDownloadTask = null;
    private DownloadResultReport mResultReporter = null;
    private DownloadInfo curDownLoad = null;
    private int Download_AppId = 0;

    /**
     * Manager-wide pause request. It is read by getContent's loops, which check shouldPause(), and
     * set by pauseCurrentTask. doAction resets it before each new task, so a pause affects only
     * the running download.
     */
    private volatile boolean isdownloadpause = false;

    /**
     * Static state of the rate calculation in updateAppDownloadRateStr. A value of -1 for the
     * start time means the next call only records a baseline. getContent's finally block resets
     * all of them, so each connection attempt measures speed from scratch.
     */
    private static long mDownloadStartTime = -1;
    private static double mAppSizeInStartDownload;
    /**
     * Number of recent rate samples averaged; the oldest sample is dropped once five are held.
     */
    private static final int RATE_INFO_MAX_NUM = 5;
    private static ArrayList<Double> mRateList = null;
    /**
     * Last formatted rate, returned again whenever no new sample can be taken.
     */
    public String mDownloadRate = "0K/s";

    /* 合成补丁包额外需要的空间的倍数 **/
    private static final int MULTIPLE_OF_SYNTHESIZE_PATCH_SAPCE_NEED = 2;

    /**
     * Registers for network changes and records the starting network type, so the first
     * NetworkChangeNotify with the same type is ignored.
     */
    private DownLoadAppManager() {
        DebugLogger.log("picks_download", "enter DownLoadAppManager");
        DownloadJarApplication.registerNetworkListener(this);
        curNetType = NetWorkUtil
                .getNetworkState(DownloadJarApplication.mContext);
    }

    /**
     * Creation and the read both happen under the class monitor, so concurrent first calls create
     * only one instance.
     */
    public static DownLoadAppManager getInstance() {
        synchronized (DownLoadAppManager.class) {
            if (appManager == null)
                appManager = new DownLoadAppManager();
            return appManager;
        }
    }

    /**
     * @category 通知界面
     * @param count
     */
    private void notifyDownloading(int count) {
        // Null entries are skipped; listeners are called on the caller's thread in registration
        // order.
        for (DownloadingListener listener : downloadingListeners) {
            if (null != listener) {
                listener.notifyDownloading(count);
            }
        }
    }

    /**
     * @category 注册listener
     * @param listener
     */
    public void registerDownloadingListener(DownloadingListener listener) {
        // contains() uses equals, so registering the same listener twice keeps a single entry.
        if (!downloadingListeners.contains(listener)) {
            downloadingListeners.add(listener);
        }
    }

    /**
     * 
     * @category 解除listner的注册
     * @param listener
     */
    public void unregisterDownloadingListener(DownloadingListener listener) {
        if (downloadingListeners.contains(listener)) {
            downloadingListeners.remove(listener);
        }
    }

    // intent,添加广播，更新下载进度
    public static void updateDownLoadStatus(int appId, int status, int progress) {
        // Broadcasting does nothing until the application context has been set; the app-id
        // overload tags the Intent with DOWNLOAD_APP_ID, while the one below uses the package
        // name.
        if (DownloadJarApplication.mContext != null) {
            Intent intent = new Intent();
            intent.setAction(DOWNLOAD_APP_ACTION);
            intent.putExtra(DOWNLOAD_APP_PROGRESS, progress);
            intent.putExtra(DOWNLOAD_APP_ID, appId);
            intent.putExtra(DOWNLOAD_STATUS, status);
            DownloadJarApplication.mContext.sendBroadcast(intent);
        }
    }

    /**
     * 更新下载进度
     * @param pkName ：包名
     * @param status ：状态
     * @param progress ： 进度
     */
    public static void updateDownLoadStatus(String pkName, int status, int progress) {
        if (DownloadJarApplication.mContext != null) {
            Intent intent = new Intent();
            intent.setAction(DOWNLOAD_APP_ACTION);
            intent.putExtra(DOWNLOAD_APP_PROGRESS, progress);
            intent.putExtra(DOWNLOAD_APP_PKNAME, pkName);
            intent.putExtra(DOWNLOAD_STATUS, status);
            DownloadJarApplication.mContext.sendBroadcast(intent);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the registration made in the constructor when the instance is garbage-collected.
        DownloadJarApplication.unregisterNetworkListener(this);
    }

    /**
     * Linear scan of the base class's pending queue under its monitor; the running download is not
     * in the queue, so it is never matched here.
     */
    public boolean isContainsInQueueById(int appId) {
        synchronized (queryObjects) {
            for (int i = 0; i < queryObjects.size(); i++) {
                DownloadInfo obj = (DownloadInfo) queryObjects.get(i);
                if (obj.getAppid() == appId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Searches pending entries first, then the running record, so callers get whichever object
     * currently represents the app.
     */
    public DownloadInfo getBeanFromQueueById(int appId) {
        synchronized (queryObjects) {
            for (int i = 0; i < queryObjects.size(); i++) {
                DownloadInfo bean = (DownloadInfo) queryObjects.get(i);
                if (null != bean && bean.getAppid() == appId) {
                    return bean;
                }
            }

            if (null != curDownLoad && Download_AppId == appId) {
                return curDownLoad;
            }

            return null;
        }
    }

    /**
     * Removes only the first pending entry with this id; doAction is not affected if the app is
     * already running.
     */
    private void removeFromDownloadQueueForAppId(int appId) {
        synchronized (queryObjects) {
            for (int i = 0; i < queryObjects.size(); i++) {
                DownloadInfo obj = (DownloadInfo) queryObjects.get(i);
                if (obj.getAppid() == appId) {
                    queryObjects.remove(i);
                    break;
                }
            }
            return;
        }
    }

    /**
     * Drops every pending entry without touching the database or the running task.
     */
    private void removeAllFromDownloadQueue() {
        synchronized (queryObjects) {
            queryObjects.clear();
        }
    }

    /**
     * Hands a whole collection to the base queue, which later calls doAction for each item.
     */
    private void startAllDownload(Collection list) {
        super.handelQueue(list, DownloadJarApplication.mContext);
    }

    /**
     * Reports status -3, the same value execute uses for a failed download, to the record's own
     * listener, with progress 0.
     */
    private void onError(DownloadInfo info) {
        if (null != info) {
            DownloadProgressListener dpl = info.getDownloadProgressListener();
            if (null != dpl) {
                dpl.onProgress(info.getAppid(),
                        -3, 0,
                        info.getPkname());
            }
        }
    }

    /**
     * @category 真正执行下载
     * @param object
     * @param context
     * @return if Success return true ,else reutrn false
     */
    @Override
    public boolean doAction(Object object, Context context) {
        // Called by the base queue for each dequeued item, on the thread the queue runs on. It
        // validates the record, persists state, reloads the row by app id, and blocks until
        // DownloadTask.execute ends. Its boolean is the task's result.
        mResultReporter = new DownloadResultReport();

        DownloadInfo info = (DownloadInfo) object;
        // A null record or a non-positive id is rejected before any shared state changes; onError
        // tolerates the null.
        if (null == info || info.getAppid() <= 0) {
            onError(info);
            return false;
        }

        // The +1 counts the item just taken off the queue.
        notifyDownloading(queryObjects.size() + 1);

        // With no network the record is not attempted. It is cached in appIdCache, marked state 1
        // (the paused value) in memory, in the database and in a broadcast, so
        // resumeAllDownloadTask can pick it up later.
        if (!NetWorkUtil.isNetworkAvailable(DownloadJarApplication.mContext)) {
            appIdCache.put(info.getAppid(), info);
            info.setDownloadstate(1);
            updateDownLoadStatus(info.getAppid(), 1, info.getProgress());
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, info, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
            onError(info);
            return false;
        }

        // The pause flag must be cleared before the task starts, because getContent stops reading
        // as soon as it sees a leftover pause from the previous task.
        isdownloadpause = false;
        Download_AppId = info.getAppid();
        
        //从强制仅WIFI的缓存里中移除
        onlyWifiDownloadCache.remove(Download_AppId);
        //从暂停的下载里中移除
        appIdCache.remove(Download_AppId);
        // The database row, not the queued object, is what gets downloaded, so progress, start
        // position and URL saved by earlier runs are used for resuming.
        DownloadInfo query = (DownloadInfo) DbUtils.getInstance().handleSQL(
                DownloadingAppDbAdapter.QUERY_DOWNLOADING_APP_BY_APPID, Download_AppId,
                (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);

        // A row is needed with the same id and a non-empty URL; otherwise the item fails with
        // status -3 and nothing is downloaded.
        if (null != query && info.getAppid() == query.getAppid()
                && !TextUtils.isEmpty(query.getDownlaodurl())) {
            if (null != info.getDownloadProgressListener()) {
                query.setDownloadProgressListener(info
                        .getDownloadProgressListener());
            }

            // curDownLoad and Download_AppId are what getBeanFromQueueById, the stop and delete
            // methods, and cacheDownloadAppId use to find the running download while execute
            // blocks.
            curDownLoad = query;

            mCurrentDownloadTask = new DownloadTask(query);
            boolean isSucc = mCurrentDownloadTask.execute(context);

            // Cleared after execute returns so isDownloading and the id checks in the add and stop
            // paths no longer treat this app as running.
            Download_AppId = -1;
            curDownLoad = null;
            mResultReporter = null;
            mCurrentDownloadTask = null;

            return isSucc;
        } else {
            onError(info);
            return false;
        }
    }

    /**
     * 是否下载中
     * */
    public boolean isDownloading() {
        // True only from the moment a task is created until execute's finally block sets it
        // finished, and not after delete() has been called on it.
        return ((null != mCurrentDownloadTask)
                && (!mCurrentDownloadTask.isDeleted()) && (!mCurrentDownloadTask
                    .isFinished())) ? true : false;
    }

    /**
     * Compares against the running task's record id; false when nothing is running.
     */
    public boolean isSameAsCurDownloadTask(int appId) {
        return ((null != mCurrentDownloadTask) && mCurrentDownloadTask
                .isSameAsCurDownloadTask(appId)) ? true : false;
    }

    /**
     * Reads the record's state, which execute sets to 1 only after its loop ends because of a
     * pause or lost network, so a pause that was merely requested is not yet reported here.
     */
    public boolean isDownloadPaused() {
        return ((null != mCurrentDownloadTask) && mCurrentDownloadTask
                .isPaused()) ? true : false;
    }

    /**
     * Sets both the manager flag, watched by getContent's read loop, and the task flag, watched by
     * execute's retry loop, so the transfer stops and no retry follows.
     */
    private void pauseCurrentTask() {
        if (isDownloadPaused()) {
            return;
        }
        if (null != mCurrentDownloadTask) {
            isdownloadpause = true;
            mCurrentDownloadTask.tryToPause();
        }
    }

    /**
     * Marks the task deleted; the delete paths call pauseCurrentTask first because only the pause
     * flag breaks getContent's read loop.
     */
    private void deleteCurrentTask() {
        if (null != mCurrentDownloadTask)
            mCurrentDownloadTask.delete();
    }

    private boolean shouldPause() {
        return isdownloadpause;
    }

    /**
     * @category 合成补丁包
     * @param context
     * @param info
     * @return if success return true , esle return false
     */
    private boolean synthesizePatchToApk(Context context, DownloadInfo info) {
        // Resolves the installed APK path, preferring the path stored on the app bean and
        // otherwise asking PackageManager. The method returns false when the package is not
        // installed and true otherwise.
        DownloadAppBean app = DownloadJarApplication.getInstance().getApp(
                info.getPkname());
        String oldApkFilePath = null;
        if (app != null) {
            oldApkFilePath = app.getSoureApkUrl();
        }

        if (TextUtils.isEmpty(oldApkFilePath)) {
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(
                        info.getPkname(), 0);
            } catch (Exception e1) {
                return false;
            }

            if (pInfo == null) {
                return false;
            }

            oldApkFilePath = pInfo.applicationInfo.sourceDir;
        }

        // Called with the temporary-suffix type so the record's file path is resolved for that
        // suffix.
        CConstant.getFilePathByName(info,
                CConstant.EnumSuffixType.GET_TEM_SUFFIX, false);

        return true;
    }

    /**
     * @category 安装安装
     * @param downloadApp
     * @return if successReturn true, else return false;
     */
    private boolean installApk(DownloadInfo downloadApp) {
        return DownloadJarApplication.getInstance().installApk(downloadApp);
    }

    /**
     * Builds a fallback URL from the record's market fields. For example, host H, market "m",
     * market app id 1234, package "p", version 7 and size 1000 give H/m/234/p.7.1000.apk, since
     * 1234 % 500 = 234.
     */
    private String getBackupUrl(DownloadInfo info, String downloadAddr) {
        return downloadAddr + "/" + info.marketName + "/"
                + info.getmMarketAppId() % 500 + "/" + info.getPkname() + "."
                + info.versionCode + "." + info.fileSize + ".apk";
    }

    /**
     * @category 通知完成
     */
    @Override
    public void doFinish() {
        // Called by the base queue when it finishes; listeners are told the count is zero.
        notifyDownloading(0);
    }

    /**
     * @category 关闭http连接
     * @param inputStream
     * @param httpConn
     * @param bfile
     */
    private void closeHttpConn(InputStream inputStream,
            HttpURLConnection httpConn, FileOutputStream bfile) {
        // Closes each non-null resource in order; an exception from any of them skips the
        // remaining ones and is swallowed.
        try {
            if (null != inputStream)
                inputStream.close();

            if (null != bfile)
                bfile.close();

            if (null != httpConn)
                httpConn.disconnect();
        } catch (Exception ignore) {
        }
    }

    /**
     * Counts the queue only while a task is active; with an idle task this returns 0 even if items
     * are pending.
     */
    public int getdownloadingNum() {
        if (isDownloading()) {
            return queryObjects.size() + 1;
        }
        return 0;
    }

    /**
     * Pending items only, excluding the running one.
     */
    public int getDownloadingQueueNum() {
        return (null != queryObjects) ? queryObjects.size() : 0;
    }

    /**
     * The download time is stored in seconds. Network types 0 and 4 only record the app as
     * stopped. Types 1 and 2 enqueue it only while mobile downloading is allowed, and otherwise
     * show the dialog. Every other type enqueues directly.
     */
    public void downloadFromNotify(DownloadAppBean info, int downLoadFromType) {
        if (null == info || info.getId() <= 0)
            return;
        info.setDownloadTime(System.currentTimeMillis() / 1000);

        int currentNetType = NetWorkUtil
                .getNetworkState(DownloadJarApplication.mContext);
        switch (currentNetType) {
            case 0:
            case 4:
                addDownloadInfoOfStopToDB(info, false);
                break;
            case 1:
            case 2:
                if (isDownloadOnMobile()) {
                    addDownloadInfoToDBAndQueue(info);
                } else {
                    if (null != dialog) {
                        dialog.show();
                    }
                }
                break;
            default:
                addDownloadInfoToDBAndQueue(info);
                break;
        }
        return;
    }

    /**
     * @category 开始下载任务
     * @param info
     * @return if successReturn true, else return false;
     */
    public boolean startDownloadTask(DownloadAppBean info) {
        // Like downloadFromNotify but without the mobile check: types 0 and 4 refuse with false,
        // and any other type enqueues.
        if (null == info || info.getId() <= 0) {
            return false;
        }

        info.setDownloadTime(System.currentTimeMillis() / 1000);
        int currentNetType = NetWorkUtil.getNetworkState(DownloadJarApplication.mContext);
        switch (currentNetType) {
            case 0:
            case 4:
                return (false);
            default:
                return addDownloadInfoToDBAndQueue(info);
        }
    }

    /**
     * 停止下载
     * @param info
     */
    public void addDownloadInfoOfStopToDB(DownloadAppBean info, boolean pushType) {
        // Records an app as stopped (state 1) without queueing it, and keeps it in
        // onlyWifiDownloadCache so a later resume on Wi-Fi can start it. pushType false marks the
        // new or rebuilt row with isSend 1.
        if (null == info || info.getId() <= 0)
            return;

        // Holding the queue monitor keeps the queue from changing between the contains check and
        // the database write; isContainsInQueueById takes the same monitor again, which Java's
        // reentrant locks allow.
        synchronized (queryObjects) {
            // 1.1 如果当前在下载队列里面,直接返回
            if (isContainsInQueueById(info.getId())) {
                return;
            }
            if (info.getId() <= 0) {
                return;
            }
            //1.1 如果要暂停的任务就是当前正在下的，只有系统主动暂停或者停止当前下载时才暂停数据库中当前下载应用的记录；
            if (info.getId() == Download_AppId)  {
                // The running app is only recorded as stopped when a pause has been requested;
                // otherwise the call returns and the running download is left alone.
                if(!shouldPause()) {
                    return;
                }
            }
            
            // Returns the existing row for this app id, or null when none exists.
            DownloadInfo downloadInfo = (DownloadInfo) DbUtils
                    .getInstance().handleSQL(
                            DownloadingAppDbAdapter.QUERY_DOWNLOADING_APP_BY_APPID, info.getId(),
                            (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
            if (null != downloadInfo && downloadInfo.getAppid() > 0) {
                // A row below state 2 (not yet finished) keeps its progress. The bean's temporary
                // progress is set from it, so the broadcast below shows where the download will
                // resume.
                if (downloadInfo.getDownloadstate() < 2) {// 情况1，普通更新(待确定：因为有可能是在下载中，那么传过来的info版本号和数据库中的版本号不一定一样)
                    info.setTempprogressdata(downloadInfo.getProgress());
                    downloadInfo.setDownloadstate(1);
                    DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, downloadInfo,
                                    (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                } else {// 情况2，下次提示更新
                    // A row at state 2 or above is replaced by a fresh record built from the bean,
                    // so the new download starts from 0.
                    downloadInfo = new DownloadInfo(info);
                    if (!pushType) {
                        downloadInfo.setIsSend(1);
                    }
                    downloadInfo.setDownloadstate(1);
                    DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_ALL_COLUMNS, downloadInfo,
                                    (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                    info.setTempprogressdata(0);
                }
            } else {// 如果数据库中没有记录，直接添加一个新纪录
                // No row yet: a new one is inserted rather than updated.
                downloadInfo = new DownloadInfo(info);
                if (!pushType) {
                    downloadInfo.setIsSend(1);
                }
                downloadInfo.setDownloadstate(1);
                DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.INIT_DOWNLOAD_APP, downloadInfo,
                                (short) 1, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                info.setTempprogressdata(0);
            }
            // 如果在wifi下不能下载，加入到缓存列表中
            onlyWifiDownloadCache.put(downloadInfo.getAppid(), downloadInfo);
            // Always broadcasts state 1, with the progress chosen above.
            updateDownLoadStatus(info.getId(),
                    1, info.getTempprogressdata());
            return;
        }
    }

    /**
     * Enqueues an app for download after storing it in the database. The method returns true even
     * when nothing new is enqueued: the app is already queued, or it is the running app with no
     * pause requested.
     */
    public boolean addDownloadInfoToDBAndQueue(DownloadAppBean info) {
        if (null == info || info.getId() <= 0)
            return false;

        synchronized (queryObjects) {
            if (isContainsInQueueById(info.getId())) { // 如果已经加入下载队列中，直接更新提示信息
                return (true);
            }

            if (info.getId() <= 0) {
                return (true);
            }

            // Re-adding the running app is ignored unless a pause is pending; a paused current app
            // can be queued again.
            if (info.getId() == Download_AppId) {
                if (!shouldPause()) {
                    return (true);
                }
            }

            DownloadInfo query = (DownloadInfo) DbUtils.getInstance().handleSQL(
                            DownloadingAppDbAdapter.QUERY_DOWNLOADING_APP_BY_APPID, info.getId(),
                            (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);

            // Gives back the row to enqueue: the existing unfinished row, or a new row built from
            // the bean.
            DownloadInfo downloadInfo = addDownloadInfoToDB(info, query);

            // 将正在下载的任务提示信息改变正在
            if (!isDownloading() || isSameAsCurDownloadTask(info.getId())) {
                // Status 0 is sent when this item will run at once (nothing running, or it is the
                // running app), and -1 when it will wait behind the active download.
                updateDownLoadStatus(info.getId(), 0, info.getTempprogressdata());
            } else {
                updateDownLoadStatus(info.getId(), -1, info.getTempprogressdata());
            }

            // Enqueuing last means doAction will read the row that was just written.
            super.handelQueue(downloadInfo, DownloadJarApplication.mContext);
        }
        return (true);
    }

    /**
     * @category 将需要下载的列表更新数据库
     * @param arrList
     */
    public void addAllDownloadInfoOfStopToDB(ArrayList<DownloadAppBean> arrList, boolean pushType) {
        // Batch version of addDownloadInfoOfStopToDB. The table is read once, each bean is
        // classified against the rows, and every write is grouped into at most one insert, one
        // status update and one full-column update.
        if (null == arrList || arrList.size() == 0) {
            return;
        }

        // Set when at least one bean had no row, so the bulk insert runs only when needed.
        boolean bInsert = false;
        // The whole table is loaded once and each bean is matched by a linear scan, so the cost
        // grows with beans times rows.
        ArrayList<DownloadInfo> queryList = (ArrayList<DownloadInfo>) DbUtils
                .getInstance().handleSQL(DownloadingAppDbAdapter.QUERY_ALL_DOWNLOADING_APP, null, (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        ArrayList<DownloadAppBean> resumeList = new ArrayList<DownloadAppBean>();
        ArrayList<DownloadInfo> insertList = new ArrayList<DownloadInfo>();
        ArrayList<DownloadInfo> downloadAddList = new ArrayList<DownloadInfo>();
        ArrayList<DownloadAppBean> promptUpdateList = new ArrayList<DownloadAppBean>();
        ArrayList<DownloadInfo> promptUpdateInfolList = new ArrayList<DownloadInfo>();

        // Each bean is skipped when it is already queued, has a non-positive id, or is the running
        // app without a pending pause, as in the single-item version.
        for (int i = 0; i < arrList.size(); i++) {
            DownloadAppBean info = arrList.get(i);
            if (isContainsInQueueById(info.getId())) { // 如果已经加入下载队列中，直接更新提示信息
                continue;
            }
            
            if (info.getId() <= 0) {
                continue;
            }
            //1.1 如果要暂停的任务就是当前正在下的，只有系统主动暂停或者停止当前下载时才暂停数据库中当前下载应用的记录；
            if (info.getId() == Download_AppId)  {
                if(!shouldPause()) {
                    continue;
                }
            }

            // Stays true when no row matches this bean, which sends it to the new-record branch
            // below.
            boolean flag = true;
            if (null != queryList) {
                for (int j = 0; j < queryList.size(); j++) {
                    DownloadInfo downloadInfo = queryList.get(j);
                    if (info.getId() == downloadInfo.getAppid()) {
                        flag = false;
                        // An unfinished row keeps its progress. Its bean goes into resumeList, and
                        // the bulk update later marks those ids stopped.
                        if (downloadInfo.getDownloadstate() < 2) {// 情况1，普通更新(待确定：因为有可能是在下载中，那么传过来的info版本号和数据库中的版本号不一定一样)
                            resumeList.add(info);
                            downloadInfo.setDownloadstate(1);
                            updateDownLoadStatus(downloadInfo.getAppid(), 1, downloadInfo.getProgress());
                        } else {// 情况2，下次提示更新
                            // A finished row is rebuilt from the bean at state 1 and rewritten
                            // with all columns; its broadcast shows progress 0.
                            downloadInfo = new DownloadInfo(info);
                            downloadInfo.setDownloadstate(1);
                            promptUpdateInfolList.add(downloadInfo);
                            promptUpdateList.add(info);
                            updateDownLoadStatus(downloadInfo.getAppid(), 1, 0);
                        }
                        downloadAddList.add(downloadInfo);
                        break;
                    }
                }
            }

            // New records get state 1 and a download time in seconds, and get isSend 1 when
            // pushType is false.
            if (flag) {// 情况4：全新的记录
                DownloadInfo downloadInfo = new DownloadInfo(info);
                if (!pushType) {
                    downloadInfo.setIsSend(1);
                }
                downloadInfo.setDownloadstate(1);
                info.setTempprogressdata(0);
                info.setDownloadTime(System.currentTimeMillis() / 1000);
                promptUpdateList.add(info);
                insertList.add(downloadInfo);
                downloadAddList.add(downloadInfo);
                updateDownLoadStatus(downloadInfo.getAppid(), 1, downloadInfo.getProgress());
                bInsert = true;
            }
        }

        // 加入缓存
        if (downloadAddList.size() > 0) {
            // Entries with app id 0 are not cached.
            DownloadInfo info;
            for (Iterator iterator = downloadAddList.iterator(); iterator
                    .hasNext();) {
                info = (DownloadInfo) iterator.next();
                if (null == info || 0 == info.getAppid())
                    continue;
                onlyWifiDownloadCache.put(info.getAppid(), info);
            }
        }
        // Database writes happen after the loop, so a failure in the loop leaves the table
        // untouched.
        if (bInsert) {
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.INSERT_ALL_BY_ONETIME, insertList,
                    (short) 1, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        if (resumeList.size() > 0) {
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPIDS, resumeList,
                    (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        if (promptUpdateInfolList.size() > 0) {
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_LIST_ALL_COLUMNS, promptUpdateInfolList,
                            (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        return;
    }

    /**
     * @category 将需要下载的列表更新数据库
     * @param arrList
     */
    public void addAllDownloadInfoToDBAndQueue(ArrayList<DownloadAppBean> arrList) {
        // Batch version of addDownloadInfoToDBAndQueue. It classifies each bean against the table
        // like the stop variant, but marks records state -1, broadcasts whether each will run or
        // wait, and enqueues them all at the end.
        if (null == arrList || arrList.size() == 0) {
            return;
        }
        // Counts items accepted so far in this call. Only the first accepted item, and only when
        // nothing is downloading, is announced with status 0; the rest get -1. For example, three
        // new apps with the downloader idle get 0, -1 and -1.
        int queuestate = 0;

        boolean bInsert = false;
        // Single read of all rows; each bean is then matched against this list.
        ArrayList<DownloadInfo> queryList = (ArrayList<DownloadInfo>) DbUtils
                .getInstance().handleSQL(DownloadingAppDbAdapter.QUERY_ALL_DOWNLOADING_APP, null, (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        ArrayList<DownloadInfo> resumeList = new ArrayList<DownloadInfo>();
        ArrayList<DownloadInfo> insertList = new ArrayList<DownloadInfo>();
        ArrayList<DownloadInfo> downloadAdditList = new ArrayList<DownloadInfo>();
        ArrayList<DownloadAppBean> promptUpdateList = new ArrayList<DownloadAppBean>();
        ArrayList<DownloadInfo> promptUpdateInfolList = new ArrayList<DownloadInfo>();

        for (int i = 0; i < arrList.size(); i++) {
            DownloadAppBean info = arrList.get(i);
            if (isContainsInQueueById(info.getId())) { // 如果已经加入下载队列中，直接更新提示信息
                continue;
            }

            if (info.getId() <= 0) {
                continue;
            }
            // The running app is skipped unless a pause is pending, so it is not enqueued twice.
            if (info.getId() == Download_AppId && !shouldPause()) {
                continue;
            }

            boolean flag = true;
            if (null != queryList) {
                for (int j = 0; j < queryList.size(); j++) {
                    DownloadInfo downloadInfo = queryList.get(j);
                    if (info.getId() == downloadInfo.getAppid()) {
                        flag = false;
                        // Unfinished rows are reused as-is, so their saved progress and start
                        // position are kept when doAction reloads them.
                        if (downloadInfo.getDownloadstate() < 2) {// 情况1，普通更新(待确定)
                            resumeList.add(downloadInfo);
                            downloadInfo.setDownloadstate(-1);
                            if (isDownloading() || queuestate != 0) {// 如果原来正在下载，根据上次修改过后的队列状态来判断现在是在执行还是在排队
                                updateDownLoadStatus(downloadInfo.getAppid(), -1, downloadInfo.getProgress());
                            } else {
                                updateDownLoadStatus(downloadInfo.getAppid(), 0, downloadInfo.getProgress());
                            }

                            downloadAdditList.add(downloadInfo);
                            queuestate++;
                            break;
                        } else {// 情况2，下次提示更新
                            // Finished rows are replaced by a fresh record from the bean, which is
                            // written with all columns below and starts at progress 0.
                            DownloadInfo temdownLoadInfo = new DownloadInfo(info);
                            promptUpdateInfolList.add(temdownLoadInfo);
                            promptUpdateList.add(info);

                            if (isDownloading() || queuestate != 0) {// 如果原来正在下载，根据上次修改过后的队列状态来判断现在是在执行还是在排队
                                updateDownLoadStatus(temdownLoadInfo.getAppid(), -1, 0);
                            } else {
                                updateDownLoadStatus(temdownLoadInfo.getAppid(), 0, 0);
                            }

                            downloadAdditList.add(temdownLoadInfo);
                            queuestate++;
                            break;
                        }
                    }
                }
            }

            // Unmatched beans become new rows, inserted in one batch after the loop.
            if (flag) {// 情况4：全新的记录
                DownloadInfo downloadInfo = new DownloadInfo(info);
                downloadAdditList.add(downloadInfo);
                info.setTempprogressdata(0);
                info.setDownloadTime(System.currentTimeMillis() / 1000);
                insertList.add(downloadInfo);
                promptUpdateList.add(info);
                bInsert = true;

                if (isDownloading() || queuestate != 0) {

                    updateDownLoadStatus(downloadInfo.getAppid(), -1, 0);
                } else {
                    updateDownLoadStatus(downloadInfo.getAppid(), 0, 0);
                }
                queuestate++;
            }
        }
        // Writes the database before enqueuing so doAction's per-id query finds the rows.
        if (bInsert) {
            DbUtils
                    .getInstance()
                    .handleSQL(
                            DownloadingAppDbAdapter.INSERT_ALL_BY_ONETIME,
                            insertList,
                            (short) 1, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        if (resumeList.size() > 0) {
            DbUtils.getInstance().handleSQL(
                    DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_START_BY_APPIDS, resumeList,
                    (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        if (promptUpdateInfolList.size() > 0) {
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_LIST_ALL_COLUMNS, promptUpdateInfolList,
                            (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        // 加入队列中采用全部加入的方式，这样只进行依次加入
        if (downloadAdditList.size() > 0) {
            // All accepted records are handed over as one collection, in the order they were
            // accepted.
            super.handelQueue(downloadAdditList, DownloadJarApplication.mContext);
        }
        return;
    }

    /**
     * @category 更新数据库并返回要加入下载队列的记录
     * @param info
     *            ：要下载的应用
     * @param query
     *            ：数据库中已有的记录，可能为空
     */
    private DownloadInfo addDownloadInfoToDB(DownloadAppBean info,
            DownloadInfo query) {
        // Rows below state 2 are reused. The bean's listener is moved onto the row and the row is
        // marked -1 (waiting), and the method returns that row, so the download resumes from its
        // saved position.
        if (null != query && query.getAppid() > 0) {
            // 情况1，普通更新(待确定：因为有可能是在下载中，那么传过来的info版本号和数据库中的版本号不一定一样)
            if (query.getDownloadstate() < 2) {
                info.setTempprogressdata(query.getProgress());
                query.setDownloadProgressListener((info
                        .getDownloadProgressListener()));
                query
                        .setDownloadstate(-1);
                DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, query,
                                (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
            } else {// 情况2，下次提示更新
                // For signature type 4 without a patch URL, the row's stored download URL is
                // copied into the bean before the new record is built from it.
                if (info.getSignatureType() == 4
                        && TextUtils.isEmpty(info.getPatchLoadUrl())) {
                    info.setPatchLoadUrl(query.getDownlaodurl());
                }

                // Finished rows are replaced by a record built from the bean, and all of its
                // columns are written.
                DownloadInfo downLoadInfo = new DownloadInfo(info);
                DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_ALL_COLUMNS,
                                downLoadInfo, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                info.setTempprogressdata(0);
                query = downLoadInfo;
            }
        } else {// 直接插入到数据库中
            // No usable row (null or non-positive id): a fresh record is inserted.
            DownloadInfo downloadInfo = new DownloadInfo(info);
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.INIT_DOWNLOAD_APP, downloadInfo, (short) 1, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
            info.setTempprogressdata(0);
            query = downloadInfo;
        }

        // The returned record is always the one just written to the database.
        return query;
    }

    /**
     * @category 停止下载
     * @param object
     */
    public void stopDownloadTask(DownloadAppBean object) {
        // Removes the app from the queue first so doAction cannot start it after it is marked
        // stopped.
        if (null == object)
            return;
        removeFromDownloadQueueForAppId(object.getId());
        // 如果该任务正在下载中，首先停止该下载任务，并将该任务暂停位置记录在数据库中,否则，直接更新数据值中停止
        if (Download_AppId == object.getId()) {
            // For the running app only a pause is requested; execute's loop exit later stores
            // state 1 and the reached progress in the database.
            pauseCurrentTask();
        } else {
            DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPID, object.getId(),
                            (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }

        // Broadcasts state 1 with the bean's temporary progress in both cases.
        updateDownLoadStatus(object.getId(), 1, object.getTempprogressdata());
    }

    /**
     * @category 删除下载
     * @param downLoadInfo
     */
    public void deleteDownloadTask(DownloadInfo downLoadInfo) {
        // Delegates with pushLevel true.
        deleteDownloadTask(downLoadInfo, true);
    }
    /**
     * 删除应用
     * @param downLoadInfo
     */
    public void deleteDownloadTask(DownloadInfo downLoadInfo, boolean pushLevel) {
        // Removes every trace of the app: both caches, the running task, the queue entry, the
        // database row, the file and the notification.
        if (null == downLoadInfo) {
            return;
        }

        int delAppId = downLoadInfo.getAppid();

        if (3 != downLoadInfo.getDownloadstate()
                && 2 != downLoadInfo.getDownloadstate()) {
            downLoadInfo.getIsSend();
        }
        //从强制仅WIFI的缓存里中移除
        onlyWifiDownloadCache.remove(delAppId);
        //从暂停的下载里中移除
        appIdCache.remove(delAppId);
        
        // 正在下载情况下，直接停掉下载服务，清掉下载记录
        if (Download_AppId == delAppId) {
            // Pause comes before delete because getContent's read loop checks only the manager
            // pause flag; delete() alone would let the transfer continue until execute checked
            // mDeleted.
            pauseCurrentTask();
            deleteCurrentTask();
            // Cleared at once so the add methods stop treating the app as the running one;
            // doAction still resets its own fields when execute returns.
            Download_AppId = -1;
        }
        // Status -2 is the value execute also sends when a task ends deleted.
        updateDownLoadStatus(downLoadInfo.getAppid(), -2, 0);
        // Queue removal after the running-task check still drops any pending copy of the same app.
        removeFromDownloadQueueForAppId(downLoadInfo.getAppid());

        // The row is deleted after any running task has been told to stop. A task that has not yet
        // seen the flags can still write its own update afterwards.
        DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.DEL_DOWNLOAD_APP_BY_APPID, delAppId,
                        (short) 2, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        DownloadUtil.delFile(downLoadInfo);
        DownloadJarApplication.getInstance().cancelDownloadNotification(delAppId, 0);
    }

    /**
     * Bean-based variant of deleteDownloadTask; delegates with pushLevel true.
     */
    public void delDownloadTask(DownloadAppBean downLoadInfo) {
        delDownloadTask(downLoadInfo, true);
    }

    /**
     * Same sequence as deleteDownloadTask, except that the file is deleted before the database
     * row.
     */
    public void delDownloadTask(DownloadAppBean downLoadInfo, boolean pushLevel) {
        if (null == downLoadInfo) {
            return;
        }

        if (3 != downLoadInfo.getDownLoadType()) {
            downLoadInfo.getDownLoadType();
        }
        //从强制仅WIFI的缓存里中移除
        onlyWifiDownloadCache.remove(downLoadInfo.getId());
        //从暂停的下载里中移除
        appIdCache.remove(downLoadInfo.getId());
        
        // 正在下载情况下，直接停掉下载服务，清掉下载记录
        if (Download_AppId == downLoadInfo.getId()) {
            // Pause then delete, for the same reason as in deleteDownloadTask.
            pauseCurrentTask();
            deleteCurrentTask();
            Download_AppId = -1;
        }
        // Broadcast -2 before the queue entry is removed, as in the DownloadInfo overload.
        updateDownLoadStatus(downLoadInfo.getId(), -2, 0);
        removeFromDownloadQueueForAppId(downLoadInfo.getId());

        // The file is located from the bean.
        DownloadUtil.delFile(downLoadInfo);
        DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.DEL_DOWNLOAD_APP_BY_APPID, downLoadInfo.getId(),
                        (short) 2, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        DownloadJarApplication.getInstance().cancelDownloadNotification(downLoadInfo.getId(), 0);
    }

    /**
     * @category 批量删除下载记录
     * @param dList
     *            下载记录列表
     */
    public void delDownloadTaskByOnetime(ArrayList<DownloadAppBean> dList) {
        // dList must not be null. Each non-null bean gets the same in-memory cleanup, file
        // deletion and notification cancel as delDownloadTask, and all rows are deleted in one
        // statement after the loop.
        for (int i = 0; i < dList.size(); i++) {
            DownloadAppBean downLoadInfo = dList.get(i);
            if (downLoadInfo != null) {
                //从强制仅WIFI的缓存里中移除
                onlyWifiDownloadCache.remove(downLoadInfo.getId());
                //从暂停的下载里中移除
                appIdCache.remove(downLoadInfo.getId());
                // 正在下载情况下，直接停掉下载服务，清掉下载记录
                if (Download_AppId == downLoadInfo.getId()) {
                    // Only one app can match the running id, so at most one iteration pauses and
                    // deletes the task.
                    pauseCurrentTask();
                    deleteCurrentTask();
                    Download_AppId = -1;
                }
                updateDownLoadStatus(downLoadInfo.getId(),
                        -2, 0);
                removeFromDownloadQueueForAppId(downLoadInfo.getId());

                DownloadUtil.delFile(downLoadInfo);
                DownloadJarApplication.getInstance().cancelDownloadNotification(downLoadInfo.getId(), 0);
            }
        }
        // The whole list, null entries included, is passed to the batch delete.
        DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.DEL_DOWNLOAD_APP_BY_APPIDS, dList, (short) 2, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
    }

    /**
     * @category 批量停止下载记录
     * @param dList
     *            下载记录列表
     */
    public void stopDownloadTaskByOnetime(ArrayList<DownloadAppBean> dList) {
        // Batch stop. Each app is removed from the queue and from appIdCache, so a later resume
        // will not restart it; the running app gets a pause request. All rows are then marked
        // stopped in one statement.
        for (int i = 0; i < dList.size(); i++) {
            DownloadAppBean object = dList.get(i);

            if (null != object) {
                removeFromDownloadQueueForAppId(object.getId());
                //从暂停的下载里中移除
                appIdCache.remove(object.getId());
                // 如果该任务正在下载中，首先停止该下载任务，并将该任务暂停位置记录在数据库中
                if (Download_AppId == object.getId()) {
                    // No broadcast here for the running app; execute sends state 1 with its real
                    // progress when its loop ends.
                    pauseCurrentTask();
                } else {
                    // Other apps are broadcast as stopped with the bean's temporary progress.
                    updateDownLoadStatus(object.getId(), 1, object.getTempprogressdata());
                }
            }

        }
        // dList must not be null; the same list is used for the bulk status update.
        DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPIDS, dList, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
    }

    /**
     * Pauses the running task, empties the queue and marks every row stopped. The in-memory caches
     * are left as they are.
     */
    public void stopAllDownloadTask() {
        pauseCurrentTask();
        removeAllFromDownloadQueue();

        DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_ALL_DOWNLOAD_STATUS_TO_STOP, null, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);

        // Also drops all downloading listeners, so callers must register them again to keep
        // receiving counts.
        this.downloadingListeners.clear();
    }

    /**
     * @category 继续下载所有任务
     * @param isOnWifi
     *            判断是否因为没有wifi而暂停的下载任务
     */
    public void resumeAllDownloadTask(boolean isOnWifi) {
        // Merges the Wi-Fi-only stops into the resume set. When an id is in both maps,
        // appIdCache's own entry wins, because it is copied over the other map's copy before being
        // copied back.
        if (isOnWifi) {
            onlyWifiDownloadCache.putAll(appIdCache);
            appIdCache.putAll(onlyWifiDownloadCache);
            onlyWifiDownloadCache.clear();
        }

        // With nothing cached, every row in the table is resumed instead. A query result that is
        // not an ArrayList is treated as no rows.
        if (null == appIdCache || appIdCache.size() == 0) {
            ArrayList<DownloadInfo> queryList = null;
            Object result = DbUtils
                    .getInstance().handleSQL(DownloadingAppDbAdapter.QUERY_ALL_DOWNLOADING_APP,
                            null, (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
            if (result instanceof ArrayList) {
                queryList = (ArrayList<DownloadInfo>) result;
            }
            if (null == queryList) {
                return;
            }

            for (int i = 0; i < queryList.size(); i++) {
                DownloadInfo info = queryList.get(i);
                appIdCache.put(info.getAppid(), info);
            }
        }

        // Each resumed record gets a notification and a -1 (waiting) broadcast, and all are marked
        // started in one database statement.
        ArrayList<DownloadInfo> updates = new ArrayList<DownloadInfo>();
        for (DownloadInfo info : appIdCache.values()) {
            if (null != info) {
                DownloadJarApplication.getInstance().sendDownloadNotification(info);
                updates.add(info);
                updateDownLoadStatus(info.getAppid(), -1, info.getProgress());
            }
        }
        if (updates.size() > 0) {
            DbUtils.getInstance().handleSQL(
                            DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_START_BY_APPIDS, updates,
                            (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        }
        // Enqueued after the status update so doAction reads rows already marked started.
        startAllDownload(appIdCache.values());

        // The caches only hold records until they are re-queued; clearing prevents the next resume
        // from starting them twice.
        appIdCache.clear();
    }

    /**
     * @category 缓存下载任务
     */
    private synchronized void cacheDownloadAppId() {
        // 如果将要暂停的任务在下载队列中，加入缓存列表
        if (Download_AppId > 0 && null != curDownLoad) {
            // The running record is cached as well, so a later resume restarts it; its stopped
            // state is written by execute when it pauses.
            appIdCache.put(curDownLoad.getAppid(), curDownLoad);
        }

        // Queued records are cached and broadcast as stopped (1) with their current progress.
        synchronized (queryObjects) {
            for (BaseQueue obj : queryObjects) {
                DownloadInfo info = (DownloadInfo) obj;
                if (null == info)
                    continue;
                appIdCache.put(info.getAppid(), info);
                updateDownLoadStatus(info.getAppid(), 1, info.getProgress());
            }
        }
    }

    /**
     * Pauses everything and remembers what was active so resumeAllDownloadTask can restart it.
     */
    public void pauseDownloadingTask() {
        // Must run before the queue is cleared, or the queued records would be lost instead of
        // cached.
        cacheDownloadAppId();
        removeAllFromDownloadQueue();
        // 暂停当前下载任务，并更新上下文数据库
        pauseCurrentTask();
        // Every row is marked stopped, including the running one, whose own update on exit also
        // stores state 1.
        DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_ALL_DOWNLOAD_STATUS_TO_STOP, null, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
    }

    /**
     * Each call also restarts the validity window, even when passing false.
     */
    public void setDownloadOnMobile(boolean isDownloadOnMobile) {
        this.isDownloadOnMobile = isDownloadOnMobile;
        timeOfOnMobile = System.currentTimeMillis();
    }

    boolean isDownloadOnMobile() {
        // Expiry is checked only when the flag is read. For example, enabled at time T and read at
        // T plus 31 minutes, the flag is switched off, the timestamp is reset and false is
        // returned.
        if (isDownloadOnMobile && (System.currentTimeMillis() - timeOfOnMobile) > VALID_TIME_ON_MOBILE) {
            setDownloadOnMobile(false);
        }
        return isDownloadOnMobile;
    }

    @Override
    public void NetworkChangeNotify(int Net_Type) {
        // Repeated notifications of the same type are ignored.
        if (curNetType != Net_Type) {
            curNetType = Net_Type;

            // Losing the network and switching to any of the 2G, 3G or 4G types both pause and
            // cache all downloads. Moving to Wi-Fi does not resume them here; it only calls
            // notifyCollectResult(true).
            switch (Net_Type) {
                case NetWorkUtil.NETWORK_TYPE_NONE:
                    pauseDownloadingTask();
                    break;
                case NetWorkUtil.NETWORK_TYPE_2G:
                case NetWorkUtil.NETWORK_TYPE_3G:
                case NetWorkUtil.NETWORK_TYPE_4G:
                    pauseDownloadingTask();
                    break;
                case NetWorkUtil.NETWORK_TYPE_WIFI:
                    DownloadJarApplication.getInstance().notifyCollectResult(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @category 获取下载的大小
     */
    private double getNeedDownloadSize() {
        // Sums the remaining size of paused records and rounds the sum to one decimal.
        double size = 0;

        if (null != appIdCache && appIdCache.size() > 0) {
            DownloadInfo downloadInfo;
            for (Iterator<DownloadInfo> iterator = appIdCache.values()
                    .iterator(); iterator.hasNext();) {
                downloadInfo = iterator.next();
                size = size + downloadInfo.getNeedDownloadSize();
            }

            // Rounds to one decimal: 12.345 becomes Math.round(123.45) = 123, then 123 / 10.0 =
            // 12.3.
            double s = 10.0;
            size = Math.round(size * s) / s;
        }
        return size;
    }

    /**
     * @category 计算下载速度并转换成指定格式的字符串
     * @param downloadSize
     *            ：已下载大小
     * @param totalsize
     *            ：总大小
     * @return
     */
    public String updateAppDownloadRateStr(double downloadSize, double totalsize) {

        // Sizes are in bytes as passed by getContent. The downloaded size is clamped to the total
        // and kept at least 0.1, so the comparison below stays positive.
        if (downloadSize >= totalsize) {
            downloadSize = totalsize;
        }
        if (downloadSize <= 0) {
            downloadSize = 0.1;
        }
        double rate = 0;
        double sum = 0;
        // First call after a reset only records the baseline time and size and reports "0K/s".
        if (mDownloadStartTime == -1) {
            mRateList = new ArrayList<Double>();
            mDownloadStartTime = System.currentTimeMillis();
            mAppSizeInStartDownload = downloadSize;
            mDownloadRate = "0K/s";
            return mDownloadRate;
        }

        // A sample is taken only when the size has not gone backwards and time has advanced. This
        // skips a restart from 0 after a URL switch and two calls within the same millisecond.
        long now = System.currentTimeMillis();
        // 避免刚开始的速度计算错误,或者后面断网对速度计算的影响
        if ((downloadSize >= mAppSizeInStartDownload)
                && (now > mDownloadStartTime)) {

            // Bytes gained, converted to KB and divided by elapsed seconds. For example, 1,048,576
            // bytes over 2000 ms gives 1024 / 2.0 = 512 K/s.
            rate = (downloadSize - mAppSizeInStartDownload) / 1024
                    / ((now - mDownloadStartTime) / 1000.0);
            // Keeps a sliding window of the last RATE_INFO_MAX_NUM samples.
            if (mRateList != null && mRateList.size() >= RATE_INFO_MAX_NUM) {
                mRateList.remove(0);
            }
            if (mRateList != null) {
                mRateList.add(rate);
            }
            mAppSizeInStartDownload = downloadSize;
            mDownloadStartTime = now;
        }

        // The displayed rate is the mean of the window. It shows as "<1K/s" below 1 K/s, in M/s
        // with two decimals above 1000 K/s, and otherwise as whole K/s.
        if (mRateList != null && mRateList.size() > 0) {
            for (Iterator iterator = mRateList.iterator(); iterator.hasNext();) {
                sum += ((Double) iterator.next()).doubleValue();
            }

            StringBuffer sRate = new StringBuffer();
            rate = sum / mRateList.size();
            if (rate < 1)
                sRate.append("<1K/s");
            else if (rate > 1000) {
                sRate.append(DF.format(rate / 1000));
                sRate.append("M/s");
            } else {
                sRate.append((int) rate);
                sRate.append("K/s");
            }

            mDownloadRate = sRate.toString();
        }
        return mDownloadRate;
    }

    // 检测该应用是否已安装
    public static boolean isInstalled(String packageName) {
        // Any exception from the package lookup, including the not-found case, means not
        // installed.
        boolean isInstalled = false;
        try {
            DownloadJarApplication.mContext.getPackageManager().getPackageInfo(
                    packageName, 0);
            isInstalled = true;
        } catch (Exception e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * @category 返回从第一次失败到第四次失败，一次睡眠的时间
     * @param tryTimes
     */
    private int getSleepTime(int tryTimes) {
        // Retries 0 to 3 map to 1000, 2000, 2000 and 2000 ms; any other value falls back to 1000
        // ms.
        int sleepTime = 1000;
        switch (tryTimes) {
            case 0:
                sleepTime = 1000;
                break;
            case 1:
                sleepTime = 2000;
                break;
            case 2:
                sleepTime = 2000;
                break;
            case 3:
                sleepTime = 2000;
                break;

        }
        return sleepTime;
    }

    public void changeToNormalDownload(DownloadInfo downLoadInfo, boolean notifyDownloadErr) {}

    /**
     * 内部类 : 下载
     */
    private class DownloadTask {
        /**
         * Retry counter; -1 means "just made progress" or "just switched URL", and the next retry
         * then skips the sleep and restarts counting at 0.
         */
        private int mRetryTimes = 0;
        /**
         * Limits both consecutive plain retries and the server-exception count that triggers a URL
         * switch.
         */
        private static final int MAX_RETRY_TIMES = 3;
        /**
         * Set by tryToPause, or by execute when the network is gone; a paused end writes state 1
         * rather than -3.
         */
        private boolean mShouldPaused = false;
        private boolean mDeleted = false;
        private boolean mFinished = false;
        /**
         * The row reloaded by doAction; progress, start position and URL are updated on it in
         * place and saved through DbUtils.
         */
        private DownloadInfo mDownloadInfo;
        // 因为服务器或者网络等原因，下载失败的次数
        private int mServerExceptionTimes = 0;
        // 下载地址是否已过期（服务器返回404）
        private boolean mUrlExpired = false;
        // 是否需要获取最新的url
        private boolean mShouldRefreshUrl = false;
        // 是否不是重试的暂停，比如非wifi下
        private boolean mNotRetryShouldPaused = false;

        public DownloadTask(DownloadInfo object) {
            mDownloadInfo = object;
        }

        /**
         * Returns true for pauses, deletes and failures, whose status is reported by broadcast and
         * listener. Only the install step's result can make it false.
         */
        public boolean execute(Context context) {
            try {
                // Start time for the cost passed to onDownloadFinished, in whole seconds.
                long start = System.currentTimeMillis();
                // Announces status 0 with the saved progress before the first attempt.
                sendProgressBroadcast(0, mDownloadInfo.getProgress());
                // The loop stops on too many retries, pause, delete, a non-retryable error, or
                // progress reaching 100.
                while (mRetryTimes < MAX_RETRY_TIMES && !mShouldPaused && !mDeleted && !mNotRetryShouldPaused && !isDownloadFinished()) {
                    // Network loss ends the loop as a pause and caches the record for
                    // resumeAllDownloadTask.
                    if (!(NetWorkUtil.isNetworkAvailable(DownloadJarApplication.mContext))) {
                        mShouldPaused = true;
                        appIdCache.put(mDownloadInfo.getAppid(),mDownloadInfo);
                        break;
                    }
                    
                    // Exceptions are only classified here; the loop decides afterwards whether to
                    // sleep and retry, switch URLs or stop.
                    try {
                        downloadApkFile();
                    } catch (Exception e) {
                        handleDownloadException(e);
                    }

                    // Reached only when the attempt neither finished nor was stopped by a flag.
                    if ((!mShouldPaused) && (!mDeleted)&& !mNotRetryShouldPaused && (!isDownloadFinished())) {
                        // 服务器异常次数达到上限时改用备用地址，否则休眠后重试
                        if (mServerExceptionTimes < MAX_RETRY_TIMES) {//重新下载前，休眠1-2秒
                            // Skips the sleep right after progress or a URL switch. For example, a
                            // connection that drops after reading data has both counters at -1.
                            // The server count stays below 3, no sleep happens, and the retry
                            // counter goes from -1 to 0.
                            if (mRetryTimes != -1) {
                                long sleeptime = getSleepTime(mRetryTimes);
                                try {
                                    Thread.sleep(sleeptime);
                                } catch (InterruptedException e) {
                                }
                            }

                            // A retry that made no progress counts toward MAX_RETRY_TIMES, so
                            // three idle retries in a row end the loop with status -3.
                            mRetryTimes++;
                            continue;
                        } else if (!switchDownloadUrl()) {
                            // With no further URL to try the loop ends and the task is reported
                            // failed. When a switch succeeds, the loop condition is checked again
                            // without sleeping.
                            break;
                        }
                    } else {
                        break;
                    }
                }

                long costTime = (System.currentTimeMillis() - start) / 1000;

                // A deleted task reports -2 and cancels its notification but writes nothing to the
                // database, since the delete methods remove the row.
                if (mDeleted) {
                    sendProgressBroadcast(-2, 0);
                    DownloadJarApplication.getInstance().cancelDownloadNotification(mDownloadInfo.getAppid(), 0);
                    onProgress(-2, 0);
                    return (true);
                }

                // Unfinished at loop exit means paused (state 1) or failed (state -3); either way
                // the reached progress is saved so a later run can resume.
                if (!isDownloadFinished()) {
                    if (mShouldPaused) {
                        mDownloadInfo.setDownloadstate(1);
                        sendProgressBroadcast(1, getDownloadProgress());
                        onProgress(1, getDownloadProgress());
                    } else {
                        mDownloadInfo.setDownloadstate(-3);
                        sendProgressBroadcast(-3, mDownloadInfo.getProgress());
                        onProgress(-3, getDownloadProgress());
                    }

                    DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, mDownloadInfo,
                                    (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                    return true;
                }

                // Signature type 4 downloads keep their file name; all others get their final
                // suffix applied before install.
                if (isDownloadFinished()
                        && (4 != mDownloadInfo
                                .getSignatureType())) {
                    DownloadUtil.updateFileSuffixOnDownloadFinish(mDownloadInfo);
                }

                // Install and database completion happen here. Listeners then receive status 2 at
                // 100 even when this returns false.
                boolean isSuccess = onDownloadFinished(context, costTime);
                DownloadJarApplication.getInstance().cancelDownloadNotification(mDownloadInfo.getAppid(), 100);
                onProgress(2, 100);

                return (isSuccess);
            } finally {
                // Marks the task finished however execute exits, which makes isDownloading false
                // from then on.
                mFinished = true;
            }

        }

        /**
         * Forwards a status to the record's own listener, if one was attached in doAction.
         */
        private void onProgress(int status, int progress) {
            if (null != mDownloadInfo) {
                DownloadProgressListener dpl = mDownloadInfo.getDownloadProgressListener();
                if (null != dpl && null != mDownloadInfo) {
                    dpl.onProgress(mDownloadInfo.getAppid(), status, progress, mDownloadInfo.getPkname());
                }
            }
        }

        public boolean isFinished() {
            return mFinished;
        }

        public boolean isDeleted() {
            return mDeleted;
        }

        /**
         * True only once execute has stored state 1 after a pause or network loss.
         */
        public boolean isPaused() {
            return 1 == mDownloadInfo.getDownloadstate();
        }

        boolean isSameAsCurDownloadTask(int appId) {
            return (mDownloadInfo.appid == appId);
        }

        /**
         * These setters are synchronized, but execute reads the flags without the lock.
         */
        public synchronized void tryToPause() {
            mShouldPaused = true;
        }

        public synchronized void delete() {
            mDeleted = true;
        }

        /**
         * Holds a partial wake lock so the CPU stays on during the transfer. The lock is released
         * in finally, so an exception from getContent still releases it before propagating.
         */
        private void downloadApkFile() throws Exception {

            PowerManager.WakeLock localWakelock = null;
            try {
                // A missing PowerManager or wake lock does not stop the download; getContent runs
                // without a lock.
                PowerManager localPowerManager = (PowerManager) (DownloadJarApplication.mContext
                        .getSystemService("power"));
                if (localPowerManager != null)
                    localWakelock = localPowerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "shoujikongsdk wakelock");
                if (localWakelock != null) {
                    localWakelock.acquire();
                }

                getContent(mDownloadInfo);
            } catch (Exception e) {
                throw e;
            } finally {
                if ((localWakelock != null) && localWakelock.isHeld()) {
                    try {
                        localWakelock.release();
                    } catch (Exception e1) {
                    }
                }
            }
        }

        /**
         * 有下载地址过期或者下载被拒的情况引起，如果marketName和MarketId都存在，那么直接使用备用地址下载
         * @return 存在备用下载地址返回true，不存在返回false
         */
        private boolean switchDownloadUrl() {
            // Records without a market name, without a positive market app id, or with signature
            // type 4 have no backup URL, so the task gives up.
            if (TextUtils.isEmpty(mDownloadInfo.marketName) ||
                    mDownloadInfo.getmMarketAppId() <= 0 ||
                    mDownloadInfo.signatureType == 4)
                return false;

            String url = mDownloadInfo.getDownlaodurl();
            // Chooses the next host in the chain: the original URL moves to BACK_URL, BACK_URL or
            // BACK_URL2 move to the direct IP, and the direct IP is the last resort.
            if (!url.startsWith(BACK_URL)
                    && !url.startsWith(DIRECT_IP_URL)
                    && !url.startsWith(BACK_URL2))
                // 没有使用备用地址
                switchToBackupUrl();

            else if (url.startsWith(DIRECT_IP_URL)) {
                // 没有备用地址了
                if (url.startsWith(DIRECT_IP_URL) && mUrlExpired) {
                    // Clears the refresh flag when the last resort returned 404.
                    mShouldRefreshUrl = false;
                }
                // Already on the last host: no switch, and execute ends the loop.
                return false;
            } else
                // 已使用备用地址，切换到直连IP地址
                switchToDirectIPUrl();

            // Must run before progress is reset: with partial progress on a network other than
            // types 3 and 4, the task pauses instead of starting over on the new host.
            checkNotRetryShouldPaused();
            // 服务器限制下载数量，开始另一个地址，需要重新下载
            mDownloadInfo.setStartPos(0);
            // The new host is downloaded from byte 0, so the partial file is deleted.
            mDownloadInfo.setProgress(0);
            DownloadUtil.delFile(mDownloadInfo);

            // Resets the retry budget for the new host and skips the sleep before the first
            // attempt on it.
            mRetryTimes = -1;
            mServerExceptionTimes = 0;
            mUrlExpired = false;

            return true;
        }

        /**
         * 使用备用地址1
         */
        private void switchToBackupUrl() {
            // Uses getBackupUrl with BACK_URL as the host.
            String newUrl = getBackupUrl(mDownloadInfo, BACK_URL);
            mDownloadInfo.setDownlaodurl(newUrl);
        }

        /**
         * 使用备用地址2（直连IP）
         */
        private void switchToDirectIPUrl() {
            // Uses getBackupUrl with DIRECT_IP_URL as the host.
            String newUrl = getBackupUrl(mDownloadInfo, DIRECT_IP_URL);
            mDownloadInfo.setDownlaodurl(newUrl);
        }

        // 检查是否应该暂停不需要重试，如果下载到一半网络不可用了，需要暂停，且不重试
        private void checkNotRetryShouldPaused() {
            // Pauses without retrying only when some progress exists and the network type is
            // neither 3 nor 4; with zero progress the task keeps retrying.
            int currentNetType = NetWorkUtil.getNetworkState(DownloadJarApplication.mContext);
            if (mDownloadInfo.getProgress() > 0 &&
                    3 != currentNetType &&
                    4 != currentNetType) {
                mNotRetryShouldPaused = true;

                if (4 == mDownloadInfo
                        .getSignatureType()) {
                    mNotRetryShouldPaused = true;
                }
            }
        }

        /**
         * 处理下载过程中发生的异常
         * @param e
         */
        private void handleDownloadException(Exception e) {
            // Non-DownloadException failures leave the counters unchanged, so execute treats them
            // as a plain retry.
            if (e instanceof DownloadException) {
                DownloadException dExp = (DownloadException) e;
                // Codes follow getContent: 1 for bad, empty or unrecognised content and I/O
                // errors, 2 for HTTP status errors, 3 for storage, 4 for a size mismatch, 6 for a
                // file that cannot be opened, and 7 for a deleted file.
                switch (dExp.code) {
                    // 网络连接格式异常建议重新连接
                    case 1:
                        // Each code-1 error raises the server-exception count by one; after three
                        // without progress, execute switches URLs.
                        mServerExceptionTimes++;
                        break;
                    case 2:
                        // 只要访问了此下载地址那么不再使用此相同的downloadurl,要求换url,再多次访问无意义
                        int httpCode = dExp.httpReponseCode;
                        // Any status from 300 to 600, 701 or -1 jumps straight to the URL-switch
                        // threshold, so the same URL is not retried.
                        if (httpCode >= 300 && httpCode <= 600 || httpCode == 701 || httpCode == -1) {
                            mServerExceptionTimes = MAX_RETRY_TIMES;
                            if (httpCode == 404) {
                                mUrlExpired = true;
                            }
                        }
                        break;
                    // 磁盘空间不足引起的下载错误，不需要重新下载了
                    case 3:
                        // Storage errors stop retries; execute then reports -3.
                        mNotRetryShouldPaused = true;
                        break;
                    // Size mismatch: the partial file is discarded and the record restarts from 0,
                    // unless checkNotRetryShouldPaused decides to stop first.
                    case 4:
                        checkNotRetryShouldPaused();
                        mDownloadInfo.setStartPos(0);
                        mDownloadInfo.setProgress(0);
                        DownloadUtil.delFile(mDownloadInfo);
                        break;
                    case 5:
                        // Codes 5, 6 and 7 likewise stop retries.
                        mNotRetryShouldPaused = true;
                        break;
                    case 6:
                        mNotRetryShouldPaused = true;
                        break;
                    // 下载文件在sd中被删除
                    case 7:
                        mNotRetryShouldPaused = true;
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * 下载完成的收尾操作：更新数据库、合成补丁并安装
         * @param context
         * @param costTime
         * @return 收尾操作完成，返回true；
         */
        private boolean onDownloadFinished(Context context, long costTime) {
            // State 2 and the completion time are saved before install, so a finished record is
            // never downloaded again from the add paths, which treat state 2 or above as a new
            // download.
            mDownloadInfo.setDownloadstate(2);
            mDownloadInfo.setDownloadSuccessTime(System.currentTimeMillis());
            
            
            DbUtils.getInstance().handleSQL(
                    DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, mDownloadInfo,
                    (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);

            // With root authorization status 8 is broadcast here, and the final status 2 broadcast
            // below is skipped.
            if (DownloadJarApplication.getInstance().isRootAuthoerized()) {
                sendProgressBroadcast(8, 100);
            }
            // A delete during the final steps prevents installation; the method then returns
            // false.
            if (mDeleted) {
                return (false);
            }

            //合成补丁包apk
            if (mDownloadInfo.signatureType == 4) {
                // 合成apk
                if (102 == mDownloadInfo
                        .getStorageLocationType()) {
                    // For signature type 4 with storage location type 102 no space check is made;
                    // a false from synthesizePatchToApk stops install and the method returns
                    // false.
                    if (!synthesizePatchToApk(context, mDownloadInfo))
                        return (false);

                    installApk(mDownloadInfo);
                } else {
                    // Other storage locations need free space above twice the total size, as
                    // converted by StringUtil.getSize. When space is short, no install happens but
                    // the method still returns true.
                    int needSzie = (int) StringUtil
                            .getSize(MULTIPLE_OF_SYNTHESIZE_PATCH_SAPCE_NEED
                                    * mDownloadInfo.getAllSize());
                    long free = DownloadUtil.freeSpaceOnSd(mDownloadInfo);
                    if (free > needSzie) {
                        // 合成apk
                        if (!synthesizePatchToApk(context, mDownloadInfo))
                            return (false);
                        installApk(mDownloadInfo);
                    }
                }
            } else {
                // 普通包安装
                installApk(mDownloadInfo);
            }

            // Non-root completion is announced with status 2 at 100 unless the task was deleted
            // meanwhile.
            if (!DownloadJarApplication.getInstance().isRootAuthoerized() && !mDeleted) {
                sendProgressBroadcast(2, 100);
            }

            return (true);
        }

        /**
         * 向相关模块发送进度提示，包括界面和通知栏
         * @param status
         * @param progress
         */
        private void sendProgressBroadcast(int status, int progress) {
            // Broadcasts for this task's app id.
            updateDownLoadStatus(mDownloadInfo.getAppid(), status, progress);
        }

        /**
         * 下载进度为满
         * @return
         */
        private boolean isDownloadFinished() {
            // Finished means the stored integer progress is exactly 100; a record truncated to 99
            // counts as unfinished.
            return 100 == getDownloadProgress();
        }

        /**
         * 获取当前文件的下载进度
         * @return
         */
        private int getDownloadProgress() {
            return mDownloadInfo.getProgress();
        }

        /**
         * Transfers the file for one attempt. It resumes from a partial file when the file is
         * shorter than the expected length, requests byte ranges, and writes chunks while updating
         * progress. Every failure surfaces as a DownloadException so handleDownloadException can
         * classify it.
         */
        private void getContent(DownloadInfo info) throws Exception {
            InputStream inputStream = null;
            HttpURLConnection httpConn = null;

            FileOutputStream bufferFile = null;
            File file = null;
            // True when resuming, so existing bytes are kept and new ones appended.
            boolean append = false;

            int readLen = 0;
            try {

                // Total size of the remote file; -1 until the first response, which guarantees the
                // range loop runs at least once.
                long fileTotalLength = -1;
                long progressdata;// 全局文件的下载进度

                // State 0 is saved and broadcast at the start of each attempt, marking the record
                // as actively downloading.
                info.setDownloadstate(0);
                DbUtils.getInstance().handleSQL(
                        DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, info,
                        (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);

                sendProgressBroadcast(0, info.getProgress());
                // A null file means no usable download directory and raises code 6.
                file = DownloadUtil.openFile(info, false);
                if (null != file) {

                    if (!file.exists()) {
                        info.setStartPos(0);
                    } else {
                        // An unset expected length falls back to the stored file size.
                        if (info.reqHeadLen <= 0) {
                            info.reqHeadLen = info.getFileSize();
                        }

                        // An empty file, or one already at or past the expected length, is
                        // rewritten from byte 0. For example, an expected length of 1,000,000 with
                        // 400,000 bytes on disk resumes at 400,000 in append mode.
                        if (file.length() <= 0 || file.length() >= info.reqHeadLen) {
                            info.setStartPos(0);
                        } else {
                            info.setStartPos(file.length());
                            append = true;
                        }
                    }

                    // Opening fails with code 6 when the output file cannot be created.
                    try {
                        bufferFile = new FileOutputStream(file, append);
                    } catch (FileNotFoundException fe) {
                        throw new DownloadException(6,
                                "download error :  apkfile open fail" + fe.toString());
                    }

                    long startPos = info.getStartPos();
                    // 链接支持断点续传，所以需要记录已经下载文件大小
                    progressdata = startPos;
                    // Progress is counted in bytes from the resume point, and each request's Range
                    // starts at it.
                    URL url = new URL(info.getDownlaodurl());
                    // Each pass opens a new connection for the next range. It repeats until every
                    // byte has arrived or a pause is requested.
                    while (progressdata != fileTotalLength && !shouldPause()) {

                        // A null connection ends the attempt silently; with no bytes read,
                        // execute's loop retries it.
                        httpConn = HttpConnector.getHttpURLConnection(url);

                        if (null == httpConn) {
                            return;
                        }

                        // Connect and read both time out after 30 s.
                        httpConn.setConnectTimeout(30*1000);// 增加30s连接超时
                        httpConn.setReadTimeout(30*1000);
                        // try to request the chunk of
                        int currentNetType = NetWorkUtil.getNetworkState(DownloadJarApplication.mContext);
                        // Network type 1 requests at most 307,200 bytes per connection and type 2
                        // at most 1,024,000, capped at what remains. For example, at byte 400,000
                        // of 500,000 on type 1 the range is 400000-499999.
                        if (1 == currentNetType) {
                            // limit 300 kbytes per connection
                            long resumelength = 307200L;
                            if (fileTotalLength > 0) {
                                resumelength = Math.min(resumelength,
                                        fileTotalLength - progressdata);
                            }
                            httpConn.setRequestProperty("Range",
                                    String.format("bytes=%s-%s", progressdata,
                                            progressdata + resumelength - 1));
                        } else if (2 == currentNetType) {
                            // limit 1000 kbytes per connection
                            long resumelength = 1024000L;
                            if (fileTotalLength > 0) {
                                resumelength = Math.min(resumelength,
                                        fileTotalLength - progressdata);
                            }
                            httpConn.setRequestProperty("Range",
                                    String.format("bytes=%s-%s", progressdata,
                                            progressdata + resumelength - 1));
                        } else {
                            // Any other network type requests everything from the current position
                            // in one connection.
                            httpConn.setRequestProperty("Range", String.format("bytes=%s-", progressdata));
                        }
                        try {
                            // Only 200 and 206 are accepted; any other status becomes code 2
                            // carrying the status, which pushes execute to switch URLs.
                            int apkDonwloadFlag = httpConn.getResponseCode();
                            if (apkDonwloadFlag != 200 && apkDonwloadFlag != 206) {
                                throw new DownloadException(2,
                                        apkDonwloadFlag,
                                        "download error : reponseCode error!");
                            }
                            // Size reported by the response, through DownloadUtil.
                            fileTotalLength = DownloadUtil.getTotalSize(httpConn);
                            // 更新数据库文件大小

                            if (progressdata <= 0) {// 开始下载
                                // On a fresh start the server's size, when known and different,
                                // replaces the stored size. Otherwise the stored size is used, and
                                // either one becomes the expected length for later resumes.
                                if (fileTotalLength > 0
                                        && (fileTotalLength != info.getFileSize())) {
                                    info.setFileSize(fileTotalLength);
                                } else
                                {
                                    fileTotalLength = info.getFileSize();
                                }
                                info.reqHeadLen = fileTotalLength;
                            } else {
                                // When resuming, a response without a size falls back to the
                                // expected length recorded earlier.
                                if (fileTotalLength <= 0) {// 继续下载，断点续传
                                    fileTotalLength = info.reqHeadLen;
                                }
                            }

                            // Data is read only when the size is known and matches the expected
                            // length; otherwise a code-4 error makes the task start over.
                            if (fileTotalLength > 0 && fileTotalLength == info.reqHeadLen) {
                                byte buff[] = null;
                                inputStream = httpConn.getInputStream();
                                try {
                                    // The buffer size depends on the network; if allocating it
                                    // runs out of memory, a 1024-byte buffer is used instead.
                                    int bufferLen = NetWorkUtil
                                            .getApkDownloadBufferSize(DownloadJarApplication.mContext);
                                    buff = new byte[bufferLen];
                                } catch (java.lang.OutOfMemoryError ex) {
                                    buff = new byte[1024];
                                }
                                // Time of the last save, used with MIN_PROGRESS_TIME to limit
                                // database writes and callbacks.
                                long savelst = System.currentTimeMillis();
                                boolean isFirst = true;

                                // 根据下载buff的大小来读取页面上传递过来的数据，buff设置的大时，
                                // 读取时间则短，buff设置的小时，读取时间则长，这样会影响测速的结果
                                while ((readLen = inputStream.read(buff)) != -1 && !shouldPause()) {


                                    // 开始对下载的内容进行判断，去除HTML标签等内容
                                    if (isFirst) {
                                        // Checks the first 1024 bytes of the first chunk, so the
                                        // buffer must hold at least 1024 bytes. Content starting
                                        // with an HTML or XML tag raises code 1 instead of being
                                        // saved as the APK.
                                        byte[] first = new byte[1024];
                                        System.arraycopy(buff, 0, first, 0, first.length);
                                        String testContent = new String(first, "UTF-8");
                                        testContent = testContent.trim();
                                        if (testContent.toLowerCase().startsWith("<html>") // 网页标签
                                                || testContent.toLowerCase().startsWith("<head>") // 网页标签
                                                || testContent.toLowerCase().startsWith("<?xml")) { // 网页
                                            throw new DownloadException(
                                                    1,
                                                    "download error : download content is not apk---"
                                                            + testContent.substring(0, 100));
                                        }
                                        isFirst = false;
                                    }

                                    // Any data read resets both counters to -1, so the next error
                                    // restarts the retry budget without a sleep.
                                    mServerExceptionTimes = -1;
                                    mRetryTimes = -1;// 读取到了数据，重置重试次数
                                    progressdata = progressdata + readLen;
                                    // Percentage of the total. For example, 512,000 of 1,024,000
                                    // bytes gives 50.0, stored as 50.
                                    double progress = (double) progressdata / fileTotalLength * 100.0;
                                    // More bytes than the expected total means the file and the
                                    // length disagree; code 4 makes the task restart from zero.
                                    if (progress > 100) {
                                        // 退出
                                        throw new DownloadException(
                                                4,
                                                "download error : progress > 100   progressdata = "
                                                        + (progressdata - readLen) + " readLen = " + readLen
                                                        + " fileTotalLength = " + fileTotalLength);
                                    }
                                    // A file deleted during the transfer raises code 7 and stops
                                    // retries.
                                    if (!file.exists()) {
                                        throw new DownloadException(
                                                7,
                                                "download error : file dir deleted");
                                    } else {
                                        // The start position advances with every chunk, so a pause
                                        // or failure resumes exactly after the bytes written.
                                        bufferFile.write(buff, 0, readLen);
                                        info.setStartPos(progressdata);
                                        int progress_int = (int) progress;
                                        info.setProgress(progress_int);
                                        info.setDownloadstate(0);
                                        long now = System.currentTimeMillis();
                                        // Saves at most every 750 ms, and always at 100 percent so
                                        // completion is stored even between intervals.
                                        if(now - savelst > MIN_PROGRESS_TIME || progress_int == 100){
                                            DbUtils.getInstance().handleSQL(
                                                    DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP, info, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);

                                            // Rate, listener and notification updates are skipped
                                            // once a pause is requested, so a paused download does
                                            // not show progress.
                                            if (!shouldPause()) {
                                                updateAppDownloadRateStr(progressdata, info.getFileSize());
                                                DownloadProgressListener dpl = info.dpl;
                                                if (null != dpl) {
                                                    dpl.onProgress(info.getAppid(), 0,
                                                            progress_int, info.getPkname());
                                                }

                                                DownloadJarApplication.getInstance().sendDownloadNotification(info);
                                            }
                                            savelst = now;
                                        }
                                    }

                                    // Short sleep after each chunk.
                                    Thread.sleep(10);
                                }

                            } else {
                                // Thrown when the size cannot be confirmed;
                                // handleDownloadException code 4 then discards the partial file.
                                throw new DownloadException(4,
                                        "download error : cannot resume download"
                                                + " alllength:" + fileTotalLength
                                                + " info.reqHeadLen:" + info.reqHeadLen
                                                + " startPos:" + progressdata);
                            }
                        } finally {
                            // Closes only the response stream and connection; the file stream
                            // stays open for the next range until the outer finally block.
                            closeHttpConn(inputStream, httpConn, null);
                        }
                        // A connection that produced no bytes at all is reported as code 1.
                        if (progressdata == 0 && !shouldPause()) {
                            throw new DownloadException(
                                    1,
                                    "download error : downlad content is null");
                        }
                    }
                } else {
                    throw new DownloadException(6,
                            "download error : file dir not exist");
                }

            } catch (Exception e) {
                // Every exception is mapped to a DownloadException, so execute's classification
                // always sees a code.
                e.printStackTrace();
                if (e instanceof DownloadException) {
                    throw e;
                } else if (e instanceof IOException) {
                    // 在下载过程中如果不能判断具体的异常，那么需要判断SD空间是否足够，不够则需要抛出没有sd存储空间的异常
                    if (!DownloadUtil.isStorageEnough(info, readLen)) {
                        // An I/O error is reported as code 3 (storage) when DownloadUtil finds too
                        // little space, and as retryable code 1 otherwise.
                        throw new DownloadException(
                                3,
                                "download error : sdcard size not enough. type="
                                        + info.getStorageLocationType());

                    }  else {
                        String errorDesc = e.toString();
                        throw new DownloadException(1,
                                errorDesc);
                    }
                }  else {
                    // 非IO异常引起的exception，也即内部协议校验等异常，需要重试
                    String errorDesc = e.toString();
                    // Exceptions that are neither DownloadException nor IOException become
                    // retryable code 1 errors.
                    throw new DownloadException(1, errorDesc);
                }
            } finally {
                // Resets the static rate state so the next attempt, for this app or another,
                // starts a new measurement.
                mDownloadStartTime = -1;
                mDownloadRate = "0K/s";
                mRateList = null;
                closeHttpConn(inputStream, httpConn, bufferFile);
            }
        }
    }

}
