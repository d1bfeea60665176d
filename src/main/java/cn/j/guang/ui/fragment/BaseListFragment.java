/*
 * Base for fragments that show a pull-to-refresh list. initView gets the PullToRefreshListView
 * from the subclass and connects its refresh, scroll and item-click events to hook methods.
 * initContentViews then creates the adapter and sets it on the inner ListView. BaseFragment calls
 * these two steps in that order after the first inflation, so the list exists before the adapter
 * is set. The remaining helpers read, refresh or reset that list and adapter.
 */
package cn.j.guang.ui.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.jalrevik.guang.utils.ImageLoader;

/**
 * 基于下拉刷新的列表
 */
public abstract class BaseListFragment extends BaseFragment {

    private PullToRefreshListView listView;
    private BaseAdapter adapter;

    /**
     * The listeners are fields created once per fragment, and each one only passes its event on to
     * a hook method.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick(parent, view, position, id);
        }
    };

    private PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            BaseListFragment.this.onRefresh();
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Every change of scroll state is passed to the image loader.
            ImageLoader.getInstance().onAppStateChanged(scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    @Override
    protected void initView(View container) {
        listView = createListView(container);
        listView.setShowIndicator(false);
        // Scrolling is turned off while a refresh is running.
        listView.setScrollingWhileRefreshingEnabled(false);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        // onListReady runs before the adapter exists, because initContentViews is called later.
        onListReady(getListView());
    }

    @Override
    protected void initContentViews(View rootView) {
        adapter = createAdapter();
        ListView listView = this.listView.getRefreshableView();
        listView.setAdapter(adapter);
    }

    protected abstract PullToRefreshListView createListView(View rootView);

    protected abstract BaseAdapter createAdapter();

    protected abstract void onRefresh();

    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                int totalItemCount) {
    }

    protected abstract void onListItemClick(AdapterView<?> parent, View view, int position, long id);

    protected void onListReady(ListView listView) {
    }

    /**
     * Returns null until initView has run.
     */
    protected ListView getListView() {
        if (listView == null) return null;
        return listView.getRefreshableView();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    protected void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void stopRefresh() {
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    protected void resetListView() {
        if (listView != null) {
            // Clearing the adapter and setting it again rebuilds the list's rows. The refresh is
            // posted 100 ms later on a Handler bound to the calling thread's looper.
            listView.setAdapter(null);
            listView.setAdapter(adapter);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.setRefreshing();
                }
            }, 100);
        }
    }

    /**
     * A missing adapter counts as empty with a count of zero, so callers can use these helpers
     * before initContentViews has run.
     */
    protected boolean isAdapterEmpty() {
        if (adapter == null) return true;
        return adapter.isEmpty();
    }

    protected int getAdapterCount() {
        if (adapter == null) return 0;
        return adapter.getCount();
    }

    // 显示列表分割线
    protected void showListLine(View contentView) {
        if (contentView != null) {
            View line = contentView.findViewById(R.id.common_refresh_listview_line);
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike the helpers above, this one needs the adapter to exist already.
     */
    protected Object getItem(int position) {
        return adapter.getItem(position);
    }
}
