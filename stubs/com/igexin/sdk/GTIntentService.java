// Stand-in for the Getui (igexin) push SDK: the app's push callbacks. Started with an intent holding one of: "message" (a GTTransmitMessage or
// GTCmdMessage), "client_id" (String), "online" (boolean) or "pid" (int), it hands that to the matching callback.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.Serializable;

public abstract class GTIntentService extends Service {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_ONLINE = "online";
    public static final String EXTRA_PID = "pid";

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage msg);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Serializable msg = intent.getSerializableExtra(EXTRA_MESSAGE);
            if (msg instanceof GTTransmitMessage) {
                onReceiveMessageData(this, (GTTransmitMessage) msg);
            } else if (msg instanceof GTCmdMessage) {
                onReceiveCommandResult(this, (GTCmdMessage) msg);
            }
            if (intent.hasExtra(EXTRA_CLIENT_ID)) {
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
            }
            if (intent.hasExtra(EXTRA_ONLINE)) {
                onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
            }
            if (intent.hasExtra(EXTRA_PID)) {
                onReceiveServicePid(this, intent.getIntExtra(EXTRA_PID, 0));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
