/*
 * Pages through the groups a user follows, requesting ten at a time over HTTP and parsing the JSON
 * reply itself. The groups list is handed to the adapter at creation, so handleResponse edits it
 * in place and then notifies. nextPage, loading and noMore are shared between requests. startLoad
 * resets them and asks for the first page, and onListScroll asks for the next page while nothing
 * is loading and more remain. handleResponse or onRequestError then clear loading and update the
 * footer, the empty view and the refresh state.
 */
package cn.j.guang.ui.fragment.mine;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.talrolor.guang.ui.adapter.CircleListAdapter;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.j.guang.ui.view.CommonFooterView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupListFragment extends BaseListFragment {
	private ProgressBar loadingBar;

	/**
	 * Cursor sent with each request: 0 asks for the first page, and -1, stored when the reply has
	 * no nextPageRecord, marks the end.
	 */
	private long nextPage;
	private List<GroupEntity> groups = new ArrayList<GroupEntity>();
	/**
	 * Set for the whole time a request is in flight, so scroll events don't start a second one.
	 */
	private volatile boolean loading = false;
	private CommonFooterView footerView;
	private String userId;
	/**
	 * Set by the reply when the status is non-zero, the cursor is -1 or a page holds fewer than
	 * ten groups; it blocks further scroll paging.
	 */
	private boolean noMore = false;

	public void setUserId(String uId) {
		userId = uId;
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

		startLoad(getTitle());

	}

	@Override
	protected BaseAdapter createAdapter() {
		CircleListAdapter adapter = new CircleListAdapter(getActivity(), groups);
		adapter.setMode(1);
		return adapter;
	}

	@Override
	protected void stopRefresh() {

		super.stopRefresh();
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRefresh() {
		loadFirstPage();
	}

	private View.OnClickListener emptyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			loadFirstPage();

		}
	};

	private CommonFooterView.FooterEventListener footerListener = new CommonFooterView.FooterEventListener() {

		@Override
		public void onLoadMore() {
			// The footer action restarts from the first page rather than requesting the next one.
			loadFirstPage();
		}
	};

	@Override
	protected void onListReady(ListView listView) {
		super.onListReady(listView);
		footerView = new CommonFooterView(getActivity());
		footerView.setOnFooterEventListener(footerListener);
		getListView().addFooterView(footerView);

	}

	@Override
	protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastItem = firstVisibleItem + visibleItemCount;
		if (totalItemCount <= 0) {
			return;
		}
		if (visibleItemCount <= 0) {
			return;
		}
		// Same trigger as the favorites list: with first 10, visible 6 and total 20 the request
		// fires; with total 21 it does not.
		boolean loadMoreTriggered = lastItem + 4 == totalItemCount
				|| (lastItem == totalItemCount);
		// The non-empty check keeps paging from starting before the first page has filled the
		// list.
		if (!this.loading && !noMore && loadMoreTriggered && !StringFormatUtils.isListEmpty(groups)) {
			requestGroups(false, "");
		}

	}

	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	private void showNoDataView(Context context) {
		View noDatas = LayoutInflater.from(context).inflate(R.layout.layout_nodata_load, null);
		noDatas.setOnClickListener(emptyClickListener);
		getListView().setEmptyView(noDatas);
	}

	private boolean isSelfUser() {
		return !TextUtils.isEmpty(userId) && userId.equals(UserSession.getUserId());
	}

	private void showGroupEmptyView(Context context) {
		View emptyView = LayoutInflater.from(context).inflate(R.layout.common_empty, null);
		ImageView emptyImgView = (ImageView) emptyView.findViewById(R.id.common_empty_img);
		emptyImgView.setImageResource(R.drawable.ltj_xiaolian);
		TextView emptyMessage = (TextView) emptyView.findViewById(R.id.common_empty_text);
		String emptyText = getString(isSelfUser() ? R.string.myinfocenter_empty_groups : R.string.myinfocenter_empty_she_groups);
		emptyMessage.setText(emptyText);
		getListView().setEmptyView(emptyView);
	}

	private void hideEmptyView() {
		getListView().setEmptyView(null);
	}

	/**
	 * Shown for a status -1 reply; an empty server message falls back to a default text.
	 */
	private void showEmptyMessage(Context context, String title) {
		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_empty, null);

		TextView emptyMessage = (TextView) emptyView.findViewById(R.id.common_empty_text);
		title = TextUtils.isEmpty(title) ? getString(R.string.myinfocenter_empty_group_noauth) : title;
		emptyMessage.setText(title);

		getListView().setEmptyView(emptyView);
	}

	// Falls back to the logged-in user when no user id was set
	private String getUserId() {
		return TextUtils.isEmpty(userId) ? UserSession.getUserId() : userId;
	}

	private void loadFirstPage() {
		startLoad("");
	}

	/**
	 * Needs loadingBar set by initView, as it is used here without a null check.
	 */
	private void startLoad(String title) {
		loadingBar.setVisibility(View.VISIBLE);
		nextPage = 0;
		noMore = false;
		requestGroups(true, title);
	}

	private void requestGroups(final boolean startRequest, final String title) {

		loading = true;
		// Cleared here and set again only by the reply, so a failed request leaves paging open for
		// a retry.
		noMore = false;
		if (!startRequest) {
			// Footer state 0 while a next page loads, 4 while the first page loads.
			setFooterState(0);

		} else {
			setFooterState(4);
		}
		// The page size of 10 here must match the count check in handleResponse.
		String url = UserCenterInfo.buildAttentionGroupsUrl(getUserId(), nextPage, 10, title);
		HttpClient.postJson(url, (JSONObject) null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response, startRequest);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				FragmentActivity activity = getActivity();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				onRequestError(ActivityUtils.getString(activity, R.string.netlinkerror));
			}
		}, this);
	}

	private void onRequestError(String message) {
		// Cleared before the activity check, so a failed request never leaves paging blocked.
		loading = false;
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		stopRefresh();
		showNoDataView(activity);
		// Footer state 1 after a failure, together with the tap-to-retry empty view.
		setFooterState(1);
		ToastUtils.showToast(activity, message);
	}

	private void handleResponse(JSONObject result, boolean startRequest) {

		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		boolean groupEmpty = false;
		boolean messageShown = false;
		try {
			// A reply missing attentionConfigMsg or attentionStatus is turned into a
			// JSONException, so it takes the same error path as malformed JSON.
			if (result == null || !result.has("attentionConfigMsg")) {
				throw new JSONException(getString(R.string.common_alert_unknownerror));
			}

			JSONObject configMsg = result.getJSONObject("attentionConfigMsg");
			if (!configMsg.has("attentionStatus")) {
				throw new JSONException(getString(R.string.common_alert_unknownerror));
			}

			int status = configMsg.getInt("attentionStatus");
			// Any non-zero status ends paging; -1 also shows the server's message instead of the
			// list.
			if (status != 0) {
				noMore = true;
			}
			if (status == -1) {
				String emptyMessage = configMsg.has("message") ? configMsg.getString("message") : "";
				showEmptyMessage(activity, emptyMessage);
				messageShown = true;
			}
			// Example: a first page of 10 groups with nextPageRecord 25 and status 0 keeps paging
			// open, and the next scroll request sends 25; a reply of 3 groups then sets noMore.
			nextPage = result.has("nextPageRecord") ? result.getLong("nextPageRecord") : -1;
			if (nextPage == -1) {
				noMore = true;
			}

			if (result.has("attentionGroups")) {

				JSONArray ja = result.getJSONArray("attentionGroups");
				Gson gson = new Gson();
				ArrayList<GroupEntity> fetchGroups = new ArrayList<GroupEntity>();
				int count = ja.length();
				// A page shorter than the page size is the last one
				if (count < 10) {
					noMore = true;
				}
				for (int i = 0; i < count; i++) {
					JSONObject jo = ja.getJSONObject(i);
					if (jo != null) {
						GroupEntity group = gson.fromJson(jo.toString(), GroupEntity.class);
						fetchGroups.add(group);
					}
				}
				// A first-page reply clears the old rows before adding, so refreshes don't
				// duplicate groups.
				if (startRequest) {
					groups.clear();
					notifyDataChanged();
				}
				// groupEmpty only becomes true when attentionGroups is present and empty.
				groupEmpty = StringFormatUtils.isListEmpty(fetchGroups);
				if (!groupEmpty) {
					groups.addAll(fetchGroups);
					notifyDataChanged();
				}
				if (startRequest) {
					// Scrolls back to the top after a first-page load.
					getListView().setSelection(0);
				}
			}
		} catch (JSONException e) {

			// A parse failure goes to the error path and skips the state updates below;
			// onRequestError clears loading instead.
			onRequestError(e.getMessage());
			return;
		}

		// A reply without attentionGroups still ends loading and the refresh, and hides any empty
		// view other than the server message.
		loading = false;
		if (!messageShown) {
			hideEmptyView();
		}
		stopRefresh();

		// The built-in empty view appears only for an empty first page, and only when no server
		// message was shown.
		if (startRequest && groupEmpty && !messageShown) {
			showGroupEmptyView(activity);
		}

		// Footer state 2 marks the end; otherwise the footer keeps the state set in requestGroups.
		if (noMore) {
			setFooterState(2);
		}

	}

	private void setFooterState(int state) {
		if (footerView != null) {
			footerView.setFooterState(state);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels ImageDownloader work registered under this fragment, the same object that is
		// also passed to postJson.
		ImageDownloader.cancelAll(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.common_refresh_listview;
	}

}
