/*
 * A favorite folder together with a preview list of its posts; isPostEmpty passes the emptiness
 * test for that list to UrlSigner.isEmpty.
 */
package cn.j.hers.business.model.fav;

import cn.j.hers.business.util.UrlSigner;

import java.util.List;

/**
 * 我收藏的ITEM
 */
public class FavoriteItemEntity extends FavoriteBaseEntity {
    private static final long serialVersionUID = 5837008757663683544L;
    /**
     * Its elements are the nested FavoriteListEntity.FavotiteItemEntity type, not the top-level
     * FavotitePostItemEntity.
     */
    private List<FavoriteListEntity.FavotiteItemEntity> postList;

    public List<FavoriteListEntity.FavotiteItemEntity> getPostList() {
        return postList;
    }

    public void setPostList(List<FavoriteListEntity.FavotiteItemEntity> postList) {
        this.postList = postList;
    }

    public boolean isPostEmpty() {
        return UrlSigner.isEmpty(postList);
    }
}
