/*
 * Holds the download fields of an ad's app. It is Serializable with a fixed serialVersionUID, so
 * serialized instances stay readable across builds of this class. appId and pkg have no setters in
 * this class.
 */
package com.cmcm.picks.model;

import java.io.Serializable;

/**
 * An app promoted by an ad, as far as its download needs: the app's id, name, package and APK
 * URL.
 */
public class AdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int appId;
    private String name;
    private String pkg;
    private String downloadUrl;

    public int getAppId() { return appId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPkg() { return pkg; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
}
