/*
 * Turns a push payload in JSON into a system notification and decides which screen a tap opens.
 * showNotification makes sure the "push_msg_channel" channel exists and parses the message with
 * Gson into PushBDMsgEntity. The nested NotificationBuilder then produces a Notification whose
 * PendingIntent depends on the entity's open_type; payloads flagged as custom-builder also get a
 * RemoteViews layout. createIntent picks the target activity from the activity stack and the
 * NotifyEntity open type. launchIntentActivity reuses createIntent to start that screen directly.
 */
package cn.jalrevik.guang.app.content;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.StartActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.NotifyEntity;
import cn.j.hers.business.model.common.PushBDMsgEntity;
import cn.obrovel.business.service.ActivityStackManager;
import cn.obrovel.business.service.StatsRecorder;

import com.google.gson.Gson;

public class PushNotificationHelper {
    /**
     * Read from the application's resources when this class is initialised, so the application
     * instance must already exist before the class is first used.
     */
    public static final String CHANNEL_NAME = JcnBizApplication.getInstance().getResources().getString(R.string.notice_channel_name);
    private static PushNotificationHelper instance;

    /**
     * On API 26+ the channel is created, or updated if it already exists. The manager is returned
     * on every version; null comes back only for a null context.
     */
    private NotificationManager createChannel(Context context) {
        if (context == null) return null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("push_msg_channel", CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        return notificationManager;
    }

    /**
     * message must be JSON that Gson maps to PushBDMsgEntity, and its message key must parse as an
     * int, or Integer.parseInt throws NumberFormatException.
     */
    public void showNotification(Context context, String message) {
        //8.0开始，无渠道将不显示通知
        NotificationManager notificationManager = createChannel(context);
        if (notificationManager == null) return;

        Gson gson = new Gson();
        PushBDMsgEntity entity = gson.fromJson(message, PushBDMsgEntity.class);
        if (!entity.isCustomBuilder()) {
            Notification notification = NotificationBuilder.of(context, entity).build();
            if (notification == null) return; //参数异常
            // Using the message key as the notification id lets different pushes stack, while a
            // repeated key replaces the earlier notification.
            notificationManager.notify(Integer.parseInt(entity.getMsgKey()), notification);// 不同推送的 msgId 不一致。
        } else {
            // The custom layout shows title, description and the launcher icon. It replaces the
            // standard content view only after build, so the tap intent and the other settings
            // still come from the builder.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.push_layout);
            contentView.setTextViewText(R.id.push_title, entity.title);
            contentView.setTextViewText(R.id.push_text, entity.description);
            contentView.setImageViewResource(R.id.push_image, R.drawable.ic_launcher);
            Notification notification = NotificationBuilder.of(context, entity).build();
            if (notification == null) return; //参数异常
            notification.contentView = contentView;
            notificationManager.notify(Integer.parseInt(entity.getMsgKey()), notification);
        }
    }

    /**
     * Holds the context and entity for one notification. The no-arg constructor is used by
     * launchIntentActivity only to reach createIntent, and build would return null on an instance
     * created that way.
     */
    private static final class NotificationBuilder {
        private Context context;
        private PushBDMsgEntity entity;

        public static NotificationBuilder of(Context context, PushBDMsgEntity entity) {
            return new NotificationBuilder(entity, context);
        }

        NotificationBuilder() {
        }

        NotificationBuilder(PushBDMsgEntity entity, Context context) {
            this.entity = entity;
            this.context = context;
        }

        Notification build() {
            // A null result is treated by showNotification as bad input and nothing is posted.
            if (entity == null || context == null) return null;
            PendingIntent pendingIntent = createPendingIntent(context, entity);
            return buildNotification(context, entity.title, entity.description, pendingIntent);
        }

        private Notification buildNotification(Context context, String title, String content, PendingIntent pendingIntent) {
            // The channel id must match the one created in createChannel; on API 26+ a
            // notification without a matching channel is not shown.
            Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "push_msg_channel") : new Notification.Builder(context))//8.0 一定要是当前文件中的CHANNEL_ID
                    .setSmallIcon(R.drawable.ic_luancher_notify).setTicker(title)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setAutoCancel(true)
                    .setContentText(content).setContentTitle(title)
                    .setContentIntent(pendingIntent);
            // build() exists from API 16; older versions fall back to getNotification().
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    ? builder.build() : builder.getNotification();
        }

        /**
         * App and web types use request code 0 with FLAG_UPDATE_CURRENT. All app-type taps
         * therefore share one PendingIntent, and so do web-type taps to the same URL. The custom
         * type uses the message key as the request code, so each key keeps its own intent.
         * custom_content is serialised back to JSON and routed through createIntent with
         * isFromPushNtf set to true.
         */
        private PendingIntent createPendingIntent(Context context, PushBDMsgEntity pushBDMsgEntity) {
            PendingIntent pendingIntent;
            if (pushBDMsgEntity.open_type == PushBDMsgEntity.NOTI_OPEN_TYPE_APP) {
                Intent mIntent = new Intent(context, StartActivity.class);
                pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (pushBDMsgEntity.open_type == PushBDMsgEntity.NOTI_OPEN_TYPE_WEB) {
                Uri uri = Uri.parse(pushBDMsgEntity.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent mIntent = createIntent(context, new Gson().toJson(pushBDMsgEntity.custom_content), false, true);
                pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(pushBDMsgEntity.getMsgKey()), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return pendingIntent;
        }

        //逻辑与小米推送的点击处理一致
        private Intent createIntent(Context context, String mMessage, boolean isFromThroughNotification, boolean isFromPushNtf) {
            Intent detailIntent = new Intent();
            //app没启动，进行启动
            if (ActivityStackManager.getInstance().getActivityCount() == 0) {
                detailIntent.setClass(context, StartActivity.class);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                detailIntent.putExtra("notify-intent", mMessage);
                return detailIntent;
            }

            Activity mTopActivity = ActivityStackManager.getInstance().getTopActivity();
            if (!isFromPushNtf && mTopActivity != null) {
                String TopActivityName = mTopActivity.getClass().getSimpleName();
                // The check compares simple class names, so any class with one of these names
                // matches.
                if (TopActivityName.equals("StartActivity") || TopActivityName.equals("SplashActivity")) {
                    // The running activity's own Intent object is modified and returned, with the
                    // message attached for the splash flow to read.
                    Intent intent = mTopActivity.getIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("notify-intent", mMessage);
                    return intent;
                }
            }

            if (!TextUtils.isEmpty(mMessage)) {
                // OP selects the open type, SC is the scheme URL, and ID and TP identify the
                // detail item for DetailActivity and click tracking.
                NotifyEntity notifyEntity = new Gson().fromJson(mMessage, NotifyEntity.class);
                if (notifyEntity != null) {
                    if (NotifyEntity.OPENTYPE_SCHEME.equals(notifyEntity.OP)) {
                        String url = notifyEntity.SC;
                        detailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        //从通知栏进来的
                        if (isFromThroughNotification)
                            detailIntent.putExtra("is_from_though_noti", true);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Attaches a click-tracking URL that the target screen receives as an
                        // extra.
                        detailIntent.putExtra("record_url_key", StatsRecorder.buildPushClickUrl(url, ActionFrom.Notice));
                        return detailIntent;
                    } else if (NotifyEntity.OPENTYPE_DETIAL.equals(notifyEntity.OP)) {
                        detailIntent.setClass(context, DetailActivity.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        detailIntent.putExtra("detail-intent", notifyEntity.ID);
                        detailIntent.putExtra("record_url_key", StatsRecorder.buildClickUrl(notifyEntity.TP, notifyEntity.ID, ActionFrom.Notice));
                        return detailIntent;
                    }
                }
            }
            // Reached when the message is empty or its open type is neither scheme nor detail; the
            // "home-reset" preference is set before MainActivity opens.
            PrefUtils.putPref("home-reset", true);
            detailIntent.setClass(context, MainActivity.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("record_um_empty_key", "0");
            return detailIntent;
        }
    }

    /**
     * The activity is started through the application context, which is why createIntent adds
     * FLAG_ACTIVITY_NEW_TASK. Any exception from startActivity is printed and swallowed.
     */
    void launchIntentActivity(Context context, String mMessage, boolean isFromThroughNotification) {
        if (context == null) return;
        Intent mIntent = new NotificationBuilder().createIntent(context, mMessage, isFromThroughNotification, false);
        if (mIntent != null) {
            try {
                context.getApplicationContext().startActivity(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void launchMainEntry(Context context) {
        // With a null message this opens StartActivity if nothing is running, re-delivers the
        // splash intent if that screen is on top, and otherwise opens MainActivity.
        launchIntentActivity(context, null, false);
    }

    public static PushNotificationHelper getInstance() {
        if (instance == null) {
            synchronized (PushNotificationHelper.class) {
                if (instance == null) {
                    instance = new PushNotificationHelper();
                }
            }
        }
        return instance;
    }
}
