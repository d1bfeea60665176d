// Stand-in for the Xiaomi MiPush SDK: the app's push receiver. An intent with action ACTION, "message_type" (1 pass-through, 2 notification clicked,
// 3 command result) and the message under "key_message" (a MiPushMessage) or "key_command" (a MiPushCommandMessage) is handed to the matching callback.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_TYPE = "message_type";
    public static final String EXTRA_MESSAGE = "key_message";
    public static final String EXTRA_COMMAND = "key_command";
    public static final int TYPE_PASS_THROUGH = 1;
    public static final int TYPE_NOTIFICATION_CLICKED = 2;
    public static final int TYPE_COMMAND = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_PASS_THROUGH:
                onReceivePassThroughMessage(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
                break;
            case TYPE_NOTIFICATION_CLICKED:
                onNotificationMessageClicked(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
                break;
            case TYPE_COMMAND:
                MiPushCommandMessage cmd = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
                if (MiPushClient.COMMAND_REGISTER.equals(cmd.getCommand())) {
                    onReceiveRegisterResult(context, cmd);
                }
                onCommandResult(context, cmd);
                break;
            // Only these three types are handled; this stub has no notification-arrived callback,
            // unlike the SDK's receiver, which also calls onNotificationMessageArrived when a
            // notification is shown.
            default:
                break;
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) { }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) { }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) { }

    public void onCommandResult(Context context, MiPushCommandMessage message) { }
}
