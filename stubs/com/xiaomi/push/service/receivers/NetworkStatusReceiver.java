// Stand-in for the Xiaomi MiPush SDK: hears network changes for the push service; there is no push connection to wake, so it does nothing.
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
