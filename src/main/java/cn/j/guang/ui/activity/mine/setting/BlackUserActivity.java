/*
 * Shows the blacklisted users page by page in a pull-to-refresh list with a status footer, and
 * lets each one be unblocked. loadData stops overlapping requests with the loading flag and passes
 * nextPageRecord to BlackUsersPresenter as the page cursor. The presenter then calls onLoaded or
 * onLoadFailed, which clear loading, close the refresh indicator and update hasMore, the cursor
 * and the footer. Each unblock request is keyed by row position in pendingUnblocks, so onUnblocked
 * can drop the matching user by id.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.user.BlackUserEntity;
import cn.j.hers.business.model.user.BlackUsersEntity;
import cn.j.hers.business.presenter.my.setting.view.BlackUserView;
import cn.j.hers.business.presenter.my.setting.BlackUsersPresenter;
import cn.talrolor.guang.ui.adapter.BlackUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 黑名单页面
 */

public class BlackUserActivity extends BaseActivity implements BlackUserView {

    // 下拉刷新列表组件
    private PullToRefreshListView refreshListView = null;
    // ListView
    private ListView listView = null;
    // 数据列表
    private BlackUserAdapter adapter = null;
    // 数据实体列表
    private List<BlackUserEntity> users = null;
    // 加载中
    private LinearLayout footerLayout;
    // 已无更多数据
    private TextView noMoreText;
    // 加载更多
    private TextView loadMoreText;
    // 无数据
    private LinearLayout noDataLayout;
    /**
     * Created in onCreate before the first loadData.
     */
    private BlackUsersPresenter presenter;
    // 解除拉黑请求中的位置与用户 id
    private final Map<Integer, Long> pendingUnblocks = new HashMap<Integer, Long>();

    // adapter 监听器
    BlackUserAdapter.OnItemActionListener adapterListener = new BlackUserAdapter.OnItemActionListener() {
        @Override
        public void onItemAction(int position) {
            unblockUser(position);
        }
    };

    // 是否还有更多
    private boolean hasMore = true;
    // 加载数据中
    private boolean loading = false;
    // 数据下一页的标示
    private String nextPageRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_user);
        presenter = new BlackUsersPresenter(this);
        // loadData reads noDataLayout, listView and the footer views, so initWidget must already
        // have run by this point.
        loadData(true);
    }

    /**
     * 初始化标题
     */
    @Override
    protected void initHeader() {
        showTitle(getString(R.string.tab_my_blackuser));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initWidget() {
        noDataLayout = (LinearLayout) findViewById(R.id.layout_nodata);

        View footer = LayoutInflater.from(this).inflate(R.layout.common_footer, null);

        footerLayout = (LinearLayout) footer.findViewById(R.id.layout_refresh_date);
        noMoreText = (TextView) footer.findViewById(R.id.layout_refresh_no_more);
        noMoreText.setText("已无更多数据");

        loadMoreText = (TextView) footer.findViewById(R.id.layout_refresh_click_to_add_more);
        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the retry text asks for the next page with the current cursor.
                loadData(false);
            }
        });


        refreshListView = (PullToRefreshListView) findViewById(R.id.lv_setting);
        refreshListView.setShowIndicator(false);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down clears the cursor and reloads from the first page.
                loadData(true);
            }
        });

        listView = refreshListView.getRefreshableView();
        // The footer is added before setAdapter, and setFooterState switches its three parts.
        listView.addFooterView(footer);

        users = new ArrayList<BlackUserEntity>();

        // The adapter is given the users list, and this class mutates users directly before
        // calling notifyDataSetChanged.
        adapter = new BlackUserAdapter(this, users, adapterListener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pages in only when exactly four rows remain past the last visible one, for
                // example first 10 + visible 6 + 4 == 20 total. It also requires that more pages
                // exist, no load is running and at least one user is loaded.
                if (firstVisibleItem + visibleItemCount + 4 == totalItemCount && totalItemCount > 0 && hasMore && !loading && users.size() > 0) {
                    loadData(false);
                }

            }
        });
        listView.setAdapter(adapter);

        noDataLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted down by one before indexing users, and position 0 also
                // maps to index 0. For example, position 3 opens users index 2.
                if (position >= 0 && !StringFormatUtils.isListEmpty(users)) {
                    if (users.size() > position - 1) {
                        BlackUserEntity entity = users.get(position == 0 ? 0 : position - 1);
                        MyInfoCenterActivity.openUserCenter(String.valueOf(entity.id), "my_setting", BlackUserActivity.this.getContext());
                    }
                }
            }
        });
    }


    /**
     * 加载黑名单列表数据
     *
     * @param refresh 是否刷新
     */
    public void loadData(boolean refresh) {

        // A call made while a request is running is dropped, pull-down included; only onLoaded and
        // onLoadFailed clear loading.
        if (loading) {
            return;
        }
        loading = true;

        noDataLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        setFooterState(0);

        // A refresh resets hasMore and empties the cursor, so the presenter is asked for the first
        // page.
        if (refresh) {
            hasMore = true;
            nextPageRecord = "";
        }

        presenter.loadBlackUsers(nextPageRecord, refresh);
    }


    /**
     * 解除对该位置用户的拉黑
     */
    public void unblockUser(int position) {
        // The position indexes users directly. The uid is remembered for that position, and
        // onUnblocked removes the row by uid, so the list may change while the request is in flight.
        long uid = users.get(position).id;
        pendingUnblocks.put(position, uid);
        presenter.unblockUser(uid, position);
    }

    /**
     * 设置列表底部文案
     *
     * @param state 0 加载中，1 加载失败，2 已无更多
     */
    public void setFooterState(int state) {
        // Any state other than 0, 1 or 2 leaves the footer as it is.
        switch (state) {
            case 0:
                footerLayout.setVisibility(View.VISIBLE);
                loadMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.GONE);
                break;
            case 2:
                footerLayout.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.VISIBLE);
                break;
            case 1:
                footerLayout.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaded(BlackUsersEntity entity, boolean isRefresh) {
        loading = false;

        // The indicator closes on every result; a null entity leaves rows, cursor and hasMore
        // unchanged.
        refreshListView.onRefreshComplete();

        if (entity != null) {
            List<BlackUserEntity> list = entity.list;

            // An empty list while the cursor is still empty means the first page came back empty.
            // The no-data layout then replaces the list, and the cursor and rows are left
            // untouched.
            if (TextUtils.isEmpty(nextPageRecord) && (list == null || list.size() == 0)) {
                noDataLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                return;
            }

            // A page of 20 or more rows means more may follow. A shorter page, say 12 rows, clears
            // hasMore and shows the no-more footer.
            if (list != null && list.size() >= 20) {
                hasMore = true;
            } else {
                hasMore = false;
                setFooterState(2);
            }

            // The cursor is updated before the rows are merged, so the next loadData(false) asks
            // for the page after this one.
            nextPageRecord = entity.getNextPageRecord();

            // Old rows are cleared only when a refresh result arrives, so they stay visible while
            // the request runs.
            if (isRefresh) {
                users.clear();
            }
            if (list != null) {
                users.addAll(list);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFailed() {
        // A failure allows loading again and shows the tap-to-load-more footer.
        loading = false;
        refreshListView.onRefreshComplete();
        setFooterState(1);
    }

    @Override
    public void onUnblocked(int position) {
        Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
        // Takes the pending id for this position and removes the user with that id, searching by
        // id because rows may have moved. With no pending entry, only the toast and the adapter
        // refresh happen.
        Long uid = pendingUnblocks.remove(position);
        if (uid != null) {
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).id == uid) {
                    users.remove(i);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActionError(String msg) {
        // Concatenating with "" turns a null message into the text "null" instead of passing null.
        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        // Returns the activity itself as the Context that the presenter's view interface asks for.
        return this;
    }
}
