/*
 * Holds one message list entry: its display parts (title, icon, content, reply pictures), the
 * related post and three action-button codes. The isXxxVisiable, isXxxClickable, isReplied and
 * isAccused methods turn those codes into UI state. A group entry (itemType 1) is never visible
 * for any button and never reports replied or accused. The class also builds the delete-message
 * URL and carries a nested event that posts swipe start or stop on the default EventBus.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.event.BaseEvent;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;

public class SnsMsgEntity extends BaseEntity {

    private String content;
    /**
     * Set to MSG_TYPE_NORMAL or MSG_TYPE_GROUP; isGroup matches only 1, so any other value is
     * handled as a normal entry.
     */
    private int itemType;
    private static final int MSG_TYPE_NORMAL = 0;
    private static final int MSG_TYPE_GROUP = 1;
    public ArrayList<PostDetailBaseItemEntity.NewPicUrlsEntity> replyPicUrls;

    private boolean shieldFlag;

    public int getItemType() {
        return itemType;
    }

    public boolean isGroup() {
        return itemType == MSG_TYPE_GROUP;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    private TitleBean title;

    public TitleBean getTitle() {
        return title;
    }

    public void setTitle(TitleBean title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    private IconBean icon;

    public IconBean getIcon() {
        return icon;
    }

    public void setIcon(IconBean icon) {
        this.icon = icon;
    }

    private int subHrefType;

    public int getSubHrefType() {
        return subHrefType;
    }

    public void setSubHrefType(int subHrefType) {
        this.subHrefType = subHrefType;
    }

    private int subUserListType;

    public int getSubUserListType() {
        return subUserListType;
    }

    public void setSubUserListType(int subUserListType) {
        this.subUserListType = subUserListType;
    }

    private String msgId;

    private String rewardTime;
    private String groupTitle;
    private String referenceContent;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRewardTime() {
        return rewardTime;
    }

    public void setRewardTime(String rewardTime) {
        this.rewardTime = rewardTime;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getReferenceContent() {
        return referenceContent;
    }

    public void setReferenceContent(String referenceContent) {
        this.referenceContent = referenceContent;
    }

    public static class TitleBean implements Serializable {
        private String title;
        private String titleHref;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleHref() {
            return titleHref;
        }

        public void setTitleHref(String titleHref) {
            this.titleHref = titleHref;
        }
    }

    public static class IconBean implements Serializable {
        private String iconUrl;
        private String iconHref;

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getIconHref() {
            return iconHref;
        }

        public void setIconHref(String iconHref) {
            this.iconHref = iconHref;
        }
    }

    // Button states: 0 hidden, -1 not clickable, 2 already done
    private int detailButton;

    /**
     * Visible when the code is anything but 0 and the entry is not a group; for example,
     * detailButton -1 on a normal entry is visible but not clickable.
     */
    public boolean isDetailVisiable() {
        return detailButton != 0 && !isGroup();
    }

    /**
     * Only -1 disables the button, and isGroup is not checked, so a group entry with code 2 counts
     * as clickable even though it is not visible.
     */
    public boolean isDetailClickable() {
        return detailButton != -1;
    }

    public void setDetailButton(int detailButton) {
        this.detailButton = detailButton;
    }

    private int replyButton;

    /**
     * Uses the same rule as isDetailVisiable, applied to replyButton.
     */
    public boolean isReplyVisiable() {
        return replyButton != 0 && !isGroup();
    }

    /**
     * Code 2 marks a reply already sent; for example, replyButton 2 on a normal entry makes
     * visible, clickable and replied all true.
     */
    public boolean isReplied() {
        return replyButton == 2 && !isGroup();
    }

    public boolean isReplyClickable() {
        return replyButton != -1;
    }

    public void setReplyButton(int replyButton) {
        this.replyButton = replyButton;
    }

    private int accuseButton;

    /**
     * Uses the same rule as isDetailVisiable, applied to accuseButton.
     */
    public boolean isAccuseVisiable() {
        return accuseButton != 0 && !isGroup();
    }

    public boolean isAccuseClickable() {
        return accuseButton != -1;
    }

    /**
     * Mirrors isReplied for the accuse button: true only for code 2 on a non-group entry.
     */
    public boolean isAccused() {
        return accuseButton == 2 && !isGroup();
    }

    public void setAccuseButton(int accuseButton) {
        this.accuseButton = accuseButton;
    }

    private PostBean post;

    public PostBean getPost() {
        return post;
    }

    public void setPost(PostBean post) {
        this.post = post;
    }

    public static class PostBean implements Serializable {
        private long id;
        private long rootId;
        private long parentId;
        /**
         * Read by isSingIn on the outer entity (value 2) and by isCompetition (value 6).
         */
        private long classType;
        private long posterId;
        private long groupId;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getRootId() {
            return rootId;
        }

        public void setRootId(long rootId) {
            this.rootId = rootId;
        }

        public long getParentId() {
            return parentId;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        public long getClassType() {
            return classType;
        }

        public void setClassType(long classType) {
            this.classType = classType;
        }

        public long getPosterId() {
            return posterId;
        }

        public void setPosterId(long posterId) {
            this.posterId = posterId;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }
    }

    private int newMsgCount;

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    private int subMsgListType;

    public int getSubMsgListType() {
        return subMsgListType;
    }

    public void setSubMsgListType(int subMsgListType) {
        this.subMsgListType = subMsgListType;
    }

    /**
     * Sign-in posts have classType 2; when post is null the method returns false instead of
     * throwing.
     */
    public boolean isSingIn() {
        return getPost() != null && getPost().getClassType() == 2L;
    }

    /**
     * Uses the same null guard as isSingIn, matching classType 6.
     */
    public boolean isCompetition() {
        return getPost() != null && getPost().getClassType() == 6L;
    }

    public boolean isShieldFlag() {
        return shieldFlag;
    }

    public void setShieldFlag(boolean shieldFlag) {
        this.shieldFlag = shieldFlag;
    }

    private String contentDetail;
    public String getContentDetail() {
        return contentDetail;
    }

    public void setContentDetail(String contentDetail) {
        this.contentDetail = contentDetail;
    }

    /**
     * Reads msg.msgId directly, so msg must not be null, and a null msgId is formatted as the text
     * "null". The formatted delete URL is passed to UrlSigner.appendCommonParams, and that call's
     * result is returned.
     */
    public static String buildDeleteMsg(SnsMsgEntity msg, int type) {
        return UrlSigner.appendCommonParams(String.format("%s%s?msgId=%s&type=%s", AppConfig.forumUrl, "/api/delMessage", msg.msgId, type));
    }

    /**
     * Carries a swipe state, meant to be SWIPE_START or SWIPE_STOP, to EventBus subscribers.
     */
    public static final class SwipeChangeEvent extends BaseEvent {
        public int state;
        public static final int SWIPE_START = 1;
        public static final int SWIPE_STOP = 2;

        public SwipeChangeEvent(long id, int state) {
            super(id);
            this.state = state;
        }

        /**
         * Posts a new event with id 0 on the default EventBus; the state is not checked against
         * the constants, so any int is posted as given.
         */
        public static void post(int state) {
            EventBus.getDefault().post(new SwipeChangeEvent(0, state));
        }
    }
}
