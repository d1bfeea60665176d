/*
 * Shows the user's favorited posts in a pull-to-refresh list that loads page by page. initView
 * builds the adapter over the shared Mes list, adds a footer and starts the first load. After
 * that, pulling down (onRefresh) or scrolling near the bottom (onScroll) calls loadData, which
 * asks FavoriteListPresenter for a page. The presenter answers through showPostFav or
 * onLoadFailed, which fill Mes, switch the footer through updateFooterState and clear mIsLoading.
 * When the like animation on a row finishes, the row is removed from the list and the presenter is
 * asked to cancel that favorite.
 */
package cn.j.guang.ui.fragment.mine;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.FavCircleListAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.LikeAnimHelper;
import cn.j.hers.business.model.fav.FavoriteItemEntity;
import cn.j.hers.business.model.fav.PostFavEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.presenter.favorite.FavoriteListPresenter;
import cn.j.hers.business.presenter.favorite.view.FavoriteItemsView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, FavoriteItemsView 
{

	LinearLayout emptyFavLayout; //没有任何收藏时显示的layout

	/**
	 * Loaded posts in display order. The list is passed to the adapter in initView, and changes
	 * made here reach the screen through notifyDataSetChanged.
	 */
	private List<CommListEntity> Mes = new ArrayList<CommListEntity>();

	private FavCircleListAdapter mAdapter;

	private PullToRefreshListView mlistview = null;

	/**
	 * Page number sent with each request, starting at 1. Page 1 is a fresh load that replaces Mes,
	 * and higher pages append to it.
	 */
	private int mPage = 1;

	private ProgressBar mLoadingProgress = null;

	/**
	 * Set by a pull-down refresh and cleared once page 1 has come back in showPostFav.
	 */
	private boolean isRefreshing = false;
	/**
	 * True once the last page has been reached, and while it is set onScroll asks for no more
	 * pages. It is reset when loading starts again from page 1.
	 */
	private boolean mIsEnd = false;
	/**
	 * Stops requests from overlapping. It is set in loadData and cleared in showPostFav and
	 * onLoadFailed.
	 */
	private boolean mIsLoading = false;
	private int pageSize = 10;//每页加载10个
	private FavoriteListPresenter mViewModel;

	private LinearLayout mFooterDataLayout;
	private TextView mFooterNoMoreText;

	private View mEmptyCircle;
	/**
	 * Paging cursor from the last response, sent back with the next favoritePost call.
	 */
	private String mNextPageRecord;

	@Override
	protected int getLayoutId()
	{
		return R.layout.common_timeline;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		LikeAnimHelper.reset();
		// The presenter is dropped here, so the next call to getPresenter builds a new one bound
		// to this fragment.
		if (mViewModel != null)
		{
			mViewModel.destroy();
			mViewModel = null;
		}
	}

	/**
	 * Creates the presenter on first use and binds this fragment as its view, so callers always
	 * get a non-null presenter.
	 */
	private FavoriteListPresenter getPresenter()
	{
		if (mViewModel == null)
		{
			mViewModel = new FavoriteListPresenter();
			mViewModel.setView(this);
		}
		
		return mViewModel;
	}

	@Override
	protected void initView(View view)
	{
		super.initView(view);

		Context context = view.getContext();
		// Without a context nothing can be inflated, so setup stops here and no data is requested.
		if (context == null)
		{
			return;
		}

		view.setBackgroundResource(R.color.background);

		mLoadingProgress = (ProgressBar) view.findViewById(R.id.activity_home_timeline_loading);

		mAdapter = new FavCircleListAdapter(context);
		mAdapter.setData(Mes);
		mAdapter.setListener(iLikeListener);

		mlistview = (PullToRefreshListView) view.findViewById(R.id.activity_home_timeline_listview);
		mlistview.setShowIndicator(false);

		// Empty view for the list, attached only when a load fails (see onLoadFailed).
		mEmptyCircle = LayoutInflater.from(context).inflate(R.layout.list_empty_view, null);
		TextView emptyText = (TextView) mEmptyCircle.findViewById(R.id.text_list_empty_view);
		ImageView iv_fav_list_empty = (ImageView) mEmptyCircle.findViewById(R.id.fav_list_empty_image);
		iv_fav_list_empty.setVisibility(View.VISIBLE);
		emptyText.setText("您还没有任何收藏哦");

		// Footer whose three parts are switched by updateFooterState: the loading/date row, the
		// no-more text and the no-favorites layout.
		View footerView = LayoutInflater.from(context).inflate(R.layout.common_footer, null);
		emptyFavLayout = (LinearLayout) footerView.findViewById(R.id.layout_footer_myfav_nodata);
		mFooterDataLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
		mFooterNoMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
		mFooterNoMoreText.setText("已无更多数据");
		mlistview.getRefreshableView().addFooterView(footerView);

		mlistview.getRefreshableView().setAdapter(mAdapter);
		mlistview.setOnItemClickListener(this);

		mlistview.setOnRefreshListener(this);
		mlistview.getRefreshableView().setOnScrollListener(this);

		// The first request sends getTitle() as its item type, while loadFavorites, used by
		// refresh and scroll paging, always sends favorite_all.
		loadData(getTitle());
	}

	private void loadFavorites()
	{
		loadData("favorite_all");
	}

	private void loadData(String items)
	{
		// A call made while a request is running is dropped, not queued. mIsLoading is cleared
		// only in showPostFav or onLoadFailed.
		if (!mIsLoading)
		{
			mIsLoading = true;
			// Page 1 shows the center spinner and clears the end flag so that scrolling can page
			// again. Later pages show the footer's loading row instead.
			if (mPage == 1)
			{
				mLoadingProgress.setVisibility(View.VISIBLE);
				mIsEnd = false;
			}
			else
			{
				mLoadingProgress.setVisibility(View.GONE);
				updateFooterState(0);
			}

			// The answer arrives later in showPostFav or onLoadFailed.
			getPresenter().favoritePost(mPage, pageSize, mNextPageRecord , items);
		}

	}

	public void updateFooterState(int state)
	{
		// States: 0 is the loading row, 1 hides the footer, 2 means the end was reached and 3
		// means there are no favorites at all. States 2 and 3 set mIsEnd, which stops onScroll
		// from paging, and any other value does nothing.
		switch (state)
		{
			case 0:// 正常状态
				if (mPage == 1)
				{
					mIsEnd = false;
				}

				mFooterDataLayout.setVisibility(View.VISIBLE);
				mFooterNoMoreText.setVisibility(View.GONE);
				break;
			case 1:// 没数据
				mFooterDataLayout.setVisibility(View.GONE);
				mFooterNoMoreText.setVisibility(View.GONE);
				break;
			case 2:// 到底了
				mIsEnd = true;

				mFooterDataLayout.setVisibility(View.GONE);
				mFooterNoMoreText.setVisibility(View.VISIBLE);
				break;
			case 3://空空台
				mIsEnd = true;

				mFooterDataLayout.setVisibility(View.GONE);
				mFooterNoMoreText.setVisibility(View.GONE);
				emptyFavLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The list position is shifted down by one before Mes is indexed. Any index at or past
		// Mes.size(), such as a click on the footer, is ignored.
		int index = position - 1;

		if (index >= Mes.size())
		{
			return;
		}

		Context c = getContext();
		if (c == null)
		{
			return;
		}

		CommListEntity cbsme = Mes.get(index);
		Intent intent = new Intent(c, PostDetailActivity.class);
		intent.putExtra("", cbsme.id);
		intent.putExtra("request_from", "favorite_all");
		intent.putExtra("tbsignin", cbsme.isSignin);
		intent.putExtra("tigfg", cbsme.getPostType());
		try
		{
			// sessionData is URL-encoded as UTF-8 before it is passed on. If encoding throws, the
			// extra is left out and the detail screen still opens.
			String sessionData = URLEncoder.encode(Mes.get(index).sessionData, "UTF-8");
			intent.putExtra("sessionData", sessionData);
		}
		catch (Exception e)
		{
		}
		c.startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws the rows from Mes each time the fragment returns to the foreground.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		Context c = getContext();
		if (c == null)
		{
			return;
		}

		// Stamps the pull header with the current date and time before reloading.
		String label = "上次刷新：" + DateUtils.formatDateTime(c, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		isRefreshing = true;
		// Restarts from page 1 with an empty list, and showPostFav then fills Mes again.
		mPage = 1;
		Mes.clear();
		loadFavorites();
	}

	/**
	 * 判断是否可以加载更多
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Asks for the next page when exactly four rows remain below the visible ones, for example
		// first 10 + visible 6 + 4 = total 20. The second branch also asks when the last row is in
		// view. Both branches need a non-empty list, no request in flight and the end not yet
		// reached. The page number is raised before the request, and onLoadFailed lowers it again.
		if (firstVisibleItem + visibleItemCount + 4 == totalItemCount && totalItemCount > 0)
		{
			if (!mIsEnd && !mIsLoading && Mes.size() > 0)
			{
				++mPage;
				loadFavorites();
			}
		}
		else if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0)
		{
			if (!mIsEnd && !mIsLoading && Mes.size() > 0)
			{
				++mPage;
				loadFavorites();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{

	}

	private LikeAnimHelper.Callback iLikeListener = new LikeAnimHelper.Callback()
	{

		@Override
		public void onAnimationDone(Object object)
		{
			// The row is removed locally first so the list updates at once, and then the cancel
			// request is sent. If that was the last row, the footer switches to the empty state.
			if (object instanceof CommListEntity)
			{
				CommListEntity item = (CommListEntity) object;
				Mes.remove(item);
				if (Mes.isEmpty())
				{
					updateFooterState(3);
				}
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
				cancelFavorite(item);
			}
		}
	};

	@Override
	public void showPostFav(PostFavEntity postFavList)
	{
		// Cleared before the activity check, so a response that arrives after the screen is gone
		// still ends the loading state.
		mIsLoading = false;
		// The cursor is kept only when a non-null response carries one.
		if(postFavList != null && postFavList.nextPageRecord!=null){
			mNextPageRecord = postFavList.nextPageRecord;
		}
		
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing())
		{
			return;
		}

		mlistview.onRefreshComplete();
		if (postFavList != null)
		{
			// A 404 status replaces the list with an empty view built from pic_url and skips the
			// rest, leaving Mes unchanged.
			if (postFavList.status_code == 404)
	        {
	            DialogUtils.showEmptyView(postFavList.pic_url, mlistview.getRefreshableView(), mLoadingProgress);
	            return;
	        }

			// An empty page means there is no more data. On page 1 it also means there are no
			// favorites at all, so the empty footer is shown.
			if (postFavList.list == null || postFavList.list.size() == 0)
			{
				mIsEnd = true;
				if(mPage == 1){
					updateFooterState(3);
				}
			}
			else
			{
				// A short page is the last one. With pageSize 10, a page of 7 items shows the
				// no-more footer and sets mIsEnd.
				if (postFavList.list.size() < pageSize)
				{
					updateFooterState(2);
				}

				// Page 1 replaces whatever Mes held, and later pages append to it.
				if (mPage == 1)
				{
					Mes.clear();
				}
				Mes.addAll(postFavList.list);
			}

			mAdapter.notifyDataSetChanged();
			mIsLoading = false;

			if (isRefreshing)
			{
				if (mPage == 1)
				{
					mlistview.onRefreshComplete();
					isRefreshing = false;
				}
			}

			mLoadingProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadFailed()
	{
		// The failure path. It also clears the loading flag and steps back the page, so a later
		// scroll or refresh can try the same page again.
		mIsLoading = false;
		if (mPage > 1)
		{
			--mPage;
		}
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing())
		{
			return;
		}

		// Besides closing the refresh header, this attaches the empty view to the list and hides
		// the footer.
		mlistview.onRefreshComplete();
		mLoadingProgress.setVisibility(View.GONE);
		mlistview.setEmptyView(mEmptyCircle);
		updateFooterState(1);
	}

	/**
	 * 取消收藏
	 */
	private void cancelFavorite(CommListEntity item)
	{
		// Sends the cancel request, identifying the favorite by the item's id, sessionData and
		// folder id.
		getPresenter().cancelAttention(item.id, item.sessionData, "favorite_all", item.myFavoriteFolderId);
	}

	@Override
	public void showFavoriteItems(int code, FavoriteListPresenter.TabType type, String msg)
	{}

	@Override
	public void showItemList(List<FavoriteItemEntity> list, int count, boolean isTopic, FavoriteListPresenter.TabType type) 
	{}
}
