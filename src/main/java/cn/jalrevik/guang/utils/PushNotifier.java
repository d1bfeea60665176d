/*
 * Builds and posts a system notification for a MiPushMessage, choosing what a tap does from the
 * message's "notify_effect" extra. On Android O and later a default-importance channel with
 * vibration is created first, because notifications there need a channel. The notification id is
 * the message's notify id, so a later message with the same id replaces the earlier notification.
 * Any exception is logged and the notification is dropped.
 */
package cn.jalrevik.guang.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.j.guang.R;
import cn.jalrevik.guang.app.content.PushNotificationHelper;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.StartActivity;

import com.xiaomi.mipush.sdk.MiPushMessage;

public class PushNotifier {
    public static void showNotification(Context context, MiPushMessage message) {
        Logger.logDebug("push", "msg-->" + message);
        try {
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second channel.
                NotificationChannel channel = new NotificationChannel("push_msg_channel", PushNotificationHelper.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                mNotifyManager.createNotificationChannel(channel);
            }
            Notification.Builder buider = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, "push_msg_channel")
                    : new Notification.Builder(context))
                    .setSmallIcon(R.drawable.ic_luancher_notify)
                    .setTicker(message.getTitle())
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentText(message.getDescription())
                    .setContentTitle(message.getTitle());
            PendingIntent pendingIntent;
            int openType;
            // A missing or empty extra means type 2. Non-numeric text makes parseInt throw, and
            // the catch below drops the notification.
            if (TextUtils.isEmpty(message.getExtra().get("notify_effect"))) {
                openType = 2;
            } else {
                openType = Integer.parseInt(message.getExtra().get("notify_effect"));
            }
            Logger.logDebug("----open_type", "" + openType);
            if (openType == 1) {
                Intent push_open = new Intent(context, StartActivity.class);
                // Type 1 opens the start activity; every type-1 notification shares one
                // PendingIntent because the intent and request code 0 are identical.
                pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        push_open,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (openType == 3) {
                // Type 3 opens web_uri with any ACTION_VIEW handler; a missing web_uri makes
                // Uri.parse throw, and the notification is dropped.
                String url = message.getExtra().get("web_uri");
                Logger.logDebug("----url", "" + url);
                Uri web_uri = Uri.parse(url);
                Intent push_open = new Intent(Intent.ACTION_VIEW, web_uri);
                pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        push_open,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Other types send a tap as this package's push receive-message broadcast,
                // carrying the message marked as notified. Using the notify id as the request code
                // keeps a separate PendingIntent, with its own extras, per message id.
                message.setNotified(true);
                Logger.logDebug("push", "" + message.toString());
                Intent actionIntent = new Intent();
                actionIntent.setAction("com.xiaomi.mipush.RECEIVE_MESSAGE");
                actionIntent.setPackage(context.getPackageName());
                actionIntent.putExtra("message_type", 2);
                actionIntent.putExtra("key_message", message);
                pendingIntent = PendingIntent.getBroadcast(
                        context,
                        message.getNotifyId(),
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            buider.setContentIntent(pendingIntent);
            Notification notify = null;
            // build() exists from API 16; older versions fall back to getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notify = buider.build();
            } else {
                notify = buider.getNotification();
            }
            mNotifyManager.notify(message.getNotifyId(), notify);

        } catch (Exception e) {
            Logger.logDebug("push", "addAppNotify excep " + e.toString());
            e.printStackTrace();
        }

    }
}
