/*
 * Process-wide environment of the download module. onCreate stores the application context in a
 * static field and registers one connectivity receiver that reports the network type to every
 * registered listener; onDestory unregisters it. The host app's callbacks are optional: each
 * accessor falls back to null, false or no action when its callback is unset, and getApp reads
 * installed package info.
 */
package com.cmcm.picks.down.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import cn.j.guang.library.util.ScreenUtils;

import com.cmcm.picks.down.logic.basic.DownLoadAppManager;
import com.cmcm.picks.down.logic.bean.DownloadAppBean;
import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.picks.down.util.NetWorkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download module's environment: the context, the callbacks the host app hands in (storage
 * folder, install, notifications, root access) and network change reports to its listeners.
 */
public class DownloadJarApplication {

    public interface NetworkListener {
        void NetworkChangeNotify(int netType);
    }

    /**
     * Static and set by onCreate; until then it is null, and notifyCollectResult sends nothing.
     */
    public static Context mContext;

    private static final DownloadJarApplication INSTANCE = new DownloadJarApplication();
    /**
     * Static and copy-on-write, so the receiver can iterate while listeners register or unregister
     * on other threads.
     */
    private static final List<NetworkListener> networkListeners = new CopyOnWriteArrayList<>();

    private IRootAuthoerizedCallBack mRootCallBack;
    private INotification mNotification;
    private IInstallApk mInstallApk;
    private IStorageLocation mStorageLocation;
    private BroadcastReceiver networkReceiver;

    public static DownloadJarApplication getInstance() {
        return INSTANCE;
    }

    public synchronized void onCreate(Context context) {
        mContext = context.getApplicationContext();
        // The receiver is registered at most once, so repeated onCreate calls only refresh the
        // context.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Reads the type from the current network state on every broadcast rather than
                    // from the intent.
                    int type = NetWorkUtil.getNetworkState(c);
                    for (NetworkListener listener : networkListeners) {
                        listener.NetworkChangeNotify(type);
                    }
                }
            };
            mContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void onDestory() {
        if (networkReceiver != null) {
            mContext.unregisterReceiver(networkReceiver);
            // Clearing the field lets a later onCreate register again.
            networkReceiver = null;
        }
    }

    public static void registerNetworkListener(NetworkListener listener) {
        // Listeners are compared with equals, so the same listener is notified once.
        if (!networkListeners.contains(listener)) {
            networkListeners.add(listener);
        }
    }

    public static void unregisterNetworkListener(NetworkListener listener) {
        networkListeners.remove(listener);
    }

    public void setmRootCallBack(IRootAuthoerizedCallBack callBack) {
        mRootCallBack = callBack;
    }

    public void setmNotification(INotification notification) {
        mNotification = notification;
    }

    public void setmInstallApk(IInstallApk installApk) {
        mInstallApk = installApk;
    }

    public void setmStorageLocation(IStorageLocation storageLocation) {
        mStorageLocation = storageLocation;
    }

    /** The download folder the host app chose, or null. */
    public String getStorageDirectory() {
        // Callers must handle null when no storage callback is set.
        return mStorageLocation == null ? null : mStorageLocation.getCurStorageDirectory();
    }

    public boolean isRootAuthoerized() {
        // Without a callback, root access counts as not granted.
        return mRootCallBack != null && mRootCallBack.isRootAuthoerized();
    }

    public boolean installApk(DownloadInfo info) {
        // Returns false without an install callback, so nothing is installed.
        return mInstallApk != null && mInstallApk.installApk(info);
    }

    public void sendDownloadNotification(DownloadInfo info) {
        if (mNotification != null) {
            mNotification.sendDownloadNotification(info);
        }
    }

    public void cancelDownloadNotification(int appId, int type) {
        if (mNotification != null) {
            mNotification.cancelDownloadNotification(appId, type);
        }
    }

    /** Tells the host app the network became Wi-Fi (result true), as a broadcast. */
    public void notifyCollectResult(boolean result) {
        if (mContext != null) {
            Intent intent = new Intent(DownLoadAppManager.NETWORK_CHANGE_ACTION);
            // setPackage limits the broadcast to this app's own receivers.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(DownLoadAppManager.CMD_RESULT, result);
            mContext.sendBroadcast(intent);
        }
    }

    /** The installed version of an app (with its apk path), or null when it is not installed. */
    public DownloadAppBean getApp(String pkname) {
        PackageInfo info = ScreenUtils.getPackageInfoByName(mContext, pkname);
        if (info == null) {
            return null;
        }
        DownloadAppBean app = new DownloadAppBean();
        app.setPkname(pkname);
        app.setVersioncode(info.versionCode);
        // sourceDir is the installed APK's path, stored as the bean's source URL.
        app.setSoureApkUrl(info.applicationInfo.sourceDir);
        return app;
    }
}
