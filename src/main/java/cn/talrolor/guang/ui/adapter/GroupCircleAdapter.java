/*
 * Binds GroupEntity rows into group_category_item views for a ListView, always showing title,
 * description and picture while hiding the reply counter and owner button. Each row's click
 * listener reports a group_click event with the group id and then opens PlazasGroupsActivity for
 * that group. The activity receives the group's title, its id, a fixed plaza source tag and
 * URL-encoded session data.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.ui.activity.group.PlazasGroupsActivity;
import cn.zendador.ui.helper.ViewFinder;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.util.EventReporter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupCircleAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor's list; getCount and getView read it directly, so it must be
	 * non-null.
	 */
	private List<GroupEntity>							groups	= new ArrayList<GroupEntity>();
	private Context									context;

	public GroupCircleAdapter(Context context, List<GroupEntity> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as row ids.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// Inflates only when no recycled row is supplied; otherwise the recycled row's views are
		// rebound.
		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(R.layout.group_category_item, null);
		}
		TextView titleView = (TextView) ViewFinder.find(contentView, R.id.circle_title);
		TextView subTitleView = (TextView) ViewFinder.find(contentView, R.id.circle_sub_title);
		SimpleDraweeView imageView = (SimpleDraweeView) ViewFinder.find(contentView, R.id.circle_image);
		TextView repliesView = (TextView) ViewFinder.find(contentView, R.id.circle_nreplies);
		RelativeLayout recommendLayout = (RelativeLayout) ViewFinder.find(contentView, R.id.layout_recommend_bottom);
		ImageView ownerButton = (ImageView) ViewFinder.find(contentView, R.id.owner_btn_left);
		GroupEntity entity = this.groups.get(position);
		// The reply counter and owner button are hidden on every bind, so rows from this adapter
		// never show them.
		repliesView.setVisibility(View.GONE);
		titleView.setText(entity.title);
		subTitleView.setText(entity.description);
		ImageLoader.loadImage(imageView, entity.picUrl);
		bindItemClick(recommendLayout, ownerButton, entity);
		return contentView;
	}

	private void bindItemClick(View layout, ImageView btn, final GroupEntity entity) {
		btn.setVisibility(View.GONE);
		// A new listener on each bind ties the click to the entity now shown in this possibly
		// recycled row.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<>();
				params.put("type", "" + entity.id);
				EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "group_click", params);
				openGroup(entity);
			}
		});
	}

	private void openGroup(GroupEntity entity) {
		try {
			Intent intent = new Intent(context, PlazasGroupsActivity.class);
			intent.putExtra(PlazasGroupsActivity.GROUP_TITLE_KEY, entity.title);
			// The numeric id is passed as a string extra, e.g. id 42 becomes "42".
			intent.putExtra(PlazasGroupsActivity.GROUP_ID_KEY, entity.id + "");
			intent.putExtra("request_from", "plaza");
			// sessionData must be non-null; otherwise URLEncoder.encode throws a
			// NullPointerException that escapes this catch.
			intent.putExtra("sessionData", URLEncoder.encode(entity.sessionData, "UTF-8"));
			context.startActivity(intent);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
	}
}
