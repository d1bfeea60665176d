/*
 * Holds the caller's description of an app to download. The DownloadInfo(DownloadAppBean)
 * constructor copies the id, name and package from it, chooses between the patch URL and the plain
 * URL, chooses between the two version codes, and takes the initial progress and the listener.
 * Clone gives a field-by-field copy.
 */
package com.cmcm.picks.down.logic.bean;

import com.cmcm.picks.down.logic.basic.DownloadProgressListener;

/**
 * An app to download as the caller describes it: id, name, package, download URL, versions, the
 * signature type (4 for a patch with its own URL) and the progress listener.
 */
public class DownloadAppBean implements Cloneable {
    private int id;
    private String name;
    private String pkname;
    private String downloadUrl;
    private String patchLoadUrl;
    private String soureApkUrl;
    private int versioncode;
    /**
     * Read by DownloadInfo and preferred over versioncode when it is above 0. This class has no
     * setter for it.
     */
    private int newversioncode;
    private int signatureType;
    private int downLoadType;
    /**
     * Becomes the initial progress of the DownloadInfo built from this bean.
     */
    private int tempprogressdata;
    private long downloadTime;
    /**
     * Handed to DownloadInfo.dpl, so the stored download reports to the same listener.
     */
    private DownloadProgressListener downloadProgressListener;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPkname() { return pkname; }
    public void setPkname(String pkname) { this.pkname = pkname; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public String getPatchLoadUrl() { return patchLoadUrl; }
    public void setPatchLoadUrl(String patchLoadUrl) { this.patchLoadUrl = patchLoadUrl; }
    public String getSoureApkUrl() { return soureApkUrl; }
    public void setSoureApkUrl(String soureApkUrl) { this.soureApkUrl = soureApkUrl; }
    public int getVersioncode() { return versioncode; }
    public void setVersioncode(int versioncode) { this.versioncode = versioncode; }
    public int getNewversioncode() { return newversioncode; }
    public int getSignatureType() { return signatureType; }
    public void setSignatureType(int signatureType) { this.signatureType = signatureType; }
    public int getDownLoadType() { return downLoadType; }
    public int getTempprogressdata() { return tempprogressdata; }
    public void setTempprogressdata(int tempprogressdata) { this.tempprogressdata = tempprogressdata; }
    public void setDownloadTime(long downloadTime) { this.downloadTime = downloadTime; }
    public DownloadProgressListener getDownloadProgressListener() { return downloadProgressListener; }
    public void setDownloadProgressListener(DownloadProgressListener l) { this.downloadProgressListener = l; }

    /**
     * Object.clone copies each field, so the clone shares the same string and listener references.
     */
    @Override
    public DownloadAppBean clone() {
        try {
            return (DownloadAppBean) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; the error only marks that case
            // as impossible.
            throw new AssertionError(e);
        }
    }
}
