/*
 * Holds the result of a follow-status lookup; a status of -1 means the caller may not see the
 * user, and every non-zero status counts as an error.
 */
package cn.j.hers.business.model;

import java.io.Serializable;

/**
 * @Description: 关注状态实体类
 */
public class FollowingStatusEntity implements Serializable {

    private static final long serialVersionUID = 5797564836347045919L;

    private String message;
    private int attentionStatus; // "status": -1, 用户无权获取该用户信息

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAttentionStatus() {
        return attentionStatus;
    }

    public void setAttentionStatus(int attentionStatus) {
        this.attentionStatus = attentionStatus;
    }

    public boolean isPermissionDenied() {
        return attentionStatus == -1;
    }

    /**
     * Because -1 is non-zero, a permission-denied result is also an error.
     */
    public boolean isExistError() {
        return attentionStatus != 0;
    }
}
