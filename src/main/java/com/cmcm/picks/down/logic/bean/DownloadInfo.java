/*
 * Serves as both a queue item and a database row for one app download. It is built from a
 * DownloadAppBean or filled through setters, and it carries URL, size, progress, state and storage
 * choice. CConstant derives the download's file name from its package, app id, version code,
 * progress and storage location. Clone copies it field by field.
 */
package com.cmcm.picks.down.logic.bean;

import com.cmcm.picks.down.file.BaseQueue;
import com.cmcm.picks.down.logic.basic.DownloadProgressListener;

/**
 * The stored state of one app download (a row of the downloading table and an item of the
 * download queue): what to fetch, how far it got (startPos of fileSize, progress in percent) and
 * its state (downloadstate: -1 stopped, 0 downloading, 1 waiting, 2 and up finished).
 */
public class DownloadInfo extends BaseQueue implements Cloneable {
    /**
     * The int id that notifications and callbacks use to identify this download.
     */
    public int appid;
    private String appname;
    private String pkname;
    private String downlaodurl;
    private String logoUrl;
    public String marketName;
    private int mMarketAppId;
    /**
     * Becomes the last part of the file name in CConstant, so different versions of an app get
     * different files.
     */
    public long versionCode;
    private String versionName;
    /**
     * Total bytes of the file. getNeedDownloadSize subtracts startPos from it and clamps the
     * result at 0: fileSize 1000 with startPos 1200 gives 0, not -200.
     */
    public long fileSize;
    private long allSize;
    /**
     * Bytes already fetched; a resumed download continues from here.
     */
    private long startPos;
    public long reqHeadLen;
    /**
     * Percent. At 100 or more, CConstant's GET_SUFFIX_BY_DOWNLOAD_PROGRESS picks ".apk" instead of
     * ".tem".
     */
    private int progress;
    private int downloadstate;
    private int isupgrade;
    private int isSend;
    private int isUseBackupApkPath;
    /**
     * In CConstant, 101 and 102 select their own storage roots; any other value, including the
     * default 0, uses the app's chosen folder.
     */
    private int storageLocationType;
    public int signatureType;
    private String signatureSha1;
    private long downloadSuccessTime;
    /**
     * Transient keeps the listener out of Java serialization, which applies because BaseQueue is
     * Serializable.
     */
    public transient DownloadProgressListener dpl; // not kept in the copies DbUtils makes

    /**
     * Leaves every field at its default, so downloadstate is 0 (downloading), progress is 0 and
     * the strings are null until set.
     */
    public DownloadInfo() {
    }

    /** A new download of the given app: a patch (signature type 4) is fetched from its patch URL. */
    public DownloadInfo(DownloadAppBean app) {
        appid = app.getId();
        appname = app.getName();
        pkname = app.getPkname();
        signatureType = app.getSignatureType();
        // Only signature type 4 with a non-null patch URL uses the patch URL. Type 4 without one,
        // and every other type, falls back to the download URL.
        downlaodurl = signatureType == 4 && app.getPatchLoadUrl() != null ? app.getPatchLoadUrl() : app.getDownloadUrl();
        // A new version code above 0 wins: new 120 and old 110 give 120, while new 0 falls back to
        // 110.
        versionCode = app.getNewversioncode() > 0 ? app.getNewversioncode() : app.getVersioncode();
        // Starts from the caller's saved progress, so a resumed download can begin above 0 and a
        // bean at 100 maps to the ".apk" name.
        progress = app.getTempprogressdata();
        // Keeps the caller's listener for progress reports; it is not stored in serialized copies.
        dpl = app.getDownloadProgressListener();
    }

    public int getAppid() { return appid; }
    public void setAppid(int appid) { this.appid = appid; }
    public String getAppname() { return appname; }
    public void setAppname(String appname) { this.appname = appname; }
    public String getPkname() { return pkname; }
    public void setPkname(String pkname) { this.pkname = pkname; }
    public String getDownlaodurl() { return downlaodurl; }
    public void setDownlaodurl(String downlaodurl) { this.downlaodurl = downlaodurl; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
    public String getMarketName() { return marketName; }
    public void setMarketName(String marketName) { this.marketName = marketName; }
    public int getmMarketAppId() { return mMarketAppId; }
    public void setmMarketAppId(int mMarketAppId) { this.mMarketAppId = mMarketAppId; }
    public long getVersionCode() { return versionCode; }
    public void setVersionCode(long versionCode) { this.versionCode = versionCode; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public long getAllSize() { return allSize; }
    public void setAllSize(long allSize) { this.allSize = allSize; }
    public long getStartPos() { return startPos; }
    public void setStartPos(long startPos) { this.startPos = startPos; }
    /** Bytes still to fetch. */
    public long getNeedDownloadSize() { return Math.max(0, fileSize - startPos); }
    public long getReqHeadLen() { return reqHeadLen; }
    public void setReqHeadLen(long reqHeadLen) { this.reqHeadLen = reqHeadLen; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getDownloadstate() { return downloadstate; }
    public void setDownloadstate(int downloadstate) { this.downloadstate = downloadstate; }
    public int getIsupgrade() { return isupgrade; }
    public void setIsupgrade(int isupgrade) { this.isupgrade = isupgrade; }
    public int getIsSend() { return isSend; }
    public void setIsSend(int isSend) { this.isSend = isSend; }
    public int getIsUseBackupApkPath() { return isUseBackupApkPath; }
    public void setIsUseBackupApkPath(int isUseBackupApkPath) { this.isUseBackupApkPath = isUseBackupApkPath; }
    public int getStorageLocationType() { return storageLocationType; }
    public void setStorageLocationType(int storageLocationType) { this.storageLocationType = storageLocationType; }
    public int getSignatureType() { return signatureType; }
    public void setSignatureType(int signatureType) { this.signatureType = signatureType; }
    public String getSignatureSha1() { return signatureSha1; }
    public void setSignatureSha1(String signatureSha1) { this.signatureSha1 = signatureSha1; }
    public long getDownloadSuccessTime() { return downloadSuccessTime; }
    public void setDownloadSuccessTime(long downloadSuccessTime) { this.downloadSuccessTime = downloadSuccessTime; }
    public DownloadProgressListener getDownloadProgressListener() { return dpl; }
    public void setDownloadProgressListener(DownloadProgressListener dpl) { this.dpl = dpl; }

    /**
     * Object.clone copies each field, including dpl, so the copy shares the listener and string
     * references with the original.
     */
    @Override
    public DownloadInfo clone() {
        try {
            return (DownloadInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
