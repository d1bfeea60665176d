/*
 * Reacts to connectivity broadcasts by invalidating the HTTP request queue and, after a 30 second
 * delay, reporting the current network name through StatsRecorder.recordEnvironment. The last seen
 * network type is kept in a static field, and only the latest change within a 30 second window is
 * reported.
 */
package cn.obrovel.business.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.j.guang.library.Library;
import cn.j.guang.library.net.NetworkType;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.hers.business.network.HttpRequestQueue;

public class NetStateReceiver extends BroadcastReceiver {

    private static NetworkType lastNetState;

    /**
     * Created when the class is first used, on the Looper of that thread; messages that are not a
     * NetworkType are ignored.
     */
    private static Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null || !(msg.obj instanceof NetworkType))
                return true;
            StatsRecorder.recordEnvironment(NetworkUtils.getNetworkName((NetworkType) msg.obj), Library.getContext());
            return true;
        }
    });


    /**
     * send msg to post Network state
     */
    private static void postNetState(NetworkType netState) {
        // Any pending report is cancelled before the new one is queued. Example: a change at 0 s
        // and another at 10 s leave one report, sent at 40 s for the second state.
        Message msg = handler.obtainMessage(1002, netState);
        if (handler.hasMessages(1002)) {
            Log.i("NetStateReceiver", "removeMessages");
            handler.removeMessages(1002);
        }
        handler.sendMessageDelayed(msg, 30000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("NetStateReceiver", "onReceive");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkType currentNetState = NetworkUtils.getNetworkType(context);
            // A null or no-network state is reported every time, while any other state only when
            // it differs from the last one.
            if ( currentNetState == null || currentNetState == NetworkType.NET_NO || currentNetState != lastNetState ) {
                lastNetState = currentNetState;
                postNetState(currentNetState);
                HttpRequestQueue.getInstance().invalidate();
            }
        }
    }
}
