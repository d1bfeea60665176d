/*
 * Presents a HotCatEntity's two lists as one continuous list of rows, with every attentionList
 * entry first and then every otherList entry. getCount adds up the sizes of the non-empty lists.
 * getHotCatItem and getItemViewType turn a flat position into a list and an offset by the same
 * split, so a row's type and entity always agree. getView then builds one of two row layouts for
 * that type. The position mappers read hotCatEntity without checking it, so they rely on setData
 * having supplied an entity, which holds whenever getCount is above zero.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.view.stream.HotCatItem2View;
import cn.j.guang.ui.view.stream.HotCatItemView;
import cn.j.hers.business.model.stream.HotCatEntity;
import cn.j.hers.business.model.stream.HotCatItemEntity;

public class HotCatAdapter extends BaseAdapter {

    private HotCatEntity hotCatEntity;
    private Context context;

    /**
     * View type indices must lie in 0 to getViewTypeCount() - 1, so these two values fit the 2
     * returned there.
     */
    private final int TYPE_ATTENTION = 0;
    private final int TYPE_OTHER = 1;

    public HotCatAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Only swaps the entity reference and does not notify observers, so callers refresh the list
     * themselves.
     */
    public void setData(HotCatEntity cats) {

        this.hotCatEntity = cats;
    }

    @Override
    public int getCount() {
        // Null or empty lists add nothing; for example, 3 attention entries and 5 other entries
        // give 8 rows, and a null entity gives 0.
        int count = 0;
        if (hotCatEntity != null) {
            if (!ListUtils.isEmpty(hotCatEntity.attentionList))
                count += hotCatEntity.attentionList.size();
            if (!ListUtils.isEmpty(hotCatEntity.otherList)) {
                count += hotCatEntity.otherList.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getHotCatItem(position);
    }


    /**
     * For example, with 3 attention entries, position 4 is past that list and becomes otherList
     * index 4 - 3 = 1; with an empty attentionList the position indexes otherList directly.
     */
    public HotCatItemEntity getHotCatItem(int position) {
        HotCatItemEntity e;
        if (!ListUtils.isEmpty(hotCatEntity.attentionList)) {
            if (position < hotCatEntity.attentionList.size()) {
                e = hotCatEntity.attentionList.get(position);
                return e;
            } else {
                e = hotCatEntity.otherList
                        .get(position - hotCatEntity.attentionList.size());
                return e;
            }
        } else {
            e = hotCatEntity.otherList.get(position);
            return e;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same boundary as getHotCatItem, so positions below attentionList.size() get
        // TYPE_ATTENTION and all others get TYPE_OTHER.
        if (!ListUtils.isEmpty(hotCatEntity.attentionList)) {
            if (position < hotCatEntity.attentionList.size()) {
                return TYPE_ATTENTION;
            } else {
                return TYPE_OTHER;
            }
        }
        return TYPE_OTHER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        int id = getItemViewType(position);
        HotCatItemEntity entity = getHotCatItem(position);
        // A ListView only hands back a recycled view of the same type, so the casts below depend
        // on hot_cat_item's root being a HotCatItemView and hot_cat_item2's root being a
        // HotCatItem2View.
        if (convertView == null) {
            if (id == TYPE_ATTENTION) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.hot_cat_item, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.hot_cat_item2, null);
            }

        }
        // The bottom line shows only on the last attention row, which is position 2 when there are
        // 3 attention entries.
        if (id == TYPE_ATTENTION) {
            ((HotCatItemView) convertView).setData(entity);
            ((HotCatItemView) convertView).setBottomLineVisible(position == hotCatEntity.attentionList.size() - 1);
        } else {
            ((HotCatItem2View) convertView).setData(entity);
        }
        return convertView;
    }

}
