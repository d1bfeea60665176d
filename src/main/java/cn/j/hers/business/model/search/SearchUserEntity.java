/*
 * Extends User with a list of highlighter records of the type nested in SearchPostEntity.
 */
package cn.j.hers.business.model.search;

import cn.j.hers.business.model.user.User;

import java.util.ArrayList;

public class SearchUserEntity extends User {
    public ArrayList<SearchPostEntity.SearchHighlighters> searchHighlighters;
}
