/*
 * Extends CommListEntity with a list of highlighters. Each SearchHighlighters pairs a field name
 * with HighLightMatchers, and each matcher gives a range as start and end ints.
 */
package cn.j.hers.business.model.search;

import cn.j.hers.business.model.group.CommListEntity;

import java.util.ArrayList;

public class SearchPostEntity extends CommListEntity {
    private static final long serialVersionUID = 1012441287469265861L;
    public ArrayList<SearchHighlighters> searchHighlighters;

    public static class SearchHighlighters {
        public String highlightField;
        public ArrayList<HighLightMatchers> highlightMatchers;
    }

    public static class HighLightMatchers {
        public int matchEnd;
        public int matchStart;
    }
}
