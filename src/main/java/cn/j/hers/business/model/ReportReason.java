/*
 * A report reason item: list items for the reason picker (with a header, normal or footer UI type)
 * plus static builders for the forum report URLs for posts, people and live rooms, which append
 * their arguments straight into the query string.
 */
package cn.j.hers.business.model;

import cn.talrolor.hers.business.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 举报信息实体类<br>
 */
public class ReportReason extends BaseEntity {

    private static final long serialVersionUID = 8675379624430967604L;
    public String content;//举报原因
    public int uiType;//item界面显示类型

    /**
     * item类型正常
     */
    public static final int TYPE_NOTMAL = 0;
    /**
     * item类型头部的
     */
    public static final int TYPE_HEADER = 1;
    /**
     * item类型尾部的
     */
    public static final int TYPE_FOOTER = 2;

    /**
     * Used for list rows built locally; the id stays 0.
     */
    public ReportReason(int uiType, String content) {
        super();
        this.uiType = uiType;
        this.content = content;
    }

    public ReportReason() {
        super();
    }

    /**
     * Calls super() rather than super(json), so error code, message and cursor are not parsed, and
     * errCode stays at its field default.
     */
    public ReportReason(JSONObject json) throws JSONException {
        super();
        if (json == null) return;
        if (json.has("")) {
            id = json.getLong("");
        }
        // Content is read only when the key is present; a missing key leaves it null.
        if (json.has("content")) {
            content = json.getString("content");
        }
    }

    /**
     * 构建list获取举报请求url
     *
     * @return
     */
    public static String buildReportReqUrl(String picId, String publisherId, String vcdId, String vcdType,
                                           int pageNo, int pageSize) {
        // The arguments map to query names in order: picId to postId, publisherId to posterId,
        // vcdId to mainPid and vcdType to reasonId, followed by the paging values.
        StringBuilder str = new StringBuilder(AppConfig.forumUrl);
        str.append("/api/addAccused").append("?postId=").append(picId)
                .append("&posterId=").append(publisherId).append("&mainPid=")
                .append(vcdId).append("&reasonId=").append(vcdType)
                .append("&pageNo=").append(pageNo).append("&pageSize=")
                .append(pageSize);
        return str.toString();
    }

    /**
     * 构建个人举报http请求
     *
     * @param reasonId
     * @param accusedId
     * @return
     */
    public static String buildPersonalAccuseUrl(String reasonId, String accusedId) {
        // The accused id is sent as personId.
        StringBuilder str = new StringBuilder(AppConfig.forumUrl);
        str.append("/api/personalAccuse").append("?reasonId=").append(reasonId)
                .append("&personId=").append(accusedId);
        return str.toString();
    }

    /**
     * 构建直播举报http请求 String liveId; // 直播id String userId; // 被举报直播间用户id String accuseReasonId; //
     * 被举报原因id
     *
     * @param liveId
     * @param userId
     * @param reasonId
     * @return
     */
    public static String buildAccuseLiveUrl(String liveId, String userId,
                                            String reasonId) {
        // The reason id is sent as accuseReasonId.
        StringBuilder str = new StringBuilder(AppConfig.forumUrl);
        str.append("/api/accuseLive").append("?liveId=").append(liveId)
                .append("&userId=").append(userId).append("&accuseReasonId=")
                .append(reasonId);
        return str.toString();
    }
}
