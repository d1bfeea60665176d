/*
 * Loads a paged list of category entries for one parentId into a ListView, with pull-to-refresh, a
 * footer for load-more and end-of-list states, and a native ad footer that can appear after the
 * last page. loadData sends freshRecord as a cursor: an empty cursor means the first page and
 * clears the list, and each response supplies the cursor for the next page. A page of fewer than
 * 10 items ends paging. After that, reaching the list end or the page becoming visible can request
 * an ad, and adAllowed and adRequested limit this to one request until a model arrives. Ad events
 * from the event bus, enabled at the end of initView, fill, refresh or remove the ad footer.
 */
package cn.j.guang.ui.fragment.cos;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.guang.ui.adapter.CosCategoryAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.view.JcnPtrHeader;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.list.ScrollDirectionDetector;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.cos.CosCategoryEntity;
import cn.j.hers.business.model.cos.CosCategoryListEntity;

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
 * 描述：cosplay二级分类列表
 */
public class CosCategoryFragment extends BaseFragment {
    private RelativeLayout loadingLayout = null;
    private RelativeLayout noDataLayout = null;
    private PtrFrameLayout refreshLayout;
    private ListView categoryList = null;
    private String requestUrl = null;
    private CosCategoryAdapter categoryAdapter = null;
    private List<CosCategoryEntity> categories = null;
    private LinearLayout dateLayout = null;
    private View footerView;
    private RelativeLayout footAllLayout = null;
    private TextView noMoreText = null;
    private TextView loadMoreText = null;
    private NativeAdView adView = null;

    /**
     * Paging cursor from the last response; an empty value makes the next load a first page.
     */
    private String freshRecord = "";
    /**
     * Set only after a page of 10 or more items; the scroll listener loads more only while it is
     * true.
     */
    private boolean hasMore = false;
    /**
     * Held for the whole request and cleared in both response callbacks and on the offline return;
     * the refresh and retry handlers skip work while it is set.
     */
    private boolean loading = false;
    private String parentId = "";

    @Override
    protected void onPageHidden() {
        super.onPageHidden();
    }

    /**
     * Lets an ad be requested or shown; applyAdModel clears it once a model arrives, and a refresh
     * or onPageVisible sets it again.
     */
    private boolean adAllowed;
    /**
     * Blocks a second ad request until applyAdModel receives a non-null model.
     */
    private boolean adRequested;

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        requireLogin();
        adAllowed = true;
        // An ad is requested only when paging has ended, rows exist, no request is pending and the
        // attached ad footer's top is on screen more than 100 px above the list's bottom.
        // Otherwise a detached ad footer is added back hidden, so a later last page can reveal it;
        // an attached footer is left as it is.
        if (!hasMore && !loading && categoryAdapter.getCount() > 0 && adView.isAttached() && !adRequested && adView.getTop() < categoryList.getBottom() - 100 && adView.getTop() > 0) {
            adRequested = true;
            applyAdModel(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.dreMenuIndex_d));
        } else if (!adView.isAttached()){
            categoryList.addFooterView(adView);
            adView.setAttached(true);
            adView.setVisibility(View.GONE);
            refreshAdapter();
        }
    }


    @Override
    protected void initView(View view) {
        super.initView(view);
        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.rl_gridview_refresh);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_common_loaing);
        loadingLayout.setVisibility(View.GONE);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.layout_common_nodata);
        noDataLayout.setVisibility(View.GONE);

        JcnPtrHeader header = new JcnPtrHeader(getContext());
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (loading) {
                    return;
                }

                // Clearing the cursor makes the response replace the rows. Removing and re-adding
                // footerView leaves exactly one copy of it, since the last page removes it.
                freshRecord = "";
                categoryList.removeFooterView(footerView);
                categoryList.addFooterView(footerView);
                // Passing true skips the full-screen spinner and the scroll to the top, so the
                // pull header stays the visible progress.
                loadData(true);

                // The ad footer is removed before the new response arrives; setting adAllowed lets
                // the last page of this refresh show an ad again.
                removeAdView();
                adAllowed = true;
            }
        });

        refreshLayout.setVisibility(View.VISIBLE);

        categoryList = (ListView) view.findViewById(R.id.lv_category_list);

        footerView = View.inflate(getActivity(), R.layout.common_footer_shiyi_menu, null);
        dateLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
        footAllLayout = (RelativeLayout) footerView.findViewById(R.id.layout_refresh_footall);
        noMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
        TextView loadMoreTip = (TextView) footerView.findViewById(R.id.tv_loadmore_tip);
        loadMoreTip.setTextColor(getActivity().getResources().getColor(R.color.black_darker));
        loadMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_click_to_add_more);
        loadMoreText.setVisibility(View.GONE);
        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This text appears after a failed or offline load of a later page, so the retry
                // keeps the current cursor.
                loadData();
            }
        });
        categoryList.addFooterView(footerView);
        adView = new NativeAdView(getActivity(), true);
        categoryList.addFooterView(adView);
        adView.setAttached(true);
        adView.setVisibility(View.GONE);
        categories = new ArrayList<>();
        categoryAdapter = new CosCategoryAdapter(getActivity(), categories);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setOnScrollListener(scrollListener);
        // The first load runs with an empty cursor and so shows the full-screen spinner.
        loadData();

        if (noDataLayout != null) {
            noDataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the empty state retries from the first page.
                    if (loading) return;
                    freshRecord = "";
                    loadData();
                }
            });
        }
        enableEventBus();
    }


    //显示加载中
    public void loadData() {
        loadData(false);
    }


    public void loadData(boolean isFresh) {
        loading = true;//设置开始状态

        // Normal loads reset the footer texts. A first page also replaces the list with the
        // spinner, while a later page only shows the date row.
        if (!isFresh) {
            noDataLayout.setVisibility(View.GONE);
            noMoreText.setVisibility(View.GONE);
            loadMoreText.setVisibility(View.GONE);

            if (TextUtils.isEmpty(freshRecord)) {
                refreshLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                categoryList.smoothScrollToPosition(0);//只要不是下拉刷新，都需要滚到顶部
            } else {
                dateLayout.setVisibility(View.VISIBLE);
            }
        }
        footAllLayout.setVisibility(View.VISIBLE);

        // Offline with no cursor, the empty state replaces the list; offline with a cursor, the
        // rows stay and the tap-to-load text appears. loading is cleared here because no callback
        // will run.
        if (!NetworkUtils.isConnected(JcnApplication.getAppContext())) {//没网络情况
            if (TextUtils.isEmpty(freshRecord)) { //首页没有获取到数据
                noDataLayout.setVisibility(View.VISIBLE);
                categoryList.setVisibility(View.GONE);
            } else {
                categoryList.setVisibility(View.VISIBLE);
                loadMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
            }
            refreshLayout.refreshComplete();
            loading = false;
            return;
        }

        // parentId comes from onSchemeInfo, and freshRecord is empty for a first page.
        requestUrl = CosCategoryListEntity.buildCategoryUrl(freshRecord, parentId);
        HttpClient.getObject(requestUrl, CosCategoryListEntity.class, new Response.Listener<CosCategoryListEntity>() {
            @Override
            public void onResponse(CosCategoryListEntity response) {
                loading = false;
                refreshLayout.refreshComplete();
                dateLayout.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.GONE);
                //解析数据
                if (response != null) {
                    // Clearing only when no cursor is set means first-page and refresh responses
                    // replace the rows, while later pages append to them.
                    if (TextUtils.isEmpty(freshRecord)) {
                        categories.clear();
                    } //刷新数据需要清除数据

                    List<CosCategoryEntity> newCategories = response.getCategoryList();
                    // A null list ends paging and shows the list before returning early.
                    if (newCategories == null) {//刷新数据为空
                        // freshRecord is left unchanged on this path.
                        hasMore = false;
                        footAllLayout.setVisibility(View.GONE);
                        noMoreText.setVisibility(View.VISIBLE);
                        categoryAdapter.notifyDataSetChanged();
                        categoryList.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        categories.addAll(newCategories);
                        freshRecord = response.getFreshRecord();

                        // Fewer than 10 items marks the last page. For example, 7 items sets
                        // hasMore false, drops the load-more footer and, when adAllowed is set,
                        // shows the ad footer, attaching it first if needed. Exactly 10 items
                        // keeps paging on, so one more request follows.
                        if (newCategories.size() < 10) {//返回的数据不足一页
                            hasMore = false;
                            categoryList.removeFooterView(footerView);
                            footAllLayout.setVisibility(View.GONE);
                            noMoreText.setVisibility(View.VISIBLE);
                            if (adAllowed) {
                                if (!adView.isAttached()) {
                                    categoryList.addFooterView(adView);
                                    adView.setAttached(true);
                                }
                                adView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            hasMore = true;
                        }
                    }
                }

                // A null response skips parsing and reaches this point with hasMore and the cursor
                // unchanged.
                categoryAdapter.notifyDataSetChanged();

                categoryList.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                refreshLayout.refreshComplete();
                // If the first page fails, the tap-to-retry empty state appears; if a later page
                // fails, the rows stay and the tap-to-load text appears.
                if (TextUtils.isEmpty(freshRecord)) {//首页没有获取到数据
                    noDataLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    loadMoreText.setVisibility(View.VISIBLE);
                    noMoreText.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    categoryAdapter.notifyDataSetChanged();

                    loadingLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    categoryList.setVisibility(View.VISIBLE);

                }
            }
        }, getActivity());
    }


    /**
     * 滚动监听
     */
    private AbsListView.OnScrollListener scrollListener = new ScrollDirectionDetector() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            ImageLoader.getInstance().onAppStateChanged(scrollState);
            //滑动结束
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                //已滑到最后一条，并且hasMore是true(可以加载更多的情况),而且当前没有在加载
                if (view.getLastVisiblePosition() == view.getCount() - 1 && hasMore && !loading) {
                    // The row count checked above includes the footer views, so this fires when
                    // the last footer row is visible while the list is at rest.
                    loadData();
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            // When getScrollDirection reports -1, the last row is on screen and paging has ended,
            // this asks for the ad once; adRequested is set first so that further scroll callbacks
            // skip the request.
            if (getScrollDirection() == -1
                    && firstVisibleItem + visibleItemCount == totalItemCount
                    && categoryAdapter.getCount() > 0
                    && !hasMore && !loading && adAllowed && !adRequested
            ) {
                adRequested = true;
                applyAdModel(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.dreMenuIndex_d));
            }
        }
    };


    /**
     * A non-null model clears both flags and makes sure the footer is attached, so no further
     * request happens until a refresh or page visit sets adAllowed again. A null model removes the
     * footer only when it holds no earlier ad, so an ad already shown stays. Either way the
     * adapter is notified before bindAd.
     */
    private void applyAdModel(NativeAdModel model) {
        if (model != null) {
            adRequested = false;
            adAllowed = false;
            if (!adView.isAttached()) {
                categoryList.addFooterView(adView);
                adView.setAttached(true);
            }
        } else if (adView.isAttached() && adView.getData() == null) {
            categoryList.removeFooterView(adView);
            adView.setAttached(false);
        }
        refreshAdapter();
        adView.bindAd(model, 6);
    }

    private void refreshAdapter() {
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cos_category_list;
    }

    /**
     * 从跳转信息中读取 parent_id
     */
    @Override
    public void onSchemeInfo(@NonNull SchemeInfoEntity s) {
        super.onSchemeInfo(s);
        // Only loads started after this call use the new parentId.
        this.parentId = combineText(s.requestUri, "parent_id");
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent event) {
        long id = event.getItemId();
        // Negative ids are ignored. Only ids that match the dreMenuIndex_d slot are popped from
        // the manager and applied, and a non-null result also clears the request flags.
        if (id < 0) return;
        if (AdUtils.matchesSlot(id, AdConfig.Area.dreMenuIndex_d)) {
            applyAdModel(AdManager.getInstance().popNativeAd(id));
        }
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClickEvent event) {
        long id = event.getId();
        if (!adView.isAttached() || adView.getData() == null || adView.getData().getKey() != id)
            return;
        // Runs only when the event's id equals the bound ad's key; the list is refreshed 50 ms
        // after the click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        }, 50);
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdRenderFailEvent event) {
        long id = event.getId();
        if (!adView.isAttached() || adView.getData() == null || adView.getData().getKey() != id)
            return;
        // A render failure or close of the bound ad removes the footer. adAllowed is not reset
        // here, so only a refresh or a page visit can bring an ad back.
        removeAdView();
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
        long id = event.getId();
        if (!adView.isAttached() || adView.getData() == null || adView.getData().getKey() != id)
            return;
        removeAdView();
    }

    /**
     * Called by the pull-to-refresh handler and by the fail and close events; the adapter is
     * notified after the footer list changes.
     */
    private void removeAdView() {
        categoryList.removeFooterView(adView);
        adView.setAttached(false);
        refreshAdapter();
    }
}
