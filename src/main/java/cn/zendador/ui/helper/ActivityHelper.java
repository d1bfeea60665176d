/*
 * Checks whether the app may post notifications and, if not, prompts the user to open notification
 * settings. With isEperienceConfirm a ConfirmDialog is shown on every call. Otherwise a
 * PermissionDialog is shown only within a count and spacing limit kept in preferences. Show, open
 * and cancel events are reported for both paths, with an "_n" suffix for the confirm variant.
 */
package cn.zendador.ui.helper;

import android.app.Activity;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.view.pop.ConfirmDialog;
import cn.j.guang.ui.view.pop.PermissionDialog;
import cn.j.hers.business.util.EventReporter;

public class ActivityHelper {

    public static boolean isNotificationEnabled(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    public static void showPermissionTip(final Activity activity, boolean isEperienceConfirm) {
        if (!isNotificationEnabled(activity)) {
            View.OnClickListener listenerOpen = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second argument differs per variant and is passed unchanged to the
                    // navigator.
                    MineNavigator.getInstance().openNotificationSettings(activity, isEperienceConfirm ? 65533 : 65535);
                    EventReporter.reportEventType(activity, "notif_permission_alert", isEperienceConfirm ? "open_n" : "open");
                }
            };
            View.OnClickListener listenerCancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReporter.reportEventType(activity, "notif_permission_alert", isEperienceConfirm ? "cancel_n" : "cancel");
                }
            };
            if (isEperienceConfirm) {
                ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                String title = activity.getString(R.string.notify_tip_title1);
                String content = activity.getString(R.string.notify_tip_content1);
                String openText = activity.getString(R.string.common_open_perm);
                String cancelText = activity.getString(R.string.common_cancel);
                confirmDialog.setData(title, content, openText, listenerOpen, cancelText, listenerCancel).show();
            } else {
                // 最多提示 10 次，且两次提示至少间隔 7 天
                int times = getTipTimes();
                // Counts only dialogs actually shown, since saveTipRecord runs after show; the
                // default count is 0 when nothing is stored.
                if (times >= 10) {
                    return;
                }
                long last = getLastTipTime();
                long now = System.currentTimeMillis();
                // 7 * 24 * 3600 * 1000 is 604,800,000 ms, which fits in int. With no stored time,
                // last is 0, so the first prompt passes.
                if (now - last < 7 * 24 * 3600 * 1000) {
                    return;
                }

                PermissionDialog dialog = new PermissionDialog(activity);
                dialog.createPermissionDialog(listenerOpen, listenerCancel).show();
                // Stores the count read before showing plus one, together with this show time, so
                // the next call sees both limits.
                saveTipRecord(times, now);
            }

            // Reached only when a dialog was shown, because the limited branch returns early when
            // suppressed.
            EventReporter.reportEventType(activity, "notif_permission_alert", isEperienceConfirm ? "show_n" : "show");
        }
    }

    private static void saveTipRecord(int times, long time) {
        PrefUtils.putPref("key_notif_tip_times", times + 1);
        PrefUtils.putPref("key_notif_tip_lasttime", time);
    }

    private static int getTipTimes() {
        return PrefUtils.getPref("key_notif_tip_times", 0);
    }

    private static long getLastTipTime() {
        return PrefUtils.getPref("key_notif_tip_lasttime", 0L);
    }
}
