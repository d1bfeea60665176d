/*
 * Binds a list of StreamFavoriteItem entries into one card each, showing either a user avatar with
 * a level badge or a group image, plus a follow button, a title and a recommend badge. A single
 * recommendShown flag carries state from one bind call to the next, so what is shown depends on
 * bind order. Binding position 0 resets the flag, and the first recommended item bound after that
 * uses it up. A click on the follow button or on the whole card reports a stream_follow_list event
 * and then passes the item to the OnFavoriteClickListener given at construction.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.hers.business.model.stream.StreamFavoriteItem;

import cn.j.hers.business.util.EventReporter;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.guang.library.util.ScreenUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<StreamFavoriteItem> items;
	private OnFavoriteClickListener callback;
	/**
	 * 是否还可以显示推荐标签
	 */
	boolean recommendShown = true;

	/**
	 * Callbacks for the two clickable areas of a card; each receives the bound item itself, not
	 * its position.
	 */
	public interface OnFavoriteClickListener {
		public void onFollowClick(StreamFavoriteItem item);

		public void onItemClick(StreamFavoriteItem item);
	}

	/**
	 * The list is stored by reference, so getItemCount and the neighbour lookup in
	 * onBindViewHolder always see the caller's current contents; callback may be null, in which
	 * case clicks do nothing at all.
	 */
	public FavoriteAdapter(Context context, List<StreamFavoriteItem> items, OnFavoriteClickListener callback) {
		this.context = context;
		this.items = items;
		this.callback = callback;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every position uses the same layout, so viewType is ignored and every holder is a
		// HeadViewHolder.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_headview_recommend, parent, false);
		return new HeadViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final StreamFavoriteItem item = items.get(position);
		HeadViewHolder holder = (HeadViewHolder) viewHolder;

		// 每次刷新都会调到第1位，所以每次都显示1次推荐
		if (position == 0) {
			// Position 0 is bound again on each refresh, which re-arms the badge so that one
			// recommended item can show it again.
			recommendShown = true;
		}

		// Only one recommended item per pass gets the badge: e.g. if items 1 and 3 are both
		// recommended and bound in order after 0, item 1 shows the icon and item 3 hides it.
		if (item.recommended && recommendShown) {
			holder.recommendIcon.setVisibility(View.VISIBLE);
			recommendShown = false;
		} else {
			holder.recommendIcon.setVisibility(View.GONE);
		}

		// Followed items hide the follow button but keep its space (INVISIBLE), and use a
		// different background from unfollowed ones.
		if (item.attentioned) {
			holder.followIcon.setVisibility(View.INVISIBLE);
			holder.allLayout.setBackgroundResource(R.color.white_normal);
		} else {
			holder.followIcon.setVisibility(View.VISIBLE);
			// 未关注
			holder.allLayout.setBackgroundResource(R.color.vote_progress_18);
		}
		// subTypeId 2 shows the user avatar block and 1 shows the group image; for any other value
		// neither branch runs and those views keep the state of the recycled holder.
		if (item.subTypeId == 2) {
			holder.userLayout.setVisibility(View.VISIBLE);
			holder.groupImage.setVisibility(View.GONE);
			ViewGroup.LayoutParams layoutParams = holder.levelImage.getLayoutParams();
			// When the level badge has no layout params yet, a 15dp square
			// RelativeLayout.LayoutParams is made for it.
			if (layoutParams == null) {
				int lightWidh = ScreenUtils.dpToPx(15.0F);// 高=宽
				layoutParams = new RelativeLayout.LayoutParams(lightWidh, lightWidh);
			}
			// The cast expects the existing params to come from a RelativeLayout parent;
			// loadImageScaleWidth receives them to size the badge.
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) layoutParams;
			ImageLoader.loadImage(holder.userImage, item.img.url);
			ImageLoader.loadImageScaleWidth(item.identityUrl, holder.levelImage, layoutParams2);
		} else if (item.subTypeId == 1) {// 部落群
			holder.userLayout.setVisibility(View.GONE);
			holder.groupImage.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(holder.groupImage, item.img.url);
		}
		// The left divider is hidden on the first card and wherever the follow state changes from
		// the previous card, so it only shows between two cards that are both followed or both
		// unfollowed.
		if (position == 0) {
			holder.leftLine.setVisibility(View.GONE);
		} else if (item.attentioned != items.get(position - 1).attentioned) {// 前一个关注状态是否与自己的关注状态一样
			holder.leftLine.setVisibility(View.GONE);
		} else {
			holder.leftLine.setVisibility(View.VISIBLE);
		}

		// String concatenation turns a null title into the text null instead of throwing.
		holder.titleText.setText("" + item.title);
		// Listeners are set again on every bind so that they capture the item now at this
		// position, not one from an earlier bind of the recycled holder.
		holder.followIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != callback) {
					HashMap<String, String> pars = new HashMap<String, String>();
					pars.put("type", "follow");
					EventReporter.reportEventWithParams(context, "stream_follow_list", pars);

					callback.onFollowClick(item);
				}
			}
		});

		holder.allLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != callback) {
					HashMap<String, String> pars = new HashMap<String, String>();
					pars.put("type", "click");
					EventReporter.reportEventWithParams(context, "stream_follow_list", pars);

					callback.onItemClick(item);
				}
			}
		});

	}

	@Override
	public int getItemCount() {
		// The count is read live from the shared list.
		return items.size();
	}

	/**
	 * Caches the card's child views, looked up once when the holder is created.
	 */
	private static class HeadViewHolder extends RecyclerView.ViewHolder {
		public SimpleDraweeView userImage, groupImage;
		public SimpleDraweeView levelImage;
		public ImageView followIcon;
		public ImageView recommendIcon;
		public TextView titleText;
		public RelativeLayout userLayout;
		public RelativeLayout allLayout;
		public LinearLayout leftLine;

		public HeadViewHolder(View itemView) {
			super(itemView);
			groupImage = (SimpleDraweeView) itemView.findViewById(R.id.imageview_headview_recommend_group);
			levelImage = (SimpleDraweeView) itemView.findViewById(R.id.imageview_userlevel);
			userImage = (SimpleDraweeView) itemView.findViewById(R.id.imageview_headview_recommend_userimg);
			followIcon = (ImageView) itemView.findViewById(R.id.imageview_headview_recommend_jiaguanzhu);
			recommendIcon = (ImageView) itemView.findViewById(R.id.imageview_headview_recommend_tuijian);
			titleText = (TextView) itemView.findViewById(R.id.textview_headview_recommend);
			allLayout = (RelativeLayout) itemView.findViewById(R.id.layout_all);
			userLayout = (RelativeLayout) itemView.findViewById(R.id.layout_user);
			leftLine = (LinearLayout) itemView.findViewById(R.id.line_left);
		}
	}

}
