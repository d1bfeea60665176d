/*
 * Holds a group's detail page: the group, hot posts, the post list split into regular and
 * recommended rows, top banner items and share info. The constructor reads each section from a
 * parsed JSON object only when its key is present, so absent sections stay null or zero. The
 * static builders put together request URLs for the post list and for posting, passing each
 * through UrlSigner. They also build the form maps for plain and vote posts.
 */
package cn.j.hers.business.model.group;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.common.ShareInfoEntity.ShareInfo;
import cn.j.hers.business.model.post.CompetEntity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupDetailEntity extends BaseEntity {

  public static class HotPostsEntity extends BaseEntity {
    private static final long serialVersionUID = 5322211985232899130L;
    public String contentWithoutPics;
    public String sessionData;
    public ArrayList<String> picUrls;
    public String schemaUri;
    public boolean isSignin;
  }

  public static class HotPosts extends BaseEntity {
    private static final long serialVersionUID = 4812651508290596546L;
    public GroupEntity group;
    public int postion;
    public ArrayList<HotPostsEntity> list;
  }

  /**
   * Gson fills these from the "topItems" array. type selects the behaviour: 1 is a scheme link, 3
   * is a brand ad, and any other value is neither.
   */
  public static class TopItem implements Serializable {

    private static final long serialVersionUID = 4606565129766930387L;
    public static final int TYPE_SCHEME = 1;
    public static final int TYPE_BRAND_AD = 3;

    public String txt;
    public String href;
    public int type;
    public String sessionData;
    public String reportClkUrl;
    public String reportPvUrl;
    /**
     * 曝光是否上报, 0否 1是
     */
    public int reportFlag;

    public boolean isScheme() {
      return type == TYPE_SCHEME;
    }

    public boolean isAd() {
      return type == TYPE_BRAND_AD;
    }
  }

  public static class LinkBtnStatus extends BaseEntity {

    private static final long serialVersionUID = -7810072763432893544L;
    public String linkBtnStatus;
    public String text;
  }

  public GroupDetailEntity(JsonObject jsonObject, Gson gson) {
    // Gson's default for a List type is an ArrayList, which the casts below rely on.
    Type t = new TypeToken<List<CommListEntity>>() {}.getType();

    if (jsonObject.has("group")) {
      group = gson.fromJson(jsonObject.get("group"), GroupEntity.class);
    }

    if (jsonObject.has("is_group_owner")) {
      isGroupOwner = jsonObject.get("is_group_owner").getAsInt();
    }

    if (jsonObject.has("hotPosts")) {
      hotPosts = gson.fromJson(jsonObject.get("hotPosts"), HotPosts.class);
    }

    if (jsonObject.has("next_page_record")) {
      setNextPageRecord(jsonObject.get("next_page_record").getAsString());
    }
    // "posts" must contain a "rows" object, or getAsJsonObject fails. nonSticky rows go to
    // commList and listRecommend rows go to recommendGroups; a missing key leaves that list null.
    if (jsonObject.has("posts")) {
      JsonElement pj = jsonObject.get("posts");
      pj = pj.getAsJsonObject().get("rows");
      JsonObject postsJsonObject = pj.getAsJsonObject();
      commList = (ArrayList<CommListEntity>) gson.fromJson(
          postsJsonObject.get("nonSticky"), t);
      recommendGroups = (ArrayList<CommListEntity>) gson.fromJson(
          postsJsonObject.get("listRecommend"), t);
    }
    if (jsonObject.has("topItems")) {
      Type tt = new TypeToken<ArrayList<TopItem>>() {
      }.getType();
      Object obj = gson.fromJson(jsonObject.get("topItems"), tt);
      // A JSON null yields null, which fails this check, so topItems is left unset.
      if (obj instanceof ArrayList<?>) {
        setTopItems((ArrayList<TopItem>) obj);
      }
    }

    // Uses get != null rather than has, so it only skips keys that are absent.
    if(jsonObject.get("status_code") != null) {
      status_code = jsonObject.get("status_code").getAsLong();
    }

    if(jsonObject.get("pic_url") != null) {
      pic_url = jsonObject.get("pic_url").getAsString();
    }

    if (jsonObject.has("shareInfo")) {
      ShareInfo shareInfo = gson.fromJson(
          jsonObject.get("shareInfo"),
          ShareInfo.class);
      setShareInfo(shareInfo);
    }
  }

  private ArrayList<TopItem> topItems;

  public void setTopItems(ArrayList<TopItem> topItems) {
    this.topItems = topItems;
  }

  public ArrayList<TopItem> getTopItems() {
    return topItems;
  }

  /**
   * 获取帖子列表的url
   * @param showOnlyStarRing : true 时请求签到列表
   */
  public static String buildPostListUrl(int groupId,
      String latitude_longitude, int source,
      int hasPosts,
      boolean showOnlyStarRing,
      int pageSize, String pageRecord, String otherParameters, String otherParameters2, int type) {
    // Both base strings end in a separator, so the group id parameter can be joined directly.
    String unsignedUrl;
    if (showOnlyStarRing) {
      unsignedUrl = AppConfig.forumUrl + "/api/signin_list?requestMethod=GET&rootPath=signin_list&";
    } else {
      unsignedUrl = AppConfig.forumUrl + "/api/newPostListV5?";
    }
    // latitude_longitude is joined with no separator, so a non-empty value must bring its own
    // leading "&". source is sent as star_only. With group 5, an empty location, source 0, size
    // 20, record "0" and hasPosts 1, the query reads
    // "little_group_id=5&star_only=0&page_size=20&pageRecord=0&hasPosts=1".
    unsignedUrl += "little_group_id=" + groupId
        + latitude_longitude
        + "&star_only=" + source
        + "&page_size=" + pageSize
        + "&pageRecord=" + pageRecord
        + "&hasPosts=" + hasPosts;
    unsignedUrl = UrlSigner.appendFromAndSessionParam(new StringBuilder(unsignedUrl),
        otherParameters, otherParameters2);
    // type is added after the UrlSigner call, so that call never sees it.
    return unsignedUrl + "&type=" + type;
  }

  /**
   * 构建发帖接口 /api/addPost 的url
   * 
   * @param isVote : 是否投票帖
   * @param qQnoReadOnly
   * @return
   */
  public static String buildPostUrl(String gid,
      String otherParameters,
      String otherParameters2, boolean isVote,
      String preId, String qQnoReadOnly,
      String vKey) {
    // isVote becomes 1 or 0, and qQnoReadOnly is sent as noReadOnly. A null preId or vKey is
    // appended as the text "null" by StringBuilder.
    StringBuilder url = new StringBuilder(AppConfig.forumUrl).append(
        "/api/addPost").append("?groupId=").append(gid)
        .append("&isVote=").append(isVote ? 1 : 0)
        .append("&preId=").append(preId)
        .append("&noReadOnly=").append(qQnoReadOnly)
        .append("&vkey=").append(vKey);
    return UrlSigner.appendFromAndSessionParam(url, otherParameters, otherParameters2);
  }

  /**
   * Each option is wrapped in tags and joined in order: ["A","B"] gives
   * "[option]A[/option][option]B[/option]". Null options yield only the content entry. An empty
   * list yields an empty "options" value.
   */
  public static Map<String, String> getVotePostRequestParams(String content,
      List<String> options) {
    Map<String, String> params = getPostRequestParams(content);
    if (options == null) {
      return params;
    }
    StringBuilder optionString = new StringBuilder();
    for (int i = 0; i < options.size(); i++) {
      String option = options.get(i);
      optionString.append("[option]").append(option).append("[/option]");
    }
    params.put("options", optionString.toString());
    return params;
  }

  /**
   * Returns a new mutable HashMap each time, which lets getVotePostRequestParams add its entry.
   */
  public static Map<String, String> getPostRequestParams(String content) {
    Map<String, String> params = new HashMap<>();
    params.put("content", content);
    return params;
  }

  private static final long serialVersionUID = -5714234812284707287L;
  public String pic_url;
  public String downloadUrl;
  public GroupEntity group;
  public HotPosts hotPosts;
  public int isGroupOwner;
  public long status_code;
  public int intervalMillis;

  public ArrayList<CommListEntity> commList;
  public ArrayList<CommListEntity> recommendGroups;
  public ArrayList<CompetEntity> gameEntryList;
  public ArrayList<GroupContributor> topContributors;
  public ArrayList<CommListEntity> livePostList;
  public ArrayList<CommListEntity> slideList;
  public LinkBtnStatus linkBtnStatus;
  private ShareInfo shareInfo;


  public ShareInfo getShareInfo() {
    return shareInfo;
  }

  public void setShareInfo(ShareInfo shareInfo) {
    this.shareInfo = shareInfo;
  }

  public boolean isShareNull() {
    return shareInfo == null;
  }

  /**
   * Returns "" when no group was parsed; otherwise it returns the group's ownerGroupDetailUrl,
   * which may itself be null.
   */
  public String getGroupDetailUrl() {
    if (group == null) {
      return "";
    }
    return group.ownerGroupDetailUrl;
  }
}
