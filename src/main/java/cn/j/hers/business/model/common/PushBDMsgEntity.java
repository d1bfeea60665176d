/*
 * Serializable model of a Baidu push message. It holds the message kind, title, description, a
 * NotifyEntity jump payload, the click action taken from the NOTI_OPEN_TYPE values and the
 * notification builder id. Two helpers normalise the builder id and the message key for callers.
 */
package cn.j.hers.business.model.common;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 百度推送
 */
public class PushBDMsgEntity implements Serializable {
    private static final long serialVersionUID = 2495827975773980882L;

    public static final int MSG_TYPE_CLICK = -1; // 点击
    public static final int MSG_TYPE_THROUGH = 1; // 透传

    public static final int NOTI_OPEN_TYPE_APP = 0; // 消息在通知栏出现后，点击“通知”会启动应用
    public static final int NOTI_OPEN_TYPE_WEB = 1; // 消息在通知栏出现后，点击“通知”会打开网页
    public static final int NOTI_OPEN_TYPE_CUSTOM = 2; // 消息在通知栏出现后，点击“通知”会让用户自定义打开行为

    public static final int NOTI_BUILDER_ID_DEFAULT = 0; // Notification Builder
    // ID，开发者通过Notification Builder
    // APIs（setNotificationBuilder@PushCustomNotification）向SDK提供Notification的样式，SDK会根据id采取对应的样式
    public static final int NOTI_BUILDER_ID_CUSTOM = 1; // Notification Builder
    // ID，开发者通过Notification Builder
    // APIs（setNotificationBuilder@PushCustomNotification）向SDK提供Notification的样式，SDK会根据id采取对应的样式

    public String msg_key; // msg_key是唯一Key，定位推送条目 用来上传富媒体统计数据
    public String msg_type; // 点击：-1 透传：1
    public String title;
    public String description; // 简介
    public NotifyEntity custom_content; // 跳板自定义数据
    public int open_type; // 点击消息后的动作：0:启动应用 1:打开网页 2:自定义
    public String url; // 网页内容时的目标网页
    public int notification_builder_id; // 0默认

    /**
     * Any builder id other than 0 counts as custom, so an unexpected value such as 5 is treated
     * the same as NOTI_BUILDER_ID_CUSTOM.
     */
    public boolean isCustomBuilder() {
        return this.notification_builder_id != NOTI_BUILDER_ID_DEFAULT;
    }

    /**
     * Falls back to the string "0" when the key is null or empty, so this never returns null.
     */
    public String getMsgKey() {
        return TextUtils.isEmpty(msg_key) ? "0" : msg_key;
    }
}
