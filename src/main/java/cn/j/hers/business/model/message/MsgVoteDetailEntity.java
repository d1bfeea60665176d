/*
 * Holds one page of vote detail items with a nextPageRecord cursor, parsed from JSON by Gson in
 * fromJson, and builds the paged /api/msgUserList URL.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MsgVoteDetailEntity {
    public int status;
    public long nextPageRecord;
    public ArrayList<MsgVoteDetailItem> msgList;

    public static MsgVoteDetailEntity fromJson(String json) {
        return new Gson().fromJson(json, MsgVoteDetailEntity.class);
    }

    /**
     * pageSize is formatted as decimal text; the string arguments are inserted unchanged, and a
     * null one shows up as the text "null".
     */
    public static String buildGetDetailReplyMsgUrl(String type, String postId, String rootId, String pageRecord, int pageSize) {
        return String.format("%s%s?type=%s&postId=%s&rootId=%s&pageRecord=%s&pageSize=%s", AppConfig.forumUrl, "/api/msgUserList", type, postId, rootId, pageRecord, pageSize);
    }
}
