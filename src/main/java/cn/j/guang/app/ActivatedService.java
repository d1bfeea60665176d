/*
 * Runs the service in the foreground with notification id 1091, picking the route by API level.
 * Below API 18 it posts an empty Notification. From 18 up to but not including 25 it also starts
 * ActivatedInnerService, which takes the same id, leaves the foreground with its notification
 * removed, and stops itself. From 25 on, showForegroundNotification posts a titled notification,
 * on a minimum-importance channel from API 26. Neither service supports binding.
 */
package cn.j.guang.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cn.j.guang.R;

public class ActivatedService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(1091, new Notification());
            return super.onStartCommand(intent, flags, startId);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Intent innerIntent = new Intent(ActivatedService.this, ActivatedInnerService.class);
            startService(innerIntent);
            startForeground(1091, new Notification());
            return super.onStartCommand(intent, flags, startId);
        }
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        Intent notificationIntent = new Intent(this, ActivatedService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2091, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a foreground notification needs a channel.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("activated_service",
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN));
            // The id must match the channel created just above, or the notification has no
            // channel.
            builder = new Notification.Builder(this, "activated_service");
        }
        Notification notification = builder
                .setContentTitle("她社区")
                .setContentText("1亿女性的精神家园")
                .setSmallIcon(R.drawable.ic_launcher).build();

        notification.contentIntent = pendingIntent;
        // Uses id 1091 like the other branches, so every route uses one notification id.
        startForeground(1091, notification);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Null rejects bind requests, so the service is only started.
        return null;
    }


    public static class ActivatedInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Shares id 1091 with the outer service; passing true to stopForeground removes this
            // notification, and stopSelf ends the inner service after this one command.
            startForeground(1091, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        @Nullable
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
