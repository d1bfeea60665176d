/*
 * Reacts to package broadcasts. For a newly added package, it passes the package name to the
 * download manager singleton.
 */
package com.cmcm.picks.down.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcm.picks.down.inter.DownloadMgr;

/**
 * Tells the download manager when a package is installed, so the finished download can offer to
 * open the app.
 */
public class AppChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // The package name is the scheme-specific part of the package URI. Other actions, and
        // intents without data, are ignored.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && data != null) {
            DownloadMgr.getInstanse(context).onAdded(data.getSchemeSpecificPart());
        }
    }
}
