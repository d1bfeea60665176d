/*
 * Holds one page of a favorite folder's detail on top of the folder fields from
 * FavoriteBaseEntity: its posts, next-page cursor, error code, report reasons, owning user and
 * follow flag. Its static builders form forum API URLs for reading the folder, reporting it,
 * renaming it or changing its privacy, removing it, following or unfollowing it, and dropping one
 * post from it. The listing and follow builders finish through UrlSigner.appendFromParam with a
 * uid. The report, modify and remove builders return the raw string with nothing added.
 */
package cn.j.hers.business.model.fav;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.user.SimpleUser;

import java.util.List;

public class FavoritePostListEntity extends FavoriteBaseEntity {
    private static final long serialVersionUID = -8036298601469593689L;
    private String nextPageRecord;
    private List<FavotitePostItemEntity> postList;
    private int errCode;
    private List<ReportReason> accusedReasonList;// 举报理由列表
    private SimpleUser personalUser;
    /**
     * Raw int from the response; getIsAttention returns it as is, and isAttention() interprets it.
     */
    private int isAttention;// 是否已关注（0：否；1：是）

    @SuppressWarnings("unused")
    public FavoritePostListEntity() {
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public SimpleUser getPersonalUser() {
        return personalUser;
    }

    public void setPersonalUser(SimpleUser personalUser) {
        this.personalUser = personalUser;
    }

    public String getNextPageRecord() {
        return nextPageRecord;
    }

    public void setNextPageRecord(String nextPageRecord) {
        this.nextPageRecord = nextPageRecord;
    }

    public List<FavotitePostItemEntity> getPostList() {
        return postList;
    }

    public void setPostList(List<FavotitePostItemEntity> postList) {
        this.postList = postList;
    }

    public int getIsAttention() {
        return isAttention;
    }

    /**
     * Only the exact value 1 counts as followed; 0, 2 or -1 all return false.
     */
    public boolean isAttention() {
        return isAttention == 1;
    }

    public void setIsAttention(int isAttention) {
        this.isAttention = isAttention;
    }

    public List<ReportReason> getAccusedReasonList() {
        return accusedReasonList;
    }

    public void setAccusedReasonList(List<ReportReason> accusedReasonList) {
        this.accusedReasonList = accusedReasonList;
    }

    /**
     * StringBuilder writes sortDesc as the text true or false. For folder 7, its "a", sortDesc
     * true, pageRecord "" and pageSize 20, the query before signing is
     * ?favoriteFolderId=7&its=a&sortDesc=true&pageRecord=&pageSize=20.
     */
    public static String buildFavoritePostListUrl(long favoriteFolderId, String its, boolean sortDesc,
                                                  String pageRecord, int pageSize, String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/favoriteFolderDetail")
                .append("?favoriteFolderId=")
                .append(favoriteFolderId)
                .append("&its=")
                .append(its)
                .append("&sortDesc=")
                .append(sortDesc)
                .append("&pageRecord=")
                .append(pageRecord)
                .append("&pageSize=")
                .append(pageSize);
        return UrlSigner.appendFromParam(urlBuilder, uid);
    }

    /**
     * Returns the string without any UrlSigner call, so no uid or signing parameters are added.
     */
    public static String buildFavoriteReportUrl(long favoriteFolderId, long reasonId) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/accuseFavoriteFolder")
                .append("?favoriteFolderId=")
                .append(favoriteFolderId)
                .append("&reasonId=")
                .append(reasonId);
        return urlBuilder.toString();
    }


    /**
     * favoriteFolderName is appended exactly as given and privacy is written as true or false;
     * like the report builder, this one skips UrlSigner.
     */
    public static String buildModifyFavoriteUrl(long favoriteFolderId, String favoriteFolderName, boolean privacy) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/modifyFavoriteFolder")
                .append("?favoriteFolderId=")
                .append(favoriteFolderId)
                .append("&favoriteFolderName=")
                .append(favoriteFolderName)
                .append("&privacy=")
                .append(privacy)
                ;
        return urlBuilder.toString();
    }

    /**
     * Sends only the folder id and returns the string without UrlSigner.
     */
    public static String buildRemoveFavoriteUrl(long favoriteFolderId) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/removeFavoriteFolder")
                .append("?favoriteFolderId=")
                .append(favoriteFolderId)
                ;
        return urlBuilder.toString();
    }

    //关注
    public static String buildAttentionOnUrl(long objectId, String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/attentionOn")
                .append("?objectId=")
                .append(objectId)
                .append("&type=5")
         ;
        return UrlSigner.appendFromParam(urlBuilder, uid);
    }


    //取消关注
    public static String buildAttentiCancelOnUrl(long objectId, String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/attentionCancel")
                .append("?objectId=")
                .append(objectId)
                .append("&type=5")
                ;
        return UrlSigner.appendFromParam(urlBuilder, uid);
    }
    //取消收藏帖子
    public static String buildPostAttentiCancelUrl(long favoriteFolderId,long postId, String uid) {
        StringBuilder urlBuilder = new StringBuilder(AppConfig.forumUrl);
        urlBuilder.append("/api/attentionCancel")
                .append("?objectId=")
                .append(postId)
                .append("&type=3")
                .append("&favoriteFolderId=")
                .append(favoriteFolderId);
        return UrlSigner.appendFromParam(urlBuilder, uid);
    }
}
