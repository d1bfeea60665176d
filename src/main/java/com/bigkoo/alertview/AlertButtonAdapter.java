/*
 * Feeds alert buttons to a list view, one row per title string. Each row is inflated from
 * item_alertbutton. A row gets the destructive color when its string also appears in the
 * destructive list. Rows reuse their views through a ViewHolder stored as the view tag.
 */
package com.bigkoo.alertview;

import cn.j.guang.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AlertButtonAdapter extends BaseAdapter {
	private List<String> titles;
	private List<String> destructiveTitles;

	public AlertButtonAdapter(List<String> titles, List<String> destructiveTitles) {
		this.titles = titles;
		this.destructiveTitles = destructiveTitles;
	}

	@Override
	public int getCount() {
		// titles must be non-null; the row count is its size.
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String title = this.titles.get(position);

		final ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; otherwise the holder saved in
		// the tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alertbutton, null);
			viewHolder = createViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Binding runs every time, because a recycled row may still show another title and color.
		viewHolder.bind(parent.getContext(), title, position);

		return convertView;
	}

	/**
	 * 生成一个viewHolder实例
	 */
	public ViewHolder createViewHolder(View convertView) {
		return new ViewHolder(convertView);

	}

	/**
	 * viewHolder
	 */
	class ViewHolder {
		private TextView titleView;

		public ViewHolder(View convertView) {
			titleView = (TextView) convertView.findViewById(R.id.tvAlert);
		}

		public void bind(Context context, String title, int position) {
			titleView.setText(title);
			// destructive
			if (destructiveTitles != null && destructiveTitles.contains(title)) {
				titleView.setTextColor(context.getResources().getColor(R.color.textColor_alert_button_destructive));
			} else {
				titleView.setTextColor(context.getResources().getColor(R.color.textColor_alert_button_others));
			}
		}
	}
}
