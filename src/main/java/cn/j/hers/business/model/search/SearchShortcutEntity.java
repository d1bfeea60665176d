/*
 * Plain record of an icon URL, a schema URL, text and a highlighter list, reusing
 * SearchPostEntity's nested highlighter type.
 */
package cn.j.hers.business.model.search;

import java.util.ArrayList;

public class SearchShortcutEntity {
    public String iconUrl;
    public ArrayList<SearchPostEntity.SearchHighlighters> searchHighlighters;
    public String schemaUrl;
    public String text;
}
