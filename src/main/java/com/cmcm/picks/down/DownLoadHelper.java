/*
 * Process-wide facade over DownloadMgr for downloading ad apps. down builds a DownloadTask from
 * the ad, indexes it under its URL and package name, and remembers the client Messenger under the
 * app id. DownloadMgr's progress callback then finds the client by that id and forwards the
 * progress. pause and resume find the task by either key, and clear empties both maps.
 */
package com.cmcm.picks.down;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.picks.down.inter.DownloadMgr;
import com.cmcm.picks.down.inter.DownloadTask;
import com.cmcm.picks.down.logic.basic.DownLoadAppManager;
import com.cmcm.picks.down.logic.basic.DownloadProgressListener;
import com.cmcm.picks.down.util.NetWorkUtil;
import com.cmcm.picks.model.AdInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the download service does for the ads' apps: finds an APK already downloaded, starts,
 * pauses and resumes downloads (by download URL or package name), follows the network and
 * reports progress to the client that asked (message what 4, arg1 progress, arg2 state).
 */
public class DownLoadHelper {

    private static DownLoadHelper instance;

    private final Context context;
    /**
     * Each task is stored twice, under its download URL and under its package name, so either key
     * finds it.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Holds one client per app id; a client whose send fails is dropped.
     */
    private final Map<Integer, Messenger> clients = new ConcurrentHashMap<>();

    private DownLoadHelper(Context context) {
        // Keeps the application context, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
        DownloadMgr.getInstanse(this.context).setDownloadProgressCallBack(new DownloadProgressListener() {
            @Override
            public void onProgress(int id, int state, int progress, String pkgName) {
                Messenger client = clients.get(id);
                if (client == null) {
                    return;
                }
                Message msg = Message.obtain(null, 4, progress, state, pkgName);
                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    // A RemoteException means the client is gone, so it stops getting updates.
                    clients.remove(id);
                }
            }
        });
    }

    public static synchronized DownLoadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownLoadHelper(context);
        }
        return instance;
    }

    private DownloadTask taskOf(AdInfo ad, String posId, boolean showNotify, boolean autoInstall) {
        DownloadTask task = new DownloadTask();
        // Without an app id, the id is the absolute hash of the URL text, and a null URL hashes
        // the text "null"; a URL hashing to -5 gives id 5.
        int appId = ad.getAppId() != 0 ? ad.getAppId() : Math.abs(String.valueOf(ad.getDownloadUrl()).hashCode());
        task.setAppID(appId);
        // The notification id equals the app id, so each app has one notification.
        task.setNotifyID(appId);
        task.setAppName(ad.getName());
        task.setPkgName(ad.getPkg());
        task.setDownloadUrl(ad.getDownloadUrl());
        task.setPosid(posId);
        task.setIsShowNotifyProcess(showNotify);
        task.setIsAutoInstall(autoInstall);
        return task;
    }

    /** The downloaded APK of the ad's app, or null when it is not downloaded (yet). */
    public File getDownedApkFile(AdInfo ad, String posId) {
        // Both flags are false because the task serves only for the lookup.
        return DownloadMgr.getInstanse(context).isApkFileExist(taskOf(ad, posId, false, false));
    }

    public void down(AdInfo ad, String posId, boolean showNotify, boolean autoInstall, Messenger replyTo) {
        DownloadTask task = taskOf(ad, posId, showNotify, autoInstall);
        tasks.put(task.getDownloadUrl(), task);
        if (!TextUtils.isEmpty(task.getPkgName())) {
            tasks.put(task.getPkgName(), task);
        }
        if (replyTo != null) {
            // A later down for the same app id replaces the previous client.
            clients.put(task.getAppID(), replyTo);
        }
        DownloadMgr.getInstanse(context).addTask(task);
    }

    /** Pauses the download of the given URL or package name. */
    public void pause(String key) {
        DownloadTask task = tasks.get(key);
        if (task != null) {
            // Pausing cancels the task in DownloadMgr, but the task stays in the map, so resume
            // can add it again.
            DownloadMgr.getInstanse(context).cancelTask(task.getAppID(), task.getPkgName());
        }
    }

    public void resume(String key) {
        DownloadTask task = tasks.get(key);
        if (task != null) {
            DownloadMgr.getInstanse(context).addTask(task);
        }
    }

    /** Resumes the stored downloads when the network is up, else pauses the running one. */
    public void resumeAllDownLoadTask(boolean fromService, Context context, boolean networkOn) {
        // Uses the passed context, not the stored one; if DownloadMgr is not set up yet, this call
        // only creates it and changes no task.
        if (!DownloadMgr.isInit()) {
            DownloadMgr.getInstanse(context);
            return;
        }
        if (networkOn) {
            // Resumes every stored task and passes along whether the current network is Wi-Fi.
            DownLoadAppManager.getInstance().resumeAllDownloadTask(
                    NetWorkUtil.getNetworkState(context) == NetWorkUtil.NETWORK_TYPE_WIFI);
        } else {
            DownLoadAppManager.getInstance().pauseDownloadingTask();
        }
    }

    /** Stops every download and forgets the tasks and clients. */
    public void clear() {
        // The manager is only used when it is already set up, so clear never creates it.
        if (DownloadMgr.isInit()) {
            DownLoadAppManager.getInstance().stopAllDownloadTask();
            DownloadMgr.getInstanse(context).clearNotifications();
        }
        tasks.clear();
        clients.clear();
    }
}
