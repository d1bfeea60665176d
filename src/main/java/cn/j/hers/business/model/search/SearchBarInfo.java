/*
 * Holds a search box's text and tip as a serializable pair, and isValid tells callers whether both
 * strings are present.
 */
package cn.j.hers.business.model.search;

import android.text.TextUtils;

import java.io.Serializable;

public class SearchBarInfo implements Serializable {
    private String searchText;
    private String searchTip;

    /**
     * Returns false when either string is null or empty, so a pair with only one part filled
     * counts as invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.searchText) && !TextUtils.isEmpty(this.searchTip);
    }

    public String getSearchText() {
        return this.searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchTip() {
        return this.searchTip;
    }

    public void setSearchTip(String searchTip) {
        this.searchTip = searchTip;
    }
}
