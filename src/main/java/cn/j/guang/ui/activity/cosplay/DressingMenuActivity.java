/*
 * Shows a grid of dressing menu items loaded page by page through DressingPresenter, with footer
 * views for loading, retry and end of data, plus ads inside the list and one native ad in the
 * footer. initListener starts the first loadData, which either fails at once when there is no
 * network or calls requestData. The presenter reports back through showMoreDressingMenu or
 * onLoadFailed. freshRecord is the paging cursor: when it is empty a request counts as a first
 * page, so the whole screen shows loading and the list is cleared; otherwise only the footer
 * spinner shows. The loading flag lets the reset button, the no-data layout and scroll-to-end skip
 * a load while one is running. List ads arrive through EventBus in onAdLoadedEvent, and the footer
 * ad is requested at most once per resume or reset.
 */
package cn.j.guang.ui.activity.cosplay;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.talrolor.guang.ui.adapter.DressingMenuAdapter;
import cn.j.guang.ui.view.GridViewWithHeaderAndFooter;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.list.ScrollDirectionDetector;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.presenter.dressing.DressingPresenter;
import cn.j.hers.business.presenter.cosplay.view.DressingMenuView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主体菜单
 */
public class DressingMenuActivity extends BaseFooterActivity implements DressingMenuView {

    /**
     * Footer view for a single native ad. Its attached flag is set by hand next to every
     * addFooterView and removeFooterView call, and the code relies on it to know whether the view
     * is in the grid.
     */
    private NativeAdView nativeAdView = null;
    public DressingMenuAdapter menuAdapter = null;
    private View footerView;
    /**
     * loading load fail layout
     */
    private RelativeLayout loadingLayout = null, noDataLayout = null;
    /**
     * menu grid view
     */
    public GridViewWithHeaderAndFooter gridView = null;

    private LinearLayout mainLayout = null;

    /**
     * The same list object is handed to the adapter in initGridView, so every change here needs a
     * notifyDataSetChanged. It stays null until initGridView runs.
     */
    private List<MenuDetailEntity> menuList = null;

    private MenuDetailEntity headerEntity = null;
    /**
     * last fresh item id
     */
    public String freshRecord = "";

    /**
     * True only after a page with 10 or more items. The idle-scroll handler needs it true to fetch
     * the next page, and onScroll needs it false to ask for the footer ad.
     */
    private boolean hasmore = false;
    /**
     * Set in loadData and cleared in both result callbacks or on the no-network path.
     */
    private boolean loading = false;

    /**
     * Taken from the "gameInfo" intent extra when a scheme is present, then rebuilt from each
     * non-null page.
     */
    DressingMenuEntity.MagicGoupInfo magicGroupInfo; // 小游戏的数据

    private String parentId = "";
    private String title = "";

    public DressingPresenter presenter = new DressingPresenter();

    /**
     * Hands the adapter the current game info. This runs after every result, even a null entity,
     * so the value may still be null here.
     */
    public void refreshHeaderInfo() {
        menuAdapter.setGameInfo(magicGroupInfo);
    }

    /**
     * Left empty; all page results in this class are handled in showMoreDressingMenu.
     */
    @Override
    public void showDressingMenu(DressingMenuEntity entity) {
    }

    /**
     * Hides the footer spinner and the retry text first. A null entity skips all data handling and
     * only refreshes the grid and switches out of the loading layout.
     */
    @Override
    public void showMoreDressingMenu(DressingMenuEntity entity) {
        loading = false;
        footerRefreshLayout.setVisibility(View.GONE);
        clickToAddMoreView.setVisibility(View.GONE);
        if (entity != null) {
            if (TextUtils.isEmpty(freshRecord)) {
                menuList.clear();
            }

            List<MenuDetailEntity> menuList2 = entity.myMenuList;

            // A null list is read as the end of the data and returns early, after refreshing the
            // grid and switching out of the loading layout.
            if (menuList2 == null) {
                hasmore = false;
                footerAllLayout.setVisibility(View.GONE);
                noMoreView.setVisibility(View.VISIBLE);
                menuAdapter.notifyDataSetChanged();
                gridView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                return;
            }
            // New items are appended after any earlier pages; the list was cleared above only for
            // a first page.
            menuList.addAll(menuList2);

            //获取广告位置
            if (adEnabled) {
                // Runs after the append, so it is given the full current list.
                AdManager.getInstance().getStreamProxy().insertMenuAds(menuList, AdConfig.Area.dreMenuList, this);
            }
            // The cursor is stored before the end check, so the next loadData continues from this
            // page.
            freshRecord = entity.freshRecord;
            // A short page marks the end. For example, a page of 7 items sets hasmore to false and
            // shows the no-more text. A page of exactly 10 sets hasmore to true, so scrolling
            // fetches again even if that next page is empty.
            if (menuList2.size() < 10) {
                hasmore = false;
                footerAllLayout.setVisibility(View.GONE);
                noMoreView.setVisibility(View.VISIBLE);
                gridView.removeFooterView(footerView);

                if (adEnabled) {
                    // resumed is true after onResume or a reset and goes false once an ad is
                    // shown, so the ad footer is only re-attached and shown within that window.
                    if (resumed) {
                        if (!nativeAdView.isAttached()) {
                            gridView.addFooterView(nativeAdView);
                            nativeAdView.setAttached(true);
                        }
                        nativeAdView.setVisibility(View.VISIBLE);
                    }

                    // An empty final page asks for the footer ad right here. nativeAdRequested,
                    // shared with onScroll, keeps this to one request at a time.
                    if (menuList2.size() == 0 && resumed && !nativeAdRequested) {
                        nativeAdRequested = true;
                        showNativeAd(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.dreMenuList_d));
                    }
                }

            } else {
                hasmore = true;
            }
            //保存小游戏数据
            magicGroupInfo = new DressingMenuEntity.MagicGoupInfo(entity.compContent, entity.compIcon, entity.compTitle);
        }
        //刷新小游戏数据
        refreshHeaderInfo();
        menuAdapter.notifyDataSetChanged();
        gridView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onLoadFailed() {
        loading = false;
        if (TextUtils.isEmpty(freshRecord)) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            clickToAddMoreView.setVisibility(View.VISIBLE);
            noMoreView.setVisibility(View.GONE);
            footerRefreshLayout.setVisibility(View.GONE);
            menuAdapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the screen is opened from a scheme, parent_id and title come from its URI.
        SchemeInfoEntity schemeInfo = (SchemeInfoEntity) getIntent().getSerializableExtra("scheme-intent");
        if (null != schemeInfo) {
            Logger.log("scheme ", schemeInfo.requestHost + "--" + schemeInfo.requestUri);
            Logger.log("scheme ", "" + schemeInfo.list.toString());
            String uri = schemeInfo.requestUri;
            parentId = getIntentTitle(uri, "parent_id");
            title = getIntentTitle(uri, "title");

            // The request string is the URI with "parent_id" renamed. For example,
            // "...?parent_id=5" becomes "...?parentId=5".
            request_scheme_Data = schemeInfo.requestUri.replace("parent_id", "parentId");
            magicGroupInfo = (DressingMenuEntity.MagicGoupInfo) getIntent().getSerializableExtra("gameInfo");
        } else {
            // Without a scheme, parentId is still "", so this gives "&parentId=".
            request_scheme_Data = String.format("&parentId=%s", parentId);
        }
        // If the layout cannot be inflated, the activity finishes and shows a toast instead of
        // crashing.
        try {
            setContentView(R.layout.activity_shiyimenu);
        } catch (Exception ex) {
            finish();
            showToast(R.string.common_alert_apperror);
        }
        eventBusEnable();
    }

    /**
     * Set on each resume and by the reset button, cleared in showNativeAd when an ad arrives. Both
     * footer-ad request paths require it.
     */
    private boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void initHeader() {
        showTitle(title);
        // Reset is ignored while loading. Otherwise it clears the cursor so loadData takes the
        // first-page path, detaches the footer ad, and allows a new footer ad request.
        showRightResetButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loading) {
                    freshRecord = "";
                    loadData();
                    hideNativeAd();
                    resumed = true;
                }
            }
        });

        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
            }
        });
        initFooterTabView(2);
    }

    @Override
    protected void initWidget() {
        headerEntity = new MenuDetailEntity();
        headerEntity.title = "";

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_common_loaing);
        loadingLayout.setVisibility(View.GONE);
        noDataLayout = (RelativeLayout) findViewById(R.id.layout_common_nodata);
        noDataLayout.setVisibility(View.GONE);
        mainLayout = (LinearLayout) findViewById(R.id.layout_activity_setting_mainui);
        mainLayout.setVisibility(View.VISIBLE);
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.lv_grid);
        // The footer holds the four state views (spinner, footer container, no-more text, retry
        // text) that loadData and the result callbacks switch between.
        footerView = View.inflate(getApplicationContext(), R.layout.common_footer_shiyi_menu, null);
        footerRefreshLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
        footerAllLayout = (RelativeLayout) footerView.findViewById(R.id.layout_refresh_footall);
        noMoreView = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
        clickToAddMoreView = (TextView) footerView.findViewById(R.id.layout_refresh_click_to_add_more);
        clickToAddMoreView.setVisibility(View.GONE);
        // Loads the next page from the current cursor, without checking the loading flag.
        clickToAddMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        initGridView();
    }

    public void initGridView() {
        // Both footers are added before setAdapter, the loading footer first and then the ad view.
        gridView.addFooterView(footerView);
        menuList = new ArrayList<>();
        menuAdapter = new DressingMenuAdapter(DressingMenuActivity.this, menuList, false);
        // The ad view starts attached but hidden until the end of the data is reached.
        nativeAdView = new NativeAdView(this, true);
        gridView.addFooterView(nativeAdView);
        nativeAdView.setAttached(true);
        nativeAdView.setVisibility(View.GONE);
        gridView.setAdapter(menuAdapter);
        gridView.setOnScrollListener(new ScrollDirectionDetector() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                ImageLoader.getInstance().onAppStateChanged(scrollState);
                // On idle, a load starts when the last visible position is the final one and more
                // pages exist. For example, with getCount 23 and last visible position 22,
                // loadData runs.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Logger.log("+++++", view.getLastVisiblePosition() + "" + "-------------------->" + view.getCount());
                    if ((view.getLastVisiblePosition() == (view.getCount() - 1)) && hasmore && !loading) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (!adEnabled) {
                    return;
                }
                // Asks for the footer ad only when all of these hold: the scroll direction is -1,
                // the bottom is reached, the list is not empty, there are no more pages, nothing
                // is loading, resumed is true and no request is pending.
                if (getScrollDirection() == -1 && (firstVisibleItem + visibleItemCount == totalItemCount)
                        && menuAdapter.getCount() > 0 && !hasmore && !loading && resumed && !nativeAdRequested) {
                    nativeAdRequested = true;
                    showNativeAd(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.dreMenuList_d));
                }
            }
        });
    }

    /**
     * When false, both the list-ad insertion and the footer-ad requests are skipped.
     */
    public boolean adEnabled = true;

    @Override
    protected void initListener() {
        noDataLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loading) {
                    freshRecord = "";
                    loadData();
                }
            }
        });
        // The first page load starts here, once the listeners are set.
        loadData();
    }

    private RelativeLayout footerAllLayout = null;
    private LinearLayout footerRefreshLayout = null;
    private TextView noMoreView = null;
    private TextView clickToAddMoreView = null;

    /**
     * Resets the footer and error views, then shows either the first-page loading layout or the
     * footer spinner, depending on the cursor.
     */
    public void loadData() {
        loading = true;
        footerAllLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        noMoreView.setVisibility(View.GONE);
        clickToAddMoreView.setVisibility(View.GONE);
        // 如果是第一次请求，显示loading界面
        if (TextUtils.isEmpty(freshRecord)) {
            mainLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            // Scrolls to the top because the first-page result will replace the list.
            gridView.smoothScrollToPosition(0);
        } else {
            footerRefreshLayout.setVisibility(View.VISIBLE);
        }

        // 如果没有网络并且第一次请求失败，显示点我重试的界面
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // 没有网络请求失败
            if (TextUtils.isEmpty(freshRecord)) {
                noDataLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                clickToAddMoreView.setVisibility(View.VISIBLE);
                noMoreView.setVisibility(View.GONE);
                footerRefreshLayout.setVisibility(View.GONE);
                clickToAddMoreView.setVisibility(View.VISIBLE);
            }
            // Cleared here because no presenter callback will come without a request.
            loading = false;
        } else {
            requestData();
        }
    }

    public void requestData() {
        // Sends the scheme data and the current cursor. The result arrives in showMoreDressingMenu
        // or onLoadFailed.
        presenter.loadDressingMenu(this, this, request_scheme_Data, freshRecord, request_from);
    }

    /**
     * Set before each footer-ad request; cleared only when showNativeAd gets a non-null ad.
     */
    private boolean nativeAdRequested;

    private void notifyAdapterChanged() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent e) {
        long key = e.getItemId();
        // Events with a negative key, or whose AdUtils.extractRequestSize value differs from this
        // activity's hashCode, are ignored.
        if (key < 0 || AdUtils.extractRequestSize(key) != hashCode()) {
            return;
        }
        if (AdUtils.matchesSlot(key, AdConfig.Area.dreMenuList)) {
            int index = AdUtils.getAdIndex(key);
            // An index past the end returns before popNativeAd is called.
            if (StringFormatUtils.isListEmpty(menuList) || index >= menuList.size()) {
                return;
            }
            NativeAdModel data = AdManager.getInstance().popNativeAd(key);
            if (data != null) {
                if (index < menuList.size()) {
                    MenuDetailEntity item = menuList.get(index);
                    // If the item at the index is not an ad, the ad is inserted there and pushes
                    // that item down one place. If it is already an ad, that entry just gets the
                    // new data.
                    if (!item.isAdExists()) {
                        menuList.add(index, new MenuDetailEntity(data));
                    } else {
                        item.setNativeAd(data);
                    }
                    notifyAdapterChanged();
                } else if (index == menuList.size()) {
                    menuList.add(index, new MenuDetailEntity(data));
                    notifyAdapterChanged();
                }
            }
        } else if (AdUtils.matchesSlot(key, AdConfig.Area.dreMenuList_d)) {
            // The footer-slot ad, which may be null, goes to showNativeAd.
            showNativeAd(AdManager.getInstance().popNativeAd(key));
        }

    }

    /**
     * A non-null ad clears both the request flag and resumed, so no new request is made until the
     * next resume or reset, and the view is attached if it was not. A null ad detaches the view
     * only when it holds no data, so an ad already shown stays. bindAd is called in both cases,
     * including with null.
     */
    private void showNativeAd(NativeAdModel ad) {
        if (ad != null) {
            nativeAdRequested = false;
            resumed = false;
            if (!nativeAdView.isAttached()) {
                nativeAdView.setAttached(true);
                gridView.addFooterView(nativeAdView);
            }
        } else if (nativeAdView.isAttached()) {
            if (nativeAdView.getData() == null) {
                gridView.removeFooterView(nativeAdView);
                nativeAdView.setAttached(false);
            }
        }
        notifyAdapterChanged();
        nativeAdView.bindAd(ad, 2);
    }

    /**
     * Removes the view and marks it detached whatever its state was.
     */
    private void hideNativeAd() {
        gridView.removeFooterView(nativeAdView);
        nativeAdView.setAttached(false);
        notifyAdapterChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClickEvent e) {
        long key = e.getId();
        // Only a click on the ad now bound in the attached footer view counts. The adapter is then
        // refreshed 50 ms later on the main thread.
        if (nativeAdView.isAttached() && nativeAdView.getData() != null && nativeAdView.getData().getKey() == key) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyAdapterChanged();
                }
            }, 50);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdRenderFailEvent e) {
        long key = e.getId();
        // A render failure of the footer's current ad detaches the footer.
        if (nativeAdView.isAttached() && nativeAdView.getData() != null && nativeAdView.getData().getKey() == key) {
            hideNativeAd();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent e) {
        long key = e.getId();
        // Closing the footer's current ad detaches the footer the same way.
        if (nativeAdView.isAttached() && nativeAdView.getData() != null && nativeAdView.getData().getKey() == key) {
            hideNativeAd();
        }
    }

}
