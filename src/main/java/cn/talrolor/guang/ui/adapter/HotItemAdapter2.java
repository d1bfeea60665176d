/*
 * Backs a RecyclerView with a list of hot items: each row is inflated from the hot_item layout,
 * shows the item's name and picture, and reports taps anywhere on the row to an optional listener
 * along with the tapped entity. The list is kept as the reference passed in, so changes made
 * elsewhere show up only after the caller notifies the adapter.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.stream.HotItemEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class HotItemAdapter2 extends RecyclerView.Adapter {
    private Context context;
    private List<HotItemEntity> items;
    private OnHotItemClickListener clickListener;

    public HotItemAdapter2(@NonNull Context context, @NonNull List<HotItemEntity> items, OnHotItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.hot_item, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The entity is captured as final so the click listener created below reports this row's
        // item. Each bind replaces the row's listener, so a reused row never reports its previous
        // item.
        final HotItemEntity entity = items.get(position);
        HotItemHolder hotItemHolder = (HotItemHolder) holder;
        hotItemHolder.nameText.setText(entity.name);
        ImageLoader.loadImage(hotItemHolder.icon, entity.pic);
        hotItemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case a tap does nothing.
                if (clickListener != null) {
                    clickListener.onItemClick(entity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the icon and name views once per inflated row, so binding does not search the view
     * tree again.
     */
    private static class HotItemHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public SimpleDraweeView icon;
        public TextView nameText;

        public HotItemHolder(View view) {
            super(view);
            rootView = view;
            icon = (SimpleDraweeView) view.findViewById(R.id.item_icon);
            nameText = (TextView) view.findViewById(R.id.item_mame);
        }
    }

    public interface OnHotItemClickListener {
        void onItemClick(HotItemEntity entity);
    }
}
