/*
 * Shows a paged list of feed posts fetched from a URL built by FeedEntity, with a footer view that
 * reports loading, error, empty and end-of-list states. A load starts from requestLoad, which
 * records whether a top refresh or a load-more was asked for before resetting the list, or from
 * onListScroll when the user nears the bottom. onRefresh turns the recorded flag into a
 * reset-and-fetch, requestFeed sends the request, and handleResponse parses the reply, updates the
 * shared FeedState and fills the adapter. The loading flag and FeedState.refreshing together stop
 * scroll-triggered requests from overlapping or running past the last page.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.jalrevik.guang.ui.activity.main.CommonPullRefreshFooterView;
import cn.jalrevik.guang.ui.activity.main.PostListAdapter;
import cn.j.guang.ui.activity.main.handler.PageListener;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.stream.FeedEntity;
import cn.j.hers.business.presenter.login.view.LoginCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowFeedFragment extends BaseListFragment implements PageListener {

    /**
     * One-shot flags set by requestLoad and consumed by onRefresh; refreshRequested wins if both
     * are set.
     */
    private boolean loadMoreRequested;
    private boolean refreshRequested;
    private CommonPullRefreshFooterView footerView;
    private FeedState feedState;
    /**
     * Set from the first parsed response and replaced on each fresh one; page continuations leave
     * it alone.
     */
    private FeedEntity currentFeed;
    private ProgressBar loadingBar;
    /**
     * True from the moment a request is sent until its success or error callback runs;
     * onListScroll will not start another request while it is set.
     */
    private volatile boolean loading = false;

    @Override
    protected BaseAdapter createAdapter() {
        return createFeedAdapter();
    }

    @Override
    public BaseAdapter getAdapter() {
        return getFeedAdapter();
    }

    /**
     * Scrolls the list by the given distance in pixels with a zero-millisecond duration; does
     * nothing before the list exists.
     */
    @Override
    public void onDrawerOffsetChanged(int index) {
        if (getListView() != null) {
            getListView().smoothScrollBy(index, 0);
        }
    }

    @Override
    protected PullToRefreshListView createListView(View view) {
        return (PullToRefreshListView) view.findViewById(R.id.activity_myinfocenter_listview);
    }

    protected PostListAdapter createFeedAdapter() {
        return new PostListAdapter(getActivity(), new ArrayList<>(), false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feed;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        feedState = new FeedState();
        loadingBar = (ProgressBar) view.findViewById(R.id.common_progress_loading);
        // Starts hidden, and every response or error hides it again.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    protected void onListReady(ListView listView) {
        super.onListReady(listView);
        footerView = new CommonPullRefreshFooterView(getActivity());
        footerView.setBackgroundColor(ActivityUtils.getColor(JcnApplication.getAppContext(), R.color.background));
        getListView().addFooterView(footerView);
        // Stays hidden until the first successful response makes it visible in the request
        // callback.
        footerView.setVisibility(View.GONE);
        footerView.setOnFooterEventListener(new CommonPullRefreshFooterView.FooterEventListener() {
            @Override
            public void onAddMoreClick() {
                loadMore();
            }
        });
        setEmptyImage(R.drawable.ltj_tzxq_kongbaiye);
        setEmptyText(getString(R.string.stream_empty), ActivityUtils.getColor(JcnApplication.getAppContext(), R.color.content));

    }

    /**
     * Ignored until initView has created the state and at least one response has been handled,
     * because only handleResponse sets the finished flag and reset never clears it.
     */
    public void refreshFeed() {
        if (feedState == null || !feedState.isFinished()) {
            return;
        }
        requestLoad(0);
    }

    @Override
    public void onPageSelectedChanged(boolean isTop) {

    }

    public void loadMore() {
        requestLoad(2);
    }

    // 0: refresh from the top, 2: load more
    public void requestLoad(int type) {
        if (type == 2) {
            loadMoreRequested = true;
        } else if (type == 0) {
            refreshRequested = true;
        }
        // The flag is read by the next onRefresh call, which clears the flag it used.
        resetListView();
    }


    private void hideLoadingBar() {
        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(int visibility) {
        if (loadingBar != null) {
            loadingBar.setVisibility(visibility);
        }
    }

    @Override
    protected void onRefresh() {
        if (refreshRequested) {
            fetchPage(0);
            refreshRequested = false;
        } else if (loadMoreRequested) {
            fetchPage(2);
            loadMoreRequested = false;
        } else {
            // With neither flag set, the fetch is sent with type 1.
            fetchPage(1);
        }
    }

    @Override
    public void onReload() {
        super.onReload();
        // Logged-in users with a name go straight to a load; others are sent to login, and
        // loadMore runs only if login succeeds.
        if (UserSession.isLoggedIn() && UserSession.hasName()) {
            loadMore();
        } else {
            MineNavigator.getInstance().openLogin(getContext(), new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    loadMore();
                }

                @Override
                public void onLoginFail() {

                }
            });
            // The list is emptied and the footer shows the no-login message while the login screen
            // is open.
            clearList();
            setFooterMessage(3, getString(R.string.feed_status_no_login));
        }
    }

    private void fetchPage(int requestPage) {
        // Resetting first means the URL carries an empty cursor, a zero item count and the last
        // time read back from preferences.
        feedState.reset();
        requestFeed(true, requestPage);
    }

    private void requestFeed(final boolean refresh, final int refreshType) {
        loading = true;
        if (!refresh) {
            setFooterState(0);
        } else {
            setFooterState(4);
        }
        // Captured before sending; it is saved as the new last time only when the response is a
        // fresh one.
        final long time = System.currentTimeMillis();
        // Asks for 10 items per page, the same number handleResponse uses to decide that the last
        // page was reached.
        String url = FeedEntity.buildGetAttentionStreamUrl(10, feedState.getCursor(), feedState.getLastTime(), refreshType, feedState.getItemCount(), time);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                parseResponse((JSONObject) o);
            }

            public void parseResponse(final JSONObject response) {
                footerView.setVisibility(View.VISIBLE);
                handleResponse(response, refresh, time);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Clears loading so scrolling can retry; the toast is skipped once the fragment is
                // no longer added, since there is no activity to show it.
                finishLoading();
                hideLoadingBar();
                setFooterMessage(1, null);
                if (!isAdded()) {
                    return;
                }
                showToast(getActivity(), ActivityUtils.getString(getActivity(), R.string.netlinkerror));
            }
        }, getActivity());


    }


    /**
     * Turns one response into state and list changes: fresh responses replace the list and restart
     * the item count, page continuations append and add to the count.
     */
    private void handleResponse(JSONObject response, boolean fresh, long refreshTime) {
        finishLoading();
        hideLoadingBar();
        // Marked even when the reply carries an error key, so refreshFeed is enabled after any
        // handled response.
        feedState.markFinished();
        FragmentActivity context = getActivity();
        PostListAdapter feedAdapter = getFeedAdapter();
        if (feedAdapter == null) {
            return;
        }
        try {
            // A reply with an error key is shown as a toast and changes neither the list nor the
            // cursor.
            if (response.has("error")) {
                final String errobj = response.getString("error");
                ToastUtils.showToast(context, errobj);
                return;
            }
            FeedEntity feed = new FeedEntity(response);
            List<CommListEntity> feedItemList = feed.getItemList();
            if (currentFeed == null || fresh) {
                currentFeed = feed;
            }
            if (fresh) {
                feedState.setLastTime(refreshTime);
            }
            // The cursor and status from this reply drive the next page request and the footer.
            feedState.setCursor(feed.getFreshRecord());
            feedState.setPage(feed.getStatus());
            feedState.setStatusText(feed.getMessage());
            int feedSize =
                    StringFormatUtils.isListEmpty(feedItemList) ? 0 : feedItemList.size();
            // Fewer than 10 items is taken as the last page: with 7 items, refreshing becomes true
            // and scroll loading stops until the next reset.
            if (feedSize < 10) {
                feedState.setRefreshing(true);
            }
            handleStatus(feedState.getPage(), feedState.getStatusText(), fresh, feedItemList);
            // Old rows are cleared before the new ones are added, so a fresh fetch of 10 items
            // leaves exactly 10 rows.
            if (fresh) {//刷新处理数据
                feedAdapter.clearData();
                notifyDataChanged();
                feedState.setItemCount(feedSize);
                setAdapterLoading(false);
            } else {//只在加载时才处理
                // The running total is sent as the offset of the next page, so two pages of 10
                // give a count of 20.
                feedState.addItemCount(feedSize);
            }
            if (!StringFormatUtils.isListEmpty(feedItemList)) {
                feedAdapter.addItems(feedItemList);
                notifyDataChanged();
            }
        } catch (JSONException e) {
            ToastUtils.showToast(getActivity(), "json parse error!");
        } catch (IllegalStateException e) {
            ToastUtils.showToast(getActivity(), "data error!");
        }

    }

    private void setAdapterLoading(boolean loading) {
        PostListAdapter feedAdapter = getFeedAdapter();
        if (feedAdapter == null) {
            return;
        }
        feedAdapter.setSelf(loading);
    }

    /**
     * Empties the adapter's own list in place and only notifies when there was something to
     * remove.
     */
    public void clearList() {
        if (getFeedAdapter() != null) {
            List<CommListEntity> list = getFeedAdapter().getItems();
            if (!StringFormatUtils.isListEmpty(list)) {
                list.clear();
                notifyDataChanged();
            }
        }
    }


    /**
     * Maps the server status to footer state and paging: unfinished keeps paging open, the four
     * no-content statuses clear the list and show a hint, and any other status ends paging with a
     * finish message.
     */
    private void handleStatus(int status, String statusText, boolean fresh, List<CommListEntity> postList) {

        boolean noMessage = TextUtils.isEmpty(statusText);
        boolean showEmpty = false;
        // A blank status text falls back to the no-feed string, so statusText is never empty
        // below.
        if (noMessage) {
            statusText = getString(R.string.feed_status_no_feed);
        }

        switch (status) {
            case FeedEntity.STATUS_GET_UNFINISH:
                // More pages remain, so refreshing is left as it was and scroll loading can
                // continue.
                setFooterState(4);
                break;
            case FeedEntity.STATUS_NO_LOGIN:
            case FeedEntity.STATUS_NO_FOLLOW:
            case FeedEntity.STATUS_NO_GENERATE:
            case FeedEntity.STATUS_NO_FEED:
                // Each of these statuses ends paging and replaces the list with the hint;
                // showEmpty stops the later empty check from running twice.
                feedState.setRefreshing(true);
                clearList();
                showEmptyHint(statusText);
                showEmpty = true;
                break;
            default:
                // Any unlisted status is treated as the end of the feed.
                feedState.setRefreshing(true);
                setFooterMessage(2, noMessage ? getString(R.string.feed_status_get_finish) : statusText);
                break;
        }
        // The empty check below applies only to fresh fetches; page continuations return here.
        if (!fresh) {
            return;
        }
        if (showEmpty) {
            return;
        }
        // A fresh fetch that brought no items into an empty adapter also shows the hint and stops
        // paging.
        if (getAdapterCount() <= 0 && StringFormatUtils.isListEmpty(postList)) {
            feedState.setRefreshing(true);
            showEmptyHint(statusText);
        }
    }

    private void showEmptyHint(String str) {
        // Falls back to the generic empty-stream string when given null.
        if (str == null) {
            str = ActivityUtils.getString(getActivity(), R.string.stream_empty);
        }
        setFooterMessage(3, str);
    }

    private void finishLoading() {
        loading = false;
        // Both callbacks call this before anything else, so the pull-to-refresh indicator stops
        // even when parsing later fails.
        stopRefresh();
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row, compared with the total below.
        int lastVisiblePosition = firstVisibleItem + visibleItemCount;
        if (totalItemCount <= 0) {
            return;
        }
        if (visibleItemCount <= 0) {
            return;
        }
        // No auto-load while the first row is visible, so a list that fits on screen never
        // triggers one.
        if (firstVisibleItem <= 0) {
            return;
        }
        // Fires when the end is four rows away or reached: with 30 rows, first 16 and 10 visible,
        // 26 + 4 equals 30.
        if (lastVisiblePosition + 4 == totalItemCount || lastVisiblePosition == totalItemCount) {
            BaseListAdapter adapter = getFeedAdapter();
            if (!loading && !feedState.isRefreshing()) {
                if (adapter != null && !StringFormatUtils.isListEmpty(adapter.getItems())) {
                    // A page continuation: no reset, so the stored cursor and item count are sent
                    // and the footer goes to state 0.
                    requestFeed(false, 0);
                }
            }
        }

    }

    @Override
    protected void onListItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
        // Shifted by one so list position 1 maps to adapter index 0; position 0 and positions past
        // the adapter end are ignored.
        position = position - 1;
        if (position < 0 || isAdapterEmpty() || getAdapterCount() <= position) {
            return;
        }
        final CommListEntity item = (CommListEntity) getItem(position);
        // Competition posts open their own detail screen; all others open the standard post
        // detail.
        if (item.isCompetitionPost()) {
            openCompetitionPost(item);
        } else {
            openPostDetail(item);
        }
    }

    private void openCompetitionPost(CommListEntity item) {
        Intent intent = new Intent(getActivity(), CompetitionPostDetialActivity.class);
        intent.putExtra("postId", item.id);
        startActivity(intent);
    }

    private void openPostDetail(CommListEntity item) {
        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
        intent.putExtra("", item.id);
        intent.putExtra("request_from", "stream_tab_follow");
        intent.putExtra("tbsignin", item.isSignin);
        try {
            // sessionData is added, URL-encoded as UTF-8, only when the subtitle is not empty.
            if (!TextUtils.isEmpty(getSubtitle())) {
                intent.putExtra("sessionData", URLEncoder.encode(item.sessionData, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        intent.putExtra("mediatype", item.getMediaType());
        getActivity().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return so any change made while away shows up.
        notifyDataChanged();
    }

    /**
     * Casts the base adapter; createAdapter always supplies a PostListAdapter, so the cast holds.
     */
    public PostListAdapter getFeedAdapter() {
        return (PostListAdapter) super.getAdapter();
    }

    public void setEmptyImage(int imageRes) {
        if (footerView != null) {
            footerView.setDefaultEmptyImageRes(R.drawable.ltj_tzxq_kongbaiye);
        }
    }

    public void setEmptyText(String text, int res) {
        if (footerView != null) {
            footerView.setEmptyViewText(text, res);
        }
    }

    /**
     * Footer calls made before onListReady creates the footer are dropped silently.
     */
    protected void setFooterState(int status) {
        if (footerView != null) {
            footerView.setFooterState(status);
        }
    }

    protected void setFooterMessage(int status, String msg) {
        if (footerView != null) {
            footerView.applyState(status, msg);
        }
    }

    /**
     * Paging state shared by the request builder, the response handler and the scroll trigger;
     * reset at the start of each fetchPage.
     */
    private class FeedState {
        private volatile boolean refreshing;
        private volatile boolean finished;
        private int page;
        private String statusText;
        private String cursor;
        private int itemCount;
        private long lastTime;


        public long getLastTime() {
            // Before any fresh response in this session, or after reset, the value persisted under
            // feedlasttime is used, or 0 if none.
            if (lastTime <= 0) {
                Long time = PrefUtils.getLong("feedlasttime", 0l);
                return time;
            }
            return lastTime;
        }

        public void setLastTime(long lastTime) {
            // Kept in memory and persisted, so the next launch starts from the same last time.
            this.lastTime = lastTime;
            PrefUtils.put("feedlasttime", Long.valueOf(lastTime));
        }


        public void markFinished() {
            finished = true;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPage() {
            return page;
        }

        public void setStatusText(String str) {
            statusText = str;
        }

        public String getStatusText() {
            return statusText;
        }

        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int count) {
            itemCount = count;
        }

        public void addItemCount(int delta) {
            itemCount += delta;
        }

        /**
         * True means no further scroll-triggered loads; set when a page is short or the status
         * ends the feed.
         */
        public void setRefreshing(boolean refresh) {
            refreshing = refresh;
        }

        public String getCursor() {
            return cursor;
        }

        public boolean isRefreshing() {
            return refreshing;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setCursor(String cursor) {
            this.cursor = cursor;

        }

        public void reset() {
            // Restores the first-page defaults; finished is left untouched, so refreshFeed stays
            // enabled once set.
            refreshing = false;
            cursor = "";
            itemCount = 0;
            page = 1;
            statusText = null;
            lastTime = 0l;
        }
    }
}
