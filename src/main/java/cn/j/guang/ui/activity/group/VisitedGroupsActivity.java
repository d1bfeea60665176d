/*
 * Shows the recently visited groups that arrive in the intent as a serialized list, built on the
 * pull-to-refresh list activity's hooks. onPrepareGetIntent stores that list in visitedGroups, and
 * createAdapter wraps whatever visitedGroups holds when it is called in a CircleListAdapter.
 * onPrepareViews finds the loading spinner that completeRefresh hides, and onListScroll checks how
 * close the last visible row is to the end of the list.
 */
package cn.j.guang.ui.activity.group;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;
import cn.talrolor.guang.ui.adapter.CircleListAdapter;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.group.GroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近浏览的群列表
 */
public class VisitedGroupsActivity extends BasePullToRefreshListActivity {

    /**
     * 浏览的群
     */
    private List<GroupEntity> visitedGroups = new ArrayList<>();
    private volatile boolean loading = false;
    private boolean exhausted = false;// 是否已无更多数据
    private ProgressBar loadingProgress;

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // getSerializableExtra returns null for a missing key, which would replace the empty
        // default list with null.
        visitedGroups = (List<GroupEntity>) intent.getSerializableExtra("exo_visited_groups");
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_groups);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        loadingProgress = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
        setFooterState(3);
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.circle_list_view_my);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        showTitle("最近浏览");
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected BaseAdapter createAdapter() {
        CircleListAdapter adapter = new CircleListAdapter(this, visitedGroups);
        adapter.setMode(2);
        return adapter;
    }

    @Override
    protected void completeRefresh() {
        super.completeRefresh();
        // loadingProgress is assigned only in onPrepareViews, so it is still null if a refresh
        // completes before that.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastItem is one past the last visible index; for example, 6 plus 10 visible gives 16.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (totalItemCount <= 0) {
            return;
        }
        if (visibleItemCount <= 0) {
            return;
        }
        // Matches when the visible end reaches the total or sits exactly 4 rows short of it; with
        // lastItem 16 that is a total of 16 or 20, and only while not loading and not exhausted.
        if ((lastItem + 4 == totalItemCount || lastItem == totalItemCount) && !loading && !exhausted) {
            StringFormatUtils.isListEmpty(visitedGroups);
        }
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {

    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
