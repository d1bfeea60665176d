/*
 * Shows pulled server messages sent as action_pull_service_hers, with a serialised PullEntity
 * under bean. Inner-notify entries become a dialog, or are cached when the top BaseActivity does
 * not show inner notifications. Every other cue way becomes a top banner unless the keyboard is
 * visible or the activity opts out. Nothing is shown when the top activity is not a BaseActivity.
 */
package cn.j.guang.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.InnerNotifyHelper;
import cn.j.hers.business.model.PullEntity;
import cn.obrovel.business.service.ActivityStackManager;

public class ServerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if ("action_pull_service_hers".equals(intent.getAction())) {
            try {
                PullEntity pullEntity = (PullEntity) intent.getSerializableExtra("bean");
                // A missing bean returns here; a bean of the wrong type throws ClassCastException
                // and reaches the catch below.
                if (pullEntity == null) return;
                Activity topActivity = ActivityStackManager.getInstance().getTopActivity();

                if (pullEntity.cueWay == PullEntity.CUEWAY_TYPE_INNERNOTIFY) {
                    //弹窗
                    PullEntity.PullShowContent showContent = pullEntity.showContent;
                    // Expired content is dropped; null content is not treated as expired and goes
                    // on to the dialog or the cache.
                    if (showContent != null && showContent.isExpire()) {
                        return;
                    }

                    if (topActivity instanceof BaseActivity) {
                        BaseActivity activity = ((BaseActivity) topActivity);
                        if (activity.isShowInnerNotify()) {
                            InnerNotifyHelper.showInnerDialog(activity, showContent);
                        } else {
                            InnerNotifyHelper.cacheInnerNotify(showContent);
                        }
                    }
                } else {
                    //顶部banner
                    if (topActivity instanceof BaseActivity) {
                        BaseActivity activity = ((BaseActivity) topActivity);

                        // Banners are skipped while the shared keyboard flag is set and are not
                        // cached for later, unlike inner notifications.
                        if (!BaseActivity.isKeyboardVisible && !activity.isNotDisplayGoldEggNotify()) {
                            InnerNotifyHelper.showTopBanner(activity, pullEntity);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or showing the message dismisses the inner dialog.
                InnerNotifyHelper.dismissInnerDialog();
            }

        }

    }

}
