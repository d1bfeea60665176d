/*
 * Resolves the launch intent through the package manager of DownloadJarApplication's static
 * context, which must already be set. Callers never get null back; they get an empty Intent when
 * there is no launch screen.
 */
package com.cmcm.picks.down.util;

import android.content.Intent;

import com.cmcm.picks.down.application.DownloadJarApplication;

/**
 * The intent that opens an installed app (an empty intent when it has no launcher screen).
 */
public class CommonUtils {
    public static Intent getLaunchIntentForPackage(String pkgName) {
        Intent intent = DownloadJarApplication.mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
        return intent != null ? intent : new Intent();
    }
}
