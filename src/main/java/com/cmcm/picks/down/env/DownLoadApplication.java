/*
 * Holds the process-wide download context in a lazily created singleton; init stores the caller's
 * context and starts DownloadService, and getContext returns null until init has run.
 */
package com.cmcm.picks.down.env;

import android.content.Context;

import com.cmcm.picks.init.DownloadService;
import com.cmcm.utils.DebugLogger;

public class DownLoadApplication {

    private Context mContext = null;
    private static DownLoadApplication mInstance = null;

    public static DownLoadApplication getInstance() {
        if (mInstance == null) {
            synchronized (DownLoadApplication.class) {
                if (mInstance == null) {
                    mInstance = new DownLoadApplication();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context, boolean isDebug) {
        DebugLogger.debug("picks_download","enter DownLoadApplication");
        // A null context fails fast with an Error rather than an exception, so ordinary catch
        // (Exception) blocks do not absorb it.
        if (context == null) {
            throw new IllegalAccessError(
                    "DownLoad jar init method's context is null, please check.......");
        }
        mContext = context;

        DownloadService.startIfNeeded(context);
    }

    public Context getContext() {
        return mContext;
    }
}
