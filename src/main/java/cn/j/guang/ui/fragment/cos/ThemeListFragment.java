/*
 * Shows a paged grid of downloadable items from a list endpoint, with pull-to-refresh,
 * load-on-scroll-to-end and a footer that reports paging state. loadData drives every request;
 * freshRecord is the paging cursor, and an empty cursor means the first page, whose response
 * replaces the list instead of extending it. When a page arrives, each item's download state is
 * taken from the stored download record and the file's size on disk. After that, local broadcasts
 * from the download manager update single items and redraw only their visible rows. The receiver
 * is registered in onViewReady and unregistered in onDestroyView, and the loading flag stops
 * requests from overlapping.
 */
package cn.j.guang.ui.fragment.cos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.talrolor.guang.ui.adapter.TikTokAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.view.GridViewWithHeaderAndFooter;
import cn.j.guang.ui.view.JcnPtrHeader;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cos.TikTokListEntity;
import cn.j.hers.business.model.cos.TikTokListEntity.KitTokBean;
import cn.j.hers.business.plugin.down.DataKeeper;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.plugin.down.SQLDownLoadInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeListFragment extends BaseFragment {

    /**
     * 加载界面布局
     **/
    private RelativeLayout loadingLayout = null;
    /**
     * 主题列表布局
     **/
    private PtrFrameLayout refreshLayout;
    /**
     * 无数据界面布局
     **/
    private RelativeLayout noDataLayout = null;
    /**
     * 主题列表
     **/
    private GridViewWithHeaderAndFooter gridView = null;
    /**
     * 请求链接
     **/
    private String requestUrl = null;
    /**
     * 适配器
     **/
    private TikTokAdapter adapter = null;
    /**
     * 数据集
     **/
    private List<TikTokListEntity.KitTokBean> tokList = null;
    /**
     * 底部下拉的相关控件
     **/
    private View footerView;
    /**
     * Footer parts: dateLayout shows while a later page loads, noMoreText marks the end of paging,
     * and clickToAddMoreText offers a manual retry after a failed or offline later page.
     */
    private LinearLayout dateLayout = null;
    private RelativeLayout footAllLayout = null;
    private TextView noMoreText = null;
    private TextView clickToAddMoreText = null;
    /**
     * 分页加载的标识
     **/
    private String freshRecord = "";
    /**
     * 是否还有更多数据的标识
     **/
    private boolean hasMore = false;
    /**
     * 是否正在加载数据的标识
     **/
    private boolean loading = false;
    /**
     * 单张菜谱信息
     **/
    private MenuDetailEntity menuDetail;

    /**
     * Fetches the next page only when scrolling stops with the last position visible, and only
     * while more pages exist and no request is in flight.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Every scroll state change is passed to the image loader, whether or not paging
            // follows.
            ImageLoader.getInstance().onAppStateChanged(scrollState);
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == (view.getCount() - 1)) {
                if (hasMore && !loading) {
                    loadData();
                }
            }
        }

        // Left empty, so paging depends only on the idle check above.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cos_theme_list;
    }

    @Override
    protected void onPageHidden() {
        super.onPageHidden();

    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        // Any running download is stopped before the grid is built; items left half-downloaded are
        // later marked as downloading and handed to recoverData when their page loads.
        DownLoadManager.getInstance().stopDownLoad();
        refreshLayout = (PtrFrameLayout) contentView.findViewById(R.id.rl_gridview_refresh);
        loadingLayout = (RelativeLayout) contentView.findViewById(R.id.layout_common_loaing);
        loadingLayout.setVisibility(View.GONE);
        noDataLayout = (RelativeLayout) contentView.findViewById(R.id.layout_common_nodata);
        noDataLayout.setVisibility(View.GONE);
        JcnPtrHeader mPtrClassicHeader = new JcnPtrHeader(getContext());
        refreshLayout.setHeaderView(mPtrClassicHeader);
        refreshLayout.addPtrUIHandler(mPtrClassicHeader);
        // The handler reads gridView and footerView, which are assigned further down; it runs only
        // when a pull starts, after this method has finished.
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            // A pull that starts during a request is ignored, and the pull indicator is closed by
            // that request's own refreshComplete call.
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (!loading) {
                    freshRecord = "";
                    // The footer is removed and added again because a short page removes it, and a
                    // refresh must restore it before loading the first page.
                    gridView.removeFooterView(footerView);
                    refreshAdapter();
                    gridView.addFooterView(footerView);
                    // Passing true keeps the grid on screen and skips the full-screen loading
                    // view, so the pull header alone shows progress.
                    loadData(true);
                }

            }
        });
        refreshLayout.setVisibility(View.VISIBLE);
        gridView = (GridViewWithHeaderAndFooter) contentView.findViewById(R.id.lv_grid);

        //初始化底部控件
        footerView = View.inflate(getActivity(), R.layout.common_footer_shiyi_menu, null);
        dateLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
        footAllLayout = (RelativeLayout) footerView.findViewById(R.id.layout_refresh_footall);
        noMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
        ((TextView) footerView.findViewById(R.id.tv_loadmore_tip)).setTextColor(getActivity().getResources().getColor(R.color.black_darker));
        clickToAddMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_click_to_add_more);
        clickToAddMoreText.setVisibility(View.GONE);
        // Shown only after a later page fails or the network is down; it retries with the
        // unchanged cursor.
        clickToAddMoreText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        gridView.addFooterView(footerView);
        // 初始化适配器
        tokList = new ArrayList<TikTokListEntity.KitTokBean>();
        // menuDetail is read here, once, so setMenuDetail only reaches the adapter if it is called
        // before initView.
        adapter = new TikTokAdapter(getActivity(), tokList, menuDetail);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(scrollListener);
        // The cursor is still empty here, so this first request shows the full-screen loading
        // view.
        loadData();

        // 点击无数据，重新加载数据
        if (noDataLayout != null) {
            // Tapping the no-data view reloads from the first page unless a request is already
            // running.
            noDataLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!loading) {
                        freshRecord = "";
                        loadData();
                    }
                }
            });
        }

    }

    @Override
    protected void onViewReady(View mContentView) {
        super.onViewReady(mContentView);
        // All four download actions share one receiver, which tells them apart by the intent
        // action.
        IntentFilter filter = new IntentFilter(DownLoadManager.ACTION_DOWN_LOAD_PROGRESS);
        filter.addAction(DownLoadManager.ACTION_DOWN_LOAD_SUCCESS);
        filter.addAction(DownLoadManager.ACTION_DOWN_LOAD_ERROR);
        filter.addAction(DownLoadManager.ACTION_DOWN_LOAD_WAIT);
        //注册下载广播
        LocalBroadcastManager.getInstance(JcnApplication.getAppContext()).registerReceiver(downloadReceiver, filter);
    }

    /**
     * 展示loadding布局,开始加载数据
     *
     */
    public void loadData() {
        loadData(false);
    }

    /**
     * 加载数据，isRefresh为true时表示下拉刷新
     *
     */
    public void loadData(boolean isRefresh) {
        loading = true;
        if (!isRefresh) {
            noDataLayout.setVisibility(View.GONE);

            noMoreText.setVisibility(View.GONE);
            clickToAddMoreText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(freshRecord)) {
                refreshLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                gridView.smoothScrollToPosition(0);
            } else {
                dateLayout.setVisibility(View.VISIBLE);
            }
        }
        footAllLayout.setVisibility(View.VISIBLE);
        if (!NetworkUtils.isNetworkAvailable(JcnApplication.getInstance())) {
            if (TextUtils.isEmpty(freshRecord)) {
                noDataLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                clickToAddMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
            }
            refreshLayout.refreshComplete();
            loading = false;
            return;
        }
        // The URL carries the current cursor, so an empty cursor asks for the first page.
        requestUrl = TikTokListEntity.buildTTListUrl(freshRecord);
        HttpClient.getObject(requestUrl, TikTokListEntity.class, new Response.Listener<TikTokListEntity>() {

            @Override
            public void onResponse(TikTokListEntity entity) {
                refreshLayout.refreshComplete();
                loading = false;
                dateLayout.setVisibility(View.GONE);
                clickToAddMoreText.setVisibility(View.GONE);
                // A null entity leaves the list untouched and falls through to show the grid as it
                // is.
                if (entity != null) {
                    // An empty cursor marks a first page or a refresh, so old items are cleared
                    // before the new ones are added.
                    if (TextUtils.isEmpty(freshRecord)) {
                        tokList.clear();
                    }
                    List<TikTokListEntity.KitTokBean> pasterList = entity.getPasterList();
                    if (pasterList != null) {

                        for (int i = 0, s = pasterList.size(); i < s; ++i) {
                            KitTokBean item = pasterList.get(i);
                            // The download record is looked up by the MD5 of the item's URL
                            // together with the stored user id. No record, or a file size of zero
                            // or less, means not installed. A downloaded size at or above the file
                            // size counts as finished only if the file on disk has exactly that
                            // length. Any other record means a partial download.
                            String fileKey = Md5Utils.md5(item.getDownloadUrl());
                            SQLDownLoadInfo sqlDownLoadInfo = DataKeeper.getDao().getDownLoadInfo(PrefUtils.getString("Member-jcnuserid", ""), fileKey);
                            if (sqlDownLoadInfo == null || sqlDownLoadInfo.getFileSize() <= 0) {
                                item.setDownState(KitTokBean.NOT_INSTALL);
                            } else if (sqlDownLoadInfo.getFileSize() > 0 && sqlDownLoadInfo.getDownloadSize() >= sqlDownLoadInfo.getFileSize()) {
                                // The disk check uses a path built from the task ID, while a match
                                // sets the local path from the record's own file path.
                                File file = new File(ImageUtils.getDirFilePath("hers/tiktok", sqlDownLoadInfo.getTaskID()));
                                if (file.length() == sqlDownLoadInfo.getFileSize()) {
                                    item.setDownState(KitTokBean.HAS_DOWN);
                                    item.setLocalPath(sqlDownLoadInfo.getFilePath());
                                } else {
                                    sqlDownLoadInfo.setDownloadSize(0);
                                    sqlDownLoadInfo.setFileSize(0);
                                    DataKeeper.getDao().saveDownLoadInfo(sqlDownLoadInfo);
                                    item.setDownState(KitTokBean.NOT_INSTALL);
                                }
                            } else {
                                item.setDownState(KitTokBean.DOWN_LOADING);
                                // recoverData is called once for each partly downloaded item in
                                // the page.
                                DownLoadManager.getInstance().recoverData();
                            }
                        }
                        tokList.addAll(pasterList);
                        // The cursor is taken from the response only after the items are added, so
                        // the next request continues after this page.
                        freshRecord = entity.getFreshRecord();
                        // A page of fewer than 10 items ends paging. For example, 7 items set
                        // hasMore to false and remove the footer. Exactly 10 leaves hasMore true,
                        // so one more request runs, and a later page with a null list ends paging
                        // through the branch below.
                        if (pasterList.size() < 10) {
                            hasMore = false;
                            gridView.removeFooterView(footerView);
                            footAllLayout.setVisibility(View.GONE);
                            noMoreText.setVisibility(View.VISIBLE);
                        } else {
                            hasMore = true;
                        }
                    } else {
                        // A null list means no items. On the first page this shows the no-data
                        // view; on a later page it ends paging. The later-page path returns before
                        // the adapter is notified and the loading view is hidden.
                        if (TextUtils.isEmpty(freshRecord)) {
                            adapter.notifyDataSetChanged();
                            loadingLayout.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            hasMore = false;
                            footAllLayout.setVisibility(View.GONE);
                            noMoreText.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
                // This is reached after a non-null list or a null entity, and it puts the grid
                // back on screen in place of the loading view.
                adapter.notifyDataSetChanged();
                gridView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {

            // freshRecord still holds the cursor of the last successful page, so a retry asks for
            // the same page again. A failed first page shows the no-data view; a failed later page
            // keeps the grid and offers the retry text.
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.refreshComplete();
                loading = false;
                if (TextUtils.isEmpty(freshRecord)) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    clickToAddMoreText.setVisibility(View.VISIBLE);
                    noMoreText.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    loadingLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        }, getActivity());
    }

    /**
     * Does nothing if the adapter has not been created yet.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebinds one row by passing its current child view to getView instead of notifying the whole
     * adapter. For example, with the first visible position at 4, position 6 maps to child index
     * 2. Rows off screen are skipped and are bound when they scroll into view.
     */
    private void refreshItem(final int position) {
        int firstVisiblePosition = gridView.getFirstVisiblePosition();
        int lastVisiblePosition = gridView.getLastVisiblePosition();

        if ((position >= firstVisiblePosition) && (position <= lastVisiblePosition)) {
            View view = gridView.getChildAt(position - firstVisiblePosition);
            adapter.getView(position, view, gridView);
        }
    }

    @Override
    public void onSchemeInfo(@NonNull SchemeInfoEntity mSchemeInfoEntity) {
        super.onSchemeInfo(mSchemeInfoEntity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewReady, so the receiver stops touching views once
        // they are gone.
        LocalBroadcastManager.getInstance(JcnApplication.getAppContext()).unregisterReceiver(downloadReceiver);
    }

    /**
     * Finds the item by matching its download URL to the broadcast's URL and takes the first
     * match; an empty or missing URL matches nothing. position is used only when a match was
     * found.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url = intent.getStringExtra("KEY_PLUGIN_URL");
            KitTokBean data = null;
            int position = 0;
            int size = (tokList == null) ? 0 : tokList.size();
            for (int i = 0; i < size; i++) {
                KitTokBean item = tokList.get(i);
                if (!TextUtils.isEmpty(url) && item.getDownloadUrl().equals(url)) {
                    data = item;
                    position = i;
                    break;
                }
            }
            if (DownLoadManager.ACTION_DOWN_LOAD_PROGRESS.equals(action)) {
                // Defaults to 0 when the broadcast carries no progress value.
                final float progress = intent.getFloatExtra(
                        "KEY_PLUGIN_DOWN_LOAD_PROGRESS", 0);
                if (data != null) {
                    Logger.log("addTask", "progress = " + progress);
                    data.setDownProgress(progress);
                    data.setDownState(KitTokBean.DOWN_LOADING);
                }
            } else if (DownLoadManager.ACTION_DOWN_LOAD_ERROR.equals(action)) {
                if (data != null) {
                    data.setDownState(KitTokBean.NOT_INSTALL);
                }
            } else if (DownLoadManager.ACTION_DOWN_LOAD_SUCCESS.equals(action)) {
                final String path = intent.getStringExtra("filePath");
                if (data != null) {
                    data.setLocalPath(path);
                    data.setDownState(KitTokBean.HAS_DOWN);
                }
            } else if (DownLoadManager.ACTION_DOWN_LOAD_WAIT.equals(action)) {
                if (data != null) {
                    // A queued download is shown as downloading with a progress of 0.01 rather
                    // than 0.
                    data.setDownState(KitTokBean.DOWN_LOADING);
                    data.setDownProgress(0.01f);
                }
            }
            // Broadcasts for items not in the list change nothing and redraw nothing.
            if (data != null) {
                refreshItem(position);
            }
        }
    };

    /**
     * Has no effect on the adapter once initView has run, because the adapter receives menuDetail
     * only when it is constructed.
     */
    public void setMenuDetail(MenuDetailEntity menuDetail) {
        this.menuDetail = menuDetail;
    }

}
