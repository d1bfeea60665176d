/*
 * Lists users in pages of ten inside a pull-to-refresh list, loading one of two user lists for
 * userId, chosen by type, through HttpClient. Callers set type, userId and optionally a title
 * before the views are built, because initContentViews starts the first load at once. A load runs
 * reload, then requestUsers, then handleResponse or onLoadError. Between requests nextPageRecord
 * carries the server's paging cursor, while loading and noMore decide whether scrolling may fetch
 * another page. Empty, error and permission-denied results replace the list's empty view, and
 * tapping a row opens that user's center.
 */
package cn.j.guang.ui.fragment.mine;

import android.content.Context;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.UserItemView;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.j.guang.ui.view.CommonFooterView;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.FollowingStatusEntity;
import cn.j.hers.business.model.group.wrapper.FollowingGroupsEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FollowingUsersFragment extends BaseListFragment {

	/**
	 * Starting cursor, sent as the string "0".
	 */
	private static final int FIRST_PAGE = 0;
	/**
	 * Page size put in the URL; handleResponse separately treats any page of fewer than 10 users
	 * as the last one.
	 */
	private static final int PAGE_SIZE = 10;

	private int type;
	private CommonFooterView footerView;
	private ProgressBar loadingProgress;
	/**
	 * True from the start of requestUsers until a response or error is handled; onListScroll
	 * starts no other page while it is set.
	 */
	private volatile boolean loading = false;
	/**
	 * Set once the cursor is "-1" or empty, or a page comes back short; it blocks scroll-triggered
	 * loading and is cleared by reload and at the start of each request.
	 */
	private boolean noMore = false;
	private String userId;
	/**
	 * Cursor sent with the next request; reset to "0" by reload and replaced by each successful
	 * response.
	 */
	private String nextPageRecord = String.valueOf(FIRST_PAGE);

	/**
	 * Attached to the retry empty view, so tapping it restarts from the first page.
	 */
	private View.OnClickListener retryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reload(type);
		}
	};
	private String fromSource;
	/**
	 * A load-more from the footer appends the next page without clearing existing rows.
	 */
	private CommonFooterView.FooterEventListener footerListener = new CommonFooterView.FooterEventListener() {
		@Override
		public void onLoadMore() {
			requestUsers(type, false);
		}
	};

	@Override
	protected PullToRefreshListView createListView(View contentView) {
		return (PullToRefreshListView) contentView.findViewById(R.id.circle_list_view_my);
	}

	@Override
	protected void onRefresh() {
		reload(type);
	}

    @Override
    protected void initView(View view) {
        super.initView(view);
        loadingProgress = (ProgressBar) view.findViewById(R.id.activity_home_timeline_loading);
    }

	@SuppressWarnings("unchecked")
	@Override
	protected BaseAdapter createAdapter() {
		return createUserAdapter();
	}

	@SuppressWarnings("unchecked")
	@Override
	public BaseAdapter getAdapter() {
		return getUserAdapter();
	}

	/**
	 * False when userId is null or empty, so an unset user gets the wording used for another
	 * person's list.
	 */
	private boolean isSelf() {
		return !TextUtils.isEmpty(userId) && userId.equals(UserSession.getUserId());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.common_refresh_listview;
	}

	@Override
	protected void initContentViews(View contentView) {
		super.initContentViews(contentView);

		showListLine(contentView);
		// The first load happens as soon as the content views exist, so type and userId must
		// already be set.
		reload(type);
	}

	public ItemAdapter<User, UserItemView> getUserAdapter() {
		return (ItemAdapter<User, UserItemView>) super.getAdapter();
	}

	protected ItemAdapter<User, UserItemView> createUserAdapter() {
		ItemAdapter<User, UserItemView> itemAdapter = new ItemAdapter<User, UserItemView>(getActivity(), new ArrayList<User>(), new ItemViewProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public BaseItemView<User> getItemView() {
				return new UserItemView();
			}
		});

		return itemAdapter;
	}

	@Override
	protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItemIndex = firstVisibleItem + visibleItemCount;
		if (totalItemCount <= 0) {
			return;
		}
		if (visibleItemCount <= 0) {
			return;
		}
		// Fires only at two exact points. With the first visible row at 12 and 8 rows visible,
		// lastVisibleItemIndex is 20, so a total of 24 (20 + 4) or 20 triggers and 22 does not.
		// The loading, noMore and non-empty checks prevent duplicate requests, paging past the
		// end, and load-more before a first page has arrived.
		if (((lastVisibleItemIndex + 4) == totalItemCount || lastVisibleItemIndex == totalItemCount) && !loading && !noMore &&
				!StringFormatUtils.isListEmpty(getUserAdapter().getItems())) {
			requestUsers(type, false);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are shifted down by one before lookup. With 10 users, position 3 reads item 2,
		// while position 11 gives itemPosition 10 and is rejected by the count check.
		int itemPosition = position - 1;
		if (position < 0 || isAdapterEmpty() || getAdapterCount() <= itemPosition) {
			return;
		}

		// Position 0 reads item 0 instead of index -1.
		User retUser = (User) getItem(position == 0 ? 0 : itemPosition);

		MyInfoCenterActivity.openUserCenter(String.valueOf(retUser.id), getTrackName(), getContext());
	}

	private void showRetryEmpty(Context activity) {
		View mView = LayoutInflater.from(activity).inflate(R.layout.layout_nodata_load, null);
		mView.setOnClickListener(retryListener);
		getListView().setEmptyView(mView);
	}

	private void showEmptyMessage(Context activity, String errorMessage, int errorInt) {
		int emptyTextResId;
		// The default text is one of four strings. For example, another user's list (isSelf false)
		// with type 1 gives myinfocenter_empty_she_fans.
		if (isSelf()) {
			if (type == 0) {
				emptyTextResId = R.string.myinfocenter_empty_follow;
			} else {
				emptyTextResId = R.string.myinfocenter_empty_fans;
			}
		} else {
			if (type == 0) {
				emptyTextResId = R.string.myinfocenter_empty_she_follow;
			} else {
				emptyTextResId = R.string.myinfocenter_empty_she_fans;
			}
		}
		View mView = LayoutInflater.from(activity).inflate(R.layout.common_empty, null);
		ImageView emptyIcon = (ImageView) mView.findViewById(R.id.common_empty_img);
		// A non-positive icon id falls back to ltj_xiaolian, so callers pass 0 for the default
		// icon.
		if (errorInt <= 0)
			errorInt = R.drawable.ltj_xiaolian;
		emptyIcon.setImageResource(errorInt);
		TextView emptyText = (TextView) mView.findViewById(R.id.common_empty_text);
		// A non-empty server message overrides the default text chosen above.
		if (TextUtils.isEmpty(errorMessage)) {
			emptyText.setText(getString(emptyTextResId));
		} else {
			emptyText.setText(errorMessage);
		}
		getListView().setEmptyView(mView);
	}

	/**
	 * Removes any retry or message view left over from an earlier load.
	 */
	private void hideEmptyView() {
		getListView().setEmptyView(null);
	}

	/**
	 * 设置type0:关注的人，1：关注我的人
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFromSource(String fromSource) {
		this.fromSource = fromSource;
	}

	/**
	 * Any type other than 0 or 1 gives an empty track name.
	 */
	private String getTrackName() {
		String trackName = "";
		switch (type) {
			case 0:
				trackName = "follow_user";
				break;
			case 1:
				trackName = "followed_user";
				break;
		}
		return trackName;
	}

    @Override
    protected void stopRefresh() {
        super.stopRefresh();
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }

    }

	@Override
	protected void onListReady(ListView listView) {
		super.onListReady(listView);
		// The footer is added only once the list exists; setFooterState ignores calls made before
		// this.
		footerView = new CommonFooterView(getActivity());
		footerView.setOnFooterEventListener(footerListener);
		getListView().addFooterView(footerView);
	}

	/**
	 * Restarts paging from the first page and shows the full-screen progress bar. loadingProgress
	 * is used here without a null check, so initView must already have set it.
	 */
	private void reload(int type) {
		nextPageRecord = String.valueOf(FIRST_PAGE);
		noMore = false;
        loadingProgress.setVisibility(View.VISIBLE);
		requestUsers(type, true);
	}

	private void requestUsers(int type, final boolean refresh) {
		loading = true;
		noMore = false;
		// Footer state 0 marks an appended page load and state 4 marks a refresh.
		if (!refresh) {
			setFooterState(0);
		} else {
			setFooterState(4);
		}
		String requestUrl;
		if (this.type == 0) {
			// The value from getTitle() goes with this request and is then reset with
			// setTitle(""), so it only accompanies the request made right after it is set.
			requestUrl = UserCenterInfo.buildPersonalAttentionUserUrl(userId, nextPageRecord, PAGE_SIZE, getTitle());
		} else {
			requestUrl = UserCenterInfo.buildPersonalFansUrl(userId, nextPageRecord, PAGE_SIZE, getTitle());
		}
		setTitle("");
		HttpClient.getObject(requestUrl, FollowingGroupsEntity.class, new Response.Listener<FollowingGroupsEntity>() {
			@Override
            public void onResponse(FollowingGroupsEntity response) {
				handleEntity(response);
			}

			public void handleEntity(final FollowingGroupsEntity info) {
				handleResponse(info, refresh);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures that arrive after the activity is gone or finishing are dropped.
				FragmentActivity activity = getActivity();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				onLoadError(ActivityUtils.getString(activity, R.string.netlinkerror));
			}

		}, this);
	}

	private void onLoadError(String errorMsg) {
		// loading is cleared before the activity check, so paging is unblocked even when no UI
		// update follows.
		loading = false;
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Existing rows are kept; only the refresh state, footer, empty view and a toast change.
		stopRefresh();
		setFooterState(1);
		showRetryEmpty(activity);
		showToast(activity, errorMsg);
	}

	/**
	 * Turns one page of users into adapter rows and paging state. Any validation problem is raised
	 * as JSONException, so one catch sends it to onLoadError.
	 */
	private void handleResponse(final FollowingGroupsEntity info, boolean refresh) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		stopRefresh();
		try {
			List<User> mAdapterItems = getUserAdapter().getItems();
			// A missing response or adapter list is reported as the generic unknown error.
			if (info == null || mAdapterItems == null) {
				throw new JSONException(getString(R.string.common_alert_unknownerror));
			}
			FollowingStatusEntity statusEntity = info.getAttentionConfigMsg();
			if (statusEntity != null && statusEntity.isExistError()) {
                // Permission denial is shown as a message, not a failure: loading stops, the
                // footer takes state 4, and the server message (or my_following_user) appears with
                // the ltj_jingya icon. Other status errors are thrown and handled by onLoadError.
                if (statusEntity.isPermissionDenied()) {
                    loading = false;
                    stopRefresh();
                    setFooterState(4);
                    showEmptyMessage(activity, TextUtils.isEmpty(statusEntity.getMessage()) ?
                            getString(R.string.my_following_user): statusEntity.getMessage(), R.drawable.ltj_jingya);
                } else {
                    throw new JSONException(TextUtils.isEmpty(statusEntity.getMessage()) ?
                            getString(R.string.common_alert_unknownerror) : statusEntity.getMessage());
                }
				// Reached only from the permission branch, leaving the cursor and the rows
				// unchanged.
				return;
			}
			nextPageRecord = info.getNextPageRecord();
			// A cursor of "-1", null or empty means there is no further page.
			if ("-1".equals(nextPageRecord) || TextUtils.isEmpty(nextPageRecord)) {
				noMore = true;
			}
			// Rows are cleared only after the status checks pass, so a failed refresh keeps the
			// old list.
			if (refresh) {
				mAdapterItems.clear();
			}

            ArrayList<User> items = info.getUsers();
			boolean empty = StringFormatUtils.isListEmpty(items);
			if (!empty) {
				mAdapterItems.addAll(items);
			}
			// A short page also ends paging: 7 users sets noMore even when the cursor is not "-1",
			// and a null list does the same.
			if(items == null || items.size() < 10) {
				noMore = true;
			}
			notifyDataChanged();
			loading = false;
			// The empty view is reset first. The empty message then returns only for a refresh
			// that brought no users; an empty appended page just ends paging.
			hideEmptyView();
			if (refresh && empty) {
				showEmptyMessage(activity, null, 0);
			}
			// Footer state 2 is set only once paging has ended; otherwise the footer keeps the
			// state set in requestUsers.
			if (noMore) {
				setFooterState(2);
			}
		} catch (JSONException e) {
			onLoadError(e.getMessage());
		}
	}

	private void setFooterState(int state) {
		if (footerView != null) {
			footerView.setFooterState(state);
		}
	}
}
