/*
 * Holds the item list for subclasses and calls their row hooks from getView. Because bindItem gets
 * no view, a subclass must carry the row's views over from initItemView or prepareRecycledView,
 * which getView always calls just before bindItem for the same row.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of T. A row view is made once per view type (createItemView, then
 * initItemView to set up its holder), taken back from a recycled view with prepareRecycledView,
 * and filled by bindItem with the row's item, position and view type.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Never null: a null list given at construction or in setItems is replaced by an empty one.
     */
    private List<T> data;
    private OnItemClickListener<T> onItemClickListener;

    /**
     * Told the item of a row the user tapped.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    public BaseListAdapter(Context context, List<T> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept as the backing list, so addItems and clearData change it, and
        // it must be modifiable.
        this.data = data != null ? data : new ArrayList<T>();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live list; changes made through it only show after notifyDataSetChanged.
     */
    public List<T> getItems() {
        return data;
    }

    public void setItems(List<T> items) {
        data = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        if (items != null) {
            data.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (convertView == null) {
            convertView = createItemView(inflater, viewType);
            initItemView(convertView, viewType);
        } else {
            prepareRecycledView(convertView);
        }
        final T item = getItem(position);
        bindItem(item, position, viewType);
        // The new listener captures the item of this bind, so a recycled view reports the row it
        // now shows.
        if (onItemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(item);
                }
            });
        }
        return convertView;
    }

    protected abstract View createItemView(LayoutInflater inflater, int viewType);

    protected abstract void initItemView(View view, int viewType);

    protected abstract void prepareRecycledView(View view);

    protected abstract void bindItem(T item, int position, int viewType);
}
