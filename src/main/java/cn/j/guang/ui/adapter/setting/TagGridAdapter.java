/*
 * Grid adapter that shows each UserTag as a text chip whose background and text color follow the
 * tag's selection state. getView binds a position and records its TextView in viewCache.
 * updateTagStyles later restyles only those recorded views in place, without a full rebind. The
 * cache reflects only the most recent getView calls, so positions that were never bound are
 * skipped.
 */
package cn.j.guang.ui.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.mine.setting.NewTagOptionsActivity;
import cn.j.hers.business.model.my.setting.UserTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagGridAdapter extends BaseAdapter {

	private Context context;
	private List<UserTag> tags;
	/**
	 * Keyed by list position. Because convertView is reused, a TextView is moved to the position it
	 * was last bound at.
	 */
	private Map<Integer, TextView> viewCache = new HashMap<Integer, TextView>();

	public TagGridAdapter(Context context, List<UserTag> tags) {
		this.context = context;
		this.tags = tags;
	}

	/**
	 * The list is indexed by position, so it must line up with the adapter's tags. A null list
	 * does nothing, and cached positions beyond its size are left untouched.
	 */
	public void updateTagStyles(List<UserTag> tags) {
		if (tags == null)
			return;

		int size = tags.size();
		for (int i = 0; i < size; i++) {
			if (!viewCache.containsKey(i))
				continue;

			TextView tagText = viewCache.get(i);
			UserTag tag = tags.get(i);
			tagText.setBackgroundResource(tag.getBackgroudDrawableId());
			if (tag.isSelected()) {
				// Logs the milliseconds since NewTagOptionsActivity.launchTime each time a
				// selected tag is styled.
				Logger.log("tagSelect", "getView = "
						+ (System.currentTimeMillis() - NewTagOptionsActivity.launchTime));
				tagText.setTextColor(context.getResources().getColor(
						R.color.white_normal));
			} else
				tagText.setTextColor(context.getResources().getColor(
						R.color.user_name));
		}
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return getUserTag(position);
	}

	public UserTag getUserTag(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.new_tag_options_item_text, null);
			TagViewHolder holder = new TagViewHolder();
			holder.tagText = (TextView) convertView.findViewById(R.id.tag_tv);
			convertView.setTag(holder);
		}

		TagViewHolder holder = (TagViewHolder) convertView.getTag();
		UserTag tag = getUserTag(position);

		holder.tagText.setText(tag.name);
		holder.tagText.setBackgroundResource(tag.getBackgroudDrawableId());

		if (tag.isSelected()) {
			Logger.log("tagSelect", "getView = "
					+ (System.currentTimeMillis() - NewTagOptionsActivity.launchTime));
			holder.tagText.setTextColor(context.getResources().getColor(
					R.color.white_normal));
		} else
			holder.tagText.setTextColor(context.getResources().getColor(
					R.color.user_name));

		// A reused TextView is first removed from every key it was cached under. That way each
		// view maps to one position only, and updateTagStyles never restyles a view that now shows
		// another tag.
		viewCache.values().removeAll(Collections.singleton(holder.tagText));
		viewCache.put(position, holder.tagText);

		return convertView;
	}

	static class TagViewHolder {
		TextView tagText;
	}
}
