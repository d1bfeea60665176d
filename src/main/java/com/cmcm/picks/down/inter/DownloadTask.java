/*
 * Holds the settings of one recommended-app download request as plain fields with getters and
 * setters, with no checks or logic of its own. Integer fields start at 0 and most strings at an
 * empty string. Notification progress display and automatic install start true, and the
 * quick-recommendation flag starts false. The task also carries the Notification and
 * NotificationCompat.Builder for its status bar entry, both null until set.
 */
package com.cmcm.picks.down.inter;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

public class DownloadTask {

    /* 推荐SDK应用下载的AppID */
    private int mAppID = 0;

    /* 推荐SDK应用下载通知栏的的NotifyID */
    private int mNotifyID = 0;

    /* 推荐SDK应用下载的src 字段，区别上报 */
    private int mSrc = 0;

    /* 推荐SDK应用下载的pkgname */
    private String mPkgName = "";// 应用包名

    /* 推荐SDK应用下载地址appdownurl */
    private String mDownloadUrl = "";

    /* 推荐SDK应用程序名字 */
    private String mAppName = "";

    /* 推荐SDK下载是否显示通知栏的下载进度 */
    private boolean mIsShowNotifyProcess = true;

    /* 推荐SDK应用下载是否直接安装 */
    private boolean mIsAutoInstall = true;

    /* 是否为快速推荐任务 */
    private boolean mIsQuickRcmdTask = false;

    /* 快速应用的上报上报地址 */
    private String mQRReportUrl = "";

    /**
     * posid has no initializer, so this returns null until setPosid is called, unlike the other
     * string fields.
     */
    public String getPosid() {
        return posid;
    }

    public void setPosid(String posid) {
        this.posid = posid;
    }

    /* 平台标记 */
    private String posid;

    public boolean isIsAutoInstall() {
        return mIsAutoInstall;
    }

    public void setIsAutoInstall(boolean isAutoInstall) {
        this.mIsAutoInstall = isAutoInstall;
    }

    public int getNotifyID() {
        return mNotifyID;
    }

    public void setNotifyID(int notifyID) {
        this.mNotifyID = notifyID;
    }

    public int getAppID() {
        return mAppID;
    }

    public void setAppID(int appID) {
        this.mAppID = appID;
    }

    public int getSrc() {
        return mSrc;
    }

    public void setSrc(int src) {
        this.mSrc = src;
    }

    public String getPkgName() {
        return mPkgName;
    }

    /**
     * Setters store the value as given, null included, after which the empty-string defaults no
     * longer hold.
     */
    public void setPkgName(String pkgName) {
        this.mPkgName = pkgName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public boolean isIsShowNotifyProcess() {
        return mIsShowNotifyProcess;
    }

    public void setIsShowNotifyProcess(boolean isShowNotifyProcess) {
        this.mIsShowNotifyProcess = isShowNotifyProcess;
    }

    /**
     * Only a flag; the matching report address is kept separately in mQRReportUrl.
     */
    public boolean isQuickRcmdTask() {
        return mIsQuickRcmdTask;
    }

    public void setQuickRcmdTask(boolean isQuickRcmdTask) {
        this.mIsQuickRcmdTask = isQuickRcmdTask;
    }

    public String getQRReportUrl() {
        return mQRReportUrl;
    }

    public void setQRReportUrl(String qRReportUrl) {
        this.mQRReportUrl = qRReportUrl;
    }

    /**
     * Like getNotificationBuild, returns whatever the caller stored; nothing in this class builds
     * or updates the notification.
     */
    public Notification getNotifi() {
        return mNotifi;
    }

    public void setNotifi(Notification mNotifi) {
        this.mNotifi = mNotifi;
    }

    public NotificationCompat.Builder getNotificationBuild() {
        return this.mBuild;
    }

    public void setNotificationBuild(NotificationCompat.Builder builer) {
        this.mBuild = builer;
    }

    private Notification mNotifi;
    private NotificationCompat.Builder mBuild;

}
