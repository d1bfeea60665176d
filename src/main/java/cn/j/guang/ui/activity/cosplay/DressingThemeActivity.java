/*
 * Shows a paged list of dressing-theme items for one menu, in either a single-column ListView or a
 * multi-column MultiColumnListView; the choice comes from the column count read at startup, and
 * both lists share one TimelineAdapter and one itemList. loadData asks DressingPresenter for a
 * page at an offset, and the reply comes back through the ShiyiListView callbacks, which update
 * itemList, offset, noMoreData and the footer rows. Tapping a locked item opens a share dialog; a
 * successful share calls requestUnlockStatus, and the unlock reply (or an unlock broadcast)
 * unlocks items in place. A native ad view sits in the list footers, is requested at the list end,
 * and is removed on render-failure or close events.
 */
package cn.j.guang.ui.activity.cosplay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.DailyNew;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.two_columns.MultiColumnListView;
import cn.j.guang.library.two_columns.PLA_AbsListView;
import cn.j.guang.library.two_columns.PLA_AdapterView;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.TimelineAdapter;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.list.PlaScrollDirectionDetector;
import cn.j.guang.ui.view.list.ScrollDirectionDetector;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cosplay.ShiyiListEntity;
import cn.j.hers.business.model.cosplay.ShiyiListItemEntity;
import cn.j.hers.business.presenter.dressing.DressingPresenter;
import cn.j.hers.business.presenter.cosplay.view.ShiyiListView;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.share2.ShareCallback;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 变装主题
 */
public class DressingThemeActivity extends BaseFooterActivity implements OnClickListener, ShiyiListView {

    /**
     * Outer container of the layout; initWidget only sets its background colour.
     */
    private ViewGroup rootLayout;

    /**
     * Single-column list, made visible by showActiveList only when columns is 1.
     */
    private ListView listView = null;

    /**
     * Spinner shown only for first-page loads (offset 0); every page-response callback hides it.
     */
    private ProgressBar loadingBar = null;

    /**
     * Empty or failure state; a tap on it reloads from offset 0 through onClick.
     */
    private RelativeLayout emptyLayout = null;

    private TextView emptyText = null;

    /**
     * One adapter is set on both lists, so setItems changes whichever list is visible.
     */
    private TimelineAdapter adapter;

    /** 点击加载更多 **/
    TextView loadMoreText;

    /**
     * Footer row shown while a later page (offset above 0) is loading.
     */
    private LinearLayout refreshDateLayout = null;

    /**
     * Footer text shown once a short page has marked the end of the data.
     */
    private TextView noMoreText = null;

    /**
     * Loader footer of the single-column list; it is removed from the list once the end is
     * reached.
     */
    private View listFooterView;

    /**
     * The header takes adapter position 0, which is why openItem subtracts one from every
     * position.
     */
    private View listHeaderView;

    /**
     * Multi-column list, used whenever columns is not 1.
     */
    private MultiColumnListView columnListView;

    /** 点击加载更多 **/
    TextView columnLoadMoreText;

    /**
     * Column-list counterpart of refreshDateLayout; the two are always toggled together.
     */
    private LinearLayout columnRefreshDateLayout = null;

    /**
     * Column-list counterpart of noMoreText.
     */
    private TextView columnNoMoreText = null;

    /**
     * Separate footer per list, because one View can belong to only one parent.
     */
    private View columnFooterView;

    /**
     * Header at position 0 of the column list; openItem accounts for it.
     */
    private View columnHeaderView;

    /**
     * Every loaded item, in server order; cleared on an offset-0 load and appended to by each
     * page. The adapter receives this list, and clickedPosition indexes into it.
     */
    private ArrayList<ShiyiListItemEntity> itemList = new ArrayList<ShiyiListItemEntity>();

    /**
     * Share data for the item being unlocked, built by prepareShare and cleared after an unlock
     * reply with items. While it is set and the unlock_nomatter_sharesucc pref is 1, onResume asks
     * the server again.
     */
    private ShareInfoEntity shareInfo = null;

    /**
     * Shown as the screen title at the start of every loadData.
     */
    private String pageTitle = "";

    // 是否已经加载完了所有
    private boolean noMoreData = false;

    // 尚未加载到最后一页的标志位
    private boolean fetching;

    // 正在获取广告的标志位
    private boolean adRequesting;

    /**
     * True from loadData until a page callback runs; it keeps scroll-triggered loads and ad
     * requests from firing while a page request is pending.
     */
    private boolean loading = false;

    // 分页加载的标志位（作为PageOffset）
    private int offset = 0;

    // 埋点统计来源
    private ActionFrom actionFrom = ActionFrom.Dressing;

    /**
     * Menu entity from the launch extra "bean", possibly null. When present, its share fields win
     * over the item's in prepareShare, and openItem clones it per item.
     */
    private MenuDetailEntity menuDetail;

    /**
     * Sent with every list and unlock request, and built into every stats label.
     */
    private String menuId;

    /**
     * Token from the last page response, passed back with the next page request; reset to "" on an
     * offset-0 load.
     */
    private String freshRecord = "";

    /**
     * Prompt for the unlock dialog, taken from the latest page response; null until the first page
     * arrives.
     */
    private String unlockPrompt;

    /**
     * 1 selects the ListView and any other value the multi-column list; it defaults to 2 when the
     * extra is absent or a scheme value fails to parse.
     */
    private int columns;

    /**
     * Ad row kept as a list footer; setAttached and isAttached track membership so the footer is
     * not added twice.
     */
    private NativeAdView adView = null;
    /**
     * Allows an ad request. Set true in onResume and on reset, and false once a non-null ad is
     * bound.
     */
    private boolean adEnabled;

    /** 1:全部解锁;2:单张解锁 */
    private int lockType;

    /**
     * Loads pages and sends unlock requests; replies come back to this activity as a
     * ShiyiListView.
     */
    private DressingPresenter presenter = new DressingPresenter();

    /**
     * Id of the last locked item tapped; requestUnlockStatus sends it and the share click saves it
     * to prefs.
     */
    private long unlockItemId;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private UnlockResultReceiver unlockReceiver = null;

    /**
     * Handles the "cn.j.guang.unlock" broadcast, which carries a ShiyiListEntity under
     * "unlock_return_bean", and applies the same unlock as showShiyiList.
     */
    private class UnlockResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions cannot arrive, since the filter registers only this one, but the check
            // keeps the handler narrow.
            if (action.equals("cn.j.guang.unlock")) {
                ShiyiListEntity bean = (ShiyiListEntity) intent.getSerializableExtra("unlock_return_bean");
                if (bean == null) {
                    return;
                }
                // With no item there is nothing to apply, and shareInfo is kept for a later retry.
                if (ListUtils.isEmpty(bean.itemList)) {
                    return;
                }
                // The first returned item is the unlocked one, carrying fresh data for the tapped
                // position.
                ShiyiListItemEntity shiyiListEntity = bean.itemList.get(0);
                if (shiyiListEntity != null) {
                    // lockType 1 unlocks every loaded item in place. lockType 2 swaps only the
                    // entry at clickedPosition: with clickedPosition 3, itemList[3] becomes the
                    // returned item and the size stays the same. Any other lockType changes
                    // nothing but still shows the success toast.
                    if (lockType == 1) {
                        // 如果是全部解锁
                        for (ShiyiListItemEntity item : itemList) {
                            item.lock = 0; // 全部更改为解锁
                        }
                    } else if (lockType == 2) {
                        // 如果是单张解锁
                        itemList.remove(clickedPosition);
                        itemList.add(clickedPosition, shiyiListEntity);
                        shiyiListEntity.lock = 0;
                    }
                    // listview刷新UI
                    adapter.setItems(itemList);
                    // Stats label format: with menuId "7" and itemId "42" the label is
                    // "unlock_7_42_success".
                    if (shareInfo != null) {
                        if (lockType == 1) {
                            StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                                    "unlock_" + menuId + "_" + shareInfo.itemId + "_success", actionFrom);
                        } else {
                            StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                                    "unlock_" + menuId + "_" + shareInfo.itemId + "_success", actionFrom);
                        }
                    }
                    // The toast shows only when the returned first item is non-null.
                    Toast.makeText(getApplicationContext(), "解锁成功", Toast.LENGTH_SHORT).show();
                }
                // Clearing shareInfo keeps onResume from asking about this unlock again; it runs
                // even when the first item was null.
                shareInfo = null;
            }
        }

    }

    /**
     * Index into itemList, with the header already subtracted, of the locked item last tapped.
     */
    private int clickedPosition;

    /**
     * Given to shareWithListener by the unlock dialog. Success leads to an unlock request;
     * failure, cancel and error all end in reportUnlockFailure.
     */
    private ShareCallback shareCallback = new ShareCallback() {

        @Override public void onSuccess() {

            ToastUtils.showToast(JcnApplication.getAppContext(), R.string.share_success);
            ShareHelper.onShareSuccess();

            // When this pref is 1, onResume requests the unlock whenever shareInfo is set, so the
            // share result does not decide the unlock.
            if (PrefUtils.get("unlock_nomatter_sharesucc", 0) == 1) {
                return; // 分享成功后不发送解锁请求，不再联网
            }
            // 成功
            requestUnlockStatus();
        }

        // Failure and cancel show the same message and report the same way.
        @Override public void onFailure() {
            ToastUtils.showToast(JcnApplication.getAppContext(), R.string.share_faild);
            ShareHelper.onShareFailure();
            reportUnlockFailure();
        }

        @Override public void onCancel() {
            ToastUtils.showToast(JcnApplication.getAppContext(), R.string.share_faild);
            ShareHelper.onShareFailure();
            reportUnlockFailure();
        }

        // The error text from the share layer is shown to the user as it comes.
        @Override public void onError(String errorMsg) {
            ToastUtils.showToast(JcnApplication.getAppContext(), errorMsg);
            ShareHelper.onShareFailure();
            reportUnlockFailure();
        }

        // Skipped when the pref flag is 1, because onResume will still request the unlock.
        // Otherwise it shows the failure toast and sends a label ending in "_fail" for the pending
        // item.
        private void reportUnlockFailure() {
            if (PrefUtils.get("unlock_nomatter_sharesucc", 0) == 1) {
                return;
            }
            // 失败
            Toast.makeText(getApplicationContext(), "解锁失败", Toast.LENGTH_SHORT).show();
            if (shareInfo != null) {
                if (lockType != 1) {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                            "unlock_" + menuId + "_" + shareInfo.itemId + "_fail", actionFrom);
                } else {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                            "unlock_" + menuId + "_" + shareInfo.itemId + "_fail", actionFrom);
                }
            }
        }

    };

    /**
     * Tears down the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(unlockReceiver);
    }

    /**
     * Reads launch parameters from the scheme info or from plain extras, inflates the layout, then
     * loads the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化接收变装页广播
        unlockReceiver = new UnlockResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.j.guang.unlock");
        // From API 33 the receiver is registered as not exported, so it receives only broadcasts
        // sent within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(unlockReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(unlockReceiver, intentFilter);
        }

        // May be null; later code checks it before use.
        menuDetail = (MenuDetailEntity) getIntent().getSerializableExtra("bean");
        SchemeInfoEntity schemeInfo = (SchemeInfoEntity) getIntent().getSerializableExtra("scheme-intent");
        // For scheme launches, title, menuId, lockType and column all come from the request URI.
        if (schemeInfo != null) {
            Logger.logDebug("scheme ", schemeInfo.requestHost + "--" + schemeInfo.requestUri);
            Logger.logDebug("scheme ", "" + schemeInfo.list.toString());
            schemeUri = schemeInfo.requestUri;
            pageTitle = getIntentTitle(schemeUri, "title");
            menuId = getIntentTitle(schemeUri, "menuId");
            // Both parses share one try. If lockType fails, column is never parsed and columns
            // becomes 2; if only column fails, lockType keeps its parsed value. For example,
            // lockType "1" with an unparsable column gives lockType 1 and columns 2.
            try {
                lockType = Integer.parseInt(getIntentTitle(schemeUri, "lockType"));
                columns = Integer.parseInt(getIntentTitle(schemeUri, "column"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                columns = 2;
            }
        } else {
            // For plain launches, columns defaults to 2 and lockType to 0, which matches neither
            // unlock mode.
            pageTitle = getIntent().getStringExtra("title_name");
            menuId = getIntent().getStringExtra("menu_id");
            columns = getIntent().getIntExtra("columns", 2);
            lockType = getIntent().getIntExtra("locktype", 0);
        }
        setContentView(R.layout.activity_dressing_theme);
        // The two-column grid gets 5dp of padding on each side.
        if (columns == 2) {
            columnListView.setPadding(ScreenUtils.dpToPx(5.0f), 0, ScreenUtils.dpToPx(5.0f), 0);
        }
        // offset is still 0 here, so this is a full first-page load.
        loadData(offset);
        eventBusEnable();
    }

    /**
     * Always replaces shareInfo with a new entity, so a null item leaves a non-null but empty
     * shareInfo. Share text comes from menuDetail when present, otherwise from the item; in both
     * cases shareDesc copies shareTitle.
     */
    public void prepareShare(ShiyiListItemEntity item) {
        shareInfo = new ShareInfoEntity();
        if (item != null) {
            shareInfo.typeId = item.typeId;
            shareInfo.itemId = String.valueOf(item.id);
            shareInfo.actionFrom = actionFrom;
            shareInfo.type = item.type;
            if (menuDetail != null) {
                shareInfo.shareTitle = menuDetail.shareTitle;
                shareInfo.shareDesc = menuDetail.shareTitle;
                shareInfo.shareImage = menuDetail.shareImgUrl;
                shareInfo.shareUrl = menuDetail.shareUrl;
            } else {
                shareInfo.shareTitle = item.shareTitle;
                shareInfo.shareDesc = item.shareTitle;
                shareInfo.shareImage = item.shareImgUrl;
                shareInfo.shareUrl = item.shareUrl;
            }
            shareInfo.menuId = menuId;
            shareInfo.weiboCopywriter = item.weiboCopywriter;
            shareInfo.otherCopywriter = item.otherCopywriter;
        }
    }

    /**
     * The back button closes the screen. The reset button empties the adapter, reloads from offset
     * 0, removes the ad footer and allows a new ad request.
     */
    @Override
    protected void initHeader() {
        showLeftBackButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initFooterTabView(2);
        showRightResetButton(new OnClickListener() {
            @Override public void onClick(View view) {
                adapter.setItems(new ArrayList<ShiyiListItemEntity>());
                loadData(0);
                hideAd();
                adEnabled = true;
            }
        });
    }

    /**
     * Builds both lists, each with its own header and footer; both start hidden, and
     * showActiveList reveals one later.
     */
    @Override
    protected void initWidget() {
        rootLayout = (ViewGroup) findViewById(R.id.layout_common_timeline);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.vote_progress_19));
        listView = (ListView) findViewById(R.id.timeline_list_no_update);
        loadingBar = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
        emptyLayout = (RelativeLayout) findViewById(R.id.activity_home_timeline_nohave);
        emptyText = (TextView) findViewById(R.id.activity_home_timeline_nohave_text);

        listView.setVisibility(View.GONE);
        // Inflated with the application context and no parent; layout params come from the list
        // when the view is added.
        listFooterView = View.inflate(getApplicationContext(), R.layout.common_footer, null);
        listHeaderView = View.inflate(getApplicationContext(), R.layout.common_header, null);
        refreshDateLayout = (LinearLayout) listFooterView.findViewById(R.id.layout_refresh_date);
        noMoreText = (TextView) listFooterView.findViewById(R.id.layout_refresh_no_more);
        // Cleared here; a later page response makes it visible at the end.
        noMoreText.setText("");
        loadMoreText = (TextView) listFooterView.findViewById(R.id.layout_refresh_click_to_add_more);
        loadMoreText.setVisibility(View.GONE);
        // Manual retry after an offline or failed later page; it reloads at the current offset.
        loadMoreText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData(offset);
            }
        });

        // The header goes in before the adapter is set, so it stays at position 0.
        listView.addHeaderView(listHeaderView);
        listView.addFooterView(listFooterView);

        columnListView = (MultiColumnListView) findViewById(R.id.activity_home_timeline_two_columns);
        columnFooterView = View.inflate(getApplicationContext(), R.layout.common_footer, null);
        columnHeaderView = View.inflate(getApplicationContext(), R.layout.common_header, null);
        columnRefreshDateLayout = (LinearLayout) columnFooterView.findViewById(R.id.layout_refresh_date);
        columnNoMoreText = (TextView) columnFooterView.findViewById(R.id.layout_refresh_no_more);
        columnNoMoreText.setText("");
        columnLoadMoreText = (TextView) columnFooterView.findViewById(R.id.layout_refresh_click_to_add_more);
        columnLoadMoreText.setVisibility(View.GONE);
        columnLoadMoreText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData(offset);
            }
        });
        columnListView.addHeaderView(columnHeaderView);
        columnListView.addFooterView(columnFooterView);
        columnListView.setVisibility(View.GONE);

        // The ad view starts as a footer of the list chosen by columns, hidden until an ad is
        // wanted, and attached is set to match.
        adView = new NativeAdView(this, true);
        if (columns == 1) {
            listView.addFooterView(adView);
        } else {
            columnListView.addFooterView(adView);
        }
        adView.setAttached(true);
        adView.setVisibility(View.GONE);

        // Created after the lists exist; both lists share it.
        adapter = new TimelineAdapter(DressingThemeActivity.this, true);
        adapter.setShowDate(false);

        // 设置adapter并监听点击事件
        listView.setAdapter(adapter);

        columnListView.setAdapter(adapter);
        // Both item listeners pass the raw position, header included, to openItem.
        columnListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });

        // Passes scroll state to ImageLoader and drives prefetching and ad requests for the column
        // list.
        columnListView.setOnScrollListener(new PlaScrollDirectionDetector() {
            @Override public void onScrollStateChanged(PLA_AbsListView absListView, int scrollState) {
                super.onScrollStateChanged(absListView, scrollState);
                ImageLoader.getInstance().onAppStateChanged(scrollState);
            }
            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // last is one past the final visible row. A prefetch fires when exactly 4 or 3
                // rows remain: with a total of 30, at last 26 or 27. Equality means it fires only
                // while passing those points, and the loading flag blocks repeats.
                int last = firstVisibleItem + visibleItemCount;
                if ((last + 4 == totalItemCount && totalItemCount > 0 || last + 3 == totalItemCount && totalItemCount > 0) && !noMoreData && !loading && itemList.size() > 0) {
                    loadData(offset);
                }
                // An ad is requested only with the last row visible, direction -1, a non-empty
                // adapter and no load pending. fetching turns false only after a short page, so
                // this waits until the end of the data. adRequesting is set first so later scroll
                // events skip the request.
                if (getScrollDirection() == -1 && last == totalItemCount && adapter.getCount() > 0 && !fetching && !loading && adEnabled && !adRequesting) {
                    // 广告
                    adRequesting = true;
                    // Only the column list makes the ad view visible before binding.
                    adView.setVisibility(View.VISIBLE);
                    bindAd(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.dreModelList_d));
                }
            }
        });

        // Same role as the column-list listener, for the single-column list.
        listView.setOnScrollListener(new ScrollDirectionDetector() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                ImageLoader.getInstance().onAppStateChanged(scrollState);
            }
            @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                int last = firstVisibleItem + visibleItemCount;
                // Single-column prefetch fires only when exactly 4 rows remain.
                if (last + 4 == totalItemCount && totalItemCount > 0 && !noMoreData && !loading && itemList.size() > 0) {
                    loadData(offset);
                }
                if (getScrollDirection() == -1 && last == totalItemCount && adapter.getCount() > 0 && !fetching && !loading && adEnabled && !adRequesting) {
                    // 广告
                    adRequesting = true;
                    bindAd(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.dreModelList_d));
                }
            }
        });
    }

    /**
     * Maps a list position to an item and opens it according to its openType, lock state and type.
     */
    private void openItem(int position) {
        // 因为有header，所有位置对应好
        if (position == 0) {
            // Position 0 is the header row, so there is nothing to open.
            return;
        }
        // Header offset: position 3 maps to itemList index 2.
        int index = position - 1;
        // Footer positions map past the last item; a null result ends the method.
        final ShiyiListItemEntity bean = (ShiyiListItemEntity) adapter.getItem(index);
        if (bean == null) {
            return;
        }
        // "Schema" opens contentUrl as a URI, "Webview" opens it in a web page, and everything
        // else goes to the lock and type handling.
        if (!TextUtils.isEmpty(bean.openType) && bean.openType.equals("Schema")) {
            openScheme(bean);
        } else if (!TextUtils.isEmpty(bean.openType) && bean.openType.equals("Webview")) {
            openWebPage(bean);
        } else {
            // 需要解锁的图片
            if (bean.lock == 1) {
                // Saves the index and id that the unlock flow and the reply handlers use later.
                clickedPosition = index;
                unlockItemId = bean.id;
                // Preview width is two thirds of the screen width, and height follows the image's
                // aspect ratio. For a 1080px screen, width is 720; for a 600x900 image, height is
                // 720*900/600 = 1080. With imgWidth 0 the preview is square, which avoids dividing
                // by zero.
                int width = DailyNew.displayMetrics.widthPixels * 2 / 3;
                int height = width;
                if (bean.imgWidth > 0) {
                    height = width * bean.imgHeight / bean.imgWidth;
                }
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

                // Records the tap on a locked item with the "itemclick_" label.
                StatsRecorder.sendMenuClick("dressing", menuId, bean.typeId, String.valueOf(bean.id), "itemclick_" + menuId + "_" + bean.id, actionFrom);

                showUnlockDialog(bean, layoutParams);
            } else {
                // Type 1 opens MMCosplayActivity, type 2 opens MagicVideoHomeActivity, and any
                // other type opens the photo screen. The first two forward this screen's extras
                // plus the download URL and size, and use request code 100 so their result can
                // close this screen.
                if (bean.type == 1) {
                    Intent intent = new Intent(this, MMCosplayActivity.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("KEY_DOWN_LOAD_URL", bean.downloadUrl);
                    intent.putExtra("KEY_DOWN_LOAD_SIZE", bean.downloadSize);
                    if (menuDetail != null) {
                    try {
                        // A clone of the menu entity carries this item's share fields: menuId
                        // takes the old itemId and itemId takes this item's id. If cloning throws,
                        // the "bean" copied by putExtras stays in the intent.
                        MenuDetailEntity theItem = (MenuDetailEntity) menuDetail.clone();
                        theItem.shareTitle = bean.shareTitle;
                        theItem.shareDescription = bean.shareDescription;
                        theItem.shareImgUrl = bean.shareImgUrl;
                        theItem.shareUrl = bean.shareUrl;
                        theItem.menuId = theItem.itemId;
                        theItem.itemId = String.valueOf(bean.id);
                        theItem.typeId = bean.typeId;
                        intent.putExtra("bean", theItem);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    }
                    startActivityForResult(intent, 100);
                } else if (bean.type == 2) {
                    Intent intent = new Intent(this, MagicVideoHomeActivity.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("KEY_DOWN_LOAD_URL", bean.downloadUrl);
                    intent.putExtra("KEY_DOWN_LOAD_SIZE", bean.downloadSize);
                    if (menuDetail != null) {
                    try {
                        MenuDetailEntity theItem = (MenuDetailEntity) menuDetail.clone();
                        theItem.shareTitle = bean.shareTitle;
                        theItem.shareDescription = bean.shareDescription;
                        theItem.shareImgUrl = bean.shareImgUrl;
                        theItem.shareUrl = bean.shareUrl;
                        theItem.menuId = theItem.itemId;
                        theItem.itemId = String.valueOf(bean.id);
                        theItem.typeId = bean.typeId;
                        intent.putExtra("bean", theItem);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    }
                    startActivityForResult(intent, 100);
                } else {
                    //解锁完毕跳转拍照页
                    openTakePhoto(bean);
                }
                // The "enter_" label is recorded for every unlocked item, whatever its type.
                StatsRecorder.sendMenuClick(getPageType(bean.type), menuId, bean.typeId, String.valueOf(bean.id), "enter_" + menuId + "_" + bean.id, actionFrom);
            }
        }
        // bi统计专用
        if (bean.needLogClick) {
            // This runs after every branch above, locked items and links included.
            StatsRecorder.recordLogClick(this, bean.sessionData);
        }
    }

    /**
     * Started without a request code, so its result does not close this screen.
     */
    private void openTakePhoto(ShiyiListItemEntity model) {
        Intent it = new Intent();
        it.setClass(JcnApplication.getInstance(), DressingTakePhotoActivity.class);
        it.putExtra("dressing_id", model.id);
        startActivity(it);
    }

    private void openWebPage(ShiyiListItemEntity item) {
        StatsRecorder.sendClick(item.typeId, item.itemId, actionFrom);
        // Sharing in the web page is allowed only when canShare is 1.
        MineNavigator.getInstance().openWebViewWithShare(this, 4, item.title, item.contentUrl, item.canShare == 1);
    }

    private void openScheme(ShiyiListItemEntity item) {
        String requestUri = item.contentUrl;
        // contentUrl is opened as a view intent for whatever app handles that URI.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUri));
        StatsRecorder.sendClick(item.typeId, item.itemId, actionFrom);
        startActivity(i);
    }

    @Override
    protected void initListener() {
        // Only the empty layout is wired here; the dialog buttons get their own listeners.
        emptyLayout.setOnClickListener(this);
    }

    /**
     * Any clicked view whose tag is a Dialog cancels that dialog first. The share case stores the
     * unlock context in prefs and shares without a callback.
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof Dialog) {
            ((Dialog) tag).cancel();
        }
        switch (view.getId()) {
        case R.id.dialog_share_shiyi_share:
            if (shareInfo != null) {
                StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                        "unlock_" + menuId + "_" + shareInfo.itemId + "_click", actionFrom);
                // These keys keep the unlock context in prefs beyond the lifetime of this
                // activity.
                PrefUtils.put( "key-trynew-unlock-id", String.valueOf(unlockItemId));
                PrefUtils.put("key-trynew-unlock-lockType", lockType);
                PrefUtils.put("key-trynew-unlock-MenuId", menuId);
                PrefUtils.put("key-trynew-unlock-typeId", shareInfo.typeId);
                PrefUtils.put("key-trynew-unlock-itemId", shareInfo.itemId);
                ShareHelper.share(this, shareInfo, 2, false, false, 2);
            }
            break;
        // Tapping the empty layout reloads the first page.
        case R.id.activity_home_timeline_nohave:
            loadData(0);
            break;
        default:
            break;
        }
    }

    /**
     * With the pref flag at 1, returning to the screen while a share is pending asks the server
     * about the unlock. Ads are allowed again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (PrefUtils.get("unlock_nomatter_sharesucc", 0) == 1) {
            if (shareInfo != null) {
                requestUnlockStatus();
            }
        }

        adEnabled = true;
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 点击解锁（包括2种解锁方式）
     */
    @SuppressWarnings("ResourceType")
    private void showUnlockDialog(final ShiyiListItemEntity bean, final LinearLayout.LayoutParams layoutParams) {
        // Builds the dialog with the prompt from the latest page, a preview image sized by
        // openItem, a close button and a share button.
        View v = View.inflate(this, R.layout.dialog_share_lock, null);
        final Dialog dialog = DialogUtils.createDialog(this, v, Gravity.CENTER, R.style.BottomDialogAnimation, true);
        TextView txtPrompt = (TextView) v.findViewById(R.id.txt_dialog_unlock);
        txtPrompt.setText(unlockPrompt);
        SimpleDraweeView img = (SimpleDraweeView) v.findViewById(R.id.dialog_share_shiyi_img);
        ImageView closeBtn = (ImageView) v.findViewById(R.id.dialog_close_btn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The layout params come from openItem's aspect-ratio calculation.
        img.setLayoutParams(layoutParams);
        ImageLoader.loadImage(img, bean.imgUrl);
        View share = v.findViewById(R.id.dialog_share_shiyi_share);
        // Tagging the button with its dialog follows the convention onClick uses to cancel
        // dialogs.
        share.setTag(dialog);
        // 分享
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first; prepareShare then sets shareInfo before the share can
                // call back.
                dialog.dismiss();
                // 分享后就可以解锁
                prepareShare(bean);
                if (shareInfo != null) {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                            "unlock_" + menuId + "_" + shareInfo.itemId + "_click", actionFrom);
                    // shareCallback handles the outcome and may start the unlock request.
                    ShareHelper.shareWithListener(DressingThemeActivity.this, shareInfo, 2, false, false, 2, shareCallback);
                }
            }
        });
    }

    /**
     * Shows the list that matches columns and hides the other.
     */
    public void showActiveList() {
        if (columns == 1) {
            listView.setVisibility(View.VISIBLE);
            columnListView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            columnListView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The column list gets both scrollToPosition and setSelection; the single list gets only
     * setSelection.
     */
    public void scrollToTop() {
        if (columns == 1) {
            listView.setSelection(0);
        } else {
            columnListView.scrollToPosition(0);
            columnListView.setSelection(0);
        }
    }

    /**
     * Resets the footers and empty state. Offset 0 means a full reset of itemList, noMoreData and
     * freshRecord with the spinner; a later offset shows the refreshing row instead.
     */
    private void loadData(int offset) {
        // Both flags stay true until a response arrives; fetching turns false only once a short
        // page ends the list.
        fetching = true;
        loadMoreText.setVisibility(View.GONE);
        columnLoadMoreText.setVisibility(View.GONE);
        emptyText.setText("暂无数据");
        emptyLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        noMoreText.setVisibility(View.GONE);
        columnNoMoreText.setVisibility(View.GONE);
        updateTitle();
        if (offset == 0) {
            noMoreData = false;
            itemList.clear();
            freshRecord = "";
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            refreshDateLayout.setVisibility(View.VISIBLE);
            columnRefreshDateLayout.setVisibility(View.VISIBLE);
        }
        loading = true;
        // Stores the current time in milliseconds under "listv3_time".
        PrefUtils.put("listv3_time", new Date().getTime());

        // When offline, no callback follows, so loading and fetching stay true until a later
        // request completes. A first page empties the adapter and shows the empty layout; a later
        // page shows the tap-to-retry footer.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (offset == 0) {
                adapter.setItems(new ArrayList<ShiyiListItemEntity>());
                listView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                showActiveList();
                loadMoreText.setVisibility(View.VISIBLE);
                columnLoadMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                columnNoMoreText.setVisibility(View.GONE);
                refreshDateLayout.setVisibility(View.GONE);
                columnRefreshDateLayout.setVisibility(View.GONE);
            }
        } else {
            // Replies arrive at showShiyiListPage or showShiyiListErrorCode with the offset passed
            // here.
            presenter.loadDressingTheme(this, this, menuId, freshRecord, offset);
        }
    }

    @Override
    public void showShiyiListPage(ShiyiListEntity entity, int offset) {
        loadingBar.setVisibility(View.GONE);
        refreshDateLayout.setVisibility(View.GONE);
        columnRefreshDateLayout.setVisibility(View.GONE);
        loading = false;
        if (entity == null) {
            if (offset == 0) {
                listView.setVisibility(View.GONE);
                columnListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                showActiveList();
                loadMoreText.setVisibility(View.VISIBLE);
                columnLoadMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                columnNoMoreText.setVisibility(View.GONE);
                refreshDateLayout.setVisibility(View.GONE);
                columnRefreshDateLayout.setVisibility(View.GONE);
            }
            return;
        }

        if (entity == null) {
            return;
        }

        // The adapter style is set from columns on the first page only.
        if (offset == 0) {
            adapter.setStyle(columns);
        }
        showActiveList();
        // The token and prompt are refreshed on every non-null page, even an empty one.
        freshRecord = entity.freshRecord;
        unlockPrompt = entity.unlockPrompt;
        // Pages are 10 items long. A full page advances offset by 10 and more pages are expected,
        // so offset 20 becomes 30.
        if (entity.itemList != null && entity.itemList.size() >= 10) {
            this.offset = offset + 10;
            itemList.addAll(entity.itemList);
            adapter.setItems(itemList);

            // 如果是第一次加载数据，即向下刷新操作时，则滚动到数据顶部
            if (offset == 0) {
                // Only a first page scrolls to the top; later pages keep the scroll position.
                scrollToTop();
            }

        } else if (offset == 0 && (entity.itemList == null || entity.itemList.size() <= 0)) {
            adapter.setItems(new ArrayList<ShiyiListItemEntity>());
            emptyText.setVisibility(View.VISIBLE);
        } else if (entity.itemList == null || entity.itemList.size() < 10) {
            if (!StringFormatUtils.isEmpty(entity.itemList)) {
                this.offset = offset + entity.itemList.size();
                itemList.addAll(entity.itemList);
                adapter.setItems(itemList);
            }

            // Clearing fetching lets the end-of-list ad request proceed.
            fetching = false;
            noMoreText.setVisibility(View.VISIBLE);
            columnNoMoreText.setVisibility(View.VISIBLE);
            noMoreData = true;
            // The loader footer is removed only from the list chosen by columns.
            if (columns == 1) {
                if (listFooterView != null) {
                    listView.removeFooterView(listFooterView);
                }
            } else {
                if (columnFooterView != null) {
                    columnListView.removeFooterView(columnFooterView);
                }
            }
            // If the ad view is detached, it is added back to the multi-column list's footers and
            // made visible.
            if (adEnabled) {
                if (!adView.isAttached()) {
                    columnListView.addFooterView(adView);
                    adView.setAttached(true);
                }
                adView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Failed page request. Offset is not advanced, so a retry asks for the same page again.
     */
    @Override
    public void showShiyiListErrorCode(VolleyError error, int offset) {
        loadingBar.setVisibility(View.GONE);
        refreshDateLayout.setVisibility(View.GONE);
        columnRefreshDateLayout.setVisibility(View.GONE);
        loading = false;
        if (offset == 0) {
            listView.setVisibility(View.GONE);
            columnListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            showActiveList();
            loadMoreText.setVisibility(View.VISIBLE);
            columnLoadMoreText.setVisibility(View.VISIBLE);
            noMoreText.setVisibility(View.GONE);
            columnNoMoreText.setVisibility(View.GONE);
            refreshDateLayout.setVisibility(View.GONE);
            columnRefreshDateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reply to requestUnlockStatus. A null entity reports failure and keeps shareInfo; items
     * trigger the same in-place unlock as the broadcast receiver.
     */
    @Override
    public void showShiyiList(ShiyiListEntity entity) {
        if (entity == null) {
            Toast.makeText(getApplicationContext(), "解锁失败", Toast.LENGTH_SHORT).show();
            if (shareInfo != null) {
                if (lockType != 1) {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId, "unlock_" + menuId + "_" + shareInfo.itemId + "_fail", actionFrom);
                } else {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId, "unlock_" + menuId + "_" + shareInfo.itemId + "_fail", actionFrom);
                }
            }
            return;
        }
        // An empty reply ends the method quietly, and shareInfo is kept.
        if (entity == null || entity.itemList == null || entity.itemList.size() == 0) {
            return;
        }
        ShiyiListItemEntity shiyiListEntity = entity.itemList.get(0);
        if (shiyiListEntity != null) {
            // lockType 1 unlocks all loaded items; lockType 2 replaces only the tapped entry at
            // clickedPosition.
            if (lockType == 1) {
                // 如果是全部解锁
                for (ShiyiListItemEntity item : itemList) {
                    item.lock = 0; // 全部更改为解锁
                }
            } else if (lockType == 2) {
                // 如果是单张解锁
                itemList.remove(clickedPosition);
                itemList.add(clickedPosition, shiyiListEntity);
                shiyiListEntity.lock = 0;
            }
            // listview刷新UI
            adapter.setItems(itemList);
            if (shareInfo != null) {
                if (lockType == 1) {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                            "unlock_" + menuId + "_" + shareInfo.itemId + "_success", actionFrom);
                } else {
                    StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId,
                            "unlock_" + menuId + "_" + shareInfo.itemId + "_success", actionFrom);
                }
            }
            Toast.makeText(getApplicationContext(), "解锁成功", Toast.LENGTH_SHORT).show();
        }
        // Cleared once a non-empty reply is handled, even when its first item was null.
        shareInfo = null;
    }

    /**
     * Failed unlock request. shareInfo is kept, so with the pref flag at 1 the next onResume asks
     * again.
     */
    @Override
    public void showShiyiListError(VolleyError error) {
        Toast.makeText(getApplicationContext(), "解锁失败", Toast.LENGTH_SHORT).show();
        if (shareInfo != null) {
            if (lockType != 1) {
                StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId, "unlock_" + menuId + "_" + shareInfo.itemId + "_fail", actionFrom);
            } else {
                StatsRecorder.sendMenuClick(getPageType(shareInfo.type), menuId, "" + shareInfo.typeId, shareInfo.itemId, "unlock_" + menuId + "_" + shareInfo.itemId + "_fail", actionFrom);
            }
        }
    }

    /**
     * Asks the presenter about unlockItemId for this menu; the reply goes to showShiyiList or
     * showShiyiListError.
     */
    public void requestUnlockStatus() {
        presenter.unlockDressingTheme(this, this, menuId, unlockItemId);

    }

    /**
     * Set only for scheme launches, from the request URI.
     */
    private String schemeUri = "";

    /**
     * Called at the start of every loadData.
     */
    private void updateTitle() {
        showTitle(pageTitle);
    }

    /**
     * Request 100 belongs to the type 1 and type 2 item screens; their RESULT_OK is passed up and
     * closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

    }

    /**
     * Redraws the rows so footer changes show; it does nothing before initWidget creates the
     * adapter.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A non-null ad clears the in-flight flag, blocks further requests until resume or reset, and
     * attaches the footer if it is detached. A null ad detaches the footer only when no ad was
     * bound yet, and leaves adRequesting true. The result, null included, is always passed to
     * adView.bindAd.
     */
    private void bindAd(NativeAdModel data) {
        if (data != null) {
            adRequesting = false;
            adEnabled = false;
            if (!adView.isAttached()) {
                adView.setAttached(true);
                if (columns == 1) {
                    listView.addFooterView(adView);
                } else {
                    columnListView.addFooterView(adView);
                }
            }
        } else if (adView.isAttached() && adView.getData() == null) {
            if (columns == 1) {
                listView.removeFooterView(adView);
            } else {
                columnListView.removeFooterView(adView);
            }
            adView.setAttached(false);
        }
        refreshAdapter();

        adView.bindAd(data, 6);
    }

    /**
     * Detaches the ad from the active list but leaves adEnabled as it is, so a new ad needs a
     * resume or reset first.
     */
    private void hideAd() {
        if (columns == 1) {
            listView.removeFooterView(adView);
        } else {
            columnListView.removeFooterView(adView);
        }
        adView.setAttached(false);
        refreshAdapter();
    }

    /**
     * Receives ad-loaded events on the main thread, ignores negative ids and ads for other slots,
     * and binds the ad for this slot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent event) {
        long adId = event.getItemId();
        if (adId < 0) {
            return;
        }
        if (AdUtils.matchesSlot(adId, AdConfig.Area.dreModelList_d)) {
            // The ad is fetched from the manager by id and may be null, which bindAd handles.
            NativeAdModel data = AdManager.getInstance().popNativeAd(adId);
            bindAd(data);
        }
    }

    /**
     * A click on the current ad refreshes the rows 50 ms later on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClickEvent event) {
        long id = event.getId();
        if (adView.isAttached() && adView.getData() != null && adView.getData().getKey() == id) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            }, 50);
        }
    }

    /**
     * If the current ad fails to render, the footer is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdRenderFailEvent event) {
        long id = event.getId();
        if (adView.isAttached() && adView.getData() != null && adView.getData().getKey() == id) {
            hideAd();
            return;
        }
    }

    /**
     * Closing the current ad removes its footer, the same way a render failure does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
        long id = event.getId();
        if (adView.isAttached() && adView.getData() != null && adView.getData().getKey() == id) {
            hideAd();
        }
    }

    /**
     * Maps item type to the stats page type: 1 gives "mdressing", 2 gives "vdressing", and
     * anything else gives "dressing".
     */
    private String getPageType(int type) {
        if (type == 1) {
            return "mdressing";
        } else if (type == 2) {
            return "vdressing";
        }
        return "dressing";
    }
}
