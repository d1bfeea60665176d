/*
 * Shows a paged, pull-to-refresh list of groups loaded through GroupsPresenter for the group id
 * and title passed in the intent. loadGroups sends a request with the current nextPageRecord
 * cursor, guarded by the loading flag, and the presenter answers through showPlazas or
 * showPlazasError, which both clear that flag. showGroups either replaces or appends to the groups
 * list that the adapter renders, depending on whether the cursor was empty, then stores the next
 * cursor. Pull-to-refresh and a tap on the error view reset the cursor to empty so the list
 * reloads from the first page. Scrolling to the bottom requests further pages until a short page
 * sets noMoreData.
 */
package cn.j.guang.ui.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.talrolor.guang.ui.adapter.CircleListAdapter;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.group.wrapper.PlazasGroupsEntity;
import cn.j.hers.business.presenter.group.GroupsPresenter;
import cn.j.hers.business.presenter.group.view.PlazasGroupsView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 群组列表 activity
 */
public class PlazasGroupsActivity extends BaseActivity implements PlazasGroupsView {
    /**
     * Created and bound to this view in onCreate, and released in onDestroy.
     */
    private GroupsPresenter presenter;

    private PullToRefreshListView refreshListView = null;
    private ProgressBar loadingProgress = null;
    private CircleListAdapter adapter;
    /**
     * The adapter holds this same list, so showGroups changes it in place and then calls
     * notifyDataSetChanged.
     */
    private List<GroupEntity> groups = new ArrayList<GroupEntity>();
    private PlazasGroupsEntity groupsEntity;

    /**
     * Blocks overlapping requests: set in loadGroups, cleared by both presenter callbacks, and
     * cleared early by refresh and the error-view tap so they can start a new request.
     */
    private boolean loading = false;
    /**
     * Paging cursor; empty means the next request asks for the first page.
     */
    private String nextPageRecord = "";
    private String pageCursor = "";
    private int pageSize = 10;
    private boolean refreshing = false;
    private boolean fromScroll = false;
    /**
     * Set when a page returns fewer than 10 groups, which stops scroll paging; cleared again only
     * when a first-page load starts.
     */
    private boolean noMoreData = false;// 是否已无更多数据
    /**
     * These four positions and ids are updated after each page is shown and whenever scrolling
     * stops.
     */
    private long lastVisibleGroupId = 0;// 当前最后一个可见位置的群组
    private long firstVisibleGroupId = 0;
    private long firstVisiblePosition = 0; // 记录第一个可见的列表位置
    private long lastVisiblePosition = 0; // 当前最后一个可见的列表位置

    public static String GROUP_TITLE_KEY = "group_title";
    public static String GROUP_ID_KEY = "group_id";
    private String groupId = "2";
    private String groupTitle = "";
    private ListView listView;
    private View emptyView;
    private String sessionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("-----onCreate--", "--");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        presenter = new GroupsPresenter();
        presenter.setPlazasView(this);
        Intent intent = getIntent();
        // These extras replace the field defaults; getStringExtra returns null for a missing key.
        groupId = intent.getStringExtra(GROUP_ID_KEY);
        groupTitle = intent.getStringExtra(GROUP_TITLE_KEY);
        sessionData = intent.getStringExtra("sessionData");
        showTitle("" + groupTitle);
        refreshListView = (PullToRefreshListView) findViewById(R.id.circle_list_view_my);
        refreshListView
                .setShowIndicator(false);
        loadingProgress = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
        adapter = new CircleListAdapter(this, groups);
        refreshListView.getRefreshableView().setAdapter(adapter);
        listView = refreshListView.getRefreshableView();
        // Inflated without a parent; it becomes the list's empty view only after a load error.
        emptyView = LayoutInflater.from(PlazasGroupsActivity.this).inflate(R.layout.layout_nodata_load, null);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing loading and the cursor makes the retry start a fresh first-page request
                // even if a flag was left set.
                loading = false;
                nextPageRecord = "";
                loadGroups(true);
            }
        });

        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Listeners are attached before the first load so a quick response already sees the scroll
        // handling.
        setListeners();

        loadGroups(true); // 第一次调用
        request_from = "plaza_groups";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    /**
     * Does nothing while a request is in flight; for example, a bottom scroll during a refresh
     * request is ignored until showPlazas or showPlazasError clears loading.
     */
    public void loadGroups(boolean showLoading) {
        if (loading == false) {
            loading = true;
            emptyView.setVisibility(View.GONE);
            // An empty cursor means a first-page load, so any earlier end-of-data mark is dropped.
            if (TextUtils.isEmpty(nextPageRecord)) {
                noMoreData = false;
            }
            if (showLoading) {
                loadingProgress.setVisibility(View.VISIBLE);
            } else {
                loadingProgress.setVisibility(View.GONE);
            }
            // Records the request start time under this key just before the presenter call.
            PrefUtils.put("api_request_performance_key_groups", new Date().getTime());
            presenter.loadPlazas(pageSize, nextPageRecord, groupId, request_from, request_scheme_Data);
        }
    }

    public void showGroups(PlazasGroupsEntity timelineEntity) {
        // Must be read before the cursor is overwritten below. Example: cursor "" and a reply of
        // 10 groups with a new cursor gives first = true, so the list is cleared and refilled; the
        // next reply then has first = false and is appended.
        boolean first = TextUtils.isEmpty(nextPageRecord);
        if (timelineEntity.getNextPageRecord() != null) {
            nextPageRecord = timelineEntity.getNextPageRecord();
        }
        // A null or empty group list leaves the current items untouched, even on a refresh.
        if (timelineEntity.groups != null) {
            if (timelineEntity.groups.size() > 0) {
                if (first == true) {
                    if (groups != null) {
                        groups.clear();
                    }
                }
                if (groups == null) {
                    groups = new ArrayList<GroupEntity>();
                }
                groups.addAll(timelineEntity.groups);
                // A short page ends paging; for example, 7 groups sets noMoreData, so onScroll
                // stops calling loadGroups.
                if (timelineEntity.groups.size() < 10) {
                    noMoreData = true;
                }
            }
        }
        // Posted so it runs after the list has laid out the new data, letting the visible
        // positions reflect the updated rows.
        refreshListView.getRefreshableView().post(new Runnable() {
            @Override
            public void run() {
                // 当前第一个item位置比之前记录的位置还小时更新记录
                if (refreshListView.getRefreshableView()
                        .getFirstVisiblePosition() >= 0 && refreshListView
                        .getRefreshableView().getFirstVisiblePosition() < groups
                        .size()) {
                    if (refreshListView.getRefreshableView()
                            .getFirstVisiblePosition() < firstVisiblePosition) {
                        // 记录第一个item位置
                        firstVisiblePosition = refreshListView
                                .getRefreshableView().getFirstVisiblePosition();
                        firstVisibleGroupId = groups.get(refreshListView
                                .getRefreshableView().getFirstVisiblePosition()).id;
                    }
                }
                int lastItemPosition = refreshListView.getRefreshableView()
                        .getLastVisiblePosition();// 当前最后一个可见item位置
                // The list's last visible position is shifted down by one before use as a groups
                // index; for example, 5 becomes 4.
                if (lastItemPosition > 0) {
                    lastItemPosition = lastItemPosition - 1;
                }
                // The range check keeps groups.get within bounds when the list shows fewer rows
                // than positions.
                if (lastItemPosition >= 0 && lastItemPosition < groups.size()) {
                    if (lastItemPosition > lastVisiblePosition) {
                        lastVisiblePosition = lastItemPosition;
                        lastVisibleGroupId = groups.get(lastItemPosition).id;
                    }
                }
            }
        });

        adapter.notifyDataSetChanged();
        // Ends the pull gesture here only when the reply left the cursor empty; showPlazas has
        // already called onRefreshComplete in any case.
        if (refreshing && TextUtils.isEmpty(nextPageRecord)) {
            refreshListView.onRefreshComplete();
            refreshing = false;
        }
        if (TextUtils.isEmpty(nextPageRecord)) {
            // An empty cursor after a reply means the data was reset, so the list jumps back to
            // the top.
            listView.setSelection(0);// 数据重置，默认显示第一条。
        }

        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * 初始化listeners
     */
    private void setListeners() {

        /** 刷新 */
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh forces a first-page request without the centre progress bar;
                // showGroups then clears the old items because the cursor is empty.
                refreshing = true;
                loading = false;
                nextPageRecord = "";
                adapter.notifyDataSetChanged();
                loadGroups(false);
            }
        });

        /** 滚动 */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Positions are recorded only once scrolling stops, not on every frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 当前第一个item位置比之前记录的位置还小时更新记录
                    if (view.getFirstVisiblePosition() < groups
                            .size()) {
                        if (view.getFirstVisiblePosition() < firstVisiblePosition) {
                            // 记录第一个item位置
                            firstVisiblePosition = view
                                    .getFirstVisiblePosition();
                            firstVisibleGroupId = groups.get(
                                    view.getFirstVisiblePosition()).id;
                        }
                    }
                    int lastItemPosition = view
                            .getLastVisiblePosition();// 当前最后一个可见item位置
                    if (lastItemPosition > 0) {
                        lastItemPosition = lastItemPosition - 1;
                    }
                    if (lastItemPosition >= 0
                            && lastItemPosition < groups
                            .size()) {
                        if ((long) lastItemPosition > lastVisiblePosition) {
                            lastVisiblePosition = lastItemPosition;
                            lastVisibleGroupId = groups.get(
                                    lastItemPosition).id;
                        }
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚动到底部时加载下一页
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                    // groups.size() > 0 stops paging before the first page has filled the list.
                    if (noMoreData == false && loading == false
                            && groups.size() > 0) {
                        fromScroll = false;
                        loadGroups(true);
                    }
                }

            }
        });
    }

    /**
     * 初始化头部。
     */
    @Override
    protected void initHeader() {
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void initWidget() {
    }


    @Override
    protected void initListener() {
    }

    @Override
    public void showPlazas(PlazasGroupsEntity entity) {
        // The loading flag is cleared before showGroups runs; a null entity only stops the refresh
        // and clears the flag, leaving the list and the progress bar as they were.
        refreshListView.onRefreshComplete();
        loading = false;
        if (entity != null) {
            groupsEntity = entity;
            showGroups(groupsEntity);
        }
    }

    @Override
    public void showPlazasError(VolleyError error) {
        loading = false;
        loadingProgress.setVisibility(View.GONE);
        refreshListView.onRefreshComplete();
        // Once set as the list's empty view, the retry layout shows only while the adapter has no
        // rows.
        emptyView.setVisibility(View.VISIBLE);
        refreshListView.setEmptyView(emptyView);
    }
}
