/*
 * Polls a server for broadcast data and turns each reply into stored notice text, config updates,
 * toasts, in-app broadcasts and push tag changes. startAlarm starts the service and schedules a
 * repeating alarm that re-sends the same start intent; each onStartCommand then runs
 * pullFromServer(1), while pullNow runs the same pull with type 0. A reply goes through
 * handleResponse, which stores noticeInfos in preferences, passes simpleConfig to SimpleConfig and
 * hands broadcastInfo items to handleBroadcastInfo, which acts on each item by its cueWay. All
 * pulls share the static requesting flag and pullIntervalMs, and per-sysType compare values
 * persist in preferences across pulls.
 */
package cn.j.guang.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.jalrevik.guang.app.content.PushTagManager;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.model.StartConfigEntity;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.request.TextRequest;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.SimpleConfig;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * 拉取广播服务
 */
public class SnsPullService extends Service {

    /**
     * Preference key for the JSON text of the latest noticeInfos array; it is overwritten with an
     * empty string whenever a reply is empty, unparsable, not an object, or lacks a usable array,
     * so readers only ever see the latest pull.
     */
    private static final String KEY_SNS_NOTICE_INFO_MSG = "notice_info_msg";
    /**
     * Prefix for remembered compare values, one per sysType: the key is this prefix plus
     * entity.sysType, so sysType 5 is stored under "pull_service_local_history_5" and different
     * sysTypes never overwrite each other.
     */
    private static final String PULL_SERVICE_LOCAL_HISTORY = "pull_service_local_history_";

    /**
     * 拉取广播间隔时间
     */
    public static int pullIntervalMs = 60000;
    /**
     * Listens for "action_pull_service_hers", the action sent by broadcastServiceEntity and
     * broadcastServiceBean; registered in onCreate and unregistered in onDestroy.
     */
    private ServerBroadcastReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only through start intents.
        return null;
    }

    /**
     * 开启服务
     *
     * @param context
     * @param cls
     */
    public static void startAlarm(Context context, Class<?> cls) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // cancelAlarm builds an equal intent and uses request code 0 as well, so
        // PendingIntent.getService there yields a match and the alarm set here can be cancelled.
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // From Android O an app in the background may not start a plain service, so
            // startForegroundService is used; that obliges the service to call startForeground
            // soon, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Because the alarm is replaced when scheduled again with an equal PendingIntent,
            // calling startAlarm repeatedly keeps a single repeating alarm rather than stacking
            // several.
            PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long firstTime = SystemClock.elapsedRealtime();
            // The first alarm fires after three quarters of the interval: 60000 * 0.75 = 45000 ms,
            // so after the immediate pull above the next comes about 45 s later, then roughly
            // every 60 s.
            firstTime += (long) (pullIntervalMs * 0.75f);
            // 每隔pullIntervalMs获取一次
            if (alarmManager != null) {
                // ELAPSED_REALTIME does not wake the device, and the inexact form lets the system
                // batch deliveries; each delivery re-sends the start intent, which ends in
                // onStartCommand and a type 1 pull.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, pullIntervalMs, pi);
            }
        } catch (Exception e) {
            // Failures while starting or scheduling are only printed, so callers get no signal and
            // no alarm may be set.
            e.printStackTrace();
        }

    }

    /**
     * 关闭服务
     *
     * @param context
     * @param cls
     */
    public static void cancelAlarm(Context context, Class<?> cls) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only the alarm is removed; a service instance that is already running keeps running.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(pi);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new ServerBroadcastReceiver();
        try {
            // Registration failures are caught so the service still starts; onDestroy guards its
            // unregister for the same case.
            IntentFilter intentFilter = new IntentFilter("action_pull_service_hers");
            registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent, including each alarm delivery, asks for a pull; the request is
        // asynchronous and is dropped if one is still in flight.
        pullFromServer(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForeground needs a notification posted to a channel, with a small icon.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel("sns_pull_service",
                        getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN));
            }
            // Channel "sns_pull_service" is created at minimum importance before use; creating an
            // existing channel again with the same values has no effect, so repeating this on
            // every start is harmless.
            startForeground(1, new Notification.Builder(this, "sns_pull_service")
                    .setSmallIcon(getApplicationInfo().icon).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            // If registration in onCreate failed, unregistering throws; the catch keeps onDestroy
            // going so super.onDestroy still runs.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 获取广播数据.
     */
    public static void pullNow() {
        // Type 0 marks an on-demand pull, type 1 an alarm-driven one; both share the URL builder,
        // the reply handling and the in-flight guard.
        pullFromServer(0);
    }

    /**
     * Shared by every caller and the service; set in pullFromServer and cleared only in
     * handleResponse, which runs on both success and error.
     */
    private static boolean requesting = false;

    /**
     * 从服务器拉取数据
     *
     * @param type
     */
    public static void pullFromServer(final int type) {
        // A pull requested while another is pending is dropped rather than queued, so pullNow
        // during an alarm pull does nothing.
        if (requesting) {
            return;
        }
        requesting = true;

        // type is captured by both listeners so the reply is handled with the same type it was
        // requested with.
        String urlString = PullEntity.buildBroadcastUrl(type);
        TextRequest request = new TextRequest(urlString,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    // Helper on the anonymous listener that only forwards to handleResponse.
                    public void parseResponse(String response) {
                        handleResponse(type, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error passes a null reply, which handleResponse treats like an empty one: the
                // flag is cleared and the stored notice text reset.
                handleResponse(type, null);
            }
        });
        // The request is queued and answered later on a listener, so requesting stays true until
        // one of the listeners runs.
        HttpClient.enqueueRequest(request, JcnApplication.getAppContext());
    }

    /**
     * 处理广播响应
     */
    private static void handleResponse(int type, String response) {
        // Cleared before any parsing so that every return path below leaves the next pull free to
        // run.
        requesting = false;

        // Null or empty reply clears the stored notice text and skips broadcastInfo and
        // simpleConfig entirely.
        if (TextUtils.isEmpty(response)) {
            PrefUtils.putString(KEY_SNS_NOTICE_INFO_MSG, "");
            return;
        }

        JsonObject msgJsonObject;
        try {
            // The text is trimmed and parsed; a JSON array, primitive, null or a parse failure all
            // clear the stored notice text and end handling.
            JsonElement jsonElement = new JsonParser().parse(response.trim());
            if (jsonElement == null || !(jsonElement instanceof JsonObject)) {
                PrefUtils.putString(KEY_SNS_NOTICE_INFO_MSG, "");
                return;
            }
            msgJsonObject = jsonElement.getAsJsonObject();
        } catch (Exception e) {
            PrefUtils.putString(KEY_SNS_NOTICE_INFO_MSG, "");
            return;
        }
        // If noticeInfos exists but is not an array, getAsJsonArray throws, and the catch stores
        // an empty string instead.
        if (msgJsonObject.has("noticeInfos")) {
            try {
                JsonArray noticeInfosArray = msgJsonObject.getAsJsonArray("noticeInfos");
                PrefUtils.putString(KEY_SNS_NOTICE_INFO_MSG, noticeInfosArray.toString());
            } catch (Exception e) {
                PrefUtils.putString(KEY_SNS_NOTICE_INFO_MSG, "");
            }
        } else {
            PrefUtils.putString(KEY_SNS_NOTICE_INFO_MSG, "");
        }

        // These fields are read only when they hold an array; any other value is skipped.
        if (msgJsonObject.has("broadcastInfo") && msgJsonObject.get("broadcastInfo").isJsonArray()) {
            JsonArray alert = msgJsonObject.getAsJsonArray("broadcastInfo");
            handleBroadcastInfo(alert);
        }

        if (msgJsonObject.has("simpleConfig") && msgJsonObject.get("simpleConfig").isJsonArray()) {
            JsonArray configArray = msgJsonObject.getAsJsonArray("simpleConfig");
            // The raw array is handed to SimpleConfig, which does its own interpretation.
            SimpleConfig.handleUpdate(configArray);
        }
    }

    /**
     * 处理pull返回的 broadcastInfo
     *
     * @param alert
     */
    private static void handleBroadcastInfo(JsonArray alert) {
        // Guard for a null array; handleResponse only calls this with an array it has already
        // checked.
        if (alert == null) {
            return;
        }
        // The try wraps the whole loop, so an exception on one item, such as a Gson mapping
        // failure or a null showCondition, stops processing of every later item.
        try {
            Gson gson = new Gson();
            for (int i = 0; i < alert.size(); i++) {
                JsonElement jsonElement = alert.get(i);
                PullEntity entity = gson.fromJson(jsonElement, PullEntity.class);

                // Items act by cueWay: 1 toast, 2 conditional broadcast, CUEWAY_TYPE_INNERNOTIFY
                // unconditional broadcast, 4 and 7 message broadcast, 6 push tags; any other value
                // is ignored.
                switch (entity.cueWay) {
                    case 1:
                        //toast 提示
                    {
                        // Toasts need a logged-in user and the current tab inside showScope; -1 is
                        // the default read back when no value is stored for this sysType.
                        if (UserSession.isLoggedIn() && isInScope(entity)) {
                            long localValue = PrefUtils.getLong(PULL_SERVICE_LOCAL_HISTORY
                                    + entity.sysType, -1L);
                            // With no stored value and initCompare 0 nothing is shown; only
                            // conditonValue is stored when isLocalCache is 1. With initCompare 1
                            // the rule is checked against -1, e.g. ">" with conditonValue 3 passes
                            // because 3 > -1.
                            if (-1 == localValue) {
                                //localValue如果为-1 代表本地没有缓存记录
                                if (entity.showCondition.initCompare == 0) {
                                    //第一次进入不比较
                                    if (entity.showCondition.isLocalCache == 1) {
                                        // 对比之后如果需要拉取的数据进行缓存
                                        PrefUtils.putLong(
                                                PULL_SERVICE_LOCAL_HISTORY
                                                        + entity.sysType,
                                                entity.showCondition.conditonValue);
                                    }
                                } else if (entity.showCondition.initCompare == 1) {
                                    //第一次进入进行比较
                                    if (">"
                                            .equalsIgnoreCase(entity.showCondition.condition)
                                            && entity.showCondition.conditonValue > localValue
                                            || "<"
                                            .equalsIgnoreCase(entity.showCondition.condition)
                                            && entity.showCondition.conditonValue < localValue
                                            || "="
                                            .equalsIgnoreCase(entity.showCondition.condition)
                                            && entity.showCondition.conditonValue == localValue) {
                                        // showStye 1 shows a tip and 2 shows text; any other
                                        // showStye matches the rule but shows and stores nothing.
                                        if (entity.showStye == 1) {
                                            ToastUtils.showPullTip(
                                                    JcnApplication.getAppContext(),
                                                    entity);
                                            if (entity.showCondition.isLocalCache == 1) {
                                                // 对比之后如果需要拉取的数据进行缓存
                                                PrefUtils.putLong(
                                                        PULL_SERVICE_LOCAL_HISTORY
                                                                + entity.sysType,
                                                        entity.showCondition.conditonValue);
                                            }
                                        } else if (entity.showStye == 2) {
                                            ToastUtils.showPullText(
                                                    JcnApplication.getAppContext(),
                                                    entity);
                                            if (entity.showCondition.isLocalCache == 1) {
                                                // 对比之后如果需要拉取的数据进行缓存
                                                PrefUtils.putLong(
                                                        PULL_SERVICE_LOCAL_HISTORY
                                                                + entity.sysType,
                                                        entity.showCondition.conditonValue);
                                            }
                                        }
                                    }

                                }
                            } else {
                                // Example: stored 5, condition ">", conditonValue 7 gives 7 > 5,
                                // so the toast shows and, with isLocalCache 1, 7 is stored; a
                                // later pull still sending 7 fails 7 > 7 and is not shown again.
                                // Condition strings other than ">", "<" or "=" never match.
                                if (">".equalsIgnoreCase(entity.showCondition.condition)
                                        && entity.showCondition.conditonValue > localValue
                                        || "<".equalsIgnoreCase(entity.showCondition.condition)
                                        && entity.showCondition.conditonValue < localValue
                                        || "=".equalsIgnoreCase(entity.showCondition.condition)
                                        && entity.showCondition.conditonValue == localValue) {
                                    if (entity.showStye == 1) {
                                        ToastUtils
                                                .showPullTip(
                                                        JcnApplication.getAppContext(),
                                                        entity);
                                        if (entity.showCondition.isLocalCache == 1) {
                                            // 对比之后如果需要拉取的数据进行缓存
                                            PrefUtils.putLong(
                                                    PULL_SERVICE_LOCAL_HISTORY
                                                            + entity.sysType,
                                                    entity.showCondition.conditonValue);
                                        }
                                    } else if (entity.showStye == 2) {
                                        ToastUtils
                                                .showPullText(
                                                        JcnApplication.getAppContext(),
                                                        entity);
                                        if (entity.showCondition.isLocalCache == 1) {
                                            // 对比之后如果需要拉取的数据进行缓存
                                            PrefUtils.putLong(
                                                    PULL_SERVICE_LOCAL_HISTORY
                                                            + entity.sysType,
                                                    entity.showCondition.conditonValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2:
                        //发布按钮无红点提示
                        if (isInScope(entity)) {
                            // Unlike case 1 there is no login check, and 0 is the default meaning
                            // no stored value, so a stored 0 cannot be told apart from no record
                            // and initCompare 1 compares against 0.
                            long localValue = PrefUtils.getLong(PULL_SERVICE_LOCAL_HISTORY
                                    + entity.sysType, 0L);
                            Logger.logDebug("--------->", "pull " + localValue);
                            if (0 == localValue) {
                                //localValue如果为0 代表本地没有缓存记录
                                if (entity.showCondition.initCompare == 0) {
                                    //第一次进入不比较
                                    if (entity.showCondition.isLocalCache == 1) {
                                        // 对比之后如果需要拉取的数据进行缓存
                                        PrefUtils.putLong(PULL_SERVICE_LOCAL_HISTORY
                                                + entity.sysType, entity.showCondition.conditonValue);
                                    }
                                } else if (entity.showCondition.initCompare == 1) {
                                    //第一次进入需要比较
                                    if (">"
                                            .equalsIgnoreCase(entity.showCondition.condition)
                                            && entity.showCondition.conditonValue > localValue
                                            || "<"
                                            .equalsIgnoreCase(entity.showCondition.condition)
                                            && entity.showCondition.conditonValue < localValue
                                            || "="
                                            .equalsIgnoreCase(entity.showCondition.condition)
                                            && entity.showCondition.conditonValue == localValue) {
                                        // showStye 1 and 2 both send the same broadcast; other
                                        // showStye values do nothing.
                                        if (entity.showStye == 1) {
                                            broadcastServiceEntity(entity);
                                            if (entity.showCondition.isLocalCache == 1) {
                                                // 对比之后如果需要拉取的数据进行缓存
                                                PrefUtils.putLong(
                                                        PULL_SERVICE_LOCAL_HISTORY
                                                                + entity.sysType,
                                                        entity.showCondition.conditonValue);
                                            }
                                        } else if (entity.showStye == 2) {
                                            broadcastServiceEntity(entity);
                                            if (entity.showCondition.isLocalCache == 1) {
                                                // 对比之后如果需要拉取的数据进行缓存
                                                PrefUtils.putLong(
                                                        PULL_SERVICE_LOCAL_HISTORY
                                                                + entity.sysType,
                                                        entity.showCondition.conditonValue);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Debug output of the incoming value and whether it exceeds the
                                // stored one, logged before the rule is checked.
                                Logger.logDebug("--------->", entity.showCondition.conditonValue + "----- " + (entity.showCondition.conditonValue > localValue));
                                if (">".equalsIgnoreCase(entity.showCondition.condition)
                                        && entity.showCondition.conditonValue > localValue
                                        || "<".equalsIgnoreCase(entity.showCondition.condition)
                                        && entity.showCondition.conditonValue < localValue
                                        || "=".equalsIgnoreCase(entity.showCondition.condition)
                                        && entity.showCondition.conditonValue == localValue) {
                                    if (entity.showStye == 1) {
                                        broadcastServiceEntity(entity);
                                        if (entity.showCondition.isLocalCache == 1) {
                                            // 对比之后如果需要拉取的数据进行缓存
                                            PrefUtils.putLong(
                                                    PULL_SERVICE_LOCAL_HISTORY
                                                            + entity.sysType,
                                                    entity.showCondition.conditonValue);
                                        }
                                    } else if (entity.showStye == 2) {
                                        broadcastServiceEntity(entity);
                                        if (entity.showCondition.isLocalCache == 1) {
                                            // 对比之后如果需要拉取的数据进行缓存
                                            PrefUtils.putLong(
                                                    PULL_SERVICE_LOCAL_HISTORY
                                                            + entity.sysType,
                                                    entity.showCondition.conditonValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case PullEntity.CUEWAY_TYPE_INNERNOTIFY: // 无提示，红点显示
                        // No scope check, condition or history here: every such item is broadcast.
                        broadcastServiceBean(entity);
                        break;
                    case 4://通知私信数量
                    case 7:
                        // cueWay 4 and 7 share one path, sending "action_pull_msg_hers" rather
                        // than the service action.
                        sendMsgBroadcast(entity);
                        break;
                    case 6: // 设置 push tags
                        // Items without showContent are skipped, since the tags come from
                        // showContent.userTags.
                        if (entity.showContent == null) {
                            break;
                        }
                        // When ScreenUtils.isPushEnabled() is false the tags are filtered and
                        // saved as list text under "app_push_tags" only if UrlSigner.isEmpty
                        // reports the list non-empty; otherwise PushTagManager gets the unfiltered
                        // tags.
                        if (!ScreenUtils.isPushEnabled()) {
                            List<String> filteredTags = StartConfigEntity.pushTagFilter(entity.showContent.userTags);
                            if (!UrlSigner.isEmpty(filteredTags)) {
                                PrefUtils.putString("app_push_tags", filteredTags.toString());
                            }
                        } else {
                            PushTagManager.updateUserTags(entity.showContent.userTags, JcnApplication.getAppContext());
                        }
                        break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送私信广播
     *
     * @param entity
     */
    private static void sendMsgBroadcast(PullEntity entity) {
        Intent mIntent = new Intent();
        mIntent.setAction("action_pull_msg_hers");
        // The entity travels under the extra key "bean", and setPackage keeps delivery within this
        // app's own receivers.
        mIntent.putExtra("bean", entity);
        // Without an application context nothing is sent and the item is silently dropped.
        if (JcnApplication.getAppContext() != null) {
            mIntent.setPackage(JcnApplication.getAppContext().getPackageName());
            JcnApplication.getAppContext().sendBroadcast(mIntent);
        }
    }

    /**
     * 发送消息类型
     *
     * @param entity
     */
    public static void broadcastServiceEntity(PullEntity entity) {
        Intent mIntent = new Intent();
        // Uses the same action the service registers for in onCreate, so while the service is
        // alive its own receiver gets this too.
        mIntent.setAction("action_pull_service_hers");
        mIntent.putExtra("bean", entity);
        if (JcnApplication.getAppContext() != null) {
            mIntent.setPackage(JcnApplication.getAppContext().getPackageName());
            JcnApplication.getAppContext().sendBroadcast(mIntent);
        }
    }

    /**
     * Builds the same intent as broadcastServiceEntity; handleBroadcastInfo uses it for
     * CUEWAY_TYPE_INNERNOTIFY items.
     */
    public static void broadcastServiceBean(PullEntity entity) {
        Intent mIntent = new Intent();
        mIntent.setAction("action_pull_service_hers");
        mIntent.putExtra("bean", entity);
        if (JcnApplication.getAppContext() != null) {
            mIntent.setPackage(JcnApplication.getAppContext().getPackageName());
            JcnApplication.getAppContext().sendBroadcast(mIntent);
        }
    }

    /**
     * 判断当前页面是否在 showScope 设置的范围内
     *
     * @param entity
     * @return
     */
    public static boolean isInScope(PullEntity entity) {
        boolean isInScope = false;
        // Tab n is in scope when bit 1 << n of showScope is set: tab 0 checks 0x01 up to tab 4
        // checking 0x10. For example, showScope 0x05 (binary 101) matches tabs 0 and 2; a tab
        // index outside 0 to 4 always gives false.
        int current = MainActivity.getCurrentTab();
        switch (current) {
            case 0:
                if ((entity.showScope & 0x01) != 0) {
                    isInScope = true;
                }
                break;
            case 1:
                if ((entity.showScope & 0x02) != 0) {
                    isInScope = true;
                }
                break;
            case 2:
                if ((entity.showScope & 0x04) != 0) {
                    isInScope = true;
                }
                break;
            case 3:
                if ((entity.showScope & 0x08) != 0) {
                    isInScope = true;
                }
                break;
            case 4:
                if ((entity.showScope & 0x10) != 0) {
                    isInScope = true;
                }
                break;
        }
        return isInScope;
    }
}
