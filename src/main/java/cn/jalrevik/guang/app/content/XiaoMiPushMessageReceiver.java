/*
 * Receives MiPush callbacks and turns them into app actions. Pass-through messages are shown
 * through PushNotifier. Notification clicks go to dealNotifyClick, which opens the start, detail,
 * scheme or main screen unless the parent class has already handled the click. A successful
 * registration stores the registration id in PushMsgEntity, sets the "ALL" alias, uploads the
 * binding and starts PushTagManager.syncTags. Each topic command result then releases one
 * PushSyncLock count and, when the command failed, corrects the locally recorded tag list.
 */
package cn.jalrevik.guang.app.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.StartActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.jalrevik.guang.utils.PushNotifier;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.NotifyEntity;
import cn.j.hers.business.model.common.PushMsgEntity;
import cn.obrovel.business.service.ActivityStackManager;
import cn.obrovel.business.service.PushUploader;
import cn.obrovel.business.service.StatsRecorder;

import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.HashMap;
import java.util.List;

public class XiaoMiPushMessageReceiver extends CustomerServicePushReceiver {

    private final String TAG = "MiPush";
    /**
     * Alias set on every successful registration.
     */
    public static final String ALIAS = "ALL";
    /**
     * mTopic and mAlias keep the last values seen and are used only in log output here.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mMessage;

    public static class PushMessageHandler extends Handler {
        public PushMessageHandler(Context context) {
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        dealNotifyClick(context, message);
    }

    //收到透传消息被动显示通知
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
        // Pass-through messages carry no system notification of their own, so one is built
        // locally.
        PushNotifier.showNotification(context, message);
    }

    @Override
    public boolean dealNotifyClick(Context context, MiPushMessage message) {
        //先走父类判断逻辑，父类已处理时返回true
        if (super.dealNotifyClick(context, message))
            return true;
        mMessage = message.getContent();
        // A topic takes precedence over an alias when both are present.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        Log.e(TAG, "push receive:" + mTopic + "---" + mAlias + "---" + "message=" + message);
        //app没有启动时，先打开启动页
        if (ActivityStackManager.getInstance().getActivityCount() == 0) {
            Log.e(TAG, "app not start ");
            Intent intent = new Intent();
            intent.setClass(context, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notify-intent", mMessage);
            context.getApplicationContext().startActivity(intent);
            return true;
        }
        Activity mTopActivity = ActivityStackManager.getInstance().getTopActivity();
        if (mTopActivity != null) {
            String TopActivityName = mTopActivity.getClass().getSimpleName();
            // A start or splash screen on top gets its own intent re-delivered with the message
            // attached. Unlike the other paths, no FLAG_ACTIVITY_NEW_TASK is added here.
            if (TopActivityName.equals("StartActivity") || TopActivityName.equals("SplashActivity")) {
                Intent intent = mTopActivity.getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("notify-intent", mMessage);
                context.getApplicationContext().startActivity(intent);
                return true;
            }
        }
        if (!TextUtils.isEmpty(mMessage)) {
            NotifyEntity notifyEntity = new Gson().fromJson(mMessage, NotifyEntity.class);
            if (notifyEntity != null) {
                // Scheme type: the SC URL opens through ACTION_VIEW and the click is recorded
                // after the start; detail type: DetailActivity opens with ID and the click is sent
                // with TP and ID.
                if (NotifyEntity.OPENTYPE_SCHEME.equals(notifyEntity.OP)) {
                    String url = notifyEntity.SC;
                    Intent detailIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(detailIntent);
                    StatsRecorder.recordPushClick(context, url, ActionFrom.Notice);
                    return true;
                } else if (NotifyEntity.OPENTYPE_DETIAL.equals(notifyEntity.OP)) {
                    Intent detailIntent = new Intent();
                    detailIntent.setClass(context, DetailActivity.class);
                    detailIntent.putExtra("detail-intent", notifyEntity.ID);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(detailIntent);
                    StatsRecorder.sendClick(notifyEntity.TP, notifyEntity.ID, ActionFrom.Notice);
                    return true;
                }
            }
        }
        // Fallback for empty content or an unmatched open type: the home screen is reset,
        // MainActivity opens, and a "notice_landing" event is reported with type "0".
        PrefUtils.putPref("home-reset", true);
        Intent pushintent = new Intent();
        pushintent.setClass(context, MainActivity.class);
        pushintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.getApplicationContext().startActivity(pushintent);
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "0");
        EventReporter.reportEventWithParams(JcnApplication.getApp(), "notice_landing", params);
        return true;
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        Log.d(TAG, "onReceiveRegisterResult -> ");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        if (arguments == null)
            return;
        // The first command argument, or null when there are none.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // A register command counts as successful only with exactly one argument, the
            // registration id.
            if (arguments.size() != 1) {//判断响应合法性
                return;
            }
            mRegId = cmdArg1;
            setAlias(ALIAS);
            Log.e(TAG, "Regid:" + mRegId);

            // These flags are set on the shared PushMsgEntity before the upload, so PushUploader
            // sees the binding as complete.
            PushMsgEntity.getInstance().xiaomi_reg_id = mRegId;
            PushMsgEntity.getInstance().isXiaomiBindReturnSucc = true;
            PushMsgEntity.getInstance().isBDBindReturnSucc = true;
            PushMsgEntity.getInstance().isGetui = true;
            //上传
            PushUploader.uploadIfBound();
            // A tag sync starts after every successful registration, which is the path that
            // applies tags stored by updateUserTags.
            PushTagManager.syncTags(false,context);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        // A result code of 0 counts as success in the checks below.
        long code = message.getResultCode();
        List<String> arguments = message.getCommandArguments();
        if (arguments == null) {
            return;
        }
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0)
                : null);
        if ((MiPushClient.COMMAND_SET_ALIAS.equals(command)
                || MiPushClient.COMMAND_UNSET_ALIAS.equals(command)) && arguments.size() == 1) {
            mAlias = cmdArg1;
            Logger.logVerbose(TAG, "mAlias:" + mAlias);
        } else if (("subscribe-topic".equals(command)
                || "unsubscibe-topic".equals(command)) && arguments.size() == 1) {
            mTopic = cmdArg1;
            if (mTopic == null) {
                return;
            }
            Logger.logVerbose(TAG, "mTopic:" + mTopic);
            // A failed subscribe drops the tag from "userTags" and a failed unsubscribe adds it
            // back, so the next diff retries the change.
            if ("subscribe-topic".equals(command) && code != 0) {
                //订阅失败，从本地tag中移除
                PushTagManager.removeLocalTag(mTopic);
            } else if ("unsubscibe-topic".equals(command) && code != 0) {
                PushTagManager.addLocalTag(mTopic);
            }
            // Each topic result, whether it succeeded or failed, releases one count taken in
            // setTags or deleteTags; when the count reaches zero the sync lock opens.
            PushTagManager.PushSyncLock.release();
        } else if ("accept-time".equals(command)) {
            arguments.size();
        }
    }

    public static void setAlias(String alias) {
        // Uses the application context, so this works from static callers with no context of their
        // own.
        MiPushClient.setAlias(JcnApplication.getApp(), alias, null);
    }

    public static void setTags(List<String> tags) {
        if (tags == null || tags.size() == 0) {
            return;
        }
        for (String tag : tags) {
            // One count is acquired per tag before its command is sent, so the lock stays held
            // until every result has arrived. A null or empty list sends nothing and acquires
            // nothing.
            PushTagManager.PushSyncLock.acquire();
            MiPushClient.subscribe(JcnApplication.getApp(), tag, null);
        }
    }

    public static void deleteTags(List<String> tags) {
        if (tags == null || tags.size() == 0) {
            return;
        }
        for (String tag : tags) {
            // Same counting as setTags, for unsubscribe commands.
            PushTagManager.PushSyncLock.acquire();
            MiPushClient.unsubscribe(JcnApplication.getApp(), tag, null);
        }
    }

}
