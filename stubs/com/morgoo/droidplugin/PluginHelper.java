// Stand-in for the DroidPlugin plugin host: a plain stand-in that hosts no plugin; its start-up hooks do nothing.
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
}
