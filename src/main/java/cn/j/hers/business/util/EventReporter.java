package cn.j.hers.business.util;

import android.content.Context;

import cn.j.guang.library.Library;
import cn.j.guang.library.util.HashUtils;
import cn.j.guang.library.util.PrefUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 友盟上报工具类
 */
public class EventReporter {

    /**
     * 上报事件
     *
     * @param ctx
     * @param eventId
     */
    public static void reportEvent(Context ctx, String eventId) {
        MobclickAgent.onEvent(ctx, eventId);
    }

    /**
     * 上报事件
     *
     * @param ctx
     * @param eventId
     * @param reportString
     */
    public static void reportEventLabel(Context ctx, String eventId, String reportString) {
        MobclickAgent.onEvent(ctx, eventId, reportString);
    }

    /**
     * 事件埋点，带事件参数
     *
     * @param params
     * @param eventId
     */
    public static void reportEventWithParams(Context ctx, String eventId, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("vcode", HashUtils.hashMod10(PrefUtils.getString("Member-miei", "")) + "");
        MobclickAgent.onEvent(ctx, eventId, params);
    }

    /**
     * 记录事件，事件标签为type
     *
     * @param ctx
     * @param eventId 事件的Id
     * @param Type    记录事件的类型
     */
    public static void reportEventType(Context ctx, String eventId, String Type) {
        reportEventKeyValue(ctx, eventId, "type", Type);
    }

    /**
     * 记录事件
     *
     * @param ctx
     * @param eventId 事件的Id
     * @param key     事件标签的key
     * @param value   事件标签的value
     */
    public static void reportEventKeyValue(Context ctx, String eventId, String key, String value) {
        if (ctx == null) {
            ctx = Library.getAppContext();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        params.put("vcode", HashUtils.hashMod10(PrefUtils.getString("Member-miei", "")) + "");
        MobclickAgent.onEvent(ctx, eventId, params);
    }

    /**
     * 记录事件
     *
     * @param ctx
     * @param eventId
     * @param key
     * @param value
     */
    public static void reportEventPair(Context ctx, String eventId, String key, String value) {
        if (ctx == null) {
            ctx = Library.getAppContext();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        MobclickAgent.onEvent(ctx, eventId, params);
    }

    /**
     * 记录事件，事件标签为map集合
     *
     * @param ctx       需要context
     * @param eventId   事件id
     * @param map       事件标签，为 String-String 键值对
     * @param eventType 添加事件类型设置事件值
     */
    public static void reportEventValue(Context ctx, String eventId,
                                        HashMap<String, String> map, int eventType) {
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("vcode", String.valueOf(HashUtils.hashMod10(PrefUtils.getString("Member-miei", ""))));
        MobclickAgent.onEventValue(ctx, eventId, map, eventType);
    }
}
