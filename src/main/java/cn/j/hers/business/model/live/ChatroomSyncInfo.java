/*
 * Holder for chat room state sent to viewers: online count, total likes and the users who joined.
 */
package cn.j.hers.business.model.live;

import cn.j.hers.business.model.im.IMMessage;

import java.util.ArrayList;

/**
 * 同步到观众端的聊天室信息
 */

public class ChatroomSyncInfo {
    public int onlineUserCount;
    public long totalPraiseCount;

    // 进群用户
    public ArrayList<IMMessage.IMExtUser> users;
}
