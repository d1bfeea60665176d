/*
 * Base for favorite-folder models: a folder id, name, privacy flag and total post count, with bean
 * accessors. The first three fields are also public, so subclasses such as FolderModel assign them
 * directly.
 */
package cn.j.hers.business.model.fav;

import java.io.Serializable;

public class FavoriteBaseEntity implements Serializable {
    public long favoriteFolderId;
    public String favoriteFolderName;
    public boolean privacy;
    /**
     * Unlike the other fields this one is private, so it is reached only through getTotalPostCount
     * and setTotalPostCount.
     */
    private int totalPostCount;

    @SuppressWarnings("unused")
    public FavoriteBaseEntity() {
    }

    public long getFavoriteFolderId() {
        return favoriteFolderId;
    }

    public void setFavoriteFolderId(long favoriteFolderId) {
        this.favoriteFolderId = favoriteFolderId;
    }

    public String getFavoriteFolderName() {
        return favoriteFolderName;
    }

    public void setFavoriteFolderName(String favoriteFolderName) {
        this.favoriteFolderName = favoriteFolderName;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public void setPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public int getTotalPostCount() {
        return totalPostCount;
    }

    public void setTotalPostCount(int totalPostCount) {
        this.totalPostCount = totalPostCount;
    }

}
