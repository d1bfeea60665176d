/*
 * Shows a paged feed of items in either a single list or a two-column grid, for three modes: a
 * plain list, a search and favourites. initData reads the launch intent (a scheme entity or plain
 * extras), picks the mode, builds the query suffix in requestUri and starts the first load. Each
 * loader resets the footers, then calls HomePresenter-style methods on HomeListPresenter; results
 * come back through the HomeListView callbacks, which append to the shared items list and pick the
 * layout from the page-0 result. Scrolling near the end, the footer's load-more button, the reset
 * button and tapping the empty view all call the loader for the current listType.
 */
package cn.j.guang.ui.activity.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.two_columns.MultiColumnListView;
import cn.j.guang.library.two_columns.PLA_AbsListView;
import cn.j.guang.library.two_columns.PLA_AdapterView;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.HomeListAdapter;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.shop.CollectionMixEntity;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.j.hers.business.model.stream.HomeListEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.shop.HomeListPresenter;
import cn.j.hers.business.presenter.shop.view.HomeListView;
import cn.obrovel.business.service.StatsRecorder;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class TimelineListActivity extends BaseFooterActivity implements View.OnClickListener,HomeListView {

	/**
	 * Preference key under which each non-empty freshRecord from a list result is saved.
	 */
	private final String freshRecordKey = HomeListEntity.HOME_FRESHRECORD;

	// 部分控件
	private ListView listView = null;
	private ProgressBar loadingBar = null;
	private RelativeLayout noDataLayout = null;
	private TextView noDataImage = null;
	private TextView noDataText = null;
	// 底部加载
	private LinearLayout footerDateLayout = null;
	private TextView footerNoMoreText = null;
	// for Column
	private LinearLayout columnFooterDateLayout = null;
	private TextView columnFooterNoMoreText = null;

	private HomeListAdapter adapter = null;
	/**
	 * The one list handed to the adapter on every append: page-0 loads clear it, and result
	 * callbacks add each page to it.
	 */
	private List<HomeListItemEntity> items = new ArrayList<HomeListItemEntity>();
	private ShareInfoEntity shareInfo = null;

	private String title = "";
	// TermId_Pid_tid_shopId
	private String tid = "";
	private String shopId = "";
	private String extraText = "";
	private String requestUri = "";

	private boolean refreshing = false;
	/**
	 * Set once a later page comes back empty, and cleared by any page-0 load; while set, scroll
	 * prefetch sends no request.
	 */
	private boolean noMoreData = false;
	/**
	 * True from the start of a load until its result or error callback; the scroll listeners check
	 * it so that one request runs at a time.
	 */
	private boolean loading = false;
	/**
	 * Offset sent with the next request: list and search results add 10 to the page they answer
	 * (0, 10, 20…), favourites add 1.
	 */
	private int nextPage = 0;

	private ActionFrom actionFrom = ActionFrom.List;

	// 按收藏显示
	private final int TYPE_FAVORITE = 1001;

	// 按搜素显示
	private final int TYPE_SEARCH = 1002;

	// 按列表显示
	private final int TYPE_LIST = 1003;

	/**
	 * Chooses which loader every reload, retry and prefetch calls; an intent without list_type
	 * gets 0, which matches no constant and so falls to the list loader.
	 */
	private int listType = TYPE_LIST;

	String termId = null;
	String pid = null;

	boolean fromScheme = false;

	private MultiColumnListView columnListView = null;
	// 1 = single list, otherwise two columns
	private int columnMode = 1;

	private String bannerUrl = null;
	/**
	 * Built with this activity as its HomeListView, so its results arrive through the show and
	 * error methods below.
	 */
	private HomeListPresenter presenter = new HomeListPresenter(this);

	/**
	 * initData runs after setContentView and uses the banner headers, so they must already be
	 * inflated by initWidget by then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("oncreate", "TimelineListActivity");
		setContentView(R.layout.activity_catlist);
		initData();
	}

	/**
	 * Reads the launch intent, sets listType, title and requestUri, starts the first load, then
	 * shows or hides the banner in both headers.
	 */
	private void initData() {
		Intent intent = getIntent();
		SchemeInfoEntity schemeInfo = (SchemeInfoEntity) intent.getSerializableExtra("scheme-intent");
		// A scheme launch carries a SchemeInfoEntity; its host decides the mode.
		if (schemeInfo != null) {
			requestUri = schemeInfo.requestUri;
			// A product link opens DetailActivity right away and also loads the default list
			// behind it, so going back lands on a filled list.
			if (schemeInfo.requestHost.equals("detail_product")) {
				Intent mIntent = new Intent();
				mIntent.setClass(getApplicationContext(), DetailActivity.class);
				mIntent.putExtra("scheme-intent", schemeInfo);
				startActivity(mIntent);

				String termId = "0";
				String pid = "";
				String shopId = "";
				String tid = "";
				String title = "每日新款";
				// With these values requestUri becomes "&termId=0&pid=&tid=&shopId=".
				applySchemeParams(termId, pid, tid, shopId, title);

				listType = TYPE_LIST;
				loadListV4(0);
			} else if (schemeInfo.requestHost.equals("list_search")) {
				termId = "-3";
				pid = "-2";
				title = getIntentTitle(requestUri, "keyWord");
				fromScheme = true;
				listType = TYPE_SEARCH;
				loadSearch(0);
			} else {
				// Other links take the title from shopName for list_shop, tagName for
				// list_designerTag and title otherwise; only this branch reads a banner URL, which
				// item clicks below pass as scheme-activity-main-url.
				String key = "title";
				if (schemeInfo.requestHost.equals("list_shop")) {
					key = "shopName";
				} else if (schemeInfo.requestHost.equals("list_designerTag")) {
					key = "tagName";
				}
				listType = TYPE_LIST;
				termId = "-3";
				title = getIntentTitle(requestUri, key);
				fromScheme = true;
				bannerUrl = getIntent().getStringExtra("scheme-activity-main-url");
				loadListV4(0);
			}
		} else {
			// 这里是标准跳转
			requestUri = getIntent().getStringExtra("requestUri");
			title = getIntent().getStringExtra("title_name");
			// Plain launches pass requestUri, title_name and list_type; the page starts at the
			// field's initial 0.
			listType = getIntent().getIntExtra("list_type", 0);
			if (listType == TYPE_FAVORITE) {
				loadFavorites(nextPage);
			} else if (listType == TYPE_SEARCH) {
				loadSearch(nextPage);
			} else {
				loadListV4(nextPage);
			}
		}
		Logger.logDebug("banner", ":" + bannerUrl);

		// Both headers get the same banner, because only one of the two lists is visible at a
		// time, chosen later by columnMode.
		RelativeLayout layout = (RelativeLayout)columnBannerHeader.findViewById(R.id.layout_banner);
		SimpleDraweeView imgBanner=(SimpleDraweeView) columnBannerHeader.findViewById(R.id.img_timeline_banner);
		bannerProgress = (ProgressBar)columnBannerHeader.findViewById(R.id.pro_banner);
		if (bannerUrl != null && !"".equals(bannerUrl)) {
			layout.setVisibility(View.VISIBLE);
			imgBanner.setVisibility(View.VISIBLE);
			bannerProgress.setVisibility(View.VISIBLE);
			loadBanner(imgBanner, bannerUrl);
		} else {
			layout.setVisibility(View.GONE);
			imgBanner.setVisibility(View.GONE);
			bannerProgress.setVisibility(View.GONE);
		}

		RelativeLayout layout2 = (RelativeLayout)listBannerHeader.findViewById(R.id.layout_banner);
		SimpleDraweeView imgBanner2=(SimpleDraweeView) listBannerHeader.findViewById(R.id.img_timeline_banner);
		columnBannerProgress = (ProgressBar)listBannerHeader.findViewById(R.id.pro_banner);
		if (bannerUrl != null && !"".equals(bannerUrl)) {
			layout2.setVisibility(View.VISIBLE);
			imgBanner2.setVisibility(View.VISIBLE);
			columnBannerProgress.setVisibility(View.VISIBLE);
			loadBanner(imgBanner2, bannerUrl);
		} else {
			layout2.setVisibility(View.GONE);
			imgBanner2.setVisibility(View.GONE);
			columnBannerProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the image and, once the final image is set, resizes the view to the image's aspect
	 * ratio; the callback hides both progress bars whichever image finished first.
	 */
	private void loadBanner(final SimpleDraweeView img,String bannerUrl) {
		ImageLoader.bindController(bannerUrl, img, new BaseControllerListener() {
			@Override
			public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
				// Returns early for anything that is not an ImageInfo, leaving the progress bars
				// showing.
				if(!(imageInfo instanceof ImageInfo)){
					return;
				}
				ImageInfo info = (ImageInfo) imageInfo;
				bannerProgress.setVisibility(View.GONE);
				columnBannerProgress.setVisibility(View.GONE);
				// If the subtracted margin works out to 30 px on a 1080 px wide screen, a 720×360
				// image gives a height of round(1050 × 360 / 720) = 525 px.
				RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) img.getLayoutParams());
				// scale the banner height to the image's aspect ratio
				params.height = DensityUtils
						.roundToInt((DailyNew.displayMetrics.widthPixels - ScreenUtils.dp2px(10.0F) *
								DailyNew.density)
								* info.getHeight() / info.getWidth());
				img.setLayoutParams(params);
			}
		});
	}

	/**
	 * Redraws the rows from the current items on each return to this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the scheme ids and joins them into the query suffix appended to every list request
	 * URL.
	 */
	private void applySchemeParams(String termId, String pid, String tid, String shopId, String title) {
		this.termId = termId;
		this.pid = pid;
		this.tid = tid;
		this.shopId = shopId;
		this.title = title;
		requestUri = String.format("&termId=%s&pid=%s&tid=%s&shopId=%s", termId, pid, tid, shopId);
	}

	@Override
	protected void initHeader() {
		showLeftBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initFooterTabView(MainActivity.getCurrentTab());
		// Reset empties the adapter at once, then reloads page 0 for the current mode, which also
		// clears items.
		showRightResetButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setItems(new ArrayList<HomeListItemEntity>());
				if (listType == TYPE_FAVORITE) {
					loadFavorites(0);
				} else if (listType == TYPE_SEARCH) {
					loadSearch(0);
				} else {
					loadListV4(0);
				}
			}
		});
	}

	/**
	 * Views inflated in initWidget; the banner headers and progress bars are used again in
	 * initData and in the banner callback.
	 */
	View listBannerHeader;
	View columnBannerHeader;
	ProgressBar bannerProgress;
	ProgressBar columnBannerProgress;
	TextView loadMoreButton;
	TextView columnLoadMoreButton;

	/**
	 * Builds both list widgets with their own banner header and footer, and gives them one shared
	 * adapter; both start hidden until a result sets columnMode.
	 */
	@Override
	protected void initWidget() {
		findViewById(R.id.activity_home_timeline_listview).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.timeline_list_no_update);
		loadingBar = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
		noDataLayout = (RelativeLayout) findViewById(R.id.activity_home_timeline_nohave);
		noDataImage = (TextView) findViewById(R.id.activity_home_timeline_nohave_image);
		noDataText = (TextView) findViewById(R.id.activity_home_timeline_nohave_text);

		listView.setVisibility(View.GONE);
		View listFooter = View.inflate(getApplicationContext(), R.layout.common_footer, null);
		listBannerHeader = View.inflate(getApplicationContext(), R.layout.common_loading_banner, null);
		footerDateLayout = (LinearLayout) listFooter.findViewById(R.id.layout_refresh_date);
		footerNoMoreText = (TextView) listFooter.findViewById(R.id.layout_refresh_no_more);
		loadMoreButton = (TextView) listFooter.findViewById(R.id.layout_refresh_click_to_add_more);
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listType == TYPE_FAVORITE) {
					loadFavorites(nextPage);
				} else if (listType == TYPE_SEARCH) {
					loadSearch(nextPage);
				} else {
					loadListV4(nextPage);
				}
			}
		});
		// The header sits at position 0, so the item click handlers below subtract 1 to reach the
		// adapter index.
		listView.addHeaderView(listBannerHeader);
		listView.addFooterView(listFooter);

		// 以下为双栏相关
		columnListView = (MultiColumnListView) findViewById(R.id.activity_home_timeline_two_columns);
		View columnFooter = View.inflate(getApplicationContext(), R.layout.common_footer, null);
		columnBannerHeader = View.inflate(getApplicationContext(), R.layout.common_loading_banner, null);
		columnFooterDateLayout = (LinearLayout) columnFooter.findViewById(R.id.layout_refresh_date);
		columnFooterNoMoreText = (TextView) columnFooter.findViewById(R.id.layout_refresh_no_more);
		columnLoadMoreButton = (TextView) columnFooter.findViewById(R.id.layout_refresh_click_to_add_more);
		columnLoadMoreButton.setVisibility(View.GONE);
		columnLoadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listType == TYPE_FAVORITE) {
					loadFavorites(nextPage);
				} else if (listType == TYPE_SEARCH) {
					loadSearch(nextPage);
				} else {
					loadListV4(nextPage);
				}
			}
		});
		this.columnListView.addHeaderView(columnBannerHeader);
		this.columnListView.addFooterView(columnFooter);
		this.columnListView.setVisibility(View.GONE);

		// ShareActionListener handles the share and favourite buttons inside each row.
		adapter = new HomeListAdapter(getApplicationContext(), new ShareActionListener());
		adapter.setEditMode(false);

		listView.setAdapter(adapter);
		columnListView.setAdapter(adapter);

		columnListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the banner header, not an item.
				if (position == 0) {
					return;
				}
				HomeListItemEntity entity = (HomeListItemEntity) adapter.getItem(position - 1);
				if (entity == null) {
					return;
				}
				// Items with offline equal to 1 show a toast and open nothing.
				if (entity.offline == 1) {
					Toast.makeText(TimelineListActivity.this.getApplicationContext(), "该宝贝当前是下架状态，请稍后再看！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Only INFO_NEW items send a click to StatsRecorder.
				if (entity.infoClass != null && entity.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
					StatsRecorder.sendClick(entity.typeId, entity.itemId, actionFrom);
				}
				// openType picks the target: Schema fires an ACTION_VIEW intent on contentUrl,
				// Webview opens a full web view, Taobao with a detailId other than empty or "0"
				// opens the Taobao detail, and anything else opens DetailActivity.
				if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Schema")) {

					String url = entity.contentUrl;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.putExtra(EXT_TAB, MainActivity.getCurrentTab());
					// The receiving screen can read this as its banner URL, as initData does.
					intent.putExtra("scheme-activity-main-url", entity.detailMainImg);
					startActivity(intent);
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Webview")) {
					MineNavigator.getInstance().openWebViewFull(TimelineListActivity.this, 2, entity.typeName, entity.contentUrl,
							entity.canShare == 1, ShareInfoEntity.convertHomeListItemEntity(entity, HomeListItemEntity.INFO_NEW, ActionFrom.Stream));
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Taobao") && !TextUtils.isEmpty(entity.detailId) && !entity.detailId.equals("0")) {
					openTaobaoDetail(entity, actionFrom.toString());
				} else {
					openItemDetail(entity);
				}
			}
		});

		// Same routing as the column list, for the single list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					return;
				}
				HomeListItemEntity entity = (HomeListItemEntity) adapter.getItem(position - 1);
				if (entity == null) {
					return;
				}
				if (entity.offline == 1) {
					Toast.makeText(TimelineListActivity.this.getApplicationContext(), "该宝贝当前是下架状态，请稍后再看！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 统计点击
				if (entity.infoClass != null && entity.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
					StatsRecorder.sendClick(entity.typeId, entity.itemId, actionFrom);
				}

				if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Schema")) {

					String url = entity.contentUrl;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.putExtra(EXT_TAB, MainActivity.getCurrentTab());// 当前处在第几个tab
					intent.putExtra("scheme-activity-main-url", entity.detailMainImg);
					startActivity(intent);
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Webview")) {
					MineNavigator.getInstance().openWebViewFull(TimelineListActivity.this, 2, entity.typeName, entity.contentUrl,
							entity.canShare == 1, ShareInfoEntity.convertHomeListItemEntity(entity, HomeListItemEntity.INFO_NEW, ActionFrom.Stream));
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Taobao") && !TextUtils.isEmpty(entity.detailId) && !entity.detailId.equals("0")) {
					openTaobaoDetail(entity, actionFrom.toString());
				} else {
					openItemDetail(entity);
				}
			}
		});

		columnListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Prefetch fires when the visible range ends 4 rows short of the total, or 3 for
				// the grid; with 30 rows, a first visible of 20 and 6 visible gives 20 + 6 + 4 =
				// 30.
				if (firstVisibleItem + visibleItemCount + 4 == totalItemCount && totalItemCount > 0
						|| firstVisibleItem + visibleItemCount + 3 == totalItemCount && totalItemCount > 0) {
					// Skips when paging has ended, a request is already running or nothing has
					// loaded yet.
					if (!noMoreData && !loading && items.size() > 0) {

						refreshing = false;
						if (listType == TYPE_FAVORITE) {
							loadFavorites(nextPage);
						} else if (listType == TYPE_SEARCH) {
							loadSearch(nextPage);
						} else {
							loadListV4(nextPage);
						}
					}
				}
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Single-list prefetch checks only the 4-row gap.
				if (firstVisibleItem + visibleItemCount + 4 == totalItemCount && totalItemCount > 0) {
					if (!noMoreData && !loading && items.size() > 0) {

						refreshing = false;
						if (listType == TYPE_FAVORITE) {
							loadFavorites(nextPage);
						} else if (listType == TYPE_SEARCH) {
							loadSearch(nextPage);
						} else {
							loadListV4(nextPage);
						}
					}
				}
			}
		});
	}

	/**
	 * Opens the product screen with the item id, its session data, the action source and the tab
	 * this activity was launched with (0 if none).
	 */
	private void openItemDetail(HomeListItemEntity entity) {
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("detail-intent", entity.itemId);
		intent.putExtra("detail-intent-session", entity.sessionData);
		intent.putExtra("detail-action-from", actionFrom.toString());
		intent.putExtra(EXT_TAB, getIntent().getIntExtra(EXT_TAB, 0));
		startActivity(intent);
	}

	@Override
	protected void initListener() {
		noDataLayout.setOnClickListener(this);
	}

	/**
	 * Cancels any Dialog stored in the view's tag; tapping the empty-data view reloads page 0 of
	 * the current mode.
	 */
	@Override
	public void onClick(View v) {
		Object data = v.getTag();
		if (data != null && data instanceof Dialog) {
			((Dialog) data).cancel();
		}
		switch (v.getId()) {
		case R.id.activity_home_timeline_nohave:
			if (listType == TYPE_FAVORITE) {
				loadFavorites(0);
			} else if (listType == TYPE_SEARCH) {
				loadSearch(0);
			} else {
				loadListV4(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows exactly one of the two lists, based on columnMode.
	 */
	public void updateListVisibility() {
		if (columnMode == 1) {
			listView.setVisibility(View.VISIBLE);
			columnListView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			columnListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The grid gets both a scroll and a selection to position 0; the single list needs only the
	 * selection.
	 */
	public void scrollToTop() {
		if (columnMode == 1) {
			listView.setSelection(0);
		} else {
			columnListView.scrollToPosition(0);
			columnListView.setSelection(0);
		}
	}

	/**
	 * Resets the footers and the empty view, then either starts a fresh page-0 load or shows the
	 * footer spinner for a later page.
	 */
	private void loadListV4(int nextPage) {
		loadMoreButton.setVisibility(View.GONE);
		columnLoadMoreButton.setVisibility(View.GONE);
		noDataText.setText("暂无数据");
		noDataLayout.setVisibility(View.GONE);
		noDataText.setVisibility(View.GONE);
		footerNoMoreText.setVisibility(View.GONE);
		columnFooterNoMoreText.setVisibility(View.GONE);
		updateTitle();
		// Page 0 is a full reload: paging restarts and the old items are dropped before the
		// request.
		if (nextPage == 0) {
			refreshing = true;
			noMoreData = false;
			items.clear();
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			footerDateLayout.setVisibility(View.VISIBLE);
			columnFooterDateLayout.setVisibility(View.VISIBLE);
		}
		loading = true;
		// Seconds since the epoch, passed as the list request's time argument.
		long millis = new Date().getTime() / 1000;
		// Saves the formatted current date under LAST_TIME whenever it differs from the stored
		// one.
		String lastDate = PrefUtils.getString("LAST_TIME", "20140101");
		String curDate = DateFormatUtil.formatDate(new Date());
		if (!lastDate.equals(curDate)) {
			PrefUtils.put("LAST_TIME", curDate);
		}
		PrefUtils.put("listv3_time", Long.valueOf(new Date().getTime()));
		// The base list URL for this offset, followed by the scheme or intent query suffix.
		String url = HomeListEntity.getListV4(0, nextPage, millis) + requestUri;
		// Offline on page 0 shows the empty view; offline on a later page shows the load-more
		// buttons, so the user can retry with nextPage unchanged.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			if (nextPage == 0) {
				adapter.setItems(new ArrayList());
				listView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				updateListVisibility();
				loadMoreButton.setVisibility(View.VISIBLE);
				columnLoadMoreButton.setVisibility(View.VISIBLE);
				footerNoMoreText.setVisibility(View.GONE);
				columnFooterNoMoreText.setVisibility(View.GONE);
				footerDateLayout.setVisibility(View.GONE);
				columnFooterDateLayout.setVisibility(View.GONE);
			}
			return;
		}
		presenter.loadFirstPage(url,nextPage);
	}

	/**
	 * Handles a list-mode result for the given page offset: it ends loading, takes the layout from
	 * page 0, then appends the items or marks the end.
	 */
	@Override
	public void showFirstPage(HomeListEntity entity,int page){
		loadingBar.setVisibility(View.GONE);
		footerDateLayout.setVisibility(View.GONE);
		columnFooterDateLayout.setVisibility(View.GONE);
		loading = false;
		// No result: page 0 falls back to the empty view, and later pages offer the load-more
		// button for a retry.
		if (entity == null) {
			if (page == 0) {
				listView.setVisibility(View.GONE);
				columnListView.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				updateListVisibility();
				loadMoreButton.setVisibility(View.VISIBLE);
				columnLoadMoreButton.setVisibility(View.VISIBLE);
				footerNoMoreText.setVisibility(View.GONE);
				columnFooterNoMoreText.setVisibility(View.GONE);
				footerDateLayout.setVisibility(View.GONE);
				columnFooterDateLayout.setVisibility(View.GONE);
			}
			return;
		}
		if (entity == null) {
			return;
		}
		// Only page 0 sets the layout, so later pages keep the mode the first page chose.
		if (page == 0) {
			columnMode = entity.showColumn;
			adapter.setLayoutType(columnMode);
		}
		updateListVisibility();
		// On a later page, an empty or missing itemList ends paging: the "no more" footer is shown and scroll
		// prefetch stops until a page-0 reload.
		if (page != 0 && (entity.itemList == null || entity.itemList.size() == 0)) {
			footerNoMoreText.setVisibility(View.VISIBLE);
			columnFooterNoMoreText.setVisibility(View.VISIBLE);
			noMoreData = true;
			return;
		}
		// An empty first page clears the rows and shows the no-data text.
		if (page == 0 && (entity.itemList == null || entity.itemList.size() == 0)) {
			adapter.setItems(new ArrayList<HomeListItemEntity>());
			noDataText.setVisibility(View.VISIBLE);
			return;
		}
		// After offset 0 the next request asks for 10, after 10 for 20.
		TimelineListActivity.this.nextPage = page + 10;
		items.addAll(entity.itemList);
		// The adapter gets the same items list each time.
		adapter.setItems(items);
		if (page == 0) {
			scrollToTop();
		}
		if (!TextUtils.isEmpty(entity.freshRecord)) {
			PrefUtils.put(freshRecordKey, entity.freshRecord);
		}

	}

	/**
	 * Request failure for a list page: it clears loading and shows the same fallbacks as a missing
	 * result.
	 */
	@Override
	public void onFirstPageError(int page) {
		loadingBar.setVisibility(View.GONE);
		footerDateLayout.setVisibility(View.GONE);
		columnFooterDateLayout.setVisibility(View.GONE);
		loading = false;
		if (page == 0) {
			listView.setVisibility(View.GONE);
			columnListView.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			updateListVisibility();
			loadMoreButton.setVisibility(View.VISIBLE);
			columnLoadMoreButton.setVisibility(View.VISIBLE);
			footerNoMoreText.setVisibility(View.GONE);
			columnFooterNoMoreText.setVisibility(View.GONE);
			footerDateLayout.setVisibility(View.GONE);
			columnFooterDateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same flow as loadListV4 but with the search URL, no date preferences, and its own presenter
	 * call.
	 */
	private void loadSearch(int nextPage) {
		loadMoreButton.setVisibility(View.GONE);
		columnLoadMoreButton.setVisibility(View.GONE);
		noDataText.setText("暂无数据");
		noDataLayout.setVisibility(View.GONE);
		noDataText.setVisibility(View.GONE);
		footerNoMoreText.setVisibility(View.GONE);
		columnFooterNoMoreText.setVisibility(View.GONE);
		updateTitle();
		if (nextPage == 0) {
			refreshing = true;
			noMoreData = false;
			items.clear();
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			footerDateLayout.setVisibility(View.VISIBLE);
			columnFooterDateLayout.setVisibility(View.VISIBLE);
		}
		loading = true;
		PrefUtils.put("method_time", Long.valueOf(new Date().getTime()));
		// The search base URL for this offset, followed by requestUri, which for search links
		// carries the keyword.
		String url = HomeListEntity.getSearchv2(nextPage) + requestUri;
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			if (nextPage == 0) {
				loadingBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				updateListVisibility();
				loadMoreButton.setVisibility(View.VISIBLE);
				columnLoadMoreButton.setVisibility(View.VISIBLE);
				footerNoMoreText.setVisibility(View.GONE);
				columnFooterNoMoreText.setVisibility(View.GONE);
				footerDateLayout.setVisibility(View.GONE);
				columnFooterDateLayout.setVisibility(View.GONE);
			}
			return;
		}
		presenter.loadNextPage(url,nextPage);
	}

	/**
	 * Handles a search result: it uses the same end-of-paging and empty-page rules as list
	 * results, but neither scrolls to the top nor saves freshRecord.
	 */
	@Override
	public void showNextPage(HomeListEntity entity,int page){
		loadingBar.setVisibility(View.GONE);
		footerDateLayout.setVisibility(View.GONE);
		columnFooterDateLayout.setVisibility(View.GONE);
		loading = false;
		if (entity == null) {
			if (page == 0) {
				listView.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				updateListVisibility();
				loadMoreButton.setVisibility(View.VISIBLE);
				columnLoadMoreButton.setVisibility(View.VISIBLE);
				footerNoMoreText.setVisibility(View.GONE);
				columnFooterNoMoreText.setVisibility(View.GONE);
				footerDateLayout.setVisibility(View.GONE);
				columnFooterDateLayout.setVisibility(View.GONE);
			}
			return;
		}
		if (entity == null) {
			return;
		}
		if (page == 0) {
			columnMode = entity.showColumn;
			adapter.setLayoutType(columnMode);
		}
		updateListVisibility();
		if (page != 0 && (entity.itemList == null || entity.itemList.size() == 0)) {
			footerNoMoreText.setVisibility(View.VISIBLE);
			columnFooterNoMoreText.setVisibility(View.VISIBLE);
			noMoreData = true;
			return;
		}
		if (page == 0 && (entity.itemList == null || entity.itemList.size() == 0)) {
			noDataText.setVisibility(View.VISIBLE);
			adapter.setItems(new ArrayList<HomeListItemEntity>());
			return;
		}

		// Search also steps its offset by 10.
		TimelineListActivity.this.nextPage = page + 10;
		items.addAll(entity.itemList);
		adapter.setItems(items);

	}

	/**
	 * Search failure: page 0 shows the empty view, and later pages show the load-more buttons.
	 */
	@Override
	public void onNextPageError(int page) {
		loadingBar.setVisibility(View.GONE);
		footerDateLayout.setVisibility(View.GONE);
		columnFooterDateLayout.setVisibility(View.GONE);
		loading = false;
		if (page == 0) {
			listView.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			updateListVisibility();
			loadMoreButton.setVisibility(View.VISIBLE);
			columnLoadMoreButton.setVisibility(View.VISIBLE);
			footerNoMoreText.setVisibility(View.GONE);
			columnFooterNoMoreText.setVisibility(View.GONE);
			footerDateLayout.setVisibility(View.GONE);
			columnFooterDateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepares a favourites load with the empty-favourites message; when no collected entries are
	 * present, page 0 shows that message in place of both lists and later pages show the no-more
	 * footer, with no request made.
	 */
	private void loadFavorites(int nextPage) {
		loadMoreButton.setVisibility(View.GONE);
		columnLoadMoreButton.setVisibility(View.GONE);
		noDataText.setText(getString(R.string.tip_blank_fav));
		noDataText.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
		footerNoMoreText.setVisibility(View.GONE);
		columnFooterNoMoreText.setVisibility(View.GONE);
		updateTitle();
		if (nextPage == 0) {
			refreshing = true;
			noMoreData = false;
			items.clear();
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			footerDateLayout.setVisibility(View.VISIBLE);
			columnFooterDateLayout.setVisibility(View.VISIBLE);
		}
		loading = true;
		List<CollectionMixEntity> collectionList = new ArrayList<CollectionMixEntity>();
		if (collectionList.isEmpty() || collectionList.size() == 0) {
			footerDateLayout.setVisibility(View.GONE);
			columnFooterDateLayout.setVisibility(View.GONE);
			if (nextPage == 0) {
				loadingBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				columnListView.setVisibility(View.GONE);
				noDataText.setText(getString(R.string.tip_blank_fav));
				noDataText.setVisibility(View.VISIBLE);
			} else {
				footerNoMoreText.setVisibility(View.VISIBLE);
				columnFooterNoMoreText.setVisibility(View.VISIBLE);
			}
			return;
		}
		String itemIds = "";
		String itemTypeIds = "";
		for (int i = 0; i < collectionList.size(); i++) {
			CollectionMixEntity entity = collectionList.get(i);
			if (i == collectionList.size() - 1) {
				itemIds += entity.itemId;
				itemTypeIds += TextUtils.isEmpty(entity.typeId) ? "-1" : entity.typeId;
			} else {
				itemIds += (entity.itemId + ";");
				itemTypeIds += (TextUtils.isEmpty(entity.typeId) ? "-1;" : entity.typeId + ";");
			}
		}
		PrefUtils.put("itemlistv4_time", Long.valueOf(new Date().getTime()));
		String url = HomeListEntity.getItemListV4(itemIds, itemTypeIds);
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			if (nextPage == 0) {
				loadingBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				updateListVisibility();
				loadMoreButton.setVisibility(View.VISIBLE);
				columnLoadMoreButton.setVisibility(View.VISIBLE);
				footerNoMoreText.setVisibility(View.GONE);
				columnFooterNoMoreText.setVisibility(View.GONE);
				footerDateLayout.setVisibility(View.GONE);
				columnFooterDateLayout.setVisibility(View.GONE);
			}
			return;
		}
		presenter.loadRefreshPage(url,nextPage);
	}

	/**
	 * Handles a favourites result: any empty item list ends paging without showing the no-more
	 * footer, and the next page is page + 1.
	 */
	@Override
	public void showRefreshPage(HomeListEntity entity,int page){
		loadingBar.setVisibility(View.GONE);
		footerDateLayout.setVisibility(View.GONE);
		columnFooterDateLayout.setVisibility(View.GONE);
		loading = false;
		if (entity == null) {
			if (page == 0) {
				listView.setVisibility(View.GONE);
				columnListView.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				updateListVisibility();
				loadMoreButton.setVisibility(View.VISIBLE);
				columnLoadMoreButton.setVisibility(View.VISIBLE);
				footerNoMoreText.setVisibility(View.GONE);
				columnFooterNoMoreText.setVisibility(View.GONE);
				footerDateLayout.setVisibility(View.GONE);
				columnFooterDateLayout.setVisibility(View.GONE);
			}
			return;
		}
		if (entity == null) {
			return;
		}
		if (page == 0) {
			columnMode = entity.showColumn;
			adapter.setLayoutType(columnMode);
		}
		updateListVisibility();
		if (entity.itemList == null || entity.itemList.size() == 0) {
			noMoreData = true;
			return;
		}
		TimelineListActivity.this.nextPage = page + 1;
		items.addAll(entity.itemList);
		adapter.setItems(items);

	}

	/**
	 * Favourites failure: page 0 hides both lists and shows the empty view, and later pages show
	 * the load-more buttons.
	 */
	@Override
	public void onRefreshPageError(int page){
		loadingBar.setVisibility(View.GONE);
		footerDateLayout.setVisibility(View.GONE);
		columnFooterDateLayout.setVisibility(View.GONE);
		loading = false;
		if (page == 0) {
			listView.setVisibility(View.GONE);
			columnListView.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			updateListVisibility();
			loadMoreButton.setVisibility(View.VISIBLE);
			columnLoadMoreButton.setVisibility(View.VISIBLE);
			footerNoMoreText.setVisibility(View.GONE);
			columnFooterNoMoreText.setVisibility(View.GONE);
			footerDateLayout.setVisibility(View.GONE);
			columnFooterDateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs at the start of every load, so actionFrom follows the current mode for stats, detail
	 * screens and sharing.
	 */
	private void updateTitle() {
		showTitle(title);
		if (listType == TYPE_FAVORITE) {
			actionFrom = ActionFrom.Favorite;
		} else {
			actionFrom = ActionFrom.List;
		}
	}

	/**
	 * Row button handler: it fills shareInfo before showing the share menu, and marks a favourite
	 * in the row before posting it.
	 */
	private class ShareActionListener implements HomeListAdapter.ItemActionListener {

		@Override
		public void onShareClick(HomeListItemEntity entity) {
			// Offline items show a toast and cannot be shared.
			if (entity.offline == 1) {
				Toast.makeText(TimelineListActivity.this.getApplicationContext(), "该宝贝当前是下架状态，请稍后再分享！", Toast.LENGTH_SHORT)
				.show();
				return;
			}
			shareInfo = new ShareInfoEntity();
			shareInfo.infoClass = entity.infoClass;
			shareInfo.typeId = entity.typeId;
			shareInfo.typeName = entity.typeName;
			shareInfo.itemId = entity.itemId;
			shareInfo.actionFrom = actionFrom;
			shareInfo.weiboCopywriter = entity.weiboCopywriter;
			shareInfo.otherCopywriter = entity.otherCopywriter;

			// INFO_NEW items use the share title, description, image and URL sent with them; other
			// items build the description as "￥" + price + " " + title (price 99, title Dress
			// gives "￥99 Dress") and a product page URL from itemId.
			if (!TextUtils.isEmpty(entity.infoClass) && entity.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
				shareInfo.shareTitle = entity.shareTitle;
				shareInfo.shareDesc = entity.shareDescription;
				shareInfo.shareImage = entity.imgUrl;
				shareInfo.shareUrl = entity.shareUrl;
				shareInfo.issue = entity.issue;
			} else {
				shareInfo.shareDesc = "￥" + entity.price + " " + entity.title;
				shareInfo.shareImage = entity.url;
				shareInfo.shareUrl = "http://www.shop.example/m/product/" + entity.itemId + ".htm";
			}
			// shareDialogClickListener reads the shareInfo set above once the user picks a target.
			DialogUtils.showShareMenu(TimelineListActivity.this, shareDialogClickListener);
		}

		@Override
		public void onCollectionClick(HomeListItemEntity entity, ImageView moreImage, TextView delButton) {
			// Favoured as the shop page's button does: the row shows it before the reply.
			Toast.makeText(getApplicationContext(), getString(R.string.toast_fav_success), Toast.LENGTH_SHORT).show();
			moreImage.setSelected(true);
			delButton.setText(getString(R.string.remove_from_fav));
			// Posts the favourite with the item's type, id, price and current actionFrom, and no
			// JSON body.
			HttpClient.postJson(DetailEntity.buildGetFavUrl(entity.typeId, entity.itemId, true, entity.price, actionFrom.toString()),
					(org.json.JSONObject) null, null, null, TimelineListActivity.this);
		}
	}

	/**
	 * Closes the menu dialog kept in the tapped view's tag, then passes shareInfo to
	 * ShareHelper.share with the channel number of the tapped row; other ids do nothing.
	 */
	View.OnClickListener shareDialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object data = v.getTag();
			if (data != null && data instanceof Dialog) {
				((Dialog) data).cancel();
			}
			switch (v.getId()) {
			case R.id.layout_dialog_wxfriend:
				ShareHelper.share(TimelineListActivity.this, shareInfo, 1, false, false,-1);
				break;
			case R.id.layout_dialog_wxcircle:
				ShareHelper.share(TimelineListActivity.this, shareInfo, 2, false, false,-1);
				break;
			case R.id.layout_dialog_qqfriend:
				ShareHelper.share(TimelineListActivity.this, shareInfo, 3, false, false,-1);
				break;
			case R.id.layout_dialog_qqzone:
				ShareHelper.share(TimelineListActivity.this, shareInfo, 4, false, false,-1);
				break;
			case R.id.layout_dialog_sina:
				ShareHelper.share(TimelineListActivity.this, shareInfo, 5, false, false,-1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Supplies this activity as the Context that the HomeListView interface asks for.
	 */
	@Override
	public Context getContext() {
		return this;
	}
}
