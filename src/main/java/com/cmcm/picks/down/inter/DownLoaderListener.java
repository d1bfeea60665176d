/*
 * Receives the package name of an app at both stages, first the download and then the install.
 */
package com.cmcm.picks.down.inter;

/**
 * Told when an app's download finishes and when the app is installed.
 */
public interface DownLoaderListener {
    void downLoadComplete(String pkgName);

    void installComplete(String pkgName);
}
