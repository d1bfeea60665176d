/*
 * Drives the pattern lock from screen events. Screen off marks a lock as pending in DailyNew, and
 * the next screen on opens the pattern confirm activity if a pattern exists and that activity is
 * not already active.
 */
package cn.j.guang.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.j.guang.DailyNew;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.setting.patternlock.AppConfirmPatternAcitivity;
import cn.j.hers.business.util.LocalCacheCleaner;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action == null) return;
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            onScreenOn(context);
        }
    }

    protected void onScreenOff() {
        DailyNew.setLockPending(true);
    }

    protected void onScreenOn(Context context) {
        if (!DailyNew.isLockPending()) {
            return;
        }
        // Without a pattern the pending flag stays true, so a later screen on checks again.
        if (!LocalCacheCleaner.hasPattern(context)) {
            return;
        }
        if (!AppConfirmPatternAcitivity.isActive()) {
            ActivityUtils.startActivity(context, AppConfirmPatternAcitivity.class);
        }
        // Cleared even when the confirm activity was already active, so one screen off leads to at
        // most one launch.
        DailyNew.setLockPending(false);
    }
}
