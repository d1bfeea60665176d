// Stand-in for the DroidPlugin plugin host: a plain stand-in that hosts no plugin; its start-up hooks do nothing,
// it installs nothing (so no plugin ever runs).
package com.morgoo.droidplugin;

import android.content.Context;

public class PluginHelper {
    private static final PluginHelper INSTANCE = new PluginHelper();

    public static PluginHelper getInstance() {
        return INSTANCE;
    }

    public void applicationAttachBaseContext(Context base) {
    }

    public void applicationOnCreate(Context base) {
    }

    /** False: there is no plugin engine here to install the APK into. */
    public boolean installPackage(String apkPath) {
        return false;
    }

    public boolean isPluginRunning() {
        return false;
    }
}
