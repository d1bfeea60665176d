/*
 * Parses a feed response JSON object into a fresh-record string, a fresh-result int, an optional
 * paging message and status, and a list of CommListEntity posts; it also builds the
 * attention-stream request URL. The constructor reads freshResult and freshRecord unconditionally
 * and fills the other fields only when their keys are present. Gson maps each list entry's nested
 * post object first, and then sibling keys in the entry override the matching fields of the mapped
 * post.
 */
package cn.j.hers.business.model.stream;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.group.CommListEntity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntity extends BaseEntity {
    /**
     * Possible values of status as read from hasMorePost. The constructor stores the int as given,
     * without checking it against these.
     */
    public static final int STATUS_GET_FINISH = 0;
    public static final int STATUS_GET_UNFINISH = 1;
    public static final int STATUS_NO_FEED = 5;
    public static final int STATUS_NO_FOLLOW = 3;
    public static final int STATUS_NO_GENERATE = 4;
    public static final int STATUS_NO_LOGIN = 2;
    private static final long serialVersionUID = -7730250191201446720L;
    private String freshRecord;
    private int freshResult;
    private List<CommListEntity> itemList;
    private String message;
    private int status;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFreshRecord(String freshRecord) {
        this.freshRecord = freshRecord;
    }

    public void setFreshResult(int freshResult) {
        this.freshResult = freshResult;
    }

    public void setItemList(List<CommListEntity> itemList) {
        this.itemList = itemList;
    }

    public String getFreshRecord() {
        return this.freshRecord;
    }

    public int getFreshResult() {
        return this.freshResult;
    }

    public List<CommListEntity> getItemList() {
        return this.itemList;
    }

    /**
     * Throws JSONException if freshResult or freshRecord is missing or can't be read as the
     * requested type, because both use the throwing getters.
     */
    public FeedEntity(JSONObject json) throws JSONException {
        CommListEntity commListEntity;
        Gson gson = new Gson();
        this.freshResult = json.getInt("freshResult");
        this.freshRecord = json.getString("freshRecord");
        // hasMorePost is optional. When it is absent or JSON null, message stays null and status
        // stays 0, which equals STATUS_GET_FINISH.
        if (json.has("hasMorePost") && !json.isNull("hasMorePost")) {
            JSONObject hasMorePost = json.getJSONObject("hasMorePost");
            if (hasMorePost.has("message")) {
                this.message = hasMorePost.getString("message");
            }
            if (hasMorePost.has("status")) {
                this.status = hasMorePost.getInt("status");
            }
        }
        // itemList stays null, not empty, when the key is missing or JSON null, so getItemList can
        // return null.
        if (json.has("itemList") && !json.isNull("itemList")) {
            JSONArray jsonArray = json.getJSONArray("itemList");
            this.itemList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                // Entries without a non-null post object are skipped, so the list can be shorter
                // than the JSON array: three entries where one lacks post give two items.
                if (itemJsonObject.has("post") && !itemJsonObject.isNull("post")) {
                    JSONObject post = itemJsonObject.getJSONObject("post");
                    // Gson maps the post's own fields first. The checks below run afterwards, so
                    // an entry-level key such as title replaces the value Gson read from post.
                    commListEntity = gson.fromJson(post.toString(), CommListEntity.class);
                    // Only has() is checked here, so a key that is present with a JSON null value
                    // is not skipped, and the numeric getters then throw JSONException for the
                    // whole constructor.
                    if (itemJsonObject.has("classType")) {
                        commListEntity.classType = itemJsonObject.getInt("classType");
                    }
                    if (itemJsonObject.has("title")) {
                        commListEntity.title = itemJsonObject.getString("title");
                    }
                    if (itemJsonObject.has("userHeadUrl")) {
                        commListEntity.userHeadUrl = itemJsonObject.getString("userHeadUrl");
                    }
                    if (itemJsonObject.has("userNickName")) {
                        // The entry key userNickName fills nickName, and fromGroupName fills
                        // fromGrouName. The key and field names differ, so renaming either side
                        // breaks this mapping.
                        commListEntity.nickName = itemJsonObject.getString("userNickName");
                    }
                    if (itemJsonObject.has("fromGroupId")) {
                        commListEntity.fromGroupId = itemJsonObject.getLong("fromGroupId");
                    }
                    if (itemJsonObject.has("fromGroupName")) {
                        commListEntity.fromGrouName = itemJsonObject.getString("fromGroupName");
                    }
                    if (itemJsonObject.has("forUserId")) {
                        commListEntity.forUserId = itemJsonObject.getLong("forUserId");
                    }
                    if (itemJsonObject.has("forUserName")) {
                        commListEntity.forUserName = itemJsonObject.getString("forUserName");
                    }
                    if (itemJsonObject.has("isHidden")) {
                        commListEntity.isHidden = itemJsonObject.getInt("isHidden");
                    }
                    if (itemJsonObject.has("userId")) {
                        commListEntity.userId = itemJsonObject.getLong("userId");
                    }
                    if (itemJsonObject.has("messageType")) {
                        commListEntity.messageType = itemJsonObject.getInt("messageType");
                    }
                    if (itemJsonObject.has("groupHeadUrl")) {
                        commListEntity.groupHeadUrl = itemJsonObject.getString("groupHeadUrl");
                    }
                    this.itemList.add(commListEntity);
                }
            }
        }
    }

    /**
     * Appends the arguments to AppConfig.forumUrl without encoding. globalFreshResult is sent as
     * start and nowTime as thisTime. For example, count 20, refreshType 1, freshRecord abc, start
     * 0, lastTime 100 and thisTime 200 give
     * /api/getAttentionStream?count=20&refreshType=1&freshRecord=abc&start=0&lastTime=100&thisTime=200.
     */
    public static String buildGetAttentionStreamUrl(int atUserPostCount, String globalFreshRecord, long lastTime, int refreshType, int globalFreshResult, long nowTime) {
        StringBuilder builder = new StringBuilder(AppConfig.forumUrl).append("/api/getAttentionStream").append("?count=").append(atUserPostCount).append("&refreshType=").append(refreshType).append("&freshRecord=").append(globalFreshRecord).append("&start=").append(globalFreshResult).append("&lastTime=").append(lastTime).append("&thisTime=").append(nowTime);
        return builder.toString();
    }
}
