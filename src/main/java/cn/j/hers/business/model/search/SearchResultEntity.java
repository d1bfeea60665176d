/*
 * Holds one typed section of search results, filled through setters, and builds the url for a
 * search request. datas is typed as Object because each section's rows are a different model type.
 */
package cn.j.hers.business.model.search;

import android.net.Uri;

import cn.j.hers.business.util.UrlSigner;
import cn.talrolor.hers.business.AppConfig;

import java.util.ArrayList;

/**
 * One section of the search result list: its title, its type (1 group, 2 user, 3 post,
 * 4 shortcut), its rows and whether the server has more of them.
 */
public class SearchResultEntity {
    private String typeName;
    private int searchType;
    private boolean hasMore;
    private ArrayList<Object> datas;

    /**
     * searchType 0 searches every type; from is the page the search starts from.
     */
    public static String buildUrl(String key, int searchType, String from) {
        // Uri.encode escapes the keyword and a null key becomes an empty one, so "a b" is sent as
        // "keyword=a%20b". UrlSigner then adds the from parameter and returns the finished url.
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/search?keyword=").append(Uri.encode(key == null ? "" : key))
                .append("&searchType=").append(searchType);
        return UrlSigner.appendFromParam(sb, from);
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public ArrayList<Object> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<Object> datas) {
        this.datas = datas;
    }
}
