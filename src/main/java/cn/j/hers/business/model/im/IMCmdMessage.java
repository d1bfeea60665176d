/*
 * A cmd-type message identified by an action code string. The constructor fills in display text
 * for four audience actions and leaves message unset for every other action. hasMessage then tells
 * callers whether there is text to show.
 */
package cn.j.hers.business.model.im;

import android.text.TextUtils;

/**
 * 命令消息
 */

public class IMCmdMessage extends IMMessage {

    //直播间中断（主播断线）
    public static final String ACTION_LIVE_INTERRUPT   = "101";

    //当前在线人数
    public static final String ACTION_ONLINE_NUMBER   = "102";

    //最新的20个
    public static final String ACTION_NEWEST_20   = "103";

    //当前点赞数
    public static final String ACTION_LIKE_COUNT   = "104";

    //直播结束
    public static final String ACTION_LIVE_FINISH   = "105";

    //群信息同步
    public static final String ACTION_CHATROOM_SYNC_INFO   = "106";

    //主播被禁言
    public static final String ACTION_ANCHOR_GAG   = "107";

    //讨论组消息-连麦
    public static final String ACTION_LINK_MSG   = "204";

    //主播暂停直播
    public static final String ACTION_LIVE_PAUSE   = "203";

    //观众进群
    public static final String ACTION_AUDIENCE_IN = "301";

    //观众退群
    public static final String ACTION_AUDIENCE_OUT = "302";

    //观众分享直播
    public static final String ACTION_SHARE_LIVE = "303";

    //观众关注主播
    public static final String ACTION_FOLLOW_ANCHOR = "304";

    //观众点赞
    public static final String ACTION_LIKE = "305";

    //观众第一次点赞
    public static final String ACTION_FIRST_LIKE = "306";

    //管理员禁言
    public static final String ACTION_ADMIN_GAG = "308";

    //管理员禁言撤销
    public static final String ACTION_ADMIN_REMOVE_GAG = "309";

    //系统禁言
    public static final String ACTION_SYSTEM_GAG = "401";

    //系统解除禁言
    public static final String ACTION_SYSTEM_REMOVE_GAG = "402";

    //action类型
    public String action;

    //扩展字段
    public Object extra;

    /**
     * super runs first and sets type to cmd, and only then does setLocalMessage write message; a
     * null action makes the switch throw NullPointerException.
     */
    public IMCmdMessage(String action) {
        super(TYPE_CMD);
        this.action = action;
        setLocalMessage(action);
    }

    /**
     * action is a public field, so if it is later set to null this throws NullPointerException.
     */
    public boolean isActionIn() {
        return action.equals(ACTION_AUDIENCE_IN);
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so only the four actions handled below
     * give true, unless message is assigned directly.
     */
    public boolean hasMessage() {
        return !TextUtils.isEmpty(message);
    }

    //设置消息内容
    private void setLocalMessage(String action) {
        // An action with no case, such as 101 or 305, leaves message untouched, which is null for
        // a new object; 306 does get text.
        switch (action) {
            case ACTION_AUDIENCE_IN:
                message = "来了";
                break;

            case ACTION_FOLLOW_ANCHOR:
                message = "关注了你";
                break;

            case ACTION_SHARE_LIVE:
                message = "分享了你的直播";
                break;

            case ACTION_FIRST_LIKE:
                message = "点了赞";
                break;
        }
    }
}
