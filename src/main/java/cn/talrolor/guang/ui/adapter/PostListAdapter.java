/*
 * Feeds post entities to a list built from PostListItemView rows. Beside the displayed items held
 * by ItemAdapter, it keeps two backing lists: cacheList for the all-posts tab type and dataList
 * for any other type. mergeList appends a page to the backing list of a type, and reloadByType or
 * replaceList then rebuilds the displayed items from that whole list. moveToTop and clearItems act
 * on the displayed items only, while the find methods and isTopStick read the backing lists.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;

import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.PostListItemView;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.model.PullListViewState;
import cn.j.hers.business.model.group.CommListEntity;
import cn.jalrevik.guang.utils.StringFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 帖子列表
 */
public class PostListAdapter extends ItemAdapter<CommListEntity, PostListItemView> {

    private ArrayList<CommListEntity> cacheList = new ArrayList<>();

    private ArrayList<CommListEntity> dataList = new ArrayList<>();

    public boolean ownList;

    private PostListItemView.ActionListener itemListener;

    public PostListAdapter(Context context, List<CommListEntity> data, boolean ownList) {
        super(context, data, new ItemViewProvider() {
            @Override
            public BaseItemView getItemView() {
                return new PostListItemView();
            }
        });
        this.ownList = ownList;
    }

    /**
     * Outside MyInfoCenterActivity this always returns true. Inside it, the result is true only
     * while the activity's post type is TAB_ALL_POST.
     */
    public boolean isMyCenterVisible() {
        Context context = getContext();
        if (context instanceof MyInfoCenterActivity) {
            MyInfoCenterActivity activity = (MyInfoCenterActivity) context;
            return activity.getPostType() == PullListViewState.TAB_ALL_POST;
        }

        return true;
    }

    /**
     * 在dataList中查找
     */
    public CommListEntity findInDataList(long id) {

        ArrayList<CommListEntity> data = getDataList();

        // Linear search that returns the first entity with a matching id, or null. The displayed
        // items are not searched.
        for (int i = 0; i < data.size(); i++) {

            CommListEntity an = data.get(i);

            if (an.id == id) return an;
        }

        return null;
    }

    /**
     * 在cacheList中查找
     */
    public CommListEntity findInCacheList(long id) {

        ArrayList<CommListEntity> data = getCacheList();

        for (int i = 0; i < data.size(); i++) {

            CommListEntity an = data.get(i);

            if (an.id == id) return an;
        }

        return null;
    }

    /**
     * 顶部是否为置顶
     */
    public boolean isTopStick() {

        ArrayList<CommListEntity> data = getDataList();

        if (StringFormatUtils.isListEmpty(data)) {
            return false;
        }

        // Reads dataList rather than the displayed items, and answers false when that list is
        // empty.
        return data.get(0).isStick;
    }

    /**
     * 移动至最前面
     */
    public boolean moveToTop(long id) {

        // Works on the displayed items and returns false when they are empty or start with a stuck
        // post, so a pinned post keeps the top. Example: items A, B, C with C's id become C, A, B
        // and return true. An id that is not found leaves the order unchanged and returns false.
        // No change notification is sent here.
        List<CommListEntity> data = getItems();

        if (StringFormatUtils.isListEmpty(data)) {

            return false;

        } else if (data.get(0).isStick) {

            return false;
        }

        CommListEntity removed = null;

        outer:
        for (int i = 0; i < data.size(); i++) {
            CommListEntity cl = data.get(i);
            if (id == cl.id) {
                removed = data.remove(i);
                break outer;
            }
        }

        if (removed != null) {
            data.add(0, removed);
            return true;
        }

        return false;
    }

    /**
     * cacheList, 为空时新建
     */
    public ArrayList<CommListEntity> getCacheList() {
        if (cacheList == null) {
            cacheList = new ArrayList<>();
        }
        return cacheList;
    }

    /**
     * dataList, 为空时新建
     */
    public ArrayList<CommListEntity> getDataList() {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        return dataList;
    }

    /**
     * 清理dataList
     */
    public void clearDataList() {

        if (dataList != null) {
            dataList.clear();
        }
    }

    /**
     * 清理cacheList
     */
    public void clearCacheList() {

        if (cacheList != null) {
            cacheList.clear();
        }
    }

    public void clearItems() {
        List<CommListEntity> data = getItems();
        if (data != null) {
            data.clear();
        }
    }

    //根据type 得到list, type为1时是cacheList, 其余为dataList
    public ArrayList<CommListEntity> getListByType(int type) {

        if (type != PullListViewState.TAB_ALL_POST) {
            return getDataList();
        }

        return getCacheList();
    }

    public void setOwnList(boolean ownList) {
        this.ownList = ownList;
    }

    public PostListItemView.ActionListener getItemListener() {
        return itemListener;
    }

    public void setItemListener(PostListItemView.ActionListener itemListener) {
        this.itemListener = itemListener;
    }

    public void reloadByType(int type) {
        // Rebuilds the displayed items from the backing list chosen by getListByType.
        getItems().clear();
        getItems().addAll(getListByType(type));
    }

    public ArrayList<CommListEntity> mergeList(List<CommListEntity> list, int type) {

        ArrayList<CommListEntity> entities = getListByType(type);

        // isDataNull comes from ItemAdapter. When it is true, the backing list is returned
        // unchanged and the new page is not added.
        if (isDataNull()) {
            return entities;
        }

        // Appends in place and returns the backing list itself, so later merges keep growing the
        // same object.
        entities.addAll(list);

        return entities;
    }

    public void replaceList(List<CommListEntity> list, int type) {

        if (isDataNull()) {
            return;
        }

        ArrayList<CommListEntity> movement = mergeList(list, type);

        getItems().clear();

        // The displayed items are rebuilt from the whole backing list, so earlier pages stay
        // visible after an empty page.
        if (!StringFormatUtils.isListEmpty(movement)) {
            getItems().addAll(movement);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
