/*
 * Reacts to two broadcasts. A connectivity change resumes DownLoadManager's stored downloads when
 * the active network is a connected Wi-Fi one, and the plugin exit action calls
 * MyWindowManager.removeSmallWindow.
 */
package cn.j.guang.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.j.hers.business.plugin.down.DownLoadManager;

/**
 * App-wide receiver for plugin downloads and plugin events: back on Wi-Fi the stored downloads are
 * resumed, and a plugin that exits takes its floating window with it.
 */
public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or no active network counts as offline.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Mobile and other connected networks do not resume downloads.
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                DownLoadManager.getInstance().recoverData();
            }
        } else if ("jcn.plugin.exit".equals(action)) {
            MyWindowManager.removeSmallWindow(context);
        }
    }
}
