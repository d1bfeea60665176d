/*
 * Builds a screen around one pull-to-refresh list. onPrepareGetIntent reads the "tb" extras first,
 * then onPrepareViews asks the subclass for the list, the optional header and the adapter, and
 * wires the list events to protected hooks. Refresh, scroll, row clicks and the footer's add-more
 * click all arrive at those hooks. The subclass reports back through completeRefresh and
 * setFooterState. Actions that need a login go through performLoggedInAction, which keeps the
 * clicked view until the login result arrives in onActivityResult.
 */
package cn.j.guang.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.jalrevik.guang.ui.activity.main.CommonPullRefreshFooterView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.login.UserSession;

/**
 * A screen built around one pull-to-refresh list: reads the "tb" extras (userId, rsfrom), sets up
 * the list with an optional header, the adapter and the common footer, and forwards scroll, click,
 * refresh and login results to the subclass hooks.
 */
public abstract class BasePullToRefreshListActivity extends BaseActivity {

    protected PullToRefreshListView refreshListView;
    protected String userId;
    private String rsFrom;
    private BaseAdapter adapter;
    private ViewGroup headerView;
    private CommonPullRefreshFooterView footerView;
    /** The view whose action waits for the login started by performLoggedInAction. */
    private View pendingLoginView;

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        // A missing "tb" bundle is replaced by an empty one. Then userId and rsFrom come out null,
        // and both hooks still get a non-null bundle.
        Bundle extras = intent.getBundleExtra("tb");
        if (extras == null) {
            extras = new Bundle();
        }
        userId = extras.getString("userId");
        rsFrom = extras.getString("rsfrom");
        // onPrepareExtras runs before onExtrasLoaded, so a subclass can read its own keys in the
        // first hook and act on all of them in the second.
        onPrepareExtras(extras);
        onExtrasLoaded(extras);
        return true;
    }

    protected void onPrepareExtras(Bundle extras) {
    }

    protected void onExtrasLoaded(Bundle extras) {
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        // When createListView returns null, no listener, header, footer or adapter is set.
        // getAdapter then stays null and hasNoAdapter returns true.
        refreshListView = createListView();
        if (refreshListView == null) {
            return;
        }
        refreshListView.setShowIndicator(false);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                onRefreshTriggered(refreshView);
            }
        });
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The scroll state goes to ImageLoader, so image loading can follow scrolling (for
                // example, while a fling is in progress).
                ImageLoader.getInstance().onAppStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });
        // Headers and footers go on the inner ListView, not on the pull-to-refresh wrapper. Both
        // are added before setAdapter, which older platform versions require.
        ListView listView = getListView();
        headerView = createHeaderView(LayoutInflater.from(this));
        if (headerView != null) {
            listView.addHeaderView(headerView);
        }
        footerView = new CommonPullRefreshFooterView(this);
        footerView.setOnFooterEventListener(new CommonPullRefreshFooterView.FooterEventListener() {
            @Override
            public void onAddMoreClick() {
                BasePullToRefreshListActivity.this.onAddMoreClick();
            }
        });
        // The footer is added as a row that cannot be selected, so tapping it never reaches
        // onListItemClick. Its add-more tap arrives only through its own listener.
        listView.addFooterView(footerView, null, false);
        // The adapter is kept as created, not as the header/footer wrapper the ListView makes. So
        // getItemCount and isListEmpty count data rows only.
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    protected abstract PullToRefreshListView createListView();

    protected abstract BaseAdapter createAdapter();

    protected abstract void onRefreshTriggered(PullToRefreshBase refreshView);

    protected abstract void onListItemClick(AdapterView<?> parent, View view, int position, long id);

    /** The header shown above the rows; none by default. */
    protected ViewGroup createHeaderView(LayoutInflater inflater) {
        return null;
    }

    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // By default a scroll only checks whether more rows should load. A subclass that overrides
        // this and still wants that check must call onCheckLoadMore.
        onCheckLoadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    protected void onCheckLoadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** The footer's "click to add more" was tapped. */
    protected void onAddMoreClick() {
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    protected boolean hasNoAdapter() {
        return adapter == null;
    }

    public PullToRefreshListView getRefreshListView() {
        return refreshListView;
    }

    protected ListView getListView() {
        if (refreshListView == null) return null;
        return refreshListView.getRefreshableView();
    }

    protected ViewGroup getHeaderView() {
        return headerView;
    }

    protected int getFooterHeight() {
        // Returns 0 when there is no footer, and also before the footer has been laid out.
        return footerView == null ? 0 : footerView.getHeight();
    }

    protected void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void completeRefresh() {
        if (refreshListView != null) {
            refreshListView.onRefreshComplete();
        }
    }

    protected void disableRefreshMode() {
        if (refreshListView != null) {
            refreshListView.setPullToRefreshEnabled(false);
        }
    }

    protected boolean isListEmpty() {
        return adapter == null || adapter.isEmpty();
    }

    protected int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Needs an adapter (hasNoAdapter false). The position is a position in that adapter. A row
     * position from a list click also counts the header row when a header was added.
     */
    protected Object getItemAt(int position) {
        return adapter.getItem(position);
    }

    /** States as CommonPullRefreshFooterView: 0 loading, 1 click to add more, 2 no more data, 3 empty, 4 hidden. */
    protected void setFooterState(int state) {
        if (footerView != null) {
            footerView.setFooterState(state);
        }
    }

    protected void setFooterState(int state, String text) {
        if (footerView != null) {
            footerView.applyState(state, text);
        }
    }

    /**
     * Same as setFooterState(type). The int uses the footer state values.
     */
    protected void setFooterType(int type) {
        setFooterState(type);
    }

    /** The source tag the screen was opened with ("rsfrom"); null once cleared. */
    protected String getRsFrom() {
        return rsFrom;
    }

    protected void clearRsFrom() {
        rsFrom = null;
    }

    /** Runs onLoggedInAction(v) now when logged in, else after the login screen returns. */
    protected void performLoggedInAction(View v) {
        // Logged in: the action runs at once. Otherwise only one view waits; a second call before
        // the login result replaces the first.
        if (UserSession.isLoggedIn()) {
            onLoggedInAction(v);
        } else {
            pendingLoginView = v;
            startLoginActivityForResult();
        }
    }

    protected void runWithLogin(View v) {
        performLoggedInAction(v);
    }

    protected void onLoggedInAction(View v) {
    }

    /**
     * Runs the same action that would have run at once, now for the view kept before the login.
     */
    protected void onLoginSucceeded(View clickView) {
        onLoggedInAction(clickView);
    }

    protected void onLoginResult(Intent data) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request (code 3001) with RESULT_OK goes on. On any other result the
        // waiting view is kept, so a later successful login still runs it.
        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            onLoginResult(data);
            // The view is cleared before the callback, so an action that calls
            // performLoggedInAction again can leave a new waiting view without it being lost.
            View v = pendingLoginView;
            pendingLoginView = null;
            // The session is checked again, because RESULT_OK alone does not prove that a user is
            // now logged in.
            if (v != null && UserSession.isLoggedIn()) {
                onLoginSucceeded(v);
            }
        }
    }
}
