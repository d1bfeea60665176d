/*
 * Minimal post reference holding its text and id, used by FolderFavEntity for the previous and
 * next post.
 */
package cn.j.hers.business.model.fav;

import cn.j.hers.business.model.BaseEntity;

public class FolderPostModel extends BaseEntity {
    private static final long serialVersionUID = -4868829555430057283L;

    public String text;
    public long postId;

    @SuppressWarnings("unused")
    public FolderPostModel() {
    }
}
