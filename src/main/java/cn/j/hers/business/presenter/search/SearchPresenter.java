/*
 * Runs a keyword search and turns the server's JSON reply into a list of typed sections for a
 * SearchView. search clears the view, shows loading and sends one request. On reply it clears
 * again, hides loading and passes the list from buildResults; any failure instead shows a fixed
 * no-results message. buildResults reads up to four sub-objects in a fixed order: shortcut, group,
 * user, post. Each build method returns null when its array is absent or empty, so only sections
 * with data are added.
 */
package cn.j.hers.business.presenter.search;

import android.util.Log;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.search.SearchGroupEntity;
import cn.j.hers.business.model.search.SearchPostEntity;
import cn.j.hers.business.model.search.SearchResultEntity;
import cn.j.hers.business.model.search.SearchShortcutEntity;
import cn.j.hers.business.model.search.SearchUserEntity;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.presenter.search.view.SearchView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 搜索
 */
public class SearchPresenter {

    /**
     * Receives every UI call, both from request setup and from the response listeners; it is set
     * once in the constructor.
     */
    private SearchView view;

    public SearchPresenter(SearchView shiyiView) {
        this.view = shiyiView;
    }

    /**
     * 搜索
     */
    public void search(String key, final int searchType, final String menuId) {

        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((JsonObject) obj);
            }

            public void handleResponse(JsonObject json) {
                // The view is cleared a second time on reply, before the new list is shown, even
                // though search already cleared it when the request was sent.
                view.clearResults();
                view.hideLoading();
                // 处理返回的结果
                ArrayList<SearchResultEntity> results = buildResults(json,searchType);
                view.showResults(results);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                view.clearResults();
                view.hideLoading();
                // Every error, whatever its cause, is shown as the same 没有搜索结果 message.
                view.showError("没有搜索结果");
            }
        };
        view.clearResults();
        view.showLoading();
        String url = SearchResultEntity.buildUrl(key, searchType, menuId);
        Log.e("SearchCtrl", url);
        // The presenter itself is passed as the last argument, the same object that cancelRequests
        // hands to ImageDownloader.cancelAll.
        HttpClient.getJsonObject(url, listener, errorListener, this);
    }

    /**
     * Example: a reply whose groups and posts arrays are non-empty, with the other two missing or
     * null, yields [group section, post section]. The returned list may be empty but is never
     * null.
     */
    private ArrayList<SearchResultEntity> buildResults(JsonObject json, int searchType) {
        ArrayList<SearchResultEntity> results = new ArrayList<SearchResultEntity>();
        // shortcut
        JsonObject jsonShortcutResult = getJsonObject(json, "shortcutSearchResult");
        if (jsonShortcutResult != null) {
            SearchResultEntity result = buildShortcutResult(jsonShortcutResult,searchType);
            if (result != null)
                results.add(result);
        }
        // group
        JsonObject jsonGroupResult = getJsonObject(json, "groupSearchResult");
        if (jsonGroupResult != null) {
            SearchResultEntity result = buildGroupResult(jsonGroupResult,searchType);
            if (result != null)
                results.add(result);
        }
        // user
        JsonObject jsonUserResult = getJsonObject(json, "userSearchResult");
        if (jsonUserResult != null) {
            SearchResultEntity result = buildUserResult(jsonUserResult,searchType);
            if (result != null)
                results.add(result);
        }
        // post
        JsonObject jsonPostResult = getJsonObject(json, "postSearchResult");
        if (jsonPostResult != null) {
            SearchResultEntity result = buildPostResult(jsonPostResult,searchType);
            if (result != null)
                results.add(result);
        }

        return results;
    }

    /**
     * Returns null when the key's value is JSON null, when the value is not an object, or when the
     * key is absent: get then returns null, so the isJsonNull call throws and the catch takes
     * over.
     */
    public JsonObject getJsonObject(JsonObject json, String key) {
        try {
            JsonElement element = json.get(key);
            if (!element.isJsonNull()) {
                return element.getAsJsonObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same null rules as getJsonObject, applied to arrays.
     */
    public JsonArray getJsonArray(JsonObject json, String key) {
        try {
            JsonElement element = json.get(key);
            if (!element.isJsonNull())
                return element.getAsJsonArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建用户搜索结果 返回null表示没有用户搜索结果
     *
     * @param json 服务器返回的搜索JSON
     */
    public SearchResultEntity buildUserResult(JsonObject json, int searchType) {
        // The section type code is fixed per builder: 2 for users, 1 for groups, 3 for posts and 4
        // for shortcuts. It does not depend on the searchType argument, which matters only in
        // appendMore.
        SearchResultEntity result = new SearchResultEntity();
        result.setTypeName("用户");
        result.setSearchType(2);
        JsonArray jsonUsers = getJsonArray(json, "users");
        // An absent or empty array returns null before any entity is built, so no empty section is
        // produced.
        if (jsonUsers == null || jsonUsers.size() == 0)
            return null;
        ArrayList<Object> datas = new ArrayList<Object>();
        int size = jsonUsers.size();
        for (int i = 0; i < size; i++) {
            SearchUserEntity user = new Gson().fromJson(jsonUsers.get(i),
                    SearchUserEntity.class);
            datas.add(user);
        }
        // 是否有更多
        result.setHasMore(appendMore(datas, searchType, json));
        result.setDatas(datas);
        return ListUtils.isEmpty(datas) ? null : result;
    }

    /**
     * 构建圈子搜索结果
     *
     * @param json 服务器返回的搜索JSON
     */
    public SearchResultEntity buildGroupResult(JsonObject json, int searchType) {
        SearchResultEntity result = new SearchResultEntity();
        result.setTypeName("圈子");
        result.setSearchType(1);
        JsonArray jsonGroups = getJsonArray(json, "groups");
        if (jsonGroups == null || jsonGroups.size() == 0)
            return null;
        ArrayList<Object> datas = new ArrayList<Object>();
        int size = jsonGroups.size();
        for (int i = 0; i < size; i++) {
            SearchGroupEntity shortcut = new Gson().fromJson(
                    jsonGroups.get(i), SearchGroupEntity.class);
            datas.add(shortcut);
        }
        // 是否有更多
        result.setHasMore(appendMore(datas, searchType, json));
        result.setDatas(datas);
        return ListUtils.isEmpty(datas) ? null : result;
    }

    /**
     * 构建帖子搜索结果
     *
     * @param json 服务器返回的搜索JSON
     */
    public SearchResultEntity buildPostResult(JsonObject json, int searchType) {
        SearchResultEntity result = new SearchResultEntity();
        result.setTypeName("帖子");
        result.setSearchType(3);
        JsonArray jsonPosts = getJsonArray(json, "posts");
        if (jsonPosts == null || jsonPosts.size() == 0)
            return null;
        ArrayList<Object> datas = new ArrayList<Object>();
        int size = jsonPosts.size();
        for (int i = 0; i < size; i++) {
            // Posts and shortcuts are converted with getAsJsonObject before Gson maps them, and
            // that call throws for a non-object element. Users and groups are handed to Gson as
            // plain JsonElements.
            SearchPostEntity shortcut = new Gson().fromJson(
                    jsonPosts.get(i).getAsJsonObject(), SearchPostEntity.class);
            datas.add(shortcut);
        }
        // 是否有更多
        result.setHasMore(appendMore(datas, searchType, json));
        result.setDatas(datas);
        return ListUtils.isEmpty(datas) ? null : result;
    }

    /**
     * 构建快捷搜索结果
     *
     * @param json 服务器返回的搜索JSON
     */
    public SearchResultEntity buildShortcutResult(JsonObject json, int searchType) {
        SearchResultEntity result = new SearchResultEntity();
        // Shortcut sections get an empty type name, unlike the labelled user, group and post
        // sections.
        result.setTypeName("");
        result.setSearchType(4);
        JsonArray jsonShortcuts = getJsonArray(json, "shortcuts");
        if (jsonShortcuts == null || jsonShortcuts.size() == 0)
            return null;
        ArrayList<Object> datas = new ArrayList<Object>();
        int size = jsonShortcuts.size();
        for (int i = 0; i < size; i++) {
            SearchShortcutEntity shortcut = new Gson().fromJson(
                    jsonShortcuts.get(i).getAsJsonObject(),
                    SearchShortcutEntity.class);
            datas.add(shortcut);
        }
        // 是否有更多
        result.setHasMore(appendMore(datas, searchType, json));
        result.setDatas(datas);
        return ListUtils.isEmpty(datas) ? null : result;
    }


    /**
     * Always appends exactly one trailing string to datas: 更多 with a return of true when
     * searchType is 0 and hasMore is true, otherwise an empty string with a return of false.
     * Example: with two users, searchType 0 and hasMore true give [u1, u2, 更多]; searchType 2 gives
     * [u1, u2, ""]. json must contain a hasMore key, because get returns null for an absent key.
     */
    public boolean appendMore(ArrayList<Object> datas, int searchType,
                              JsonObject json) {
        if (searchType == 0
                && !json.get("hasMore").isJsonNull()
                && json.get("hasMore").getAsBoolean()) {
            datas.add("更多");
            return true;
        } else {
            datas.add("");
            return false;
        }
    }

    /**
     * 取消所有请求
     */
    public void cancelRequests() {
        // Passes this presenter to ImageDownloader.cancelAll, the same object that search hands to
        // HttpClient.getJsonObject.
        ImageDownloader.cancelAll(this);
    }

}
