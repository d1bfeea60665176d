/*
 * Reacts when the app returns to the foreground. Unless the start or splash screen is on top, it
 * shows the splash screen after 15 minutes or more in the background and otherwise pulls from the
 * server. The backgrounded action is matched but does nothing.
 */
package cn.j.guang.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.j.guang.ui.activity.SplashActivity;
import cn.j.guang.ui.activity.StartActivity;
import cn.obrovel.business.service.ActivityStackManager;

public class AppBackgroundedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if ("action_app_backgrounded".equals(intent.getAction())) {

        } else if ("action_app_foregrounded".equals(intent.getAction())) {
            Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
            // With no tracked activity there is nothing to do.
            if (topActivity == null) return;
            String topActivityName = topActivity.getClass().getSimpleName();
            if (topActivityName.equals(StartActivity.class.getSimpleName()) || topActivityName.equals(SplashActivity.class.getSimpleName())) {
                //如果当前Activity是启动页界面，或者是广告页，不予响应
                return;
            }

            // The threshold is 15 * 60 * 1000 = 900000 ms against getBackgroundTime. Exactly
            // 900000 ms away shows the splash screen, while 899999 ms only calls
            // pullFromServer(1).
            long nowTime = SystemClock.elapsedRealtime();
            long exitTime = ActivityStackManager.getInstance().getBackgroundTime();
            if ((nowTime - exitTime) >= 15 * 60 * 1000) {
                SplashActivity.start(context);
            } else {
                SnsPullService.pullFromServer(1);
            }
        }

    }
}
