// Stand-in for the DroidPlugin plugin host: a plain stand-in that hosts no plugin; its start-up hooks only note the context.
package com.morgoo.droidplugin;

import android.content.Context;

public class PluginHelper {
    private static final PluginHelper INSTANCE = new PluginHelper();

    private Context context;

    public static PluginHelper getInstance() {
        return INSTANCE;
    }

    public void applicationAttachBaseContext(Context base) {
        context = base;
    }

    public void applicationOnCreate(Context base) {
        context = base;
    }
}
