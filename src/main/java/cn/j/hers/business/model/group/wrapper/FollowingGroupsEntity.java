/*
 * Holds a followed-users response made of a user list and a following-status object; isUserEmpty
 * tells callers whether any users came back.
 */
package cn.j.hers.business.model.group.wrapper;

import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.FollowingStatusEntity;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;

public class FollowingGroupsEntity  extends BaseEntity{
    private ArrayList<User> userList;

    public FollowingStatusEntity getAttentionConfigMsg() {
        return attentionConfigMsg;
    }

    public void setAttentionConfigMsg(FollowingStatusEntity attentionConfigMsg) {
        this.attentionConfigMsg = attentionConfigMsg;
    }

    private FollowingStatusEntity attentionConfigMsg;

    /**
     * A missing list counts the same as an empty one, so callers can check this first, since
     * getUsers may return null.
     */
    public boolean isUserEmpty() {
        //没有用户列表或列表为空时，表示无数据
        return userList == null || userList.size() <= 0;
    }

    public ArrayList<User> getUsers() {
        return this.userList;
    }
}
