package com.cmcm.picks.down.application;

import com.cmcm.picks.down.db.DbUtils;

/**
 * Looks a download up in the download database.
 */
public class DownloadCallBack implements IDownloadCallback {
    @Override
    public Object queryDownloadingBeanById(int appId) {
        return DbUtils.getInstance().handleSQL(4, appId, (short) 5, 2);
    }
}
