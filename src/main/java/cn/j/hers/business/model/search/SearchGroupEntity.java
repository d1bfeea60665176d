/*
 * Extends GroupEntity with a list of highlighter records, reusing the nested type declared in
 * SearchPostEntity.
 */
package cn.j.hers.business.model.search;

import cn.j.hers.business.model.group.GroupEntity;

import java.util.ArrayList;

public class SearchGroupEntity extends GroupEntity {
    public ArrayList<SearchPostEntity.SearchHighlighters> searchHighlighters;
}
