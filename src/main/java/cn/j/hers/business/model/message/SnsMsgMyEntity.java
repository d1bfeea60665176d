/*
 * Describes one entry in the user's own message list, where messageType codes distinguish normal,
 * flower, like, at and competition messages, and a separate int flag marks votes. Predicate
 * methods turn the raw codes into decisions, such as whether the entry can be replied to or counts
 * as reported.
 */
package cn.j.hers.business.model.message;

import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;

import java.util.ArrayList;

public class SnsMsgMyEntity extends BaseEntity {
    private static final long serialVersionUID = 628003336939000001L;

    public static final int MSG_TYPE_NORMAL = 0;
    public static final int MSG_TYPE_FLOWER = 1;
    public static final int MSG_TYPE_VOTE = 2;
    public static final int MSG_TYPE_LIKE = 3;
    public static final int MSG_TYPE_AT = 4;
    public static final int MSG_TYPE_COMPETITION = 6;

    public String nickName;
    public String headUrl;
    public String msgMainContent;
    public String msgGroupTitle;
    public int messageType;
    public int rewardCount;
    public long msgMainPostId;
    public String msgPostContent;
    public long msgPostId;
    public int parentId;
    public int postStatus;
    public String userId;
    public ArrayList<PostDetailBaseItemEntity.NewPicUrlsEntity> replyPicUrls;
    public boolean anonymous;
    public boolean isReply;
    /**
     * Int flag read by isVote(); only the value 1 makes that method true.
     */
    public int isVote;
    public String dealTimeInfo;
    public boolean hasReply;
    public int totalVotes;
    // 不含图片的内容
    public String contentWithoutPics;
    public boolean isSignin;
    public int msgGroupId;

    private boolean shieldFlag;

    public boolean isShieldFlag() {
        return shieldFlag;
    }

    public void setShieldFlag(boolean shieldFlag) {
        this.shieldFlag = shieldFlag;
    }

    /**
     * Sets -4, one of the two codes isReported accepts, so isReported() returns true right
     * afterwards.
     */
    public void setReported() {
        postStatus = -4;
    }

    public boolean isReported() {
        return postStatus == -4 || postStatus == 2;
    }

    public boolean isNormal() {
        return messageType == MSG_TYPE_NORMAL;
    }

    public boolean isFlower() {
        return messageType == MSG_TYPE_FLOWER;
    }

    /**
     * Reads the isVote field, not messageType, so a messageType of 2 alone leaves this false.
     */
    public boolean isVote() {
        return isVote == 1;
    }

    public boolean isLike() {
        return messageType == MSG_TYPE_LIKE;
    }

    public boolean isCompetition() {
        return messageType == MSG_TYPE_COMPETITION;
    }

    public boolean isAt() {
        return messageType == MSG_TYPE_AT;
    }

    /**
     * Likes are counted in rewardCount.
     */
    public int getLikeCount() {
        return rewardCount;
    }

    /**
     * Excludes flower, vote, like and competition entries; for example, an at message (messageType
     * 4) with isVote 0 can be replied to.
     */
    public boolean canBeReplied() {
        return !isFlower() && !isVote() && !isLike() && !isCompetition();
    }

    @Deprecated
    public boolean isReply() {
        return this.isReply;
    }

    public void setIsReply(boolean isReply) {
        this.isReply = isReply;
    }

}
