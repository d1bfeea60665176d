/*
 * Holds the static call made when a plugin exits; removeSmallWindow has an empty body, so calling
 * it changes nothing.
 */
package cn.j.guang.plugin;

import android.content.Context;

/**
 * Keeps the small floating window shown over other apps while a plugin runs. The plugin host's
 * stand-in (com.morgoo) runs no plugin, so no window is ever added and there is none to remove.
 */
public class MyWindowManager {

    public static void removeSmallWindow(Context context) {
    }
}
