/*
 * Counts stored downloads that are not finished yet, and first sets up the download application if
 * its static context is missing. This lets a caller such as a freshly started service ask before
 * anything else has initialized the database layer.
 */
package com.cmcm.picks.init;

import android.content.Context;

import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.db.DbUtils;
import com.cmcm.picks.down.db.DownloadingAppDbAdapter;
import com.cmcm.picks.down.logic.bean.DownloadInfo;

import java.util.List;

/**
 * Whether the download service has work: the number of stored downloads not finished yet.
 */
public class ServiceGate {
    public static int getCount(Context context) {
        if (DownloadJarApplication.mContext == null) {
            // The application must have a context before DbUtils is queried; an already-set
            // context is left alone.
            DownloadJarApplication.getInstance().onCreate(context);
        }
        Object result = DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.QUERY_ALL_DOWNLOADING_APP, null, (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
        int count = 0;
        // A result that is not a List, or items that are not DownloadInfo, count as nothing.
        // States -1, 0 and 1 (stopped, downloading, waiting) are counted, while 2 and up are not.
        if (result instanceof List) {
            for (Object item : (List<?>) result) {
                if (item instanceof DownloadInfo && ((DownloadInfo) item).getDownloadstate() < 2) {
                    count++;
                }
            }
        }
        return count;
    }
}
