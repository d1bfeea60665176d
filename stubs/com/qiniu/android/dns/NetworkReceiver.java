// Stand-in for the Qiniu happy-dns library: tells the registered resolver manager when the network changes, so it forgets its answers.
package com.qiniu.android.dns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {
    private static volatile b_2 manager;

    /** Registers the manager to be told. */
    public static void a(b_2 dnsManager) {
        manager = dnsManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        b_2 m = manager;
        if (m != null) m.onNetworkChange();
    }
}
