/*
 * Shows category rows that span the screen width and are as tall as the width divided by 1.8, each
 * with an image, title, description and a count line ending in a small arrow. The base adapter's
 * hooks share the holder field: createItemView inflates a row, initItemView or prepareRecycledView
 * point holder at that row's views, and bindItem then fills that holder, so these calls must come
 * in that order for the same row. Tapping a row opens the theme list for that category.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.cosplay.CosThemeListActivity;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.cos.CosCategoryEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CosCategoryAdapter extends BaseListAdapter<CosCategoryEntity> {
	
	private AbsListView.LayoutParams itemLayoutParams;
	/**
	 * Points at the views of the row being set up; it is only valid between initItemView or
	 * prepareRecycledView and the bindItem call that follows.
	 */
	private CosCategoryViewHolder holder;

	public CosCategoryAdapter(Context context, List<CosCategoryEntity> list) {
		super(context, list);
		int screenWidth = (int) ScreenUtils.getScreenWidth();
		// Height is width / 1.8, so a 1080 px screen gives 1080 × 600 rows; one params object is
		// reused for every row.
		itemLayoutParams = new AbsListView.LayoutParams(screenWidth, (int) (screenWidth / 1.8f));
	}

	@Override
	protected View createItemView(LayoutInflater inflater, int type) {
		return inflater.inflate(R.layout.adapter_cos_category_item, null);
	}
	
	@Override
	protected void initItemView(View view, int type) {
		holder = new CosCategoryViewHolder();
		holder.root = view;
		holder.thumb = (SimpleDraweeView) view.findViewById(R.id.iv_category_image);
		holder.title = (TextView) view.findViewById(R.id.tv_title);
		holder.desc = (TextView) view.findViewById(R.id.tv_desc);
		holder.num = (TextView) view.findViewById(R.id.tv_num);

		Drawable drawabe = getContext().getResources().getDrawable(R.drawable.ltj_quanzi_jiantou);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to 7 × 9
		// dp before it is attached.
		drawabe.setBounds(0, 0, ScreenUtils.dpToPx(7), ScreenUtils.dpToPx(9));

		holder.num.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
		holder.num.setCompoundDrawables(null, null, drawabe, null);

		view.setTag(holder);
	}

	@Override
	protected void prepareRecycledView(View view) {
		holder = (CosCategoryViewHolder) view.getTag();
	}
	
	@Override
	protected void bindItem(final CosCategoryEntity entity, int position, int type) {
		holder.root.setLayoutParams(itemLayoutParams);

		ImageLoader.loadImage(holder.thumb, entity.getImageUrl());
		holder.title.setText(entity.getTitle());
		holder.desc.setText(entity.getDescription());
		// The count is turned into a string before it is passed as the format argument of the
		// resource string.
		holder.num.setText(getContext().getString(R.string.cos_category_num, "" + entity.getNumber()));

		// A new listener is set on each bind so a recycled row opens the entity it now shows, not
		// the one it showed before.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategory(v, entity);
			}
		});
	}


	private void openCategory(View v, CosCategoryEntity category) {
		Intent intent = new Intent(getContext(), CosThemeListActivity.class);
		// The id travels as a string extra, so id 42 is sent as "42".
		intent.putExtra("KEY_CATEGORY_ID", "" + category.id);
		intent.putExtra("KEY_CATEGORY_TITLE", category.getTitle());
		getContext().startActivity(intent);
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the list changes.
		return position;
	}

	private static class CosCategoryViewHolder {
		View root;
		SimpleDraweeView thumb;
		TextView title;
		TextView desc;
		TextView num;
	}
}
