/*
 * One entry of a vote detail list: the user, whether they are anonymous, their content and the
 * rewardTime.
 */
package cn.j.hers.business.model.message;

import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.user.User;

public class MsgVoteDetailItem extends BaseEntity {

    private static final long serialVersionUID = 5715895572428258110L;

    public User user;
    public boolean anonymous;
    public String content;
    public String rewardTime;
}
