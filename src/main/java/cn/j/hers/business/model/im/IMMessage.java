/*
 * Base chat message with a type string (txt, cmd or error), a sender, text and optional sender
 * profile, plus read and local flags set only through their setters.
 */
package cn.j.hers.business.model.im;

import cn.j.hers.business.model.BaseEntity;

public class IMMessage extends BaseEntity {
    /**
     * Sender profile: role is compared with the two ROLE constants, and a forumUserId of 0 marks a
     * visitor.
     */
    public static class IMExtUser {
        public static final String ROLE_ANCHOR = "anchor";
        public static final String ROLE_AUDIENCE = "audience";

        public String forumUserHeadUrl;
        public String forumNickName;
        public long   forumUserId;
        public String role;

        // 是否是主播
        public boolean isAnchor() {
            // A null role counts as not anchor, and the match is case-sensitive.
            return (role != null && role.equals(ROLE_ANCHOR));
        }

        // 是否是游客
        public boolean isVisitor() {
            // Any nonzero id, negative ones included, counts as a signed-in user.
            return forumUserId == 0;
        }
    }

    public static final String TYPE_TXT   = "txt";
    public static final String TYPE_CMD   = "cmd";
    public static final String TYPE_ERROR = "error";

    public static final String FROM_SYSTEM = "system";

    public String type;       //  消息类型  ---  txt    cmd    error
    public String from;       //  来自哪儿  ---  IM系统id/system
    public String message;    //  消息内容
    public IMExtUser extUser;   //  用户扩展信息

    // 这条消息是否被读过
    private boolean read;
    // 这条消息是否是本地消息
    private boolean local;


    /**
     * Defaults to txt, so messages built without a type, such as the output of
     * ChatHistoryMsg.convert, count as text.
     */
    public IMMessage() {
        this(TYPE_TXT);
    }

    public IMMessage(String type) {
        this.type = type;
    }

    /**
     * Throws NullPointerException if type has been set to null.
     */
    public boolean isCmdMessage() {
        return type.equals(TYPE_CMD);
    }

    public boolean isErrorMessage() {
        return type.equals(TYPE_ERROR);
    }

    // 是否是系统消息
    public boolean isFromSystem() {
        // Unlike isAnchor, this has no null check, so from must be set first;
        // ChatHistoryMsg.convert leaves it null.
        return from.equals(FROM_SYSTEM);
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
