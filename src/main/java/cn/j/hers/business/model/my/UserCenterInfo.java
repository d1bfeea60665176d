/*
 * Parses the personal-center response for a user (counts, relation flags, profile, share info,
 * report reasons and a page of posts) from a JSONObject in its constructor. The rest of the class
 * is static URL builders for that page's actions: follow, block, ban, hide or show and pin posts,
 * list pages and profile edits. The action builders map an action number to the attentionOn or
 * attentionCancel endpoint and pass the same number on as the type parameter.
 */
package cn.j.hers.business.model.my;

import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.user.User;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterInfo extends BaseEntity {
    /**
     * Values that status can take from the hasMorePost block; STATUS_EMPTY is the 3 mentioned
     * beside the status field.
     */
    public static final int STATUS_FINISHED = 0;
    public static final int STATUS_UNFINISHED = 1;
    public static final int STATUS_100 = 2;
    public static final int STATUS_EMPTY = 3;
    public static final int STATUS_NOPERMISSION = 4;
    public static final int STATUS_BLACKLIST = 5;
    private static final long serialVersionUID = 7268526380582423508L;
    public int attentionPeopleCount; // 关注人数
    public int favoriteFolderCount; // 收藏的文件夹数
    public int attentionPluginCount; // 关注的插件数
    public int fansCount; // 粉丝数
    public boolean alreadyAttention; // 已关注
    /**
     * Paging cursor read as a long; it is the value to pass back as pageRecord when loading the
     * next page.
     */
    public long pageRecord;
    public int groupCount; // 加入的群组数
    /** 黑名单 */
    public boolean black;// 是否是黑名单
    /** 是否针对TA设置隐私 */
    public boolean shieldFlag;
    /**
     * Keeps 0, STATUS_FINISHED, when hasMorePost or its status key is absent.
     */
    public int status;// 3 就是 TA尚无互动
    /**
     * Stays null unless hasMorePost holds a message.
     */
    public String message;
    /** 举报理由 */
    private ArrayList<ReportReason> accuseReasons;

    public void setAccuseReasons(ArrayList<ReportReason> accuseReasons) {
        this.accuseReasons = accuseReasons;

    }

    public ArrayList<ReportReason> getAccuseReasons() {
        return accuseReasons;

    }

    /**
     * Returns null for a null or empty array. Otherwise each element is cast to JSONObject and
     * wrapped in a ReportReason; if a JSONException is raised, the stack trace is printed and the
     * reasons read so far are returned.
     */
    private ArrayList<ReportReason> getAccuseReasons(JSONArray arrays) {
        ArrayList<ReportReason> mReasons = null;
        try {
            if (arrays == null || arrays.length() <= 0) {
                return null;
            }
            mReasons = new ArrayList<ReportReason>();
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject json = (JSONObject) arrays.get(i);
                mReasons.add(new ReportReason(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mReasons;
    }

    /**
     * These nine keys are read with getInt, getBoolean or getLong, which throw JSONException when
     * a key is missing or of the wrong type, so a response lacking any of them fails the whole
     * construction.
     */
    public UserCenterInfo(JSONObject jsonObject) throws JSONException {

        // One Gson instance is reused for every post in the list below.
        Gson gson = new Gson();

        groupCount = jsonObject.getInt("groupCount");

        attentionPeopleCount = jsonObject.getInt("attentionPeopleCount");
        favoriteFolderCount = jsonObject.getInt("favoriteFolderCount");
        attentionPluginCount = jsonObject.getInt("attentionPluginCount");
        fansCount = jsonObject.getInt("fansCount");
        alreadyAttention = jsonObject.getBoolean("alreadyAttention");
        pageRecord = jsonObject.getLong("pageRecord");
        black = jsonObject.getBoolean("black");
        shieldFlag = jsonObject.getBoolean("shieldFlag");

        // 用户信息
        if (jsonObject.has("user") && !jsonObject.isNull("user")) {
            // Optional objects are read only when present and non-null; otherwise user and
            // shareInfo stay null, which isUserNull and isShareNull report.
            JSONObject userJson = jsonObject.getJSONObject("user");
            user = new User(userJson);
        }
        // 分享
        if (jsonObject.has("shareInfo") && !jsonObject.isNull("shareInfo")) {
            JSONObject userJson = jsonObject.getJSONObject("shareInfo");
            shareInfo = new ShareInfoEntity.ShareInfo(userJson);
        }
        // 举报理由
        if (jsonObject.has("accuseReasons")
                && !jsonObject.isNull("accuseReasons")) {
            ArrayList<ReportReason> list = getAccuseReasons(jsonObject
                    .getJSONArray("accuseReasons"));
            // An empty or null parsed list is not stored, so accuseReasons stays null rather than
            // holding an empty list.
            if (!UrlSigner.isEmpty(list)) {
                setAccuseReasons(list);
            }
        }

        // 是否还有更多帖子的提示
        if (jsonObject.has("hasMorePost") && !jsonObject.isNull("hasMorePost")) {
            JSONObject userJson = jsonObject.getJSONObject("hasMorePost");
            // Inside hasMorePost the keys are checked with has only, so an explicit JSON null for
            // message or status reaches getString or getInt.
            if (userJson.has("message")) {
                message = userJson.getString("message");
            }
            if (userJson.has("status")) {
                status = userJson.getInt("status");
            }
        }
        if (jsonObject.has("personalNewsPostsList")
                && !jsonObject.isNull("personalNewsPostsList")) {
            JSONArray userPosts = jsonObject
                    .getJSONArray("personalNewsPostsList");
            // The list is created only when the key exists; without it, getPersonalNewsPostsList
            // returns null, not an empty list.
            personalNewsPostsList = new ArrayList<CommListEntity>();
            for (int i = 0; i < userPosts.length(); i++) {
                JSONObject objectInArray = userPosts.getJSONObject(i);

                // Array elements without a usable post object are skipped, so the result can be
                // shorter than the array; three elements, one lacking post, give two entries.
                if (objectInArray.has("post")
                        && !objectInArray.isNull("post")) {
                    // Gson fills the entity from the nested post object, and the outer keys
                    // checked below then overwrite matching fields of that entity.
                    CommListEntity entity = gson.fromJson(
                            objectInArray.getJSONObject("post").toString(),
                            CommListEntity.class);
                    // 帖子分类，用以复用帖子模板
                    if (objectInArray.has("classType")) {
                        entity.classType = objectInArray.getInt("classType");
                    }
                    // 主题
                    if (objectInArray.has("title")) {
                        entity.title = objectInArray.getString("title");
                    }
                    // 用户头像
                    if (objectInArray.has("userHeadUrl")) {
                        entity.userHeadUrl = objectInArray
                                .getString("userHeadUrl");
                    }
                    // 用户名
                    if (objectInArray.has("userNickName")) {
                        entity.nickName = objectInArray
                                .getString("userNickName");
                    }
                    // 群Id
                    if (objectInArray.has("fromGroupId")) {
                        entity.fromGroupId = objectInArray
                                .getLong("fromGroupId");
                    }
                    // 群名
                    if (objectInArray.has("fromGroupName")) {
                        // The outer key fromGroupName is stored in the entity field named
                        // fromGrouName.
                        entity.fromGrouName = objectInArray
                                .getString("fromGroupName");
                    }
                    // 用户Id
                    if (objectInArray.has("forUserId")) {
                        entity.forUserId = objectInArray.getLong("forUserId");
                    }
                    // 用户名
                    if (objectInArray.has("forUserName")) {
                        entity.forUserName = objectInArray
                                .getString("forUserName");
                    }
                    // 是否隐藏发帖
                    if (objectInArray.has("isHidden")) {
                        entity.isHidden = objectInArray.getInt("isHidden");
                    }
                    // 是否置顶
                    if (objectInArray.has("isStick")) {
                        entity.isStick = objectInArray.getBoolean("isStick");
                    }
                    personalNewsPostsList.add(entity);
                }
            }
        }
    }

    /** 分享 */
    private ShareInfoEntity.ShareInfo shareInfo;

    public ShareInfoEntity.ShareInfo getShareInfo() {
        return shareInfo;
    }

    /**
     * True while the response had no usable shareInfo object.
     */
    public boolean isShareNull() {
        return shareInfo == null;
    }

    
    /**
     * Set by the constructor from the user object, or later through setUser.
     */
    private User user;
    /** 个人中心发布的帖子 */
    private ArrayList<CommListEntity> personalNewsPostsList;

    public ArrayList<CommListEntity> getPersonalNewsPostsList() {
        return personalNewsPostsList;
    }

    public void setPersonalNewsPostsList(ArrayList<CommListEntity> personalNewsPostsList) {
        this.personalNewsPostsList = personalNewsPostsList;
    }


    public User getUser() {
        return user;
    }

    public boolean isUserNull() {
        return user == null;
    }

    public void setUser(User user) {
        this.user = user;
    }


    /**
     * Clears the given list in place, skipping the call when UrlSigner.isEmpty reports the list as
     * empty.
     */
    public static void clearPersonalNews(List<CommListEntity> list) {
        if (!UrlSigner.isEmpty(list)) {
            list.clear();
        }
    }

    public static String buildGetPersonalNewsUrl(String userId, int count,
                                                 long pageRecord, boolean isWifi, String sign, int postType,
                                                 boolean mainPost) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        // net is "wifi" or empty, hasPostCount carries count, and onlyMainPost is written as true
        // or false, e.g. count 5, pageRecord 0, wifi, mainPost true, postType 1 gives
        // "...&net=wifi&hasPostCount=5&pageRecord=0&onlyMainPost=true&type=1".
        sb.append("/api/personalNewsV2?")
                .append("pageSize=10").append(userId)
                .append("&net=").append(isWifi ? "wifi" : "")
                .append("&hasPostCount=").append(count).append("&pageRecord=")
                .append(pageRecord).append("&onlyMainPost=").append(mainPost)
                .append("&type=").append(postType);
        return UrlSigner.appendFromParam(sb, sign);

    }

    /**
     * @param id     id
     * @param action 4黑名单，6封禁用户，其它为关注用户
     * @param cancel 关注时true表示取消关注；黑名单和封禁时true表示添加
     */
    public static String buildActionUrl(String id, int action, boolean cancel) {
        // cancel means opposite things per action: for 6 and 4 true adds the ban or block, for
        // follow true removes it. Action 2 and any other number both take the follow branch, so
        // action 9 with cancel false builds an attentionOn URL with type 2.
        switch (action) {
            case 6:
                // This unsigned variant passes an empty sign to buildAddBansUserUrl.
                return cancel ? buildAddBansUserUrl(id, "")
                        : buildRemoveBansUserUrl(id);

            case 2:
                return cancel ? buildCancelFollowUrl(id) : buildFollowUrl(id);

            case 4:
                return cancel ? buildAddBlackListUrl(id)
                        : buildRemoveBlackListUrl(id);

            default:
                return cancel ? buildCancelFollowUrl(id) : buildFollowUrl(id);
        }
    }

    /**
     * @param id     id
     * @param action 4黑名单，6封禁用户，其它为关注用户
     * @param cancel 关注时true表示取消关注；黑名单和封禁时true表示添加
     */
    public static String buildActionUrl(String id, int action, boolean cancel,
                                        String sign) {
        // Same mapping as the three-argument version, but sign reaches only the add-ban and follow
        // builders; cancel-follow, block and unban URLs come out identical to the unsigned ones.
        switch (action) {
            case 6:
                return cancel ? buildAddBansUserUrl(id, sign)
                        : buildRemoveBansUserUrl(id);

            case 2:
                return cancel ? buildCancelFollowUrl(id) : buildFollowUrl(id, sign);

            case 4:
                return cancel ? buildAddBlackListUrl(id)
                        : buildRemoveBlackListUrl(id);

            default:
                return cancel ? buildCancelFollowUrl(id) : buildFollowUrl(id, sign);
        }
    }

    /** 关注用户 */
    public static String buildFollowUrl(String id) {
        // Fixed type 2 marks a follow; buildFollowUrl("9") gives forumUrl +
        // "/api/attentionOn?objectId=9&type=2".
        return buldAttentionOnUrl(id, 2);
    }

    /** 关注用户 */
    public static String buildFollowUrl(String id, String sign) {
        return buldAttentionOnUrl(id, 2, sign);
    }

    /** 解除禁言 */
    public static String buildRemoveBansUserUrl(String id) {
        // Type 6 with attentionCancel lifts a ban; type 6 with attentionOn adds one.
        return buldAttentionCancelUrl(id, 6);
    }

    /** 禁言 */
    public static String buildAddBansUserUrl(String id, String sign) {
        return buldAttentionOnUrl(id, 6, sign);
    }

    /** 取消关注 */
    public static String buildCancelFollowUrl(String id) {
        return buldAttentionCancelUrl(id, 2);
    }

    /** 拉黑 */
    public static String buildAddBlackListUrl(String id) {
        // Type 4 marks the blacklist; adding uses attentionOn and removing uses attentionCancel,
        // both unsigned.
        return buldAttentionOnUrl(id, 4);
    }

    /***
     * 解除拉黑
     */
    public static String buildRemoveBlackListUrl(String id) {
        return buldAttentionCancelUrl(id, 4);
    }

    /**
     * Unsigned builder; the result is just the built string.
     */
    public static String buldAttentionOnUrl(String id, int type) {
        StringBuilder buffer = new StringBuilder(AppConfig.forumUrl);
        buffer.append("/api/attentionOn");
        buffer.append("?").append("objectId=").append(id).append("&type=")
                .append(type);
        return buffer.toString();
    }

    /**
     * Same query as the two-argument version, then finished by UrlSigner.appendFromParam with
     * sign.
     */
    public static String buldAttentionOnUrl(String id, int type, String sign) {
        StringBuilder buffer = new StringBuilder(AppConfig.forumUrl);
        buffer.append("/api/attentionOn");
        buffer.append("?").append("objectId=").append(id).append("&type=")
                .append(type);
        return UrlSigner.appendFromParam(buffer, sign);
    }

    /**
     * Shared by unfollow, unban and unblock, which differ only in the type number.
     */
    public static String buldAttentionCancelUrl(String id, int type) {
        StringBuilder buffer = new StringBuilder(AppConfig.forumUrl);
        buffer.append("/api/attentionCancel");
        buffer.append("?").append("objectId=").append(id).append("&type=")
                .append(type);
        return buffer.toString();
    }

    /**
     * 关注的群组
     *
     * @param personId   userid
     * @param pageRecord 分页
     * @param pageSize   条数
     * @param sign       用于签名的字段
     */
    public static String buildAttentionGroupsUrl(String personId,
                                                 long pageRecord, int pageSize, String sign) {

        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);

        // The app version is read from ScreenUtils on each call; pageRecord is appended last,
        // right after its key, e.g. pageSize 20 and pageRecord 0 end in
        // "&pageSize=20&pageRecord=0".
        sb.append("/api/personalAttentionGroups")
                .append("?")
                .append("&version=")
                .append(ScreenUtils.getAppVersionName())
                .append("&app=hers")
                .append("&personId=")
                .append(personId)
                .append("&pageSize=")
                .append(pageSize)
                .append("&pageRecord=");
        sb.append(pageRecord);

        return UrlSigner.appendFromParam(sb, sign);
    }

    /**
     * 粉丝列表
     */
    public static String buildPersonalFansUrl(String personId,
                                              String pageRecord, int pageSize, String sign) {
        // Fans and followed-user lists share this query shape: personId, pageSize, then the string
        // pageRecord, before signing with sign.
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/personalFans").append("?personId=").append(personId)
                .append("&pageSize=").append(pageSize).append("&pageRecord=")
                .append(pageRecord);
        return UrlSigner.appendFromParam(sb, sign);
    }

    /**
     * 关注的人
     */
    public static String buildPersonalAttentionUserUrl(String personId,
                                                       String pageRecord, int pageSize, String sign) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/personalAttentionUser").append("?personId=")
                .append(personId).append("&pageSize=").append(pageSize)
                .append("&pageRecord=").append(pageRecord);
        return UrlSigner.appendFromParam(sb, sign);
    }

    /**
     * 不给在个人中心下看此用户的帖子
     */
    public static String buildPersonalNewsHidePost(long postId) {
        // Hide and show build the same query on different endpoints, unsigned;
        // buildPersonalNewsHidePost(12) gives forumUrl +
        // "/api/personalNewsHidePost?mainPostId=12".
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/personalNewsHidePost").append("?mainPostId=")
                .append(postId);
        return sb.toString();
    }

    public static String buildPersonalNewsShowPost(long postId) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/personalNewsShowPost").append("?mainPostId=")
                .append(postId);
        return sb.toString();
    }

    /**
     * 个人页置顶主帖地址
     */
    public static String buildPersonalStickPostAddUrl(long mainPostId) {
        // Pin and unpin likewise differ only in the endpoint and are unsigned.
        return new StringBuilder(AppConfig.forumUrl)
                .append("/api/personalStickPostAdd").append("?mainPostId=")
                .append(mainPostId).toString();
    }

    /**
     * 个人页取消置顶主帖地址
     */
    public static String buildPersonalStickPostRemoveUrl(long mainPostId) {
        return new StringBuilder(AppConfig.forumUrl)
                .append("/api/personalStickPostRemove")
                .append("?mainPostId=")
                .append(mainPostId).toString();
    }

    /**
     * @param nickName 昵称
     * @return 修改用户昵称地址
     */
    public static String buildModifyNickNameUrl(String nickName) {
        StringBuilder url = new StringBuilder(AppConfig.forumUrl);
        // URLEncoder.encode applies form encoding with the platform default charset, so a space in
        // the nickname becomes "+"; the nickname must be non-null.
        url.append("/api/modifyNickName").append("?nickName=")
                .append(URLEncoder.encode(nickName));
        // The signing parameter is the fixed text "my_setting" rather than a caller value.
        return UrlSigner.appendFromParam(url, "my_setting");
    }

    /**
     * 设置独立密码
     */

    public static String buildPassWordUrl(String groupId) {
        final StringBuilder builder = new StringBuilder();
        // A null groupId is written as an empty value, giving "...?groupId=" instead of the text
        // "null".
        builder.append(AppConfig.forumUrl).append("/api/passWordLogin")
                .append("?groupId=").append(groupId == null ? "" : groupId);
        return builder.toString();
    }

}
