/*
 * A favorite folder with its post previews, extended with links to the previous and next
 * FolderPostModel.
 */
package cn.j.hers.business.model.fav;

public class FolderFavEntity extends FavoriteItemEntity {
    private static final long serialVersionUID = 450827803189514857L;

    public FolderPostModel prevPost, nextPost;

    @SuppressWarnings("unused")
    public FolderFavEntity() {
    }
}
