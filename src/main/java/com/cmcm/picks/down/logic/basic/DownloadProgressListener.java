/*
 * Callers implement this; id and pkgName tell which download an update belongs to.
 */
package com.cmcm.picks.down.logic.basic;

/**
 * Progress of an app download: state 0 downloading, 1 waiting or paused, 2 done, -1 failed;
 * progress in percent.
 */
public interface DownloadProgressListener {
    void onProgress(int id, int state, int progress, String pkgName);
}
