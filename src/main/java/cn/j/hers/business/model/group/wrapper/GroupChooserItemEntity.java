/*
 * Groups GroupEntity items under one category name for a chooser list, exposing the name and its
 * items as one flat run of positions starting at 0.
 */
package cn.j.hers.business.model.group.wrapper;

import cn.j.hers.business.model.group.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class GroupChooserItemEntity {
    private String mCategoryName;
    private List<GroupEntity> mCategoryItem = new ArrayList<>();

    public GroupChooserItemEntity(String categoryName) {
        mCategoryName = categoryName;
    }

    public void addItem(GroupEntity item) {
        mCategoryItem.add(item);
    }

    /**
     * index is a position in the item list, not the flat position used by getItem; outside 0..size
     * the add throws IndexOutOfBoundsException.
     */
    public void addItem(GroupEntity item, int index) {
        mCategoryItem.add(index, item);
    }

    // 第0项是分类名，其后是分类下的圈子
    public Object getItem(int position) {
        // With two items, positions 0, 1 and 2 give the name, the first item and the second item.
        if (position == 0)
            return mCategoryName;
        else
            return mCategoryItem.get(position - 1);
    }

    public List<GroupEntity> getItems() {
        return mCategoryItem;
    }

    public int getItemCount() {
        // The extra one is the name row, so an empty category still reports a count of 1.
        return mCategoryItem.size() + 1;
    }
}
