/*
 * Turns the system broadcast sent when system dialogs close into home-key and recent-apps
 * callbacks on registered listeners. The constructor prepares a filter for that action and an
 * inner receiver, startWatching registers the receiver on the stored context, and stopWatching
 * unregisters it. The listener list is created on the first addListener and is read by the
 * receiver on each broadcast, so listeners added after startWatching are still notified.
 */
package cn.jalrevik.guang.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.j.guang.library.util.Logger;

import java.util.ArrayList;

public class HomeWatcher {

    private Context context;
    private IntentFilter filter;
    private HomeReceiver receiver;
    private ArrayList<HomeListener> listeners;

    /**
     * Nothing is registered here; broadcasts arrive only after startWatching.
     */
    public HomeWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        receiver = new HomeReceiver();
    }

    /**
     * Duplicates are judged by class name, not by instance: a second listener whose class is
     * already present is silently dropped, even when it is a different object.
     */
    public void addListener(HomeListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).getClass().getName().equals(listener.getClass().getName()))
                return;
        }
        listeners.add(listener);
    }

    public void removeListener(HomeListener listener) {
        if (StringFormatUtils.isListEmpty(listeners) || listener == null) return;
        listeners.remove(listener);
    }

    public void startWatching() {
        if (receiver != null) context.registerReceiver(receiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, as
     * after a second stop or a stop without a start; here that is caught and only printed.
     */
    public void stopWatching() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final class HomeReceiver extends BroadcastReceiver {
        final String REASON_KEY = "reason";
        final String RECENT_APPS_KEY = "recentapps";
        final String HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(REASON_KEY);
                // A reason other than the two keys below is still logged but calls no listener;
                // listeners are called in the order they were added.
                if (reason != null && listeners != null && listeners.size() > 0) {
                    Logger.log("HomeWatcher", reason);
                    for (int i = 0; i < listeners.size(); i++) {
                        HomeListener listener = listeners.get(i);
                        if (reason.equals(HOME_KEY)) {
                            listener.onHomePressed();
                        } else if (reason.equals(RECENT_APPS_KEY)) {
                            listener.onRecentAppsPressed();
                        }
                    }
                }
            }
        }
    }

    public interface HomeListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

}
