/*
 * Receives the push SDK's callbacks. It routes message payloads to notifications or screens,
 * records the client id for upload and keeps server-side tags in step with locally stored ones.
 * Each online-state report triggers a tag sync. The sync sends the pending list from preferences
 * when it differs from the last successful one and remembers the request by a serial number in a
 * static map. On the matching command result the list is stored as succeeded. Sync and result
 * handling both lock on the class, since they share that map and those preferences.
 */
package cn.jalrevik.guang.app.content;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.model.StartConfigEntity;
import cn.j.hers.business.model.common.PushMsgEntity;
import cn.j.hers.business.util.EventReporter;
import cn.obrovel.business.service.ActivityStackManager;
import cn.obrovel.business.service.PushUploader;

import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JcnPushIntentService extends GTIntentService {
    public static final String TAG = "JcnPushIntentService";
    /**
     * Static, so entries outlive a single service instance. Maps each set-tag request's serial
     * number to the string form of the tags sent, until its result arrives.
     */
    private static HashMap<String, String> pendingTags = new HashMap<>();

    /**
     * Recreates the map if it is null, so callers never get null.
     */
    private static HashMap<String, String> getPendingTags() {
        if (pendingTags == null) {
            pendingTags = new HashMap<>();
        }
        return pendingTags;
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }


    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkgName = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d(TAG, "onReceiveMessageDataonReceiveMessageData -> appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkgName + "\ncid = " + cid);

        // Routing: a null payload opens the main entry. A JSON payload with no msg_type, or with
        // -1, is dispatched synchronously. Type 1 is dispatched asynchronously when the app is in
        // the background, else shown as a notification. Other types are dropped. Parse failures
        // report a payload_parse_err event.
        if (payload == null) {
            Log.e(TAG, "receiver payload = null");
            PushNotificationHelper.getInstance().launchMainEntry(context);
        } else {
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String data = new String(payload);

            Log.d(TAG, "receiver payload = " + data);
            try {
                JSONObject json = new JSONObject(data);
                if (!json.has("msg_type")) {
                    dispatchPayload(json, context, data, false);
                } else {
                    int msg_type = json.getInt("msg_type");

                    switch (msg_type) {
                        case -1:
                            dispatchPayload(json, context, data, false);
                            break;
                        case 1:
                            if (ActivityStackManager.getInstance().isInBackground()) {
                                dispatchPayload(json, context, data, true);
                            } else {
                                PushNotificationHelper.getInstance().showNotification(context, data);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                EventReporter.reportEventLabel(context, "app_error", "payload_parse_err");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only payloads carrying both OP and SC keys open a screen; the raw string is passed on rather
     * than the parsed object.
     */
    private void dispatchPayload(@NonNull JSONObject json, @NonNull Context context, @NonNull String data, boolean async) {
        if (json.has("OP") && json.has("SC")) {
            PushNotificationHelper.getInstance().launchIntentActivity(context, data, async);
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
        Log.e(TAG, "onReceiveClientId -> imei = " + ScreenUtils.getOaid(context));

        // A null or empty id leaves the flags unchanged and triggers no upload.
        if (!TextUtils.isEmpty(clientid)) {
            PushMsgEntity.getInstance().isXiaomiBindReturnSucc = true;
            PushMsgEntity.getInstance().isGetui = true;
            PushMsgEntity.getInstance().getui_cid = clientid;
            PushUploader.uploadIfBound();
        }

    }


    /**
     * Both preferences hold JSON arrays of tag names. Nothing happens without pending tags.
     * Without a success record the pending list is always registered. Otherwise it is registered
     * only when StartConfigEntity.compare returns false.
     */
    private void syncTags(Context context) {
        if (context == null) return;
        String pendingRegistTags = PrefUtils.getPref("app_push_tags", "");
        if (TextUtils.isEmpty(pendingRegistTags)) {
            Log.d(TAG, "TAG empty");
            return;
        }
        String succRegistedTags = PrefUtils.getPref("app_push_succ_tags", "");
        Type types = new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType();
        List<String> pendingList = new Gson().fromJson(pendingRegistTags, types);
        if (TextUtils.isEmpty(succRegistedTags)) {
            Log.w(TAG, "no register");
            registerTags(context, pendingList);
        } else {
            List<String> succList = new Gson().fromJson(succRegistedTags, types);
            boolean result = StartConfigEntity.compare(pendingList, succList);
            if (result) {
                Log.w(TAG, "tag the no difference..");
                return;
            }
            registerTags(context, pendingList);
        }
    }

    /**
     * The serial is the current time in milliseconds. It is stored before setTag so the result
     * callback can find it. The stored value is the list's toString form, e.g. [vip, new] for two
     * tags.
     */
    private void registerTags(Context context, List<String> tags) {
        String sn = String.valueOf(System.currentTimeMillis());
        getPendingTags().put(sn, tags.toString());
        int result = PushManager.getInstance().setTag(context, buildTags(tags), sn);
        Log.d(TAG, "register tag：" + tags.toString() + " result:" + result);
    }

    /**
     * One Tag per name in list order; an empty list gives an empty array.
     */
    private Tag[] buildTags(List<String> tags) {
        Tag[] targetTags = new Tag[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = new Tag();
            tag.setName(tags.get(i));
            targetTags[i] = tag;
        }
        return targetTags;
    }

    /**
     * Runs on both online and offline reports.
     */
    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
        synchronized (JcnPushIntentService.class) {
            syncTags(context);
        }
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage msg) {
        int action = msg.getAction();
        Log.d(TAG, "onReceiveCommandResult -> " + msg);
        // Only action 10009 is treated as a set-tag result and only 10006 as feedback; the casts
        // rely on these action values, and other actions are only logged.
        if (action == 10009) {
            synchronized (JcnPushIntentService.class) {
                onSetTagResult((SetTagCmdMessage) msg);
            }
        } else if (action == 10006) {
            logFeedback((FeedbackCmdMessage) msg);
        }
    }


    /**
     * text is used only for the log; unlisted codes keep the generic failure text.
     */
    private void onSetTagResult(SetTagCmdMessage msg) {
        String sn = msg.getSn();
        String code = msg.getCode();

        String text = "设置标签失败, 未知异常";
        switch (Integer.valueOf(code)) {
            case 0:
                text = "设置标签成功";
                break;

            case 20001:
                text = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;

            case 20002:
                text = "设置标签失败, 频率过快, 两次间隔应大于1s且一天只能成功调用一次";
                break;

            case 20003:
                text = "设置标签失败, 标签重复";
                break;

            case 20004:
                text = "设置标签失败, 服务未初始化成功";
                break;

            case 20005:
                text = "设置标签失败, 未知异常";
                break;

            case 20006:
                text = "设置标签失败, tag 为空";
                break;

            case 20008:
                text = "还未登陆成功";
                break;

            case 20009:
                text = "该应用已经在黑名单中,请联系售后支持!";
                break;

            case 20010:
                text = "已存 tag 超过限制";
                break;

            default:
                break;
        }

        HashMap<String, String> pending = getPendingTags();

        // A result whose serial is not in the map changes nothing, including one whose entry was
        // cleared by an earlier success. A success saves that request's tag string as the
        // succeeded list and drops every other pending request. A failure only removes its own
        // entry, so the next online report can register again.
        if (pending != null && pending.containsKey(sn)) {
            String overwrite = pending.remove(sn);
            if (Integer.valueOf(code) == 0) {
                PrefUtils.putPref("app_push_succ_tags", overwrite);
                pending.clear();
                Log.e(TAG, "setTagResult -> content = " + overwrite + " sn = " + sn);
            }
        }


        Log.w(TAG, "settag result sn = " + sn + ", code = " + code + ", text = " + text);
    }

    /**
     * Only logs the feedback fields; nothing is stored.
     */
    private void logFeedback(FeedbackCmdMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String actionid = msg.getActionId();
        String result = msg.getResult();
        long timestamp = msg.getTimeStamp();
        String cid = msg.getClientId();

        Log.d(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }
}
