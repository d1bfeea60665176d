/*
 * Shows hot items as fixed-width cells with an icon and a name, each cell one fifth of the screen
 * width after side margins. getView inflates a cell once and keeps its views in a
 * HotItemViewHolder tag. On every bind it sets the name, loads the icon and installs a tap handler
 * that passes the item to the OnHotItemClickListener.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.stream.HotItemEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class HotItemAdapter extends BaseAdapter {
	private List<HotItemEntity> items;
	private Context context;
	private int itemWidth;
	private OnHotItemClickListener listener;

	public HotItemAdapter(@NonNull Context context, @NonNull List<HotItemEntity> items, OnHotItemClickListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	/**
	 * Keeps a reference to the given list instead of copying it, so from then on the adapter reads
	 * that list directly.
	 */
	public void setItems(@NonNull List<HotItemEntity> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getHotItem(position);
	}

	public HotItemEntity getHotItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HotItemViewHolder holder;
		if (convertView == null) {
			holder = new HotItemViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.hot_item, null);
			holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.item_mame);
			holder.layout = convertView.findViewById(R.id.item_layout);

			// The width is written into the item layout's own params, and that same params object
			// is then set on the root cell view.
			ViewGroup.LayoutParams params = holder.layout.getLayoutParams();
			params.width = getItemWidth();
			convertView.setLayoutParams(params);

			convertView.setTag(holder);
		} else {
			holder = (HotItemViewHolder) convertView.getTag();
		}

		final HotItemEntity item = items.get(position);
		holder.title.setText(item.name);
		ImageLoader.loadImage(holder.icon, item.pic);
		// The handler captures this position's item, so a new one is installed on every bind to
		// match the item now shown in the reused cell.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(item);
				}
			};
		});

		return convertView;
	}

	/**
	 * The width is computed once and cached; a result of 0 or less is recomputed on each call.
	 * Five cells share the screen width minus ActivityUtils.dpToPx(context, 20). For example, if
	 * that comes to 60 px on a 1080 px screen, each cell is (1080 − 60) / 5 = 204 px, and integer
	 * division drops any remainder.
	 */
	public int getItemWidth() {
		if (itemWidth > 0) {
			return itemWidth;
		}
		// 5个按钮，两边边距各10
		itemWidth = (context.getResources().getDisplayMetrics().widthPixels - ActivityUtils.dpToPx(context, 20)) / 5;
		return itemWidth;
	}

	public interface OnHotItemClickListener {
		public void onItemClick(HotItemEntity item);
	}

	private static class HotItemViewHolder {
		public TextView title;
		public SimpleDraweeView icon;
		public View layout;
	}
}
