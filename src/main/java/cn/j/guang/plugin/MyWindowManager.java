package cn.j.guang.plugin;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Keeps the small floating window shown over other apps while a plugin runs. The plugin host of
 * this build (JcnPluginManager) runs no plugin, so no window is ever added and removal finds none.
 */
public class MyWindowManager {

    private static View smallWindow;

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }
}
