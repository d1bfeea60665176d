/*
 * Lets the download code look up the stored download record of an app by its numeric id.
 */
package com.cmcm.picks.down.application;

public interface IDownloadCallback {
    /** The stored download of an app, or null. */
    Object queryDownloadingBeanById(int appId);
}
