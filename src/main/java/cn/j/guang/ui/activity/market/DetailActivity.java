/*
 * Shows one shop item's detail page. It reads the item reference from the launching intent, asks
 * ShopDetailPresenter to load it, and fills the page when the presenter calls back through the
 * ShopDetailView methods. A successful load stores the entity in detail and builds shareInfo,
 * which the share, shop-name and recommend click handlers read later. The page repeats one bar of
 * favourite, share and buy controls three times, and the arrays filled in initWidget let each loop
 * treat the three copies alike. Thumbnails and comments are drawn a page at a time, and an ad for
 * the product-detail slot is bound on each load or when a matching AdLoadedEvent arrives.
 */
package cn.j.guang.ui.activity.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.IoUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.jalrevik.guang.service.ShareHelper;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.shop.DetailCommentsEntity;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.j.hers.business.model.shop.DetailRecommendItemsEntity;
import cn.j.hers.business.model.shop.DetailTagsEntity;
import cn.j.hers.business.model.shop.DetailThumbnailsEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.shop.ShopDetailPresenter;
import cn.j.hers.business.presenter.shop.view.ShopDetailView;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.event.AdLoadedEvent;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailActivity extends BaseFooterActivity implements android.view.View.OnClickListener, ShopDetailView {

	private ProgressBar loadingProgress = null;
	private RelativeLayout noDataLayout = null;
	private TextView noDataText = null;
	private ScrollView scrollView = null;
	private LinearLayout contentLayout = null;
	private TextView titleText = null, priceText = null, volumeText = null, shopNameText = null;
	private ImageView shopLevelIcon;

	// 三个部分的
	private LinearLayout shareLayout0 = null, collectionLayout0 = null;
	private ImageView collectionIcon0 = null;
	private TextView collectionText0 = null;
	private Button buyButton0 = null;

	private LinearLayout imageLayout = null, moreImagesButton = null;// 图片
	private LinearLayout shareLayout1 = null, collectionLayout1 = null;
	private ImageView collectionIcon1 = null;
	private TextView collectionText1 = null;
	private Button buyButton1 = null;

	// 小编推荐
	private SimpleDraweeView xksIcon = null;
	private TextView xksNameText = null;
	private LinearLayout xksMessageLayout = null;
	private LinearLayout commentsLayout = null, moreCommentsButton = null;

	private LinearLayout shareLayout2 = null, collectionLayout2 = null;
	private ImageView collectionIcon2 = null;
	private TextView collectionText2 = null;
	private Button buyButton2 = null;

	private LinearLayout recommendLayout = null;

	/**
	 * Item id and session string from the intent; they are only used to build detailUrl when no
	 * scheme extra is present.
	 */
	private String itemId = null;
	private String sessionData = null;
	private DetailEntity detail = null;
	private List<DetailThumbnailsEntity> thumbnails = null;
	private List<DetailCommentsEntity> comments = null;
	/**
	 * Number of thumbnails and comments drawn; the more buttons raise them by 3 and 6, and
	 * showThumbnails and showComments clamp them to the list size.
	 */
	private int thumbnailLimit = 5, commentLimit = 6;
	/**
	 * Slot i of each of these five arrays holds copy i of the repeated action bar; initWidget
	 * fills them, and showDetail and setFavoriteState loop over indices 0 to 2, so all slots must
	 * be filled before data arrives.
	 */
	private Button buyButtons[] = new Button[3];
	private LinearLayout collectionLayouts[] = new LinearLayout[3];
	private ImageView collectionIcons[] = new ImageView[3];
	private TextView collectionTexts[] = new TextView[3];
	private LinearLayout shareLayouts[] = new LinearLayout[3];

	/**
	 * Built in showDetail and read by every share handler; it stays null until the first
	 * successful load.
	 */
	private ShareInfoEntity shareInfo = null;

	/**
	 * Parameter string handed to the presenter: either the scheme's request URI or a query
	 * fragment built from itemId and sessionData.
	 */
	private String detailUrl = null;// 详情页参数url

	/**
	 * Source tag sent with favourite requests, share info and recommended-item launches; this
	 * class never changes it from Detail.
	 */
	private ActionFrom actionFrom = ActionFrom.Detail;

	/**
	 * Receives this activity as its view and later calls showShopDetail or showShopDetailError.
	 */
	private ShopDetailPresenter presenter = new ShopDetailPresenter(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// parseIntent starts the first load at once, so it comes after setContentView; loadDetail
		// changes the visibility of views from this layout.
		parseIntent();
		fromNotiIntent();
		eventBusEnable();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdLoadedEvent(AdLoadedEvent event) {
		// Events with a negative item id are dropped before slot matching.
		if (event.getItemId() < 0) {
			return;
		}
		// 判断是不是本页面的广告
		if (AdUtils.matchesSlot(event.getItemId(), AdConfig.Area.productDetail)) {
			// popNativeAd takes the ad for this id from AdManager, and showAd binds it only if
			// adView exists.
			showAd(AdManager.getInstance().popNativeAd(event.getItemId()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** 外部Intent解析，获取ID等信息 */
	private void parseIntent() {
		SchemeInfoEntity info = (SchemeInfoEntity) getIntent().getSerializableExtra("scheme-intent");
		// A scheme extra wins: its requestUri is used as it stands and the plain item extras are
		// not read.
		if (info != null) {
			detailUrl = info.requestUri;
			loadDetail();
		} else {
			itemId = getIntent().getStringExtra("detail-intent");
			sessionData = getIntent().getStringExtra("detail-intent-session");

			if (TextUtils.isEmpty(itemId)) {
				Toast.makeText(getApplicationContext(), "没有商品详情！", Toast.LENGTH_SHORT).show();
				finish();
			}

			// A missing session becomes an empty string so the format below never writes the text
			// null; e.g. itemId 123 with no session gives &itemId=123&sessionData=.
			if (TextUtils.isEmpty(sessionData)) {
				sessionData = "";
			}

			detailUrl = String.format("&itemId=%s&sessionData=%s", itemId, sessionData);
			loadDetail();
		}
	}

	@Override
	protected void initHeader() {
		showTitle("宝贝详情");
		showLeftBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showRightResetButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload hides the old content and shows the spinner before asking for fresh data.
				scrollView.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
				loadDetail();
			}
		});

		initFooterTabView(MainActivity.getCurrentTab());
	}

	@Override
	protected void initWidget() {
		// adView is looked up here, so showAd does nothing if called before initWidget has run.
		adView = (NativeAdView) findViewById(R.id.gdtadview);
		loadingProgress = (ProgressBar) findViewById(R.id.activity_detail_loading);
		noDataLayout = (RelativeLayout) findViewById(R.id.activity_detail_nohave_data);
		noDataText = (TextView) findViewById(R.id.activity_detail_nohave_data_text);
		scrollView = (ScrollView) findViewById(R.id.activity_detail_scrollview);
		contentLayout = (LinearLayout) findViewById(R.id.activity_detail_layout);

		titleText = (TextView) findViewById(R.id.activity_detail_title);
		priceText = (TextView) findViewById(R.id.activity_detail_price);
		volumeText = (TextView) findViewById(R.id.activity_detail_volume);

		shopLevelIcon = (ImageView) findViewById(R.id.activity_detail_shopdengji);
		shopNameText = (TextView) findViewById(R.id.activity_detail_shopName);
		shopNameLayout = (RelativeLayout) findViewById(R.id.layout_activity_detail_shopname);
		shareFriendsLayout = (LinearLayout) findViewById(R.id.layout_activity_detail_sharetofriends2);
		shareFriendsOnlyLayout = (LinearLayout) findViewById(R.id.layout_activity_detail_sharetofriends1_onlyfriend);

		shareLayout0 = (LinearLayout) findViewById(R.id.activity_detail_share_0);
		collectionLayout0 = (LinearLayout) findViewById(R.id.activity_detail_collection_0);
		collectionIcon0 = (ImageView) findViewById(R.id.activity_detail_collection_icon_0);
		collectionText0 = (TextView) findViewById(R.id.activity_detail_collection_txt_0);
		buyButton0 = (Button) findViewById(R.id.activity_detail_to_buy_button_0);

		imageLayout = (LinearLayout) findViewById(R.id.activity_detail_image_layout);
		moreImagesButton = (LinearLayout) findViewById(R.id.activity_detail_more_button_1);

		shareLayout1 = (LinearLayout) findViewById(R.id.activity_detail_share_1);
		collectionLayout1 = (LinearLayout) findViewById(R.id.activity_detail_collection_1);
		collectionIcon1 = (ImageView) findViewById(R.id.activity_detail_collection_icon_1);
		collectionText1 = (TextView) findViewById(R.id.activity_detail_collection_txt_1);
		buyButton1 = (Button) findViewById(R.id.activity_detail_to_buy_button_1);

		xksIcon = (SimpleDraweeView) findViewById(R.id.activity_detail_xks_icon);
		xksNameText = (TextView) findViewById(R.id.activity_detail_xks_name);
		xksMessageLayout = (LinearLayout) findViewById(R.id.activity_detail_xks_message);
		commentsLayout = (LinearLayout) findViewById(R.id.activity_detail_comments_layout);
		moreCommentsButton = (LinearLayout) findViewById(R.id.activity_detail_more_button_2);

		shareLayout2 = (LinearLayout) findViewById(R.id.activity_detail_share_2);
		collectionLayout2 = (LinearLayout) findViewById(R.id.activity_detail_collection_2);
		collectionIcon2 = (ImageView) findViewById(R.id.activity_detail_collection_icon_2);
		collectionText2 = (TextView) findViewById(R.id.activity_detail_collection_txt_2);
		buyButton2 = (Button) findViewById(R.id.activity_detail_to_buy_button_2);

		recommendLayout = (LinearLayout) findViewById(R.id.activity_detail_recommendItems);

		// Gather the three copies so later loops can address them by index.
		collectionLayouts[0] = collectionLayout0;
		collectionLayouts[1] = collectionLayout1;
		collectionLayouts[2] = collectionLayout2;

		collectionIcons[0] = collectionIcon0;
		collectionIcons[1] = collectionIcon1;
		collectionIcons[2] = collectionIcon2;

		collectionTexts[0] = collectionText0;
		collectionTexts[1] = collectionText1;
		collectionTexts[2] = collectionText2;

		shareLayouts[0] = shareLayout0;
		shareLayouts[1] = shareLayout1;
		shareLayouts[2] = shareLayout2;

		buyButtons[0] = buyButton0;
		buyButtons[1] = buyButton1;
		buyButtons[2] = buyButton2;
	}

	@Override
	protected void initListener() {
		moreImagesButton.setOnClickListener(this);
		moreCommentsButton.setOnClickListener(this);
		shopNameLayout.setOnClickListener(this);
		// The no-data layout is clickable, and onClick reloads when it is tapped.
		noDataLayout.setOnClickListener(this);
		shareFriendsLayout.setOnClickListener(this);
		shareFriendsOnlyLayout.setOnClickListener(this);
	}

	/**
	 * Declared here but assigned in initWidget and given listeners in initListener.
	 */
	RelativeLayout shopNameLayout = null;
	LinearLayout shareFriendsLayout = null;
	LinearLayout shareFriendsOnlyLayout = null;// 分享给好友，但是不需要朋友圈

	@Override
	public void onClick(View v) {
		// A view whose tag is a Dialog closes that dialog before its click is handled.
		Object tag = v.getTag();
		if (tag != null && tag instanceof Dialog) {
			Dialog dialog = (Dialog) tag;
			dialog.cancel();
		}
		switch (v.getId()) {
		case R.id.activity_detail_nohave_data:
			loadDetail();
			break;
		case R.id.activity_detail_more_button_1:
			// Each press shows three more pictures; showThumbnails clamps the limit and hides the
			// button once all are shown.
			thumbnailLimit += 3;
			showThumbnails();
			break;
		case R.id.activity_detail_more_button_2:
			// Each press shows six more comments, clamped the same way in showComments.
			commentLimit += 6;
			showComments();
			break;

		case R.id.layout_activity_detail_sharetofriends2:
			// Differs from the next case only in the fifth argument passed to ShareHelper.
			ShareHelper.share(this, shareInfo, 1, true, false, 0);
			break;
		case R.id.layout_activity_detail_sharetofriends1_onlyfriend:// 分享给好友
			ShareHelper.share(this, shareInfo, 1, true, true, 0);
			break;

		case R.id.layout_activity_detail_shopname:
			// Opens TagActivity in shop mode (tagact-istag false) with the bracketed shop name as
			// title, the shop id, the session string and the whole entity, all read from detail as
			// set by showDetail.
			Intent tagIntent = new Intent(getApplicationContext(), TagActivity.class);
			tagIntent.putExtra("tagact-istag", false);
			tagIntent.putExtra("tagact-data-title", "【" + detail.shopName + "】");
			tagIntent.putExtra("tagact-data", "" + detail.shopId);
			tagIntent.putExtra("tagact-session-data", detail.sessionData);
			tagIntent.putExtra("tagact-entity", detail);
			// EXT_TAB is copied from this activity's own intent, with 0 when absent; the tag and
			// recommend launches do the same.
			tagIntent.putExtra(EXT_TAB, getIntent().getIntExtra(EXT_TAB, 0));
			startActivity(tagIntent);
			break;

		default:
			break;
		}
	}

	/** 显示数据 */
	private void showDetail(final DetailEntity entity) {
		// A null entity only reveals the no-data text; the previous detail and shareInfo stay as
		// they were.
		if (entity == null) {
			noDataText.setVisibility(View.VISIBLE);
			return;
		}

		scrollView.setVisibility(View.VISIBLE);
		detail = entity;
		shareInfo = new ShareInfoEntity();
		shareInfo.infoClass = entity.infoClass;
		shareInfo.typeId = entity.typeId;
		shareInfo.typeName = entity.typeName;
		shareInfo.itemId = entity.itemId;
		shareInfo.actionFrom = actionFrom;
		shareInfo.weiboCopywriter = entity.weiboCopywriter;
		shareInfo.otherCopywriter = entity.otherCopywriter;

		// For INFO_NEW items the server supplies the share title, text, image and link; other
		// items get text built from price and title, a product link from itemId and the first
		// image, e.g. price 59 and title Dress give the text ￥59 Dress.
		if (!TextUtils.isEmpty(detail.infoClass) && detail.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
			shareInfo.shareTitle = entity.shareTitle;
			shareInfo.shareDesc = entity.shareDescription;
			shareInfo.shareImage = entity.imgUrl;
			shareInfo.shareUrl = entity.shareUrl;
			shareInfo.issue = entity.issue;
		} else {
			shareInfo.shareDesc = "￥" + entity.price + " " + entity.title;
			shareInfo.shareUrl = "http://www.shop.example/m/product/" + entity.itemId + ".htm";
			if (entity.imgUrls != null && entity.imgUrls.size() > 0) {
				shareInfo.shareImage = entity.imgUrls.get(0);
			}
		}

		// Jump back to the top so a reload does not keep the old scroll position.
		scrollView.scrollTo(0, 0);

		contentLayout.setVisibility(View.VISIBLE);

		// Kept in fields because the more buttons redraw from them later without reloading.
		thumbnails = entity.thumbnails;
		comments = entity.comments;
		// Resets the three favourite controls only when typeId or itemId is empty.
		refreshFavoriteIfEmpty(entity.typeId, entity.itemId);

		titleText.setText(entity.title);
		priceText.setText("￥" + entity.price);
		volumeText.setText("已有" + entity.volume + "人购买");
		// Asset name comes from shop level and level detail, e.g. level 3 with detail 2 gives
		// s_3_2.png.
		showShopLevelIcon("s_" + entity.shopLevel + "_" + entity.shopLevelDetail + ".png");
		shopNameText.setText("【" + entity.shopName + "】");

		showThumbnails();
		showXksIcon(entity.xksId + ".jpg");
		xksNameText.setText(Html.fromHtml("选款师<font color='#33ccff'><b>" + entity.xksName + "</b></font>点评"));
		showTags(entity.tags);
		showComments();
		showRecommendItems(entity.recommendItems);

		// Listeners are set on all three copies of the bar; each captures this entity, so a later
		// load replaces them with ones for the new item.
		for (int i = 0; i < 3; i++) {
			collectionLayouts[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(entity.itemId)) {
						Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
						return;
					}
					// Favoured as the shop page's button does: the buttons show it before the reply.
					Toast.makeText(getApplicationContext(), getString(R.string.toast_fav_success), Toast.LENGTH_SHORT).show();
					// setFavoriteState updates all three bars together, so the copies always
					// agree.
					setFavoriteState(true);
					// The favourite request URL is built from typeId, itemId, price and the action
					// source.
					HttpClient.postJson(DetailEntity.buildGetFavUrl(entity.typeId, entity.itemId, true, entity.price, actionFrom.toString()),
							(org.json.JSONObject) null, null, null, DetailActivity.this);
				}
			});

			shareLayouts[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.showShareMenu(DetailActivity.this, shareClickListener);
				}
			});

			buyButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The DailyNew.openItemDirectly flag chooses between recording the click and
					// opening the item's numId through AppUtils, or opening BuyActivity with the
					// buy URL and tracking data.
					if (DailyNew.openItemDirectly) {
						StatsRecorder.recordItemClick(DetailActivity.this, entity.bidUrl, entity.itemId, ActionFrom.Detail);
						AppUtils.openUrl(DetailActivity.this, entity.numId);
					} else {
						openBuyPage(entity.buyUrl, entity.openType, entity.bidUrl, entity.sessionData, entity.itemId);
					}
				}
			});
		}

	}

	/**
	 * Handed to the share menu dialog; like onClick it first cancels a Dialog found in the clicked
	 * view's tag, then passes each entry's own channel number to ShareHelper with the current
	 * shareInfo.
	 */
	View.OnClickListener shareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Object tag = view.getTag();
			if (tag != null && tag instanceof Dialog) {
				Dialog dialog = (Dialog) tag;
				dialog.cancel();
			}
			switch (view.getId()) {
			case R.id.layout_dialog_qqfriend:
				ShareHelper.share(DetailActivity.this, shareInfo, 3, false, false, 0);
				break;
			case R.id.layout_dialog_qqzone:
				ShareHelper.share(DetailActivity.this, shareInfo, 4, false, false, 0);
				break;
			case R.id.layout_dialog_wxfriend:
				ShareHelper.share(DetailActivity.this, shareInfo, 1, false, false, 0);
				break;
			case R.id.layout_dialog_wxcircle:
				ShareHelper.share(DetailActivity.this, shareInfo, 2, false, false, 0);
				break;
			case R.id.layout_dialog_sina:
				ShareHelper.share(DetailActivity.this, shareInfo, 5, false, false, 0);
				break;
			default:
				break;
			}
		}
	};

	/** 如果typeId和itemId有一个为空，那么收藏状态为没有收藏（未知状态） */
	private void refreshFavoriteIfEmpty(String typeId, String itemId) {
		// With either id empty the favourite state is unknown, so the buttons show the add label;
		// when both are present nothing here changes them.
		if (TextUtils.isEmpty(typeId) || TextUtils.isEmpty(itemId)) {
			setFavoriteState(false);
			return;
		}

	}

	/**
	 * Sets selection and label on all three copies at once: selected with the remove label when
	 * favoured, otherwise unselected with the add label.
	 */
	private void setFavoriteState(boolean isFavored) {
		for (int i = 0; i < 3; i++) {
			if (!isFavored) {
				collectionIcons[i].setSelected(false);
				collectionTexts[i].setText(getString(R.string.add_to_fav));
			} else {
				collectionIcons[i].setSelected(true);
				collectionTexts[i].setText(getString(R.string.remove_from_fav));
			}
		}

	}

	/** 打开购买界面 */
	private void openBuyPage(String buyUrl, String openType, String bidUrl, String sessionData, String itemId) {
		Intent buyIntent = new Intent(getApplicationContext(), BuyActivity.class);
		buyIntent.putExtra("buy-url", buyUrl);
		// The tracking extras, itemId included, are added only when openType, bidUrl and
		// sessionData are all non-empty; otherwise BuyActivity gets just the URL.
		if (!TextUtils.isEmpty(openType) && !TextUtils.isEmpty(bidUrl) && !TextUtils.isEmpty(sessionData)) {
			buyIntent.putExtra("buy-openType", openType);
			buyIntent.putExtra("buy-bidUrl", bidUrl);
			buyIntent.putExtra("buy-session-data", sessionData);
			buyIntent.putExtra("itemId", itemId);
		}
		startActivity(buyIntent);
	}

	/** 显示商家等级 */
	private void showShopLevelIcon(String filename) {
		InputStream in = null;
		try {
			in = getAssets().open("rank/" + filename);
			Bitmap b = BitmapFactory.decodeStream(in);
			// Height is fixed at 15*density dp and width scales by the bitmap's aspect ratio, e.g.
			// a 60x20 bitmap gets a width three times its height.
			int width = DensityUtils.dp2px((15 * DailyNew.density * b.getWidth() / b.getHeight()));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shopLevelIcon.getLayoutParams();
			lp.width = width;
			lp.height = DensityUtils.dp2px((15 * DailyNew.density));
			shopLevelIcon.setLayoutParams(lp);
			shopLevelIcon.setImageBitmap(b);

		} catch (Exception e) {
		} finally {
			// Any failure above, such as a missing asset, leaves the icon as it was; the stream is
			// closed either way.
			IoUtils.close(in);
		}
	}

	/** 显示选款师头像 */
	private void showXksIcon(String filename) {
		int hash = filename.hashCode();
		// Clearing the sign bit makes the hash non-negative so hash % 7 lies in 0 to 6; 0 and 1
		// give an empty host suffix and 2 to 6 put that digit in the host, e.g. a remainder of 4
		// selects image4. The same filename always maps to the same host.
		hash &= 0x7fffffff;
		Integer n = hash % 7;
		String url = String.format("http://image%s.cdn.example/images/xks/app/%s", n.intValue() < 2 ? "" : n.toString(), filename);
		ImageLoader.loadImage(xksIcon, url);
	}

	/** 显示商品的详情图片 */
	private void showThumbnails() {
		// The container is emptied first because the more button calls this again to redraw with a
		// larger limit.
		imageLayout.removeAllViews();

		// With no thumbnails a placeholder text replaces the images and the more button is hidden.
		if (thumbnails == null || thumbnails.isEmpty()) {
			moreImagesButton.setVisibility(View.GONE);
			TextView text = new TextView(getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(lp);
			text.setText("暂无图片");
			text.setTextColor(0xff333333);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dp2px((30 * DailyNew.density)));
			text.setPadding(0, DensityUtils.dp2px((15 * DailyNew.density)), 0, DensityUtils.dp2px((20 * DailyNew.density)));
			text.setGravity(Gravity.CENTER);
			imageLayout.addView(text);
			return;
		}

		// Clamp the limit to the list size; e.g. with 7 thumbnails the first draw shows 5 with the
		// button visible, and one press makes 8, clamped to 7 with the button hidden.
		if (thumbnailLimit >= thumbnails.size()) {
			thumbnailLimit = thumbnails.size();
			moreImagesButton.setVisibility(View.GONE);
		} else {
			moreImagesButton.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < thumbnailLimit; i++) {
			DetailThumbnailsEntity thumbnail = thumbnails.get(i);

			View imageView = View.inflate(getApplicationContext(), R.layout.adapter_detail_images, null);

			SimpleDraweeView image = (SimpleDraweeView) imageView.findViewById(R.id.adapter_detail_images_image);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
			// Each image spans the screen width minus 50*density and keeps the thumbnail's aspect
			// ratio, e.g. a 400x600 thumbnail gets a height 1.5 times that width.
			float width = (DailyNew.displayMetrics.widthPixels - 50 * DailyNew.density);
			float height = width * thumbnail.height / thumbnail.width;
			lp.height = DensityUtils.dp2px(height);

			ImageLoader.loadImage(image, thumbnail.imgUrl);

			imageLayout.addView(imageView);
		}
	}

	/** 显示标签 */
	private void showTags(List<DetailTagsEntity> tags) {
		xksMessageLayout.removeAllViews();

		if (tags != null && !tags.isEmpty()) {
			LinearLayout linearLayout = new LinearLayout(getApplicationContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			xksMessageLayout.addView(linearLayout);
			// Tags are packed into horizontal rows; each tag counts as its measured text width
			// plus textPadding, checked against the screen width less twice horizontalPadding.
			float horizontalPadding = 20 * DailyNew.density,// 外层控件的padding
			textPadding = 80 * DailyNew.density, totalWidth = DailyNew.displayMetrics.widthPixels - 2 * horizontalPadding,
					lineWidth = 0;

			for (int i = 0; i < tags.size(); i++) {

				DetailTagsEntity entity = tags.get(i);

				Paint paint = new Paint();
				paint.setTextSize(DensityUtils.dp2px((28 * DailyNew.density)));
				float w = paint.measureText(entity.tagName);
				lineWidth = w + lineWidth + textPadding;

				// 只有当前行已有标签时才换行，过长的标签独占一行
				if (lineWidth > totalWidth && linearLayout.getChildCount() > 0) {
					// The tag is retried on the new row: i-- undoes the loop increment and
					// lineWidth restarts at zero, so on the empty row the tag is always placed.
					linearLayout = new LinearLayout(getApplicationContext());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					xksMessageLayout.addView(linearLayout);
					lineWidth = 0;
					i--;
					continue;
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				TextView text = new TextView(getApplicationContext());
				text.setText(entity.tagName);
				text.setTextColor(0xff333333);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dp2px((26 * DailyNew.density)));
				text.setBackgroundResource(R.drawable.activity_detail_review_txt_bg);
				text.setPadding(DensityUtils.dp2px(30 * DailyNew.density), DensityUtils.dp2px(20 * DailyNew.density), DensityUtils.dp2px(30 * DailyNew.density),
						DensityUtils.dp2px(20 * DailyNew.density));
				lp.setMargins(DensityUtils.dp2px(10 * DailyNew.density), DensityUtils.dp2px(10 * DailyNew.density), DensityUtils.dp2px(10 * DailyNew.density),
						DensityUtils.dp2px(10 * DailyNew.density));
				text.setLayoutParams(lp);
				// The tag entity rides on the view so the listener knows which tag was tapped.
				text.setTag(entity);

				text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DetailTagsEntity tag = (DetailTagsEntity) v.getTag();

						Intent tagIntent = new Intent(getApplicationContext(), TagActivity.class);
						// Opens TagActivity in tag mode with the tag's name as title and its id as
						// data.
						tagIntent.putExtra("tagact-istag", true);
						tagIntent.putExtra("tagact-data-title", tag.tagName);
						tagIntent.putExtra("tagact-data", "" + tag.tagId);
						tagIntent.putExtra(EXT_TAB, getIntent().getIntExtra(EXT_TAB, 0));
						startActivity(tagIntent);
					}
				});

				linearLayout.addView(text);

			}
		}
	}

	/** 显示评论 */
	private void showComments() {
		commentsLayout.removeAllViews();

		// With no comments a placeholder replaces the list and the more button is hidden.
		if (comments == null || comments.isEmpty()) {
			moreCommentsButton.setVisibility(View.GONE);
			TextView text = new TextView(getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(lp);
			text.setText("暂无评价");
			text.setTextColor(0xff333333);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			text.setPadding(0, DensityUtils.dp2px((15 * DailyNew.density)), 0, DensityUtils.dp2px((20 * DailyNew.density)));
			text.setGravity(Gravity.CENTER);
			commentsLayout.addView(text);
			return;
		}

		// Same clamp as for thumbnails: with 10 comments, 6 are shown first, then 12 is clamped to
		// 10 and the button hides.
		if (commentLimit >= comments.size()) {
			commentLimit = comments.size();
			moreCommentsButton.setVisibility(View.GONE);
		} else {
			moreCommentsButton.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < commentLimit; i++) {
			final View commentView = View.inflate(getApplicationContext(), R.layout.adapter_detail_comment, null);
			TextView msgText = (TextView) commentView.findViewById(R.id.adapter_detail_comment_msg);
			TextView dateText = (TextView) commentView.findViewById(R.id.adapter_detail_comment_date);
			TextView lineText = (TextView) commentView.findViewById(R.id.adapter_detail_comment_line);

			final DetailCommentsEntity comment = comments.get(i);
			msgText.setText(comment.content);
			// comment.time is multiplied by 1000L into milliseconds for Date, in long arithmetic.
			dateText.setText("买家：" + comment.user + " " + DateFormatUtil.formatDate(new Date(comment.time * 1000L)));

			// The last shown comment hides its separator line.
			if (i == commentLimit - 1) {
				lineText.setVisibility(View.INVISIBLE);
			}

			commentsLayout.addView(commentView);
		}
	}

	/** 显示推荐 */
	private void showRecommendItems(List<DetailRecommendItemsEntity> recommends) {
		recommendLayout.removeAllViews();

		// With no recommendations a placeholder text is shown instead.
		if (recommends == null || recommends.isEmpty()) {
			TextView text = new TextView(getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(lp);
			text.setText("暂无推荐");
			text.setTextColor(0xff333333);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dp2px((30 * DailyNew.density)));
			text.setPadding(0, DensityUtils.dp2px((15 * DailyNew.density)), 0, DensityUtils.dp2px((20 * DailyNew.density)));
			text.setGravity(Gravity.CENTER);
			recommendLayout.addView(text);
			return;
		}

		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		recommendLayout.addView(layout);

		for (int i = 0; i < recommends.size(); i++) {
			View itemView = View.inflate(getApplicationContext(), R.layout.adapter_detail_recommenditems, null);

			SimpleDraweeView image = (SimpleDraweeView) itemView.findViewById(R.id.adapter_detail_recommenditems_image);
			TextView priceText = (TextView) itemView.findViewById(R.id.adapter_detail_recommenditems_text);

			final DetailRecommendItemsEntity item = recommends.get(i);
			ImageLoader.loadImage(image, item.imgUrl);
			priceText.setText("￥" + item.price);

			image.setTag(item);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens another DetailActivity for the tapped item, passing this page's
					// session string when present and this page's action source.
					DetailRecommendItemsEntity entity = (DetailRecommendItemsEntity) v.getTag();
					Intent recommendDetailIntent = new Intent(getApplicationContext(), DetailActivity.class);
					recommendDetailIntent.putExtra("detail-intent", entity.itemId);
					recommendDetailIntent.putExtra(EXT_TAB, getIntent().getIntExtra(EXT_TAB, 0));
					if (detail != null && !TextUtils.isEmpty(detail.sessionData)) {
						recommendDetailIntent.putExtra("detail-intent-session", detail.sessionData);
					}
					recommendDetailIntent.putExtra("detail-action-from", actionFrom.toString());
					startActivity(recommendDetailIntent);
				}
			});

			// A new row starts at indices 0, 3, 6 and so on, so rows hold up to three items; five
			// items give a row of three and a row of two.
			if (i % 3 == 0) {
				layout = new LinearLayout(getApplicationContext());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER);
				recommendLayout.addView(layout);
			}
			layout.addView(itemView);
		}
	}

	private NativeAdView adView = null;

	/**
	 * The ad model is passed to bindAd as given, only once adView has been found.
	 */
	private void showAd(NativeAdModel adModel) {
		if (adView != null) {
			adView.bindAd(adModel, 3);
		}
	}

	/** 加载详情 */
	private void loadDetail() {
		loadingProgress.setVisibility(View.VISIBLE);
		noDataLayout.setVisibility(View.GONE);
		noDataText.setVisibility(View.GONE);

		// Stores the time of this load in preferences under detailv2_time, before the network
		// check.
		PrefUtils.put("detailv2_time", new Date().getTime());

		// Without a network the tappable no-data layout is shown and no request is sent.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			noDataLayout.setVisibility(View.VISIBLE);
			return;
		}

		// The ad held for the product-detail slot is shown at once; a later AdLoadedEvent can
		// replace it.
		NativeAdModel adModel = AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.productDetail);
		showAd(adModel);

		// The action source from the intent defaults to Unknown and goes to the presenter together
		// with detailUrl.
		String afromStr = getIntent().getStringExtra("detail-action-from");
		if (TextUtils.isEmpty(afromStr)) {
			afromStr = ActionFrom.Unknown.toString();
		}
		presenter.loadShopDetail(afromStr, detailUrl);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void showShopDetailError(VolleyError message) {
		// Errors hide the spinner and show the tappable no-data layout.
		loadingProgress.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void showShopDetail(DetailEntity info) {
		loadingProgress.setVisibility(View.GONE);
		// A null result is handled like an error.
		if (info == null) {
			noDataLayout.setVisibility(View.VISIBLE);
			return;
		}

		// An entity with no itemId shows the taken-down toast and finishes the activity.
		if (TextUtils.isEmpty(info.itemId)) {
			Toast.makeText(getApplicationContext(), "该宝贝已下架！", Toast.LENGTH_SHORT).show();
			finish();
		}
		showDetail(info);
	}

}
