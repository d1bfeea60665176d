/*
 * Answers a downloading-app lookup by app id from the market downloading table through DbUtils and
 * returns the raw query result.
 */
package com.cmcm.picks.down.application;

import com.cmcm.picks.down.db.DbUtils;
import com.cmcm.picks.down.db.DownloadingAppDbAdapter;

/**
 * Looks a download up in the download database.
 */
public class DownloadCallBack implements IDownloadCallback {
    @Override
    public Object queryDownloadingBeanById(int appId) {
        return DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.QUERY_DOWNLOADING_APP_BY_APPID, appId, (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
    }
}
