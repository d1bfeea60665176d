/*
 * Cancels through the system NotificationManager and does nothing when that service is
 * unavailable. The id must be the one the notification was posted with.
 */
package com.cmcm.picks.down.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Removes a download's notification.
 */
public class NotificationUtil {
    public static void clearCommonNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }
}
