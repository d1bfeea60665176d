/*
 * Asks the host app to install the APK described by a download record, answering with a boolean.
 */
package com.cmcm.picks.down.application;

import com.cmcm.picks.down.logic.bean.DownloadInfo;

public interface IInstallApk {
    boolean installApk(DownloadInfo downloadinfo);
}
