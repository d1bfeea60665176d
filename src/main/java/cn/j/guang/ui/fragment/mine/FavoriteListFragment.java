/*
 * Shows a pull-to-refresh list of favorite folder entries and connects it to a lazily created
 * FavoriteListPresenter, which calls back through showItemList and showFavoriteItems. Subclasses
 * choose what is fetched. onRequestFailed is the first-page hook, where the base only resets the
 * footer, and loadMore is the next-page hook. isRequestPending blocks scroll paging. The first
 * load runs from initContentViews, and pull-to-refresh, the retry view and the footer reach the
 * same hooks. clickedPosition links a row click to the result later delivered to onActivityResult.
 */
package cn.j.guang.ui.fragment.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.FavoriteFolderItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.j.guang.ui.view.CommonFooterView;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.fav.FavoriteItemEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.fav.PostFavEntity;
import cn.j.hers.business.presenter.favorite.FavoriteListPresenter;
import cn.j.hers.business.presenter.favorite.view.FavoriteItemsView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends BaseListFragment implements FavoriteItemsView {
	private ProgressBar loadingBar;
	private FavoriteListPresenter presenter;
	private CommonFooterView footerView;
	/**
	 * Adapter index plus one of the last clicked row; onActivityResult subtracts one again to find
	 * the entry to update or remove.
	 */
	private int clickedPosition;

	/**
	 * Empty here; subclasses return the source type passed to the presenter and to the posts
	 * screen.
	 */
	protected String getSourceType() {
		return "";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.common_refresh_listview;
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new ItemAdapter<>(getActivity(), new ArrayList<>(), new ItemViewProvider() {

			@Override
			public BaseItemView getItemView() {
				return new FavoriteFolderItemView();
			}
		});
	}

	/**
	 * Casts the adapter made by createAdapter, so any override of createAdapter must still return
	 * an ItemAdapter.
	 */
	public ItemAdapter getItemAdapter() {
		return (ItemAdapter) super.getAdapter();
	}

	@Override
	public BaseAdapter getAdapter() {
		return getItemAdapter();
	}

	private CommonFooterView.FooterEventListener footerListener = new CommonFooterView.FooterEventListener() {

		@Override
		public void onLoadMore() {
			loadMore();
		}
	};

	@Override
	protected void onListReady(ListView listView) {
		super.onListReady(listView);
		footerView = new CommonFooterView(getActivity());
		footerView.setOnFooterEventListener(footerListener);
		getListView().addFooterView(footerView);
	}

	/**
	 * Returning true stops onListScroll from calling loadMore; the base never blocks.
	 */
	protected boolean isRequestPending() {

		return false;
	}

	/**
	 * Created on first use and bound to this view; onDestroyView destroys and clears it, so a
	 * later call builds a new one.
	 */
	public FavoriteListPresenter getPresenter() {

		if (presenter == null) {
			presenter = new FavoriteListPresenter();
			presenter.setView(this);
		}
		return presenter;
	}

	@Override
	protected PullToRefreshListView createListView(View contentView) {
		return (PullToRefreshListView) contentView.findViewById(R.id.circle_list_view_my);
	}

	@Override
	protected void initView(View contentView) {
		super.initView(contentView);
		loadingBar = (ProgressBar) contentView.findViewById(R.id.activity_home_timeline_loading);
	}

	@Override
	protected void initContentViews(View contentView) {
		super.initContentViews(contentView);
		setLoadingVisibility(View.VISIBLE);
		// Starts the first load with the title as source type, through the same hook that reload
		// calls with getSourceType.
		onRequestFailed(getTitle());
	}

	@Override
	protected void onRefresh() {
		reload();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (presenter != null) {
			presenter.destroy();
			presenter = null;
		}
	}

	@Override
	public void onLoadFailed() {
	}

	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are one ahead of adapter indices, so position 0 and positions past the
		// last item are ignored; position 3 opens adapter item 2.
		if ((position - 1) >= getAdapterCount() || getContext() == null || position < 1) {
			return;
		}
		clickedPosition = position;
		FavoriteItemEntity favEntity = (FavoriteItemEntity) getItem(position - 1);
		MineNavigator.getInstance().openFavoritePosts(getActivity(), favEntity.getFavoriteFolderId(), getSourceType());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 3010 with RESULT_OK are handled; the entry is found again
		// from clickedPosition, so that field must still point at the clicked row.
		if (requestCode == 3010 && resultCode == Activity.RESULT_OK) {

			FolderModel folderModel = (FolderModel) data.getSerializableExtra("bean");
			FavoriteItemEntity entity = (FavoriteItemEntity) getItem(clickedPosition - 1);
			// If the row at that position now holds another folder, the result is dropped.
			if (entity.getFavoriteFolderId() != folderModel.favoriteFolderId) {
				return;
			}
			// An empty folder name means the folder was deleted
			if (TextUtils.isEmpty(folderModel.favoriteFolderName)) {
				getItemAdapter().getItems().remove((clickedPosition - 1));
			} else {
				entity.setFavoriteFolderId(folderModel.favoriteFolderId);
				entity.setFavoriteFolderName(folderModel.favoriteFolderName);
				entity.setPrivacy(folderModel.privacy);
			}
			getItemAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loading fires when the last visible position is exactly four short of the total or
		// equals it: first 10, visible 6 and total 20 gives 16 + 4 = 20.
		int lastItem = firstVisibleItem + visibleItemCount;
		if (totalItemCount <= 0) {
			return;
		}
		if (visibleItemCount <= 0) {
			return;
		}
		boolean loadMoreTriggered = lastItem + 4 == totalItemCount
				|| (lastItem == totalItemCount);

		// Also skipped while isRequestPending is true or the list is empty, so paging never starts
		// before the first page arrives.
		if (!loadMoreTriggered
				|| isRequestPending()
				|| StringFormatUtils.isListEmpty(getItemAdapter().getItems())) {
			return;
		}

		loadMore();

	}

	private void showNoDataView(Context context) {
		View noDatas = LayoutInflater.from(context).inflate(R.layout.layout_nodata_load, null);
		noDatas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reload();
			}
		});
		getListView().setEmptyView(noDatas);
	}

	private void showEmptyView(Context context, String title, int resId) {
		View emptyView = LayoutInflater.from(context).inflate(R.layout.common_empty, null);
		ImageView emptyImgView = (ImageView) emptyView.findViewById(R.id.common_empty_img);
		emptyImgView.setImageResource(resId > 0 ? resId : R.drawable.ltj_xiaolian);
		TextView emptyMessage = (TextView) emptyView.findViewById(R.id.common_empty_text);
		emptyMessage.setText(TextUtils.isEmpty(title) ? getEmptyText() : title);
		getListView().setEmptyView(emptyView);
	}

	protected String getEmptyText() {
		return getString(R.string.fav_item_empty);
	}

	private void setLoadingVisibility(int visibility) {
		if (loadingBar != null) {
			loadingBar.setVisibility(visibility);
		}
	}

	/**
	 * Maps presenter result codes to the UI. 4041 and 5001 show a tap-to-retry view, while 505 and
	 * 4043 show an empty view; all four end the refresh and hide the loading bar. 4042 and 5002
	 * only set footer state 1 and show a toast, leaving the list as it is. Other codes do nothing.
	 */
	@Override
	public void showFavoriteItems(int requestCode, FavoriteListPresenter.TabType termId, String title) {

		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		switch (requestCode) {
		case 4041:
		case 5001:
			showNoDataView(activity);

			setFooterState(4);
			showToastRes(activity, R.string.network_click_retry);

			stopRefresh();
			setLoadingVisibility(View.GONE);
			break;
		case 505:

			// Falls back to a default string when the presenter gives no title.
			title = TextUtils.isEmpty(title) ? ActivityUtils.getString(activity, R.string.my_following_fav) : title;
			showEmptyView(activity, title, R.drawable.ltj_jingya);
			setFooterState(4);
			stopRefresh();
			setLoadingVisibility(View.GONE);

			break;
		case 4043:
			showEmptyView(activity, null, 0);
			setFooterState(4);
			stopRefresh();
			setLoadingVisibility(View.GONE);
			break;
		case 4042:

			setFooterState(1);
			showToastRes(activity, R.string.post_detail_load_err);
			break;
		case 5002:

			setFooterState(1);
			showToastRes(activity, R.string.netlinkerror);
			break;
		default:
			break;
		}
	}

	@Override
	public void showItemList(List<FavoriteItemEntity> list, int responseCode, boolean flushAllList, FavoriteListPresenter.TabType detailTabType) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			// A flush replaces the rows; otherwise the page is appended after the current ones.
			if (flushAllList) {
				adapter.clear();
			}

			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}

		// Only a full reload ends the pull-to-refresh and hides the first-load bar.
		if (flushAllList) {
			stopRefresh();
			setLoadingVisibility(View.GONE);
		}

		// Response code 2002 sets footer state 2; any other code resets it to 0.
		if (responseCode == 2002) {

			setFooterState(2);
		} else {
			setFooterState(0);
		}

	}

	/**
	 * Does nothing until onListReady has added the footer.
	 */
	protected void setFooterState(int state) {
		if (footerView != null) {
			footerView.setFooterState(state);
		}
	}

	/**
	 * The base hook only resets the footer; subclasses call super and then request the next page.
	 */
	protected void loadMore() {
		setFooterState(0);
	}

	/**
	 * The base hook sets footer state 4; subclasses call super and then request the first page for
	 * the given source type.
	 */
	protected void onRequestFailed(String sourceType) {
		setFooterState(4);
	}

	/**
	 * Shared by pull-to-refresh and the tap-to-retry view.
	 */
	private void reload() {
		onRequestFailed(getSourceType());
	}

	@Override
	public void showPostFav(PostFavEntity item) {

	}

}
