/*
 * Shows a paged home feed in a pull-to-refresh list, with a horizontal header of recommended
 * accounts and a popup bar at the bottom for changing tags. A load starts in loadStream, which
 * builds the request URL and hands it to the presenter. The result comes back in onHomeListResult,
 * which merges the page into the shared items list, adds a recommendation entry, a history marker
 * and ad slots, then hands the list to the adapter. The loading, refreshing, pageOffset and
 * noMoreData flags decide when a new request may start and which footer view is shown. Ad and
 * follow events from the event bus change entries in the same items list in place and then redraw
 * it.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.StreamFavoritePresenter;
import cn.jalrevik.guang.ui.activity.main.StreamView;
import cn.j.guang.ui.activity.main.handler.PageListener;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.setting.TagOptionsActivity;
import cn.talrolor.guang.ui.adapter.FavoriteAdapter;
import cn.talrolor.guang.ui.adapter.StreamAdapter;
import cn.zendador.ui.helper.ActivityHelper;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.utils.ViewAnimHelper;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.report.AdReporter;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.event.GroupEvents;
import cn.j.hers.business.event.SearchBarEvent;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.RecordClickEntity;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.j.hers.business.model.stream.HomeListEntity;
import cn.j.hers.business.model.stream.HomeListSnsEntity;
import cn.j.hers.business.model.stream.HomeListSnsItemEntity;
import cn.j.hers.business.model.stream.StreamFavoriteItem;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.EventBus;
import cn.j.hers.business.util.EventReporter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives list clicks, page-visibility changes from the host, and results and errors from
 * StreamFavoritePresenter through StreamView.
 */
public class StreamFragment extends HomeBaseFragment implements OnClickListener, PageListener, StreamView {

    /**
     * Outer pull-to-refresh wrapper; listView is its refreshable inner ListView and holds the
     * header, the footer and streamAdapter.
     */
    private PullToRefreshListView pullListView = null;
    private ListView listView;
    /**
     * Only hidden and reset to the top in this class; it is never filled here.
     */
    private ListView noUpdateListView = null;// 没有更新的时候适配器的显示

    private ProgressBar loadingBar = null;// 加载进度
    private RelativeLayout noContentLayout = null;// 没有数据的时候提醒的的布局
    private TextView noContentText = null;// 没有数据的时候显示的文本
    private TextView updateNumText = null;// 更新的文字显示
    private LinearLayout footerDateLayout = null;
    private TextView noMoreText = null;// 没有数据的时候显示的文本
    private RelativeLayout footAllLayout = null;
    private TextView addMoreText = null;// 添加更多显示文字

    /**
     * Set when a page comes back empty, which stops scroll paging; a first-page load clears it
     * again.
     */
    private boolean noMoreData = false;
    /**
     * Guards against overlapping requests: loadStream returns at once while this is set, and the
     * result, no-network and favorite callbacks clear it.
     */
    private boolean loading = false;
    /**
     * Offset sent with the next request; a non-empty page adds 10 to it, so after pages 0 and 10
     * the next scroll load asks for 20.
     */
    private int pageOffset = 0;

    /**
     * Set from onSchemeInfo; when true, initView and initContentViews show a title bar with reload
     * and back buttons.
     */
    private boolean schemeTriggered;

    /**
     * 是否正在下拉刷新
     */
    private boolean refreshing = false;

    /**
     * A first-page load sets this to the current epoch seconds and sets requestLastTime from the
     * stored "Member-thistime". Later pages reuse both stored values. Example: stored thistime
     * 1000 and now 2000 gives a request with (2000, 1000); on success the stored pair becomes
     * last=1000, this=2000.
     */
    private long requestThisTime = 0;
    private long requestLastTime = 0;

    /**
     * 刷新模式和额外参数
     */
    private String refreshMode = null;
    private String refreshExtra = null;

    /**
     * Live list given to the adapter through setItems; ad proxies and follow events change it in
     * place, so any change here shows on the next refreshAdapter.
     */
    private ArrayList<HomeListSnsItemEntity> items = new ArrayList<HomeListSnsItemEntity>();

    private StreamAdapter streamAdapter;

    // 最后展示的位置的timestamp(被看过)
    private long lastSawTimestamp = 0;
    // 最新的timestamp(记录的东西)
    private long newestTimestamp = 0;
    // 看到的位置
    private int visibleIndex = 0;
    /**
     * Request path taken from scheme info. It is passed to the URL builder and keeps history
     * tracking from picking a post whose id appears in it.
     */
    private String requestUri = "";

    LinearLayout recommendLayout;
    /**
     * Tag-change bar; null means no bar should be shown, and the visibility callbacks check it
     * before showing.
     */
    private PopupWindow bottomBarPopup;
    /**
     * Remembers whether this page is selected, so onPageVisible knows to show the bar again.
     */
    private boolean tagBarVisible = true;
    /**
     * Id of the post that headed the feed in the previous session; insertHistoryMarker puts a
     * divider just before that post on later pages.
     */
    private String historyEntryId = PrefUtils.getString("KEY_HISTORY_ENTRYID", "");

    /**
     * Returns the live list itself, so callers see and change the adapter's data.
     */
    public ArrayList<HomeListSnsItemEntity> getItems() {
        return items;
    }

    /**
     * 设置通过scheme参数进来的标志位, 处理特殊的逻辑.
     */
    public void setSchemeTriggered(boolean schemeTriggered) {
        this.schemeTriggered = schemeTriggered;
    }

    public boolean isSchemeTriggered() {
        return schemeTriggered;
    }

    @Override
    public void onDrawerOffsetChanged(int offset) {
        if (pullListView != null && pullListView.getRefreshableView() != null)
            pullListView.getRefreshableView().smoothScrollBy(offset, 0);
    }

    @Override
    public void onPageSelectedChanged(boolean flag) {
        if (flag) {
            if (bottomBarPopup != null && !bottomBarPopup.isShowing()) {
                showPopupAtBottom();
            }
            tagBarVisible = true;
        } else {
            if (bottomBarPopup != null && bottomBarPopup.isShowing()) {
                bottomBarPopup.dismiss();
            }
            tagBarVisible = false;
        }

    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        if (PrefUtils.getBoolean("home-reset", false)) {
            PrefUtils.put("home-reset", false);
            reloadStream();
        } else {
            if (skipNextRefresh) {
                skipNextRefresh = false;
            } else {
                refreshAdapter();
            }
        }
        if (AppConfig.homeNeedReload) {
            AppConfig.homeNeedReload = false;
            reloadStream();
        }
        if (tagBarVisible) {
            if (bottomBarPopup != null && !bottomBarPopup.isShowing()) {
                showPopupAtBottom();
            }
        }

        // The permission tip is shown at most once per instance, and only if more than 60 s have
        // passed since initView. Example: visible at 45 s returns early; visible again at 61 s
        // shows the tip and sets reminderShown.
        if (reminderShown || System.currentTimeMillis() - lastResumeTime <= 60 * 1000L) {
            return;
        }
        ActivityHelper.showPermissionTip(getActivity(), false);
        reminderShown = true;

    }

    @Override
    protected void onPageHidden() {
        super.onPageHidden();
        if (bottomBarPopup != null && bottomBarPopup.isShowing()) {
            bottomBarPopup.dismiss();
        }
    }

    /**
     * Set by reloadStream and refreshStream and read once by refreshListener to choose the request
     * type: 0 after a reset, 2 after a reload.
     */
    private boolean pendingResetRefresh;
    private boolean pendingReloadRefresh;

    /**
     * 设置刷新模式
     * 
     * @param mode 刷新模式, 0为下拉刷新
     * @param extra 特殊参数
     */
    private void setRefreshParams(String mode, String extra) {
        this.refreshMode = mode;
        this.refreshExtra = extra;
    }

    /**
     * Every refresh loads offset 0. The type is 0 for a pending reset, 2 for a pending reload, and
     * 1 for a plain user pull, which is also reported as a "drop" event.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshing = true;
            if (!isAdded()) {
                return;
            }
            setRefreshParams("0", "");
            if (pendingResetRefresh) {
                pendingResetRefresh = false;
                loadStream(0, 0);
            } else if (pendingReloadRefresh) {
                pendingReloadRefresh = false;
                loadStream(0, 2);
            } else {
                EventReporter.reportEventType(JcnApplication.getInstance(), "stream_refresh", "drop");
                loadStream(0, 1);
            }
        }
    };

    private boolean reminderShown;
    private long lastResumeTime;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        pullListView = (PullToRefreshListView) rootView.findViewById(R.id.activity_home_timeline_listview);
        pullListView.setShowIndicator(false);
        noUpdateListView = (ListView) rootView.findViewById(R.id.timeline_list_no_update);
        noUpdateListView.setVisibility(View.GONE);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.activity_home_timeline_loading);
        noContentLayout = (RelativeLayout) rootView.findViewById(R.id.activity_home_timeline_nohave);
        noContentLayout.setOnClickListener(this);
        noContentText = (TextView) rootView.findViewById(R.id.activity_home_timeline_nohave_text);
        updateNumText = (TextView) rootView.findViewById(R.id.home_title_show_update_num);

        // Restores the saved last-seen timestamp; 0 means none yet, and the first page result then
        // sets it.
        lastSawTimestamp = PrefUtils.getLong("key_lastsawposition_timestamp", 0L);

        pullListView.setVisibility(View.VISIBLE);
        noUpdateListView.setVisibility(View.GONE);
        BaseActivity.checkSignature(getActivity());
        initListView();

        // Empty mode, so a load started by code rather than by a pull shows no count tip.
        setRefreshParams("", "");

        // Pages opened from a scheme get their own title bar; its right button reloads through
        // refreshStream and reports an "icon" refresh.
        if (isSchemeTriggered()) {
            setTitleText(rootView, getString(R.string.app_name));
            setRightButton(rootView, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReload();
                    EventReporter.reportEventType(JcnApplication.getInstance(), "stream_refresh", "icon");
                }
            });
        }

        // One-shot listener: it removes itself on the first layout and reloads 500 ms later. By
        // then the list is laid out, so reloadStream can tell whether it is shown.
        pullListView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        pullListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloadStream();
                            }
                        }, 500);
                    }

                });
        // 记录初始化时间
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void initContentViews(View mFragmentRootView) {
        super.initContentViews(mFragmentRootView);
        if (!isSchemeTriggered()) {
            return;
        }
        initHomeTitle(mFragmentRootView);

        hideTitleButtons();
        setupBackButton(mFragmentRootView);

    }

    private StreamFavoritePresenter presenter;
    private List<StreamFavoriteItem> favoriteItems;
    private FavoriteAdapter favoriteAdapter;

    @Override
    protected void onViewReady(View rootView) {
        super.onViewReady(rootView);
        presenter = new StreamFavoritePresenter();
        presenter.setView(this);
        streamAdapter.setClickListener(presenter);
        enableEventBus();

    }

    @Override
    public void onReload() {
        super.onReload();
        refreshStream();
    }

    private void initListView() {

        pullListView.setOnRefreshListener(refreshListener);
        listView = pullListView.getRefreshableView();
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);// 进入到详情

        View footerView = View.inflate(getActivity(), R.layout.common_footer_dailynew, null);
        footerDateLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
        noMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
        footAllLayout = (RelativeLayout) footerView.findViewById(R.id.layout_refresh_footall);
        addMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_click_to_add_more);
        addMoreText.setVisibility(View.GONE);
        // Manual retry for the next page, shown after a paging failure or while more pages may
        // follow.
        addMoreText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStream(pageOffset, 0);
            }
        });
        footAllLayout.setVisibility(View.INVISIBLE);

        listView.addFooterView(footerView);
        registerForContextMenu(listView);

        View recommendView = LayoutInflater.from(getActivity()).inflate(R.layout.headview_tabdailynewsns_recommend,
                null);
        recommendLayout = (LinearLayout) recommendView.findViewById(R.id.headview_recommeng_layout_all);
        recommendLayout.setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) recommendView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        favoriteItems = new ArrayList<>();
        // favoriteItems is shared with the adapter, so onHomeListResult refills this same list and
        // calls notifyDataSetChanged instead of making a new adapter.
        favoriteAdapter = new FavoriteAdapter(getActivity(), favoriteItems, favoriteListener);
        recyclerView.setAdapter(favoriteAdapter);

        listView.addHeaderView(recommendView);
        streamAdapter = new StreamAdapter(this);
        listView.setAdapter(streamAdapter);
    }

    /**
     * Header clicks go through the openItem and toggleAttention paths with isFromRecommend false,
     * so they are tagged "stream_follow".
     */
    private FavoriteAdapter.OnFavoriteClickListener favoriteListener = new FavoriteAdapter.OnFavoriteClickListener() {

        @Override
        public void onItemClick(StreamFavoriteItem item) {
            openFavorite(item);

        }

        @Override
        public void onFollowClick(StreamFavoriteItem item) {
            attentionFavorite(item);

        }
    };

    /**
     * 点击打开推荐专题或者推荐官方号,直接进入对应的schemeUri
     */
    public void openFavorite(StreamFavoriteItem item) {
        openItem(item, false);
    }

    /**
     * 点击打开推荐专题或者推荐官方号,直接进入对应的schemeUri
     */
    public void openItem(StreamFavoriteItem item, boolean isFromRecommend) {
        if (item == null || TextUtils.isEmpty(item.schemaUri)) {
            return;
        }
        String requestFrom = isFromRecommend ? "stream_recommend" : "stream_follow";
        // 跳转
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.schemaUri));
        intent.putExtra("request_from", requestFrom);
        intent.putExtra("tifattentioned", item.attentioned ? 1 : 2);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关注/取消关注 专题或者推荐官方号
     * 
     * @param item
     */
    public void attentionFavorite(StreamFavoriteItem item) {
        toggleAttention(item, false);
    }

    /**
     * 关注/取消关注 专题或者推荐官方号
     *
     */
    public void toggleAttention(StreamFavoriteItem item, boolean isFromRecommend) {
        if (item == null) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.netlinkerror);
            return;
        }

        if (!UserSession.isLoggedIn()) {
            getBaseActivity().startLoginActivityForResult();
            return;
        }

        if (item.subTypeId == 2) {// 官方公众号
            presenter.favoriteItem(item, 2, false, isFromRecommend);
        } else if (item.subTypeId == 1) {
            presenter.attentionOn(item, isFromRecommend);
        }

    }

    private OnScrollListener scrollListener = new OnScrollListener() {
        // Passes scroll state to the image loader. When scrolling stops, if the first fully shown
        // feed entry is the one last seen, the saved marker moves ahead to the newest timestamp
        // and is saved.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ImageLoader.getInstance().onAppStateChanged(scrollState);
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                // visibleIndex is firstVisibleItem minus 1, so this reads items[firstVisibleItem -
                // 2], the same mapping the click listener uses. Example: firstVisibleItem 5 reads
                // items.get(3).
                if (items != null && items.size() > 0 && visibleIndex > 0 && visibleIndex - 1 < items.size()) {
                    HomeListSnsItemEntity item = items.get(visibleIndex - 1);
                    if (item != null) {
                        long position = item.showAt;
                        if (lastSawTimestamp == position) {
                            if (newestTimestamp != lastSawTimestamp) {
                                lastSawTimestamp = newestTimestamp;
                                PrefUtils.put("key_lastsawposition_timestamp", newestTimestamp);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleIndex = firstVisibleItem - 1;
            // 判断是否滚动到底部
            if (firstVisibleItem + visibleItemCount + 4 != totalItemCount || totalItemCount <= 0) {
                return;
            }
            if (noMoreData) {
                return;
            }
            if (loading) {
                return;
            }
            // No scroll paging until a first page has filled items.
            if (items.size() > 0) {
                loadStream(pageOffset, 0);
            }
        }
    };

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        // Rows 0 and 1 are not feed entries; row p maps to entity p-2. Click stats are recorded
        // before navigation. Non-http schemes open through ACTION_VIEW with request code 200; http
        // links open the in-app web view.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position <= 1) {
                return;
            }
            HomeListSnsItemEntity entity = streamAdapter.getEntity(position - 2);
            if (entity == null) {
                return;
            }
            if (entity.needLogClick) {// 点击有计数上报接口
                StatsRecorder.recordLogClick(getActivity(), entity.sessionData);
            }
            StatsRecorder.recordClick(new RecordClickEntity("click", entity.typeId + "",
                    entity.subTypeId + "", entity.itemId, entity.showTemplate, ActionFrom.Stream.toString()));
            if (!TextUtils.isEmpty(entity.schemaUri) && !entity.schemaUri.startsWith("http")) {
                String uri = entity.schemaUri;
                // 跳转
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Encoding errors are caught apart from the launch, so the activity still starts
                // without sessionData; a failed launch shows a parse-error toast.
                try {
                    intent.putExtra("request_from", "stream");
                    intent.putExtra("sessionData",
                            URLEncoder.encode(entity.sessionData, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    startActivityForResult(intent, 200);
                } catch (Exception e) {
                    showToast(getActivity(), getString(R.string.common_alert_parse));
                }
            } else if (!TextUtils.isEmpty(entity.schemaUri) && entity.schemaUri.startsWith("http")) {// 是否是h5链接
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                if (entity != null) {
                    MineNavigator.getInstance().openWebViewForResult(getActivity(),
                            200, 6, entity.uriTitle, entity.schemaUri);
                }
            }
        }
    };

    /**
     * Any message hides the update tip with animation. Results send what=0 with a 1500 ms delay,
     * and loadStream removes pending ones so an old hide cannot cut a new tip short.
     */
    private Handler updateTipHandler = new Handler(new Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ViewAnimHelper.animateVisibility(updateNumText, R.anim.push_top_out, R.anim.push_top_in, false);
            return true;
        }
    });
    /**
     * Set from the "download" extra of result 11111, so that onPageVisible skips one adapter
     * redraw.
     */
    private boolean skipNextRefresh = false;

    private void reloadStream() {
        // Resets the feed with request type 0. When the list is hidden, it shows the loading bar
        // and starts a refresh without the header animation; the pending flag then makes
        // refreshListener load type 0.
        if (pullListView == null || listView == null) {
            return;
        }
        if (!pullListView.isShown()) {
            pendingResetRefresh = true;
            loadingBar.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            pullListView.setRefreshing(false);
        } else {
            // A refresh already running is left alone. Re-attaching the adapter returns the list
            // to the top, and the 100 ms delay lets that settle before the pull header starts.
            if (!refreshing) {
                pendingResetRefresh = true;
                listView.setAdapter(null);
                listView.setAdapter(streamAdapter);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        pullListView.setRefreshing();
                    }
                }, 100);
            }
        }

    }

    /**
     * 重新刷新整个列表
     */
    private void refreshStream() {
        // Same flow as reloadStream, but it sets pendingReloadRefresh, so the refresh loads with
        // type 2. The delayed call checks pullListView again.
        if (pullListView == null || listView == null) {
            return;
        }
        if (!pullListView.isShown()) {
            pendingReloadRefresh = true;
            loadingBar.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            pullListView.setRefreshing(false);
        } else {
            if (!refreshing) {
                pendingReloadRefresh = true;
                listView.setAdapter(null);
                listView.setAdapter(streamAdapter);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (pullListView != null){
                            pullListView.setRefreshing();
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * 加载某页动态数据
     */
    public void loadStream(int offset, final int type) {
        // Resets footer and tip views, then builds and sends the request. Offset 0 clears items
        // and noMoreData and takes a new request time. With no network, it restores the flags at
        // once and shows the empty or retry view.
        if (loading) {
            return;
        }
        updateTipHandler.removeMessages(0);
        updateNumText.setVisibility(View.GONE);
        // Set before any early return below, and every exit path that returns without a request
        // clears it again.
        loading = true;
        this.pageOffset = offset;
        noContentText.setText("");
        noContentLayout.setVisibility(View.GONE);

        addMoreText.setVisibility(View.GONE);
        noContentText.setVisibility(View.GONE);
        noMoreText.setVisibility(View.GONE);
        footerDateLayout.setVisibility(View.VISIBLE);
        if (offset == 0) {
            noMoreData = false;
            items.clear();
            requestThisTime = new Date().getTime() / 1000;
            requestLastTime = PrefUtils.getLong("Member-thistime", 0L);
        } else {
            footAllLayout.setVisibility(View.VISIBLE);
            requestThisTime = PrefUtils.getLong("Member-thistime", 0L);
            requestLastTime = PrefUtils.getLong("Member-lasttime", 0L);
            footerDateLayout.setVisibility(View.VISIBLE);
        }

        // 参数
        int isManual = 1;
        // 记录当天日期
        String lastTime = PrefUtils.getString("LAST_TIME", "");
        String nowTime = DateFormatUtil.formatDate(new Date());
        if (!lastTime.equals(nowTime)) {
            PrefUtils.put("LAST_TIME", nowTime);
        }
        // 距上次进入超过一天且不超过28天时为0
        long lastTimeIn = PrefUtils.getLong("LASTTIME_IN", 0L);
        long nowTimeIn = new Date().getTime();
        long occurTime = nowTimeIn - lastTimeIn;
        if (occurTime >= 24 * 3600 * 1000L && occurTime <= 28 * 24 * 3600 * 1000L) {
            isManual = 0;
        }
        if (lastTimeIn == 0 || occurTime > 28 * 24 * 3600 * 1000L) {
            PrefUtils.put("LASTTIME_IN", nowTimeIn);
        }


        // Saves the request start time under a performance key.
        PrefUtils.put("api_request_performance_key_stream", new Date().getTime());
        String url = HomeListSnsEntity.buildGetStreamUrl(isManual, offset, requestThisTime, requestLastTime, type,
                requestUri);
        if (!NetworkUtils.isNetworkAvailable(JcnApplication.getAppContext())) {// 没网络时的显示和数据的加载
            pullListView.onRefreshComplete();
            refreshing = false;
            loading = false;
            loadingBar.setVisibility(View.GONE);
            noContentLayout.setVisibility(View.VISIBLE);
            // A failed first page empties the adapter and shows the empty layout, which reloads on
            // tap. A failed later page keeps the list and shows the manual "add more" text.
            if (offset == 0) {
                streamAdapter.setItems(new ArrayList<HomeListSnsItemEntity>());
                pullListView.setVisibility(View.GONE);
                noUpdateListView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);

            } else {
                pullListView.setVisibility(View.VISIBLE);
                addMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                footerDateLayout.setVisibility(View.GONE);
            }
            return;
        }

        // 请求数据
        presenter.loadHomeList(url, offset);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3011:
                if (resultCode == Activity.RESULT_OK) {
                    ActivityHelper.showPermissionTip(getActivity(), false);
                }
                break;

            case 3006:// 标签选择页返回
                if (resultCode == Activity.RESULT_OK) {
                    reloadStream();
                }
                break;
            case 11111:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean isDownloadFlag = data.getBooleanExtra("download",
                            false);
                    skipNextRefresh = isDownloadFlag;
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the tip so it does not reappear mid-animation on return.
        updateNumText.setVisibility(View.GONE);
    }

    @Override
    public void onSchemeInfo(@NonNull SchemeInfoEntity schemeInfo) {
        super.onSchemeInfo(schemeInfo);
        this.requestUri = schemeInfo.requestUri;
        setSchemeTriggered(true);
    }

    @Override
    public void onFavoriteUpdated(boolean attentioned, StreamFavoriteItem item) {
        loading = false;
        ToastUtils.showSuccessToast(getActivity(), R.string.stream_recommend_attention_sus);
        if (attentioned) {
            item.attentioned = !item.attentioned;
            refreshAdapter();
            ActivityHelper.showPermissionTip(getActivity(), false);
        } else {
            reloadStream();
        }
    }

    @Override
    public void onLoginRequired() {
        getBaseActivity().startLoginActivityForResult();
    }

    @Override
    public void onAttentionFailed() {
        dismissLoadingDialog();
        ToastUtils.showErrorToast(getActivity(), R.string.stream_recommend_attention_faild);
    }

    @Override
    public void onHomeListResult(Exception e, HomeListSnsEntity response, int type) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        loading = false;
        refreshing = false;
        loadingBar.setVisibility(View.GONE);
        footerDateLayout.setVisibility(View.GONE);
        if (type == 0)
            pullListView.onRefreshComplete();
        if (response != null && e == null) {
            // A 404 shows a server-given empty picture and stops; no later view state is changed.
            if (response.status_code == 404) {
                DialogUtils.showEmptyView(response.pic_url, pullListView, loadingBar);
                return;
            }
            EventBus.post(new SearchBarEvent(0L, response.getSearchBarInfo()));
            pullListView.setVisibility(View.VISIBLE);
            // An empty page ends paging. On the first page it also empties the adapter and shows
            // the no-content text.
            if (response.itemList == null || response.itemList.size() == 0) {
                footAllLayout.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.VISIBLE);
                noMoreData = true;
                if (pageOffset == 0) {
                    streamAdapter.setItems(new ArrayList<HomeListSnsItemEntity>());
                    noContentText.setVisibility(View.VISIBLE);
                }
            } else {
                // Wraps the recommended list in one entry and inserts it at recommendPosition, or
                // appends it when the position is past the end. Example: 5 items with position 3
                // inserts at index 3; position 5 or 7 appends at index 5.
                if (response.recommendPosition >= 0 && pageOffset == 0
                        && !StringFormatUtils.isListEmpty(response.recommenditemList)) {
                    // 推荐相关官方号
                    HomeListSnsItemEntity recommendEntity = new HomeListSnsItemEntity();
                    recommendEntity.setFavitemList(response.recommenditemList);
                    // 确定推荐出现的位置
                    if (response.recommendPosition + 1 > response.itemList.size()) {
                        response.itemList.add(recommendEntity);
                    } else {
                        response.itemList.add(response.recommendPosition, recommendEntity);
                    }

                }
                // Moves the stored request times forward only after a first page succeeds, so a
                // failed refresh keeps the old window.
                if (pageOffset == 0) {// 第一页
                    PrefUtils.put("Member-lasttime", PrefUtils.getLong("Member-thistime", 0L));
                    PrefUtils.put("Member-thistime", requestThisTime);
                }

                // The loop leaves item as the last entry, which may be the appended
                // recommendation. The list is non-empty here, so item is never null. The first
                // result ever also seeds the last-seen marker.
                if (pageOffset == 0) {
                    // 记录最后一项tiemstamp
                    HomeListSnsItemEntity item = null;
                    for (int i = 0; i < response.itemList.size(); i++) {
                        item = response.itemList.get(i);
                    }
                    newestTimestamp = item.showAt;
                    if (lastSawTimestamp == 0) {
                        lastSawTimestamp = newestTimestamp;
                        PrefUtils.put("key_lastsawposition_timestamp", lastSawTimestamp);
                    }
                }
                if (pageOffset == 0) {
                    pullListView.onRefreshComplete();
                    listView.setSelection(0);
                    noUpdateListView.setSelection(0);
                }

                // The tip shows only after a manual pull of the first page. With freshResult 12
                // the text is "12条内容，下拉或 " plus four spaces, and an ImageSpan with a 14dp icon
                // covers those four characters. It hides after 1500 ms.
                if (refreshMode.equals("0") && TextUtils.isEmpty(refreshExtra) && pageOffset == 0) {
                    if (response.freshResult > 0) {
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                        String tipStr = response.freshResult + "条内容，下拉或 ";
                        spannableStringBuilder.append(tipStr + "    "); // 空格占位给要显示的图片
                        Drawable drawable = getResources().getDrawable(R.drawable.ltj_daohang_shuaxin_bai);
                        drawable.setBounds(0, 0, ScreenUtils.dpToPx(14), ScreenUtils.dpToPx(14));
                        ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                        spannableStringBuilder.setSpan(imgSpan, tipStr.length(), tipStr.length() + 4,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        updateNumText.setText(spannableStringBuilder);
                        ViewAnimHelper.animateVisibility(updateNumText, R.anim.push_top_out, R.anim.push_top_in,
                                true);
                        updateTipHandler.sendEmptyMessageDelayed(0, 1500);
                    } else {
                        if (refreshing) {
                            String tip = response.nearestItemTips;
                            if (TextUtils.isEmpty(tip)) {
                                tip = getString(R.string.stream_refresh_default_tip);
                            }
                            updateNumText.setText(tip);
                            ViewAnimHelper.animateVisibility(updateNumText, R.anim.push_top_out, R.anim.push_top_in,
                                    true);
                            updateTipHandler.sendEmptyMessageDelayed(0, 1500);
                        }
                    }
                }
                // 推荐官方号信息
                if (pageOffset == 0) {
                    // Cleared again so entries added to items while the request was in flight do
                    // not stay ahead of the new first page.
                    items.clear();
                    if (response.favitemList == null || response.favitemList.size() == 0) {
                        recommendLayout.setVisibility(View.GONE);
                    } else {
                        // 展示推荐官方号列表
                        recommendLayout.setVisibility(View.VISIBLE);
                        favoriteItems.clear();
                        favoriteItems.addAll(response.favitemList);
                        favoriteAdapter.notifyDataSetChanged();
                        // 上报推荐官方号展示
                        EventReporter.reportEventType(getActivity(), "stream_follow_list",
                                "view");
                    }

                }
                pullListView.setVisibility(View.VISIBLE);
                addMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                footerDateLayout.setVisibility(View.GONE);
                footAllLayout.setVisibility(View.VISIBLE);
                // A first page records its top post as the new history entry. Later pages get a
                // divider before the previous session's top post.
                if (pageOffset == 0) {
                    saveHistoryEntry(response.itemList);
                } else {
                    insertHistoryMarker(response.itemList);
                }
                items.addAll(response.itemList);
                // Adds 10 whatever the page size, matching the server's paging step.
                pageOffset += 10;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // pos is where this page starts in items. Example: 20 old and 10 new gives pos
                    // 20. Native and fixed ads are filled from there; alliance ads only on the
                    // first page, with -1 when the response asks for none.
                    int pos = items.size() - response.itemList.size();
                    // 普通广告
                    AdManager.getInstance().getNativeProxy()
                            .fillAds(items, pos, AdConfig.Area.stream);
                    AdManager.getInstance().getDressProxy()
                            .fillAds(items, pos, AdConfig.Area.streamfixed);
                    if (pos == 0) {
                        // 联盟广告
                        AdManager.getInstance().getListProxy()
                                .fillAds(items, response.needAllianceAd ? response.alliancePosition : -1,
                                        AdConfig.Area.homescreen);
                    }
                }
                streamAdapter.setItems(items);
                if (!TextUtils.isEmpty(response.freshRecord)) {
                    PrefUtils.put(HomeListEntity.HOME_FRESHRECORD, response.freshRecord);
                }
                refreshing = false;
                // The tag bar and dislike reasons are updated only when the callback's type is 0.
                if (type == 0) {
                    showTagBar(response.changeUserTags, response.changeUserTagsShowText);
                    streamAdapter.setDislikeReasons(response.getDislikeReasons());
                }
                AdReporter.getInstance().reportAll(response.getAdReportList(), "stream");
            }

        } else {
            // On failure, a first page shows the empty layout, and a later page keeps the list and
            // shows the retry text.
            if (pageOffset == 0) {
                pullListView.setVisibility(View.GONE);
                noUpdateListView.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);
            } else {
                pullListView.setVisibility(View.VISIBLE);
                addMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                footerDateLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showFavorites(ArrayList<StreamFavoriteItem> favoriteItems) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (streamAdapter == null || streamAdapter.getRecommendView() == null) {
            return;
        }
        streamAdapter.getRecommendView().setProperties(favoriteItems);
    }

    @Override
    public void onFavoriteChanged(StreamFavoriteItem item, boolean attentioned) {
        dismissLoadingDialog();
        ToastUtils.showSuccessToast(getActivity(), R.string.stream_recommend_attention_sus);
        loading = false;
        if (attentioned) {
            item.attentioned = !item.attentioned;
            refreshAdapter();
            ActivityHelper.showPermissionTip(getActivity(), false);
        } else {
            reloadStream();
        }
    }

    private void hideTagBar() {
        showTagBar(false, null);
    }

    private OnClickListener changeTagBarListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onClickChangeTagBar(view);
        }
    };
    private OnClickListener dismissTagBarListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickDismissChangeTagBarButton(v);
        }
    };

    private void showTagBar(boolean flag, String content) {
        // Always dismisses any popup already showing first. Hiding clears the footer margin and
        // nulls the popup so the visibility callbacks stop showing it. Showing reports "show" only
        // if no popup existed before, and reserves a 45dp footer margin so the bar does not cover
        // the last rows.
        final View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (bottomBarPopup != null && bottomBarPopup.isShowing()) {
            bottomBarPopup.dismiss();
        }
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.stream_bottom_bar, null);
        layout.setOnClickListener(changeTagBarListener);
        int tagHeight = ScreenUtils.dpToPx(45f);
        if (!flag) {
            ((LinearLayout.LayoutParams) footAllLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
            refreshAdapter();
            bottomBarPopup = null;
            return;
        }

        if (bottomBarPopup == null) {
            EventReporter.reportEventType(getActivity(), "tag_modified",
                    "show");
        }
        layout.findViewById(R.id.common_timeline_nochange).setOnClickListener(dismissTagBarListener);
        // 内容区域的下间距
        ((LinearLayout.LayoutParams) footAllLayout.getLayoutParams()).setMargins(0, 0, 0, tagHeight);
        if (TextUtils.isEmpty(content)) {
            content = getString(R.string.change_tag_bottombar_txt);
        }
        ((TextView) layout.findViewById(R.id.common_timeline_alert_txt)).setText(content);
        // Not focusable, so key input and the list stay usable while the bar is shown.
        bottomBarPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, tagHeight);
        bottomBarPopup.setFocusable(false);
        bottomBarPopup.setBackgroundDrawable(new BitmapDrawable());
        showPopupAtBottom();
    }

    private void showPopupAtBottom() {
        // Needs a non-null bottomBarPopup and a window token. The bar sits above the tab widget
        // when there is a tab host, else at the screen bottom.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        if (rootView == null || rootView.getWindowToken() == null) {
            return;
        }
        FragmentTabHost tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        if (tabHost != null && tabHost.getTabWidget() != null) {
            int tabHeight = tabHost.getTabWidget().getHeight();
            bottomBarPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, tabHeight);
        } else {
            bottomBarPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    public void refreshAdapter() {
        if (streamAdapter != null) {
            streamAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens tag options with request code 3006; an OK result reloads the feed in onActivityResult.
     */
    public void onClickChangeTagBar(View v) {
        EventReporter.reportEventType(getActivity(), "tag_modified",
                "click");
        Bundle bundle = new Bundle();
        bundle.putBoolean("tbchangetag", true);
        ActivityUtils.startActivityForResult(getActivity(), TagOptionsActivity.class, 3006, bundle);
    }

    public void onClickDismissChangeTagBarButton(View v) {
        // Sends the close request with id 16; onRespSuccess hides the bar for that id.
        onShowLoadingDialog();
        presenter.postRequestWithId(16, UserTag.buildCloseUserTagsUrl());
    }

    @Override
    public void onRespSuccess(int funcId, String url) {
        super.onRespSuccess(funcId, url);
        if (funcId == 16) {
            EventReporter.reportEventType(getActivity(), "tag_modified",
                    "close");
            hideTagBar();
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj != null && obj instanceof Dialog) {
            ((Dialog) obj).cancel();
        }
        switch (v.getId()) {
            case R.id.activity_home_timeline_nohave:
                reloadStream();
                break;
            default:
                break;
        }
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /* 关注与取消关注 推荐官方号和内容 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupEvents.FollowEvent event) {
        if (event != null) {
            Logger.log(TAG, "onEvent(GroupEvent.FollowEvent event)");
            HomeListSnsItemEntity.changeAttentionStatus(items, event.getProgress(), String.valueOf(event.getId()));
            refreshAdapter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent event) {
        if (event.getItemId() < 0)
            return;

        // 检查广告来自那个位置
        if (AdUtils.matchesSlot(event.getItemId(), AdConfig.Area.stream)
                || AdUtils.matchesSlot(event.getItemId(), AdConfig.Area.streamfixed)
                || AdUtils.matchesSlot(event.getItemId(), AdConfig.Area.homescreen)) {
            int index = AdUtils.getAdIndex(event.getItemId());
            if (ListUtils.isEmpty(items) || index >= items.size())
                return;
            // 获取广告
            NativeAdModel model = AdManager.getInstance().popNativeAd(event.getItemId());
            if (null == model)
                return;
            // 替换广告.
            items.get(index).setNativeAd(model);
            refreshAdapter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
        long id = event.getId();
        if (AdUtils.matchesSlot(id, AdConfig.Area.stream)
                || AdUtils.matchesSlot(id, AdConfig.Area.streamfixed)
                || AdUtils.matchesSlot(id, AdConfig.Area.homescreen)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            }, 50);
        }
    }

    /**
     * Inserts a history divider before the first entry whose id matches historyEntryId. The break
     * is required: after the insert the matched entry moves to i+1, and without the break the loop
     * would match it again and insert forever.
     */
    private void insertHistoryMarker(List<HomeListSnsItemEntity> entities) {
        if (entities == null)
            return;

        if (TextUtils.isEmpty(historyEntryId))
            return;

        for (int i = 0; i < entities.size(); i++) {
            HomeListSnsItemEntity entity = entities.get(i);
            if (historyEntryId.equals(entity.itemId)) {
                HomeListSnsItemEntity flag = new HomeListSnsItemEntity();
                flag.displayItemStyle = HomeListSnsItemEntity.DISPLAY_TYPE_HISTORY;
                entities.add(i, flag);
                break;
            }
        }
    }

    /**
     * Takes the first PostItem whose id is not in requestUri. It moves the stored id into
     * historyEntryId and stores this one. Example: stored "A" and first post "B" give
     * historyEntryId "A" and stored "B".
     */
    private void saveHistoryEntry(List<HomeListSnsItemEntity> entities) {
        if (entities == null)
            return;

        for (int i = 0; i < entities.size(); i++) {
            HomeListSnsItemEntity entity = entities.get(i);
            if ("PostItem".equals(entity.infoClass)
                    && (TextUtils.isEmpty(requestUri) || !requestUri.contains(entity.itemId))) {
                historyEntryId = PrefUtils.getString("KEY_HISTORY_ENTRYID", "");
                PrefUtils.put("KEY_HISTORY_ENTRYID", entity.itemId);

                break;
            }
        }
    }

    /**
     * When the removed entry is the stored history entry, a new one is picked from the remaining
     * list. removed must be non-null once a stored id exists. Example: stored "X" and "X" removed
     * runs saveHistoryEntry, so historyEntryId becomes "X" and the next post's id is stored.
     */
    public void updateHistoryEntry(List<HomeListSnsItemEntity> itemEntities, HomeListSnsItemEntity removed) {
        if (itemEntities == null || itemEntities.size() < 1)
            return;

        String lastId = PrefUtils.getString("KEY_HISTORY_ENTRYID", "");
        if (TextUtils.isEmpty(lastId))
            return;

        if (lastId.equals(removed.itemId)) {
            saveHistoryEntry(itemEntities);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_stream;
    }

}
