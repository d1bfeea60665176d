/*
 * A generic BaseAdapter over a caller-supplied List<T> that hands row creation and binding to
 * BaseItemView objects made by an ItemViewProvider. The add, clear and replace methods change that
 * shared list in place, and none of them notifies observers. getView creates an item view only
 * when no recycled view is passed in, and stores it as the row view's tag. On every call it then
 * reattaches the current bundle and listener and binds the item, so setListener and setBundle take
 * effect on rows bound after the call.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.jalrevik.guang.utils.StringFormatUtils;

public class ItemAdapter<T, V extends BaseItemView> extends BaseAdapter {

    private Context context;

    /**
     * Kept by reference, so changes made here and by the caller affect the same list; it may be
     * null, in which case getCount returns 0 and the add methods do nothing.
     */
    private List<T> items;

    private BaseItemView.Host listener;

    private Bundle bundle;

    public void setListener(BaseItemView.Host listener) {
        this.listener = listener;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asked for a new BaseItemView once for each row view created; recycled rows reuse the one
     * kept in their tag.
     */
    private ItemViewProvider viewFactory;

    private LayoutInflater inflater;

    public ItemAdapter(Context context, List<T> items,
                       ItemViewProvider viewFactory) {
        super();
        this.context = context;
        this.items = items;
        this.viewFactory = viewFactory;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 添加
     */
    public void add(T t) {
        // Adding to a null list is silently ignored rather than creating a list.
        if (!isDataNull()) {
            items.add(t);
        }
    }

    /**
     * 添加项
     */
    public void addAll(List<T> list) {
        if (!isDataNull()) {
            items.addAll(list);
        }
    }

    /**
     * 添加至首部
     */
    public void addFirst(T t) {
        if (!isDataNull()) {
            items.add(0, t);
        }
    }

    /**
     * 返回当前
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * 清除
     */
    public void clear() {
        // A null or already-empty list is left untouched.
        if (!StringFormatUtils.isListEmpty(items)) {
            items.clear();
        }
    }

    /**
     * 判断数据是否为空
     */
    public boolean isDataNull() {
        return items == null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * A null or empty argument leaves the current items unchanged, so emptying the adapter goes
     * through clear instead.
     */
    public void replaceAll(List<T> list) {
        if (!isDataNull() && !StringFormatUtils.isListEmpty(list)) {
            items.clear();
            items.addAll(list);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Unless a subclass overrides getItemViewType, BaseAdapter returns 0 here for every row.
        int itemViewType = getItemViewType(position);
        T item = getItem(position);

        // A null element returns convertView unbound, which is null for a fresh row.
        if (item == null)
            return v;

        // The item view is created, given the context and initialised before it goes into the tag,
        // so a recycled view always carries a fully set-up holder.
        if (v == null) {
            BaseItemView itemView = viewFactory.getItemView();
            v = itemView.createView(inflater, itemViewType);
            itemView.setContext(getContext());
            itemView.initViews(v, itemViewType);
            v.setTag(itemView);
        }

        BaseItemView itemView = (BaseItemView) v.getTag();
        itemView.attach(bundle, listener);
        // Receives the total row count, not this row's position.
        itemView.setPosition(getCount());
        // Both bind paths run on every call, the legacy one first and with this adapter passed in.
        itemView.bindDataLegacy(this, getContext(), item, position, itemViewType);
        itemView.bindData(getContext(), item, position, itemViewType);
        return v;
    }

}
