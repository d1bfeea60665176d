/*
 * The host app implements this; cancelling needs only the app id and a type, not the whole
 * download record.
 */
package com.cmcm.picks.down.application;

import com.cmcm.picks.down.logic.bean.DownloadInfo;

/**
 * Shows and removes the notification of a download.
 */
public interface INotification {
    void sendDownloadNotification(DownloadInfo downloadinfo);

    void cancelDownloadNotification(int appID, int type);
}
