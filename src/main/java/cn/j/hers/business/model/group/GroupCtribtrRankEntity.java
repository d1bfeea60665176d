/*
 * Parses one page of a group's contributor ranking from JSON with Gson. It also builds the request
 * URL for that page, which is passed through UrlSigner with the "group_user_top" source tag.
 */
package cn.j.hers.business.model.group;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;

import com.google.gson.Gson;

import java.util.ArrayList;

public class GroupCtribtrRankEntity {
  public long pageRecord;
  public int status;
  public String alert;
  public String tipsUrl;
  public ArrayList<GroupContributor> contributorList;
  public GroupContributor selfContribution;

  public static GroupCtribtrRankEntity fromJson(String json) {
    // Creates a new Gson for each call; fields missing from the JSON keep their defaults.
    Gson g = new Gson();
    return g.fromJson(json, GroupCtribtrRankEntity.class);
  }
  
  public static String buildGetGroupCtribtrRankUrl(long groupId,
      String pageRecord, int page_size) {
    // pageRecord is sent as pageNo and is inserted as given. For example, group 12, record "0" and
    // size 20 give "/api/contributorList?groupId=12&pageNo=0&pageSize=20" after forumUrl.
    String unsignedUrl = String.format("%s%s?groupId=%s&pageNo=%s&pageSize=%s",
      AppConfig.forumUrl, "/api/contributorList", groupId, pageRecord, ""
          + page_size);
    return UrlSigner.appendFromParam(new StringBuilder(unsignedUrl),
      "group_user_top");
  }
}
