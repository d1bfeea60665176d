/*
 * Shows a paged grid of menu entries fetched over HTTP, with pull-to-refresh, load-more on scroll
 * and two kinds of native ads. loadData builds a URL from the freshRecord cursor, parentId and
 * categoryId, and the response appends to menuList, which the adapter shares. The stream ad proxy
 * then schedules inline ads that arrive later as AdLoadedEvent and are spliced into menuList. A
 * separate bottom ad lives in a grid footer and is requested once paging ends. The flags loading,
 * hasMoreData, adEnabled and adRequested are shared by the scroll listener, the response handlers
 * and the event subscribers. initView must run before any load, because loadData and its callbacks
 * touch every view.
 */
package cn.j.guang.ui.fragment.cos;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.guang.ui.adapter.MenuListAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.view.GridViewWithHeaderAndFooter;
import cn.j.guang.ui.view.JcnPtrHeader;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.list.ScrollDirectionDetector;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.loader.MenuAdLoader;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.GsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分类列表
 */
public class DressingMenuListFragment extends BaseFragment {
    private PtrFrameLayout refreshLayout;
    private RelativeLayout loadingView = null;
    private RelativeLayout noDataView = null;
    private GridViewWithHeaderAndFooter gridView = null;
    private String requestUrl = null;
    private MenuListAdapter adapter = null;
    private List<MenuDetailEntity> menuList = null;
    private View footerView = null;
    private LinearLayout footerDateLayout = null;
    private RelativeLayout footerAllLayout = null;
    private TextView noMoreText = null;

    private TextView clickToAddMoreText = null;
    private NativeAdView nativeAdView = null;
    /**
     * Paging cursor. When empty, the next request is a first page: loadData shows the full-screen
     * loading view, the response clears menuList, and failures show noDataView instead of the
     * footer retry. It is replaced by entity.freshRecord after each page with a list.
     */
    private String freshRecord = "";
    /**
     * Set true only when a page returns 10 or more items. The idle-scroll handler fetches the next
     * page only while this is true.
     */
    private boolean hasMoreData = false;
    /**
     * Guards against overlapping requests. It is set at the start of loadData and cleared on every
     * completion path: offline, response and error.
     */
    private boolean loading = false;
    private String parentId = "";
    private String categoryId = "-1";
    /**
     * Allows the bottom ad to be requested and shown. onAdModelLoaded clears it once a model
     * arrives; onPageVisible and pull-to-refresh set it again.
     */
    private boolean adEnabled;
    /**
     * Set before each bottom-ad request so repeated scroll callbacks do not request again. It is
     * cleared when a non-null model arrives.
     */
    private boolean adRequested;
    /**
     * Recomputed on every onScroll. It is true when paging has ended and the last item is visible,
     * and lets onPageVisible request the ad on return.
     */
    private boolean reachedBottom;
    private MenuAdLoader adTrackingManager;

    /**
     * Only URLs built by later loadData calls see the new value.
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    protected void onPageHidden() {
        super.onPageHidden();
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        requireLogin();
        adEnabled = true;
        // If paging is done, items exist, the footer is attached, no request is pending and the
        // user left at the bottom, the bottom ad is requested now. Otherwise a footer detached
        // earlier is re-added, hidden, so a later short page can show it.
        if (!hasMoreData && !loading && adapter.getCount() > 0 && nativeAdView.isAttached() && !adRequested && reachedBottom) {
            adRequested = true;
            onAdModelLoaded(AdManager.getInstance().getNativeProxy().loadAdForKey(AdConfig.Area.dreMenuIndex_d, this));
        } else if (!nativeAdView.isAttached()) {
            gridView.addFooterView(nativeAdView);
            nativeAdView.setAttached(true);
            nativeAdView.setVisibility(View.GONE);
            refreshList();
        }
    }

    @Override
    protected void initView(View v) {
        super.initView(v);
        loadingView = (RelativeLayout) v.findViewById(R.id.layout_common_loaing);
        loadingView.setVisibility(View.GONE);
        noDataView = (RelativeLayout) v.findViewById(R.id.layout_common_nodata);
        noDataView.setVisibility(View.GONE);
        refreshLayout = (PtrFrameLayout) v.findViewById(R.id.rl_gridview_refresh);
        JcnPtrHeader refreshHeader = new JcnPtrHeader(getContext());
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.addPtrUIHandler(refreshHeader);
        // checkCanDoRefresh uses the library's default test, which allows a pull only when the
        // content can be pulled down.
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Clearing freshRecord makes the reload fetch the first page. The footer is
                // removed and re-added because a short last page removes it. loadData(true) leaves
                // the grid visible under the pull header. The old bottom ad is detached, and
                // adEnabled lets a new one be requested.
                if (!loading) {
                    freshRecord = "";
                    gridView.removeFooterView(footerView);
                    refreshList();
                    gridView.addFooterView(footerView);
                    loadData(true);
                    hideAdView();
                    adEnabled = true;
                }
            }
        });
        refreshLayout.setVisibility(View.VISIBLE);

        gridView = (GridViewWithHeaderAndFooter) v.findViewById(R.id.lv_grid);
        footerView = View.inflate(getActivity(), R.layout.common_footer_shiyi_menu, null);
        footerDateLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
        footerAllLayout = (RelativeLayout) footerView.findViewById(R.id.layout_refresh_footall);
        noMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
        TextView loadMoreTip = (TextView) footerView.findViewById(R.id.tv_loadmore_tip);
        loadMoreTip.setTextColor(getActivity().getResources().getColor(R.color.black_darker));
        clickToAddMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_click_to_add_more);
        clickToAddMoreText.setVisibility(View.GONE);
        // Shown after an offline or failed next-page load. A tap retries with the current cursor.
        clickToAddMoreText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        gridView.addFooterView(footerView);
        // The ad footer is added after the paging footer, so it sits below it. It stays GONE,
        // taking no space, until a short last page reveals it.
        nativeAdView = new NativeAdView(getActivity(), true);
        gridView.addFooterView(nativeAdView);
        nativeAdView.setAttached(true);
        nativeAdView.setVisibility(View.GONE);
        menuList = new ArrayList<MenuDetailEntity>();
        // The adapter holds this same list instance. Handlers mutate menuList and then call
        // notifyDataSetChanged.
        adapter = new MenuListAdapter(getActivity(), menuList, true);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(scrollListener);
        if (noDataView != null) {
            noDataView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap retries from the first page, and is ignored while a request is in
                    // flight.
                    if (!loading) {
                        freshRecord = "";
                        loadData();
                    }
                }
            });
        }
    }

    @Override
    protected void initContentViews(View v) {
        super.initContentViews(v);
        // The event bus is enabled before the first load, and adTrackingManager is set before it,
        // because the response handler uses it and its ads arrive as events.
        enableEventBus();
        adTrackingManager = AdManager.getInstance().getStreamProxy();
        loadData();
    }

    /**
     * Non-refresh load, used for the first load, next pages and retries.
     */
    public void loadData() {
        loadData(false);
    }

    public void loadData(boolean isRefreash) {
        loading = true;
        // A refresh skips this view reset, since the pull header shows progress. A first page
        // swaps the grid for the full-screen loading view; a next page shows the date layout as a
        // bottom loading row.
        if (!isRefreash) {
            noDataView.setVisibility(View.GONE);
            noMoreText.setVisibility(View.GONE);
            clickToAddMoreText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(freshRecord)) {
                refreshLayout.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                gridView.smoothScrollToPosition(0);
            } else {
                footerDateLayout.setVisibility(View.VISIBLE);
            }
        }
        footerAllLayout.setVisibility(View.VISIBLE);
        // Offline: no request is sent. A first page shows noDataView; a later page offers
        // tap-to-retry. loading is cleared and refreshComplete ends any pull animation.
        if (!NetworkUtils.isNetworkAvailable(JcnApplication.getAppContext())) {
            if (TextUtils.isEmpty(freshRecord)) {
                noDataView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                clickToAddMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                footerDateLayout.setVisibility(View.GONE);
            }
            refreshLayout.refreshComplete();
            this.loading = false;
            return;
        }

        this.requestUrl = DressingMenuEntity.buildCategoryUrl(freshRecord, parentId, categoryId);
        GsonRequest<DressingMenuEntity> request = new GsonRequest<>(this.requestUrl, DressingMenuEntity.class, new
                Response.Listener<DressingMenuEntity>() {
                    @Override
                    public void onResponse(DressingMenuEntity response) {
                        handleMenuEntity(response);
                    }

                    // A null entity leaves menuList unchanged but still reveals the grid and hides
                    // the loading view.
                    public void handleMenuEntity(DressingMenuEntity entity) {
                        refreshLayout.refreshComplete();
                        loading = false;
                        footerDateLayout.setVisibility(View.GONE);

                        clickToAddMoreText.setVisibility(View.GONE);
                        if (!(entity == null)) {
                            // Clearing only for a first page makes a refresh replace the list
                            // rather than append to it. The check runs before freshRecord is
                            // overwritten below.
                            if (TextUtils.isEmpty(freshRecord)) {
                                menuList.clear();
                            }

                            List<MenuDetailEntity> list = entity.myMenuList;
                            // A missing list ends paging but leaves freshRecord untouched.
                            if (list == null) {
                                hasMoreData = false;
                                footerAllLayout.setVisibility(View.GONE);
                                noMoreText.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                                gridView.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                                return;
                            }

                            menuList.addAll(list);
                            // The proxy receives this fragment; onAdLoadedEvent later drops events
                            // whose id does not carry this fragment's hashCode.
                            adTrackingManager.insertMenuAds(menuList, AdConfig.Area.dreMenuIndex, DressingMenuListFragment.this);
                            freshRecord = entity.freshRecord;
                            // With 10 items, hasMoreData becomes true and reaching the bottom
                            // fetches another page. With 7 items, paging ends, the loading footer
                            // is removed and the no-more text is shown.
                            if (list.size() < 10) {
                                hasMoreData = false;
                                gridView.removeFooterView(footerView);
                                footerAllLayout.setVisibility(View.GONE);
                                noMoreText.setVisibility(View.VISIBLE);
                                // Reattaches the bottom ad footer if hideAdView detached it, then
                                // makes it visible.
                                if (adEnabled) {
                                    if (!nativeAdView.isAttached()) {
                                        gridView.addFooterView(nativeAdView);
                                        nativeAdView.setAttached(true);
                                    }
                                    nativeAdView.setVisibility(View.VISIBLE);
                                }
                                // An empty page adds no rows, so the bottom ad is requested here
                                // at once rather than waiting for the scroll listener.
                                if (list.size() == 0 && adEnabled && !adRequested) {
                                    adRequested = true;
                                    onAdModelLoaded(AdManager.getInstance().getNativeProxy().loadAdForKey(AdConfig
                                            .Area.dreMenuIndex_d, DressingMenuListFragment.this));
                                }
                            } else {
                                hasMoreData = true;
                            }
                            // Group info from the comp fields is handed to the adapter on every
                            // response that has a list.
                            DressingMenuEntity.MagicGoupInfo groupInfo = new DressingMenuEntity.MagicGoupInfo(entity.compContent, entity.compIcon, entity.compTitle);
                            adapter.setMagicGroupInfo(groupInfo);
                        }
                        adapter.notifyDataSetChanged();
                        gridView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.refreshComplete();
                loading = false;
                // A failed first page shows noDataView. A failed later page keeps the shown items
                // and offers tap-to-retry.
                if (TextUtils.isEmpty(freshRecord)) {
                    noDataView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    clickToAddMoreText.setVisibility(View.VISIBLE);
                    noMoreText.setVisibility(View.GONE);
                    footerDateLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.VISIBLE);

                }
            }
        });
        // Lets Volley cache this response.
        request.setShouldCache(true);
        HttpClient.enqueueRequest(request, getActivity());
    }

    /**
     * Takes the synchronous result of loadAdForKey or a model popped from an AdLoadedEvent; either
     * may be null. A non-null model clears both flags, so no further request is made until a
     * refresh or onPageVisible enables ads again. A null model detaches the footer only when it
     * holds no earlier ad, so an ad already shown stays. The model, null or not, is then bound.
     */
    private void onAdModelLoaded(NativeAdModel nativeAdModel) {
        if (nativeAdModel != null) {
            adRequested = false;
            adEnabled = false;
            if (!nativeAdView.isAttached()) {
                nativeAdView.setAttached(true);
                gridView.addFooterView(nativeAdView);
            }
        } else {
            if (nativeAdView.isAttached() && nativeAdView.getData() == null) {
                gridView.removeFooterView(nativeAdView);
                nativeAdView.setAttached(false);
            }
        }
        refreshList();
        nativeAdView.bindAd(nativeAdModel, 6);
    }


    private void refreshList() {
        // The null check allows calls before initView has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cos_theme_list;
    }

    @Override
    public void onSchemeInfo(@NonNull SchemeInfoEntity entity) {
        super.onSchemeInfo(entity);
        // parentId comes from the scheme's request URI under the key parent_id and is used by
        // later request URLs.
        parentId = combineText(entity.requestUri, "parent_id");
    }

    /**
     * Each scroll state change is passed to ImageLoader. When scrolling stops with the last
     * position visible, the next page is loaded if more exists and nothing is loading.
     */
    private AbsListView.OnScrollListener scrollListener = new ScrollDirectionDetector() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            ImageLoader.getInstance().onAppStateChanged(scrollState);
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }
            int lastVisiblePosition = view.getLastVisiblePosition();// 获取屏幕中listview最后一个可见的item索引.
            if (lastVisiblePosition == view.getCount() - 1) {// 滑动到最底部
                if (hasMoreData && !loading) {
                    loadData();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            int scrollDirection = getScrollDirection();
            // When getScrollDirection reports -1, the last item is visible, the adapter has items
            // and paging is finished, the bottom ad is requested once, guarded by adRequested.
            if (scrollDirection == -1 && (firstVisibleItem + visibleItemCount == totalItemCount) && adapter.getCount() > 0) {
                // 没有更多数据且不在加载中
                if (!hasMoreData && !loading) {
                    if (adEnabled && !adRequested) {
                        adRequested = true;
                        onAdModelLoaded(AdManager.getInstance().getNativeProxy().loadAdForKey(AdConfig.Area.dreMenuIndex_d, DressingMenuListFragment.this));
                    }
                }
            }
            reachedBottom = !hasMoreData && firstVisibleItem + visibleItemCount == totalItemCount;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent event) {
        long id = event.getItemId();
        if (id < 0 || AdUtils.extractRequestSize(id) != hashCode()) {
            return;
        }
        if (AdUtils.matchesSlot(id, AdConfig.Area.dreMenuIndex)) {
            int index = AdUtils.getAdIndex(id);
            // An index past the end is skipped without popping, so the ad stays with the manager.
            // With 12 entries, index 12 appends at the end, while index 13 is skipped.
            if (!StringFormatUtils.isListEmpty(menuList) && index <= menuList.size()) {
                NativeAdModel nativeAdModel = AdManager.getInstance().popNativeAd(id);
                if (nativeAdModel != null) {
                    if (index < menuList.size()) {
                        MenuDetailEntity menuDetailEntity = menuList.get(index);
                        // If the entry at index already carries an ad, its model is replaced in
                        // place instead of inserting a second row.
                        if (!menuDetailEntity.isAdExists()) {
                            menuList.add(index, new MenuDetailEntity(nativeAdModel));
                        } else {
                            menuDetailEntity.setNativeAd(nativeAdModel);
                        }
                        refreshList();
                    } else if (index == menuList.size()) {
                        menuList.add(index, new MenuDetailEntity(nativeAdModel));
                        refreshList();
                    }
                }
            }
        } else if (AdUtils.matchesSlot(id, AdConfig.Area.dreMenuIndex_d)) {
            // A bottom-slot model goes through the same attach and bind path as a synchronous
            // load.
            NativeAdModel nativeAdModel = AdManager.getInstance().popNativeAd(id);
            onAdModelLoaded(nativeAdModel);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdRenderFailEvent event) {
        long id = event.getId();
        // Reacts only when the failed id matches the key of the ad bound to the footer.
        if (nativeAdView.isAttached() && nativeAdView.getData() != null && nativeAdView.getData().getKey() == id) {
            hideAdView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClickEvent event) {
        long id = event.getId();
        // The Handler is created on the main thread, since the subscriber runs there, so the
        // refresh runs on it 50 ms later.
        if (nativeAdView.isAttached() && nativeAdView.getData() != null && nativeAdView.getData().getKey() == id) {
            // 延迟刷新列表
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            }, 50);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
        long id = event.getId();
        // A close of the bound footer ad detaches the footer, just as a render failure does.
        if (nativeAdView.isAttached() && nativeAdView.getData() != null && nativeAdView.getData().getKey() == id) {
            hideAdView();
        }
    }

    /**
     * Detaches the footer and notifies the adapter so the grid re-lays out. onPageVisible or a
     * short last page attaches it again.
     */
    private void hideAdView() {
        gridView.removeFooterView(nativeAdView);
        nativeAdView.setAttached(false);
        refreshList();
    }

}
