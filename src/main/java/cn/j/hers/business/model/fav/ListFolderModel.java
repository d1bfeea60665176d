/*
 * Holds the recent and full favorite-folder lists from the picker response and flattens them into
 * one list for display.
 */
package cn.j.hers.business.model.fav;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.model.BaseEntity;

import java.util.ArrayList;
import java.util.List;

public class ListFolderModel extends  BaseEntity {
    private static final long serialVersionUID = 8567421657798269047L;

    public ArrayList<FolderModel> recentFavoriteFolderList;//最近使用的收藏夹列表

    public ArrayList<FolderModel> allFavoriteFolderList;//全部收藏夹列表

    /**
     * The order is recent folders, then all folders, then one create-folder row. The first item of
     * each non-empty group gets the group label, which is set on that shared FolderModel in place.
     * With 2 recent and 3 total folders the result has 6 rows.
     */
    public List<FolderModel> convertToOneList() {
        List<FolderModel> all = new ArrayList<>();

        //最近使用
        if (!ListUtils.isEmpty(recentFavoriteFolderList)) {
            recentFavoriteFolderList.get(0).groupName = "最近使用";
            all.addAll(recentFavoriteFolderList);
        }

        //全部
        if (!ListUtils.isEmpty(allFavoriteFolderList)) {
            allFavoriteFolderList.get(0).groupName = "全部";
            all.addAll(allFavoriteFolderList);
        }
        //创建收藏夹
        FolderModel hold = new FolderModel();
        hold.favoriteFolderId = -10086;//标识为ID_CREATE_FOLDER;
        hold.favoriteFolderName = "创建收藏夹";
        all.add(hold);

        return all;
    }

    /**
     * Marks the first folder selected on every call without clearing isSelected on the others, and
     * returns the field itself, which may be null.
     */
    public List<FolderModel> getAllFolderlist() {
        if (allFavoriteFolderList != null && allFavoriteFolderList.size() > 0) {
            allFavoriteFolderList.get(0).isSelected = true;
        }
        return allFavoriteFolderList;
    }
}
