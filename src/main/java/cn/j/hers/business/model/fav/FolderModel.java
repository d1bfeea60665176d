/*
 * A favorite folder as shown in a folder picker. It adds a selection flag and a group label to the
 * base fields, and a sentinel id marks the synthetic create-folder row. Its static helpers build
 * the forum URLs for creating a folder, listing selectable folders, and favoriting or unfavoriting
 * a post into a chosen folder.
 */
package cn.j.hers.business.model.fav;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;

public class FolderModel extends FavoriteBaseEntity {
    private static final long serialVersionUID = 3959116200291367782L;

    /**
     * ListFolderModel writes the same literal into its create-folder row because this constant is
     * private; isCreateFolder recognises that row only while the two values match.
     */
    private static final long ID_CREATE_FOLDER = -10086;//标识为创建文件夹

    public boolean isSelected;//标识是否被选中
    public String groupName;//收藏夹组别，最近使用和全部

    @SuppressWarnings("unused")
    public FolderModel() {
    }

    public FolderModel(long favoriteFolderId, String favoriteFolderName) {
        this.favoriteFolderId = favoriteFolderId;
        this.favoriteFolderName = favoriteFolderName;
    }

    public FolderModel(long favoriteFolderId, String favoriteFolderName, boolean privacy) {
        this.favoriteFolderId = favoriteFolderId;
        this.favoriteFolderName = favoriteFolderName;
        this.privacy = privacy;
    }

    public boolean isCreateFolder() {
        return favoriteFolderId == ID_CREATE_FOLDER;
    }

    public static String urlCreateFolder(String folderName, boolean privacy) {
        return AppConfig.forumUrl + "/api/createFavoriteFolder?favoriteFolderName=" + folderName + "&privacy=" + privacy;
    }

    public static String urlSelectFolderList() {
        return AppConfig.forumUrl + "/api/selectFavoriteFolderList";
    }

    /**
     * 拼装收藏（取消收藏）接口url
     *
     * @param action    0 收藏该帖子，其他 取消收藏
     * @param postId    贴子id
     * @param mxfin     签名
     * @param uid       收藏者id
     * @param selectFav 选择的收藏夹，可为空；取消收藏时不使用
     */
    public static String buildAttentionUrl(int action, long postId, String mxfin, String uid, FolderModel selectFav) {
        // With a null selectFav, the favorite URL carries favoriteFolderId=0.
        long selectFolderId = selectFav != null ? selectFav.favoriteFolderId : 0;
        String url;
        // For example, action 1 with postId 9 gives
        // /api/attentionCancel?objectId=9&type=3&favoriteFolderId= before signing, while action 0
        // with folder 4 ends in favoriteFolderId=4.
        if (action == 0) {
            url = AppConfig.forumUrl + "/api/attentionOn?objectId=" + postId + "&type=3&favoriteFolderId=" + selectFolderId;
        } else {
            url = AppConfig.forumUrl + "/api/attentionCancel?objectId=" + postId + "&type=3&favoriteFolderId=";
        }
        StringBuilder builder = new StringBuilder(url);
        return UrlSigner.appendFromAndSessionParam(builder, mxfin, uid);
    }
}
