/*
 * Models a page of favorite folders plus the follow-status configuration. It builds forum API URLs
 * for listing folders (your own, another user's, and those that hold a given post) and for
 * cancelling a post's favorite. Each builder starts from AppConfig.forumUrl, appends the path and
 * query in a fixed order, then hands the builder to UrlSigner, which returns the final string. The
 * cancel URL goes through appendFromAndSessionParam with a secret; the listings go through
 * appendFromParam with only the uid. FavotiteItemEntity is the small post preview that these
 * folders hold.
 */
package cn.j.hers.business.model.fav;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.FollowingStatusEntity;
import cn.j.hers.business.model.ImgEntity;

import java.io.Serializable;
import java.util.List;

public class FavoriteListEntity extends BaseEntity {

    private static final long serialVersionUID = 8926871682238617215L;
    private List<FavoriteItemEntity> favoriteFolderList;
    private FollowingStatusEntity attentionConfigMsg;

    @SuppressWarnings("unused")
    public FavoriteListEntity() {
    }

    public List<FavoriteItemEntity> getFavoriteFolderList() {
        return favoriteFolderList;
    }

    public void setFavoriteFolderList(List<FavoriteItemEntity> favoriteFolderList) {
        this.favoriteFolderList = favoriteFolderList;
    }

    public FollowingStatusEntity getAttentionConfigMsg() {
        return attentionConfigMsg;
    }

    public void setAttentionConfigMsg(FollowingStatusEntity attentionConfigMsg) {
        this.attentionConfigMsg = attentionConfigMsg;
    }

    /**
     * pageRecord is appended as given, so StringBuilder writes a null as the text "null". For
     * pageRecord "" and pageSize 20, the path reads
     * /api/myFavoriteFolderList?pageRecord=&pageSize=20 before UrlSigner adds its part.
     */
    public static String buildMyFavoriteFoldersUrl(String pageRecord, int pageSize, String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/myFavoriteFolderList")
                .append("?")
                .append("pageRecord=")
                .append(pageRecord)
                .append("&pageSize=")
                .append(pageSize);
        return UrlSigner.appendFromParam(urlBuilder, uid);
    }

    /**
     * Same query as buildMyFavoriteFoldersUrl, with personalUserId appended last before UrlSigner
     * adds its parameters.
     */
    public static String buildPersonalAttentionFavoriteListUrl(String pageRecord, int pageSize, String personalUserId,
                                                               String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/personalAttentionFavoriteFolderList")
                .append("?")
                .append("pageRecord=")
                .append(pageRecord)
                .append("&pageSize=")
                .append(pageSize)
                .append("&personalUserId=")
                .append(personalUserId);
        return UrlSigner.appendFromParam(urlBuilder, uid);
    }

    /**
     * Adds postId after the paging pair, so the query order is pageRecord, pageSize, postId.
     */
    public static String buildpostFavoriteFolderListUrl(String pageRecord, int pageSize, String postId, String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/postFavoriteFolderList")
                .append("?")
                .append("pageRecord=")
                .append(pageRecord)
                .append("&pageSize=")
                .append(pageSize)
                .append("&postId=")
                .append(postId);

        return UrlSigner.appendFromParam(urlBuilder, uid);
    }

    //取消关注
    public static String buildAttentionCancelUrl(long objectId, String uid, String secret, long favoriteFolderId) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/attentionCancel")
                .append("?objectId=")
                .append(objectId)
                .append("&type=3")
                .append("&favoriteFolderId=")
                .append(favoriteFolderId);
        return UrlSigner.appendFromAndSessionParam(urlBuilder, secret, uid);
    }

    public static class FavotiteItemEntity implements Serializable {
        private static final long serialVersionUID = -6494435444027874440L;
        /**
         * postId is an int here, while FavotitePostItemEntity stores it as a long.
         */
        private int postId;
        private String text;
        private ImgEntity picture;

        public int getPostId() {
            return postId;
        }

        public void setPostId(int postId) {
            this.postId = postId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public ImgEntity getPicture() {
            return picture;
        }

        public void setPicture(ImgEntity picture) {
            this.picture = picture;
        }
    }
}
