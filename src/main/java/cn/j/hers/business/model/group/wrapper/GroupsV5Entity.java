/*
 * Holds the group page response: visited and plaza groups, recommended stream items, follow
 * counts, a status code, search bar data, an image url and creation links. buildUrl gives the
 * endpoint this response is fetched from.
 */
package cn.j.hers.business.model.group.wrapper;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.search.SearchBarInfo;
import cn.j.hers.business.model.stream.StreamFavoriteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的圈子页
 *
 */

public class GroupsV5Entity extends BaseEntity {

    public ArrayList<GroupEntity> visitedGroups;
    public List<GroupEntity> plazas;
    public List<StreamFavoriteItem> recommenditemList ;
    //用户的关注数
    public int attentionPeopleCount;
    public int attentionGroupCount;

    //状态码
    public int status_code;

    private SearchBarInfo searchBarInfo;


    public SearchBarInfo getSearchBarInfo() {
        return searchBarInfo;
    }

    public void setSearchBarInfo(SearchBarInfo searchBarInfo) {
        this.searchBarInfo = searchBarInfo;
    }

    /**
     * queryString is appended unchanged after the question mark, with no encoding or check, so it
     * must not start with "?"; for "a=1" the result is forumUrl + "/api/groupsV5?a=1".
     */
    public static String buildUrl(String queryString) {
        StringBuilder strBuilder = new StringBuilder().append(AppConfig.forumUrl).append(
                "/api/groupsV5?").append(queryString);
        return strBuilder.toString();
    }
    //图片url
    public String pic_url;
    //新建圈子地址
    public String createGroupUrl;
    //新建签到地址
    public String createSigninUrl;
}
