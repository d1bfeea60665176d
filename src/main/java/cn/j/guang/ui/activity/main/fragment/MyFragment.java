/*
 * Builds the "my" tab: a pull-to-refresh list whose header shows the current account, a check-in
 * button and shortcut tiles, whose rows are plugin menu items plus an inserted text ad, and whose
 * footer holds a native ad view. initView creates every view and the adapter once. onPageVisible
 * refreshes the account header and calls loadMenu, whose HTTP response fills menuEntityMap by
 * string code, rebuilds the header through initHeaderView and refills menuItems, the list the
 * adapter shares. Clicks are routed by code to native screens or web pages after login and profile
 * checks. EventBus ad events and scroll position decide when the footer ad is attached, filled or
 * removed, coordinated through adPending and the footer's attached flag.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.favorite.FeaturesActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.j.guang.ui.adapter.setting.MenuPluginAdapter;
import cn.j.guang.ui.dialog.alert.AlertDialog2;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.view.AppSettingView;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.list.ScrollDirectionDetector;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.EventReporter;
import cn.talrolor.hers.business.login.AccountDao;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.my.MenuBaseEntity;
import cn.j.hers.business.model.my.MenuPluginCommonEntity;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.model.my.setting.BindMobileEntity;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.model.user.User;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Views and the adapter are created in initView; onPageVisible, loadMenu, updateAccount,
 * hideNativeAd and the ad event handlers dereference them without null checks, so they depend on
 * initView having run first.
 */
public class MyFragment extends BaseFragment {

	// 顶部
	private View headerView;  //头部view布局
	private RelativeLayout userHeadLayout; //头像和签到的布局
	private RelativeLayout userDescLayout;
	private LinearLayout labelLayout;
	private LinearLayout separatorView;
	private SimpleDraweeView userHeadImage; // 头像
	private TextView usernameView; // 昵称
	private TextView loginPlaceView;
	/**
	 * Set from the menu response's userLableLink; the label row's click opens it only when it is
	 * non-empty.
	 */
	private String userLabelUrl; //用户等级
	private PullToRefreshListView pullToRefreshListView = null;
	/**
	 * Recreated on every initHeaderView call and read by the setting row's click listener, so the
	 * click uses the latest instance.
	 */
	MenuPluginCommonEntity settingMenu;

	// 跟据签到状态顯示图标
	private TextView checkinText;
	/**
	 * One drawable instance, set into checkinIcon in initView, started when the response reports
	 * no check-in, and stopped in onDestroyView.
	 */
	private AnimationDrawable checkinAnimation;
	private ImageView checkinIcon;
	private View checkinLayout;
	/**
	 * Menu links from the last response that had a non-empty list; each one becomes a row in the
	 * header's head_setting_layout.
	 */
	List<MenuPluginCommonEntity> menuLinks;

	private RelativeLayout loadingLayout = null;
	private ListView listView = null;
	private LinearLayout mainLayout = null; // 数据页面

	private String myMenuUrl = null;
	private MenuPluginAdapter menuAdapter = null; // 菜单列表adapter
	/**
	 * The same list instance is handed to MenuPluginAdapter, so loadMenu and addAdItem change it
	 * in place and then notify the adapter rather than replacing it.
	 */
	private List<MenuBaseEntity> menuItems = null;// 插件菜单列表
	private Gson gson = new Gson();
	private NativeAdView nativeAdView = null;
	/**
	 * Set true when the page shows or is refreshed and false once footer ad data arrives; it gates
	 * the scroll-triggered ad fill and re-attaching the empty footer after a load.
	 */
	private boolean adPending;
	/**
	 * Created lazily and keyed by menu code strings; each load overwrites entries but nothing here
	 * removes them.
	 */
	private HashMap<String, MenuPluginCommonEntity> menuEntityMap;
	private Account account;
	private ImageView loginOriginIcon;
	private BindMobileEntity bindMobileEntity;

	/** 初始化头部 */
	private void initHeaderView() {
		// Returns early if called before initView has inflated the header.
		View headerView = this.headerView;
		if (headerView == null) return;

		// 我的金币
		final LinearLayout coinLayout = (LinearLayout) headerView.findViewById(R.id.my_header_coin_layout);
		TextView textView = coinLayout.findViewById(R.id.btn_mygold);
		SimpleDraweeView imageView = coinLayout.findViewById(R.id.my_header_coin_imgview);
		// Code "24" is stored from the response's myCoins in loadMenu, so before the first
		// response this is null and the tile keeps its layout defaults.
		MenuPluginCommonEntity entity = getMenuEntity("24");

		if (entity != null) {
			textView.setText(TextUtils.isEmpty(entity.title) ? getString(R.string.my_header_coins) : entity.title);
			ImageLoader.loadImage(imageView, entity.iconUrl);
		}
		coinLayout.setOnClickListener(headerClickListener);

		// 我的帖文
		final LinearLayout postLayout = (LinearLayout) headerView.findViewById(R.id.my_header_post_layout);
		textView = postLayout.findViewById(R.id.btn_mytiezi);
		imageView = postLayout.findViewById(R.id.my_header_post_imgview);
		entity = getMenuEntity("21");

		if (entity != null) {
			textView.setText(TextUtils.isEmpty(entity.title) ? getString(R.string.my_header_post) : entity.title);
			ImageLoader.loadImage(imageView, entity.iconUrl);
		}
		postLayout.setOnClickListener(headerClickListener);

		// 我的喜欢
		final LinearLayout favLayout = (LinearLayout) headerView.findViewById(R.id.my_header_fav_layout);
		textView = favLayout.findViewById(R.id.btn_myfav);
		imageView = favLayout.findViewById(R.id.my_header_fav_imgview);
		entity = getMenuEntity("22");

		if (entity != null) {
			textView.setText(TextUtils.isEmpty(entity.title) ? getString(R.string.my_header_fav) : entity.title);
			ImageLoader.loadImage(imageView, entity.iconUrl);
		}
		favLayout.setOnClickListener(headerClickListener);

		// 我的关注
		final LinearLayout attentionLayout = (LinearLayout) headerView.findViewById(R.id.my_header_guanzhu_layout);
		textView = attentionLayout.findViewById(R.id.btn_myguanzhu);
		imageView = attentionLayout.findViewById(R.id.my_header_guanzhu_imgview);
		entity = getMenuEntity("23");

		if (entity != null) {
			textView.setText(TextUtils.isEmpty(entity.title) ? getString(R.string.my_header_attention) : entity.title);
			ImageLoader.loadImage(imageView, entity.iconUrl);
		}
		attentionLayout.setOnClickListener(headerClickListener);

		//设置
		settingMenu = MenuPluginCommonEntity.createSettingMenu(getStringSafe(R.string.plugin_setting), R.drawable.ltj_my_tb_sz);
		AppSettingView settingView = headerView.findViewById(R.id.settting);
		settingView.bindData(settingMenu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettingMenu(settingMenu);
			}
		});
		settingView.setToplineVisibly(View.VISIBLE);

		// 头部菜单列表
		LinearLayout menuParent = (LinearLayout) headerView.findViewById(R.id.head_setting_layout);
		// Needed because initHeaderView runs again after each menu response; without clearing,
		// every load would append another copy of the rows.
		menuParent.removeAllViews();
		if (!ListUtils.isEmpty(menuLinks)) {
			for (int i = 0; i < menuLinks.size(); i++) {
				AppSettingView view = new AppSettingView(getActivity());
				// Captured as a final local per iteration so each row's listener opens its own
				// entity rather than the last one.
				final MenuPluginCommonEntity menuItentity = menuLinks.get(i);
				view.bindData(menuItentity, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((BaseActivity)getActivity()).redirectToWebWithLoginCheck(menuItentity, "my");
					}
				});
				menuParent.addView(view);
			}
		}
	}

	/**
	 * Falls back to the application context when the fragment is detached, and returns "" if
	 * neither context is available.
	 */
	public String getStringSafe(int resId) {
		Context context = getContext();
		if (context == null) context = JcnApplication.getAppContext();
		if (context == null) return "";
		return context.getString(resId);
	}

	private View.OnClickListener headerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final FragmentActivity activity = getActivity();
			// The listener can fire while the host activity is finishing; starting screens then is
			// skipped.
			if (activity == null || activity.isFinishing()) return;

			Intent intent;
			switch (v.getId()) {
				case R.id.my_header_coin_layout: {
					// The coin tile goes through handleMenuClick, which applies the entity's
					// needLogin flag here, while the post tile leaves the login check to
					// BaseActivity.
					handleMenuClick(getMenuEntity("24"));
					break;
				}
				case R.id.my_header_post_layout: {
					((BaseActivity) activity).redirectToWebWithLoginCheck(getMenuEntity("21"), "my");
					break;
				}
				case R.id.my_header_fav_layout:
					// Not logged in opens login; logged in with an incomplete profile opens
					// profile editing; otherwise the tap is reported and the liked list opens.
					// These use startActivity, so no result returns to onActivityResult.
					if (UserSession.isLoggedIn()) { // 已登录
						if (!UserSession.isProfileComplete()) { // 资料不全
							intent = new Intent(activity, MyProfileEditActivity.class);
							startActivity(intent);
						}
						else { // 资料完整, 进"我喜欢的"
							EventReporter.reportEventType(JcnApplication.getAppContext(), "my_click", "我喜欢的");
							MineNavigator.getInstance().openMyLiking(activity);
						}
					}
					else {
						intent = new Intent(activity, MyLoginActivity.class);
						startActivity(intent);
					}
					break;
				case R.id.my_header_guanzhu_layout: // 我的关注
					// Same three-way check as the liked tile, ending in the following list for the
					// current user id.
					if (UserSession.isLoggedIn()) { // 已登录
						if (!UserSession.isProfileComplete()) { // 资料不全
							intent = new Intent(activity, MyProfileEditActivity.class);
							startActivity(intent);
						}
						else { // 资料完整
							EventReporter.reportEventType(JcnApplication.getAppContext(), "my_click", "我关注的");
							MineNavigator.getInstance().openFollowingList(activity, "my", UserSession.getUserId());
						}
					}
					else {
						intent = new Intent(activity, MyLoginActivity.class);
						startActivity(intent);
					}
					break;
			}
		}
	};

	private MenuPluginAdapter.OnItemClickListener menuItemClickListener = new MenuPluginAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(MenuPluginCommonEntity data) {
			if (data == null) return;
			// Codes "17" and "NATIVE_SETTING" open native screens, "18" is deliberately ignored,
			// and any other code opens its web page through the login-checking redirect.
			switch (data.code) {
				case "17": {
					ActivityUtils.startActivity(getActivity(), FeaturesActivity.class);
					EventReporter.reportEventType(JcnApplication.getAppContext(), "my_click", data.title);
					break;
				}
				case "18": {
					// 不处理
					break;
				}
				case "NATIVE_SETTING": {
					openSettingMenu(data);
					break;
				}
				default: {
					((BaseActivity) getActivity()).redirectToWebWithLoginCheck(data, "my");
					break;
				}
			}
		}
	};

	private void openSettingMenu(MenuPluginCommonEntity data) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), MySettingActivity.class);
		// Codes "6" and "7" are read from menuEntityMap, so before a menu response has filled them
		// these lookups return null.
		MenuPluginCommonEntity settingBean = getMenuEntity("6");
		MenuPluginCommonEntity aboutusBean = getMenuEntity("7");
		intent.putExtra("bean", MenuPluginCommonEntity.convertToMenudetial(settingBean));
		intent.putExtra("beanAboutus", MenuPluginCommonEntity.convertToMenudetial(aboutusBean));
		EventReporter.reportEventType(JcnApplication.getAppContext(), "my_click", data.title);
		// Only resultCode is checked in onActivityResult, so request code 100 itself is not used
		// to tell this result apart.
		startActivityForResult(intent, 100);
	}

	/**
	 * 菜单点击事件
	 * @param entity
	 */
	private void handleMenuClick(MenuBaseEntity entity) {
		// Entities needing login lead to login (3001) or profile editing (3002) when unmet;
		// otherwise, and for entities without needLogin, the web page opens.
		if (entity == null) return;
		if (entity.needLogin) { // 需要登录
			if (UserSession.isLoggedIn()) { // 已登录
				if (!UserSession.isProfileComplete()) { // 资料不全
					Intent detailIntent = new Intent(getActivity(), MyProfileEditActivity.class);
					startActivityForResult(detailIntent, 3002);
				}
				else openMenuWebView(entity);
			}
			else { // 未登录
				Intent intent = new Intent(getActivity(), MyLoginActivity.class);
				startActivityForResult(intent, 3001);
			}
		}
		else openMenuWebView(entity);
	}

	private void openMenuWebView(MenuBaseEntity entity) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		// A common entity passes null as the extra bundle data, a plugin entity passes itself plus
		// a request_from marker; any other subclass gets no "tb" extra but is still reported and
		// launched.
		if (entity instanceof MenuPluginCommonEntity) {
			intent.putExtra("tb", MineNavigator.getInstance().buildWebViewBundle(11, entity.title, entity.url, false, null));
		}
		else if (entity instanceof MenuPluginPluginEntity) {
			MenuPluginPluginEntity extraEntity = (MenuPluginPluginEntity)entity;
			intent.putExtra("tb", MineNavigator.getInstance().buildWebViewBundle(11, extraEntity.title, extraEntity.url, false, extraEntity));
			intent.putExtra("request_from", "my");
		}
		EventReporter.reportEventKeyValue(JcnApplication.getInstance(), "my_click", "type", entity.title);
		startActivityForResult(intent, 3005);
	}

	/** 登录退出 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode alone, so RESULT_OK from any screen started for a result here
		// (login, profile, settings, web, user header) reloads the account header, and result code
		// 200 shows the cleared-account dialog.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				updateAccount(AccountDao.getInstance().getCurrentAccount());
				break;
			}
			case 200: {
				showClearAccountDialog();
				break;
			}
			default:
				break;
		}
	}

	/** 显示清除账号成功对话框 */
	private void showClearAccountDialog() {
		// Cancel dismisses the dialog; the confirm callback does nothing.
		final AlertDialog2 dialog = new AlertDialog2(getContext(), R.layout.dialog_clear_account_success);
		dialog.show();
		dialog.setListener(new AlertDialog2.AlertDialogListener() {
			@Override
			public void onCancel() {
				dialog.cancel();
			}

			@Override
			public void onSure() {}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdLoadedEvent(AdLoadedEvent event) {
		long id = event.getId();
		// Negative ids are ignored; a matching slot either fills the footer ad (my_d) or inserts a
		// text ad row (my_text), taking the ad out of AdManager with popNativeAd.
		if (id < 0) return;

		if (AdUtils.matchesSlot(id, AdConfig.Area.my_d)) { // 广告位
			updateNativeAd(AdManager.getInstance().popNativeAd(id));
		}
		else if (AdUtils.matchesSlot(id, AdConfig.Area.my_text)) {
			addAdItem(AdManager.getInstance().popNativeAd(id));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdRenderEvent(AdRenderEvents.AdClickEvent event) {
		long id = event.getId();
		// Reacts only to the ad currently bound to an attached footer, compared by key; the
		// adapter refresh is posted 50 ms later on the main looper, since the handler runs on the
		// main thread.
		if (!nativeAdView.isAttached() || nativeAdView.getData() == null || nativeAdView.getData().getKey() != id) return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				notifyAdapterChanged();
			}
		}, 50);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdRenderEvent(AdRenderEvents.AdRenderFailEvent event) {
		long id = event.getId();
		// A failed render of the footer's own ad removes the footer.
		if (!nativeAdView.isAttached() || nativeAdView.getData() == null || nativeAdView.getData().getKey() != id) return;
		hideNativeAd();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
		long id = event.getId();
		// Closing the footer's own ad removes the footer the same way as a render failure.
		if (!nativeAdView.isAttached() || nativeAdView.getData() == null || nativeAdView.getData().getKey() != id) return;
		hideNativeAd();
	}

	private void hideNativeAd() {
		// The attached flag is kept in step with the ListView so other code can test it instead of
		// querying the list's footers.
		listView.removeFooterView(nativeAdView);
		nativeAdView.setAttached(false);
		notifyAdapterChanged();
	}

	/**
	 * 添加广告到插件列表上
	 * @param data 广告数据
	 */
	private void addAdItem(NativeAdModel data) {
		if (data == null) return;
		Logger.logDebug("MyFragment", "addItemAdViewToPluginList");
		MenuPluginPluginEntity adEntity = new MenuPluginPluginEntity(data);
		adEntity.tips = data.getTypeName();

		if (menuItems == null) menuItems = new ArrayList<>();
		// Inserts before the last row: with 4 items the ad goes to index 3, just ahead of the item
		// loadMenu appends last; with an empty list it goes to index 0.
		menuItems.add(menuItems.size() > 0 ? menuItems.size() - 1 : 0, adEntity);
		notifyAdapterChanged();
	}

	/**
	 * 更新信息流广告
	 * @param data 广告数据
	 */
	private void updateNativeAd(NativeAdModel data) {
		// Ad data clears adPending and attaches the footer if needed; null data removes the footer
		// only when it is attached but was never filled, so an ad already showing stays.
		if (data != null) {
			adPending = false;
			if (!nativeAdView.isAttached()) { // 未添加
				listView.addFooterView(nativeAdView);
				nativeAdView.setAttached(true);
			}
		}
		else if (nativeAdView.isAttached() && nativeAdView.getData() == null) { // 广告已加入但未填充数据,则移除
			listView.removeFooterView(nativeAdView);
			nativeAdView.setAttached(false);
		}
		notifyAdapterChanged();
		// Binding happens after the adapter is notified of the attach.
		if (data != null) nativeAdView.bindAd(data, 5);
	}

	/** 通知列表刷新 */
	private void notifyAdapterChanged() {
		// Guards calls that arrive before initView has created the adapter.
		if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Height in dp of each user label icon built in updateAccount.
	 */
	private int labelIconSize = 14; // dp
	@Override
	protected void onViewReady(View view) {
		super.onViewReady(view);
		// Registers for EventBus so the @Subscribe ad handlers receive events.
		enableEventBus();
	}

	/** 显示页面 */
	@Override
	protected void onPageVisible() {
		super.onPageVisible();
		requireLogin();
		updateAccount(AccountDao.getInstance().getCurrentAccount());
		// loadMenu is asynchronous, so the ad check below still measures the rows from the
		// previous load.
		loadMenu();
		adPending = true;
		// Fetches the footer ad now only when the footer sits inside the visible list: with list
		// bottom 1800 px, a footer top of 1500 passes (1500 < 1700) but 1750 does not; a detached
		// footer is re-added empty so a scroll to the end can fill it.
		if (menuAdapter.getCount() > 0 && nativeAdView.isAttached()
				&& nativeAdView.getTop() < listView.getBottom() - 100 && nativeAdView.getTop() > 0) { // 添加广告数据
			updateNativeAd(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.my_d));
		}
		else if (!nativeAdView.isAttached()) {
			listView.addFooterView(nativeAdView);
			nativeAdView.setAttached(true);
			notifyAdapterChanged();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the check-in animation together with the view it was running in.
		checkinAnimation.stop();
	}

	/** 初始化 */
	@Override
	protected void initView(View view) {
		super.initView(view);
		setTitleText(view, getString(R.string.tab_my));
		checkinLayout = view.findViewById(R.id.common_right_qiandao_layout_button);
		// Stays hidden until a menu response contains a check-in entry.
		checkinLayout.setVisibility(View.GONE);

		view.findViewById(R.id.common_right_qiandao_backgroud).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 签到按钮点击
				((BaseActivity) getActivity()).redirectToWebWithLoginCheck(getMenuEntity("3"), "my");
			}
		});

		// 签到按钮动画
		checkinAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_qiandao);
		checkinIcon = (ImageView) view.findViewById(R.id.actionbar_qiandaobtn);
		checkinText = (TextView) view.findViewById(R.id.tv_actionbar_qiandao);
		checkinIcon.setImageDrawable(checkinAnimation);
		checkinIcon.setVisibility(View.GONE);

		loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_common_loaing);
		// Loading layout starts hidden and data layout visible; both response handlers set the
		// same state again.
		loadingLayout.setVisibility(View.GONE);

		mainLayout = (LinearLayout) view.findViewById(R.id.layout_activity_setting_mainui);
		mainLayout.setVisibility(View.VISIBLE);

		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_setting);

		pullToRefreshListView.setShowIndicator(false);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh reloads the menu, drops the footer ad and sets adPending so the
				// response handler re-adds an empty footer that the next scroll to the end can
				// fill.
				loadMenu(); // 加载数据
				hideNativeAd();
				adPending = true; // 补充广告
			}
		});

		listView = pullToRefreshListView.getRefreshableView();

		// Inflated without a parent because it is added as a ListView header; header and footer
		// are both added before setAdapter, which older ListView versions require.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.headview_tabmy_account, null);
		userHeadLayout = (RelativeLayout) headerView.findViewById(R.id.layout_adapter_setting_item_userhead);
		userDescLayout = (RelativeLayout) headerView.findViewById(R.id.layout_userdesc);
		separatorView = (LinearLayout) headerView.findViewById(R.id.sep);
		labelLayout = (LinearLayout) headerView.findViewById(R.id.adapter_setting_layout_img);
		userHeadImage = (SimpleDraweeView) headerView.findViewById(R.id.adapter_setting_item_imgleft_userhead);
		loginOriginIcon = (ImageView) headerView.findViewById(R.id.img_loginplace);
		usernameView = (TextView) headerView.findViewById(R.id.adapter_setting_item_tv_username);
		loginPlaceView = (TextView) headerView.findViewById(R.id.adapter_setting_item_tv_loginplace);

		userHeadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Account state 0 is treated as an incomplete profile and opens editing with the
				// current portrait; a complete profile opens the user center with id, portrait,
				// nickname and level.
				if (account == null || !UserSession.isLoggedIn()) { // 未获取到用戶信息 或 未登录
					Intent detailIntent = new Intent(getActivity(), MyLoginActivity.class);
					startActivityForResult(detailIntent, 5001);
				}
				else if (account.getState() == 0) { // 资料不全
					Intent detailIntent = new Intent(getActivity(), MyProfileEditActivity.class);
					detailIntent.putExtra("headurl", account.getPortrait());
					startActivityForResult(detailIntent, 5001);
				}
				else { // 资料完整
					Bundle bundle = new Bundle();
					bundle.putString("userId", String.valueOf(account.getUId()));
					bundle.putString("tsheader", account.getPortrait());
					bundle.putString("tsnick", account.getName());
					bundle.putInt("tifuserlevel", account.getLevel());
					bundle.putString("rsfrom", "my");//返回的页面
					MyInfoCenterActivity.openUserCenterWithBundle(bundle, getActivity());
				}
			}
		});

		labelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(userLabelUrl)) {
					MineNavigator.getInstance().openWebView(getActivity(), getString(R.string.know_the_grade), userLabelUrl);
				}
			}
		});
		headerView.findViewById(R.id.my_header_fav_layout).setOnClickListener(headerClickListener);
		initHeaderView();
		listView.addHeaderView(headerView);

		nativeAdView = new NativeAdView(getActivity());
		// The footer starts attached with no data; updateNativeAd with null data removes such an
		// unfilled footer.
		listView.addFooterView(nativeAdView);
		nativeAdView.setAttached(true);

		menuItems = new ArrayList<>();
		// The adapter keeps this list, which is why menuItems is only cleared and refilled
		// afterwards.
		menuAdapter = new MenuPluginAdapter(getActivity(), menuItems, "my");
		menuAdapter.setListener(menuItemClickListener);

		listView.setAdapter(menuAdapter);
		listView.setOnScrollListener(new ScrollDirectionDetector() {
			private boolean adRequested;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// When the last item is visible, the direction reads -1 and the adapter has rows,
				// the ad is requested once; adRequested blocks repeats until the direction reads 1
				// again.
				if (firstVisibleItem + visibleItemCount == totalItemCount && getScrollDirection() == -1 && menuAdapter.getCount() > 0) {
					if (adPending && !adRequested) updateNativeAd(AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.my_d)); // 补充广告
					adRequested = true;
				}
				else if (getScrollDirection() == 1) adRequested = false;
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_tab_my;
	}

	public void loadMenu() {
		// Without a network only a toast is shown and the list keeps its current contents.
		if (!NetworkUtils.isNetworkAvailable(JcnApplication.getInstance())) {
			((BaseActivity) getActivity()).showToast(getString(R.string.toast_net_error));
		}
		else { // 有网络连接 网络请求
			// Hidden before each request and shown again only if the response carries a check-in
			// entry.
			checkinLayout.setVisibility(View.GONE);
			myMenuUrl = MenuPluginListEntity.buildMyMenuUrl();
			Logger.logDebug("load url", "" + myMenuUrl);

			// Resolved before the request so a detached fragment still passes a usable context.
			Context context = getSafeContext();
			HttpClient.getJsonObject(myMenuUrl, new Response.Listener<JsonObject>() {
				@Override
				public void onResponse(JsonObject response) {
					handleResponse(response);
				}

				public void handleResponse(final JsonObject response) {
					// 检测Fragment是否在活动容器里
					FragmentActivity activity = getActivity();
					// A null activity means the fragment is detached by the time the response
					// arrives, so no views are touched.
					if (activity == null) return;

					pullToRefreshListView.onRefreshComplete();
					// Cleared before parsing; if the body or the parsed entity is null, the list
					// ends up holding only the text ad, if one loads.
					menuItems.clear();
					if (response != null) {
						MenuPluginListEntity listEntity = gson.fromJson(response, MenuPluginListEntity.class);
						if (listEntity != null) {
							MenuPluginCommonEntity checkin = listEntity.checkin;
							userLabelUrl = listEntity.userLableLink;
							if (listEntity.bindMobile != null) {
								bindMobileEntity = listEntity.bindMobile;
								// The bind-mobile details are written to preferences so other
								// screens can read them without this response.
								PrefUtils.put("my_has_bind_mobile", bindMobileEntity.getHasBind());
								PrefUtils.put("my_bind_mobile", bindMobileEntity.getMobileNumber());
								PrefUtils.put("my_bind_mobile_real", bindMobileEntity.getMobileNumberReal());
								PrefUtils.put("my_kefu_schema", bindMobileEntity.getSchema());
							}
							if (checkin != null) {
								checkinText.setText(checkin.title + "");
								// The text color depends on the title matching the literal "已签到",
								// while the icon animation depends separately on hasSignedIn.
								if (!TextUtils.isEmpty(checkin.title) && checkin.title.equals("已签到")) {
									checkinText.setTextColor(getResources().getColor(R.color.groupdetail_item_link));
								}
								else {
									checkinText.setTextColor(getResources().getColor(R.color.black_unselected_text));
								}
								checkinLayout.setVisibility(View.VISIBLE);
								if (!checkin.hasSignedIn) {
									checkinIcon.setVisibility(View.VISIBLE);
									checkinAnimation.start();
								}
								else {
									checkinIcon.setVisibility(View.GONE);
								}
							}
							// These put calls run even when a field is absent, storing null and
							// clearing that code's previous entry.
							putMenuEntity("3", listEntity.checkin);
							putMenuEntity("21", listEntity.myPosts);
							putMenuEntity("22", listEntity.myLike);
							putMenuEntity("23", listEntity.myAttention);
							putMenuEntity("24", listEntity.myCoins);

							List<MenuPluginCommonEntity> list = listEntity.menuLinks;
							// menuLinks and the extra map entries change only when the response
							// has a non-empty list; otherwise the previous links stay.
							if (!StringFormatUtils.isListEmpty(list)) {
								HashMap<String, MenuPluginCommonEntity> map = MenuPluginCommonEntity.removeNativeDisplayMenus(list);
								menuLinks = list;
								putMenuEntities(map); // 去除原生插件化
							}
							// Rebuilt after the map is updated so the tiles and header rows show
							// this response's titles and icons.
							initHeaderView();

							if (!StringFormatUtils.isListEmpty(listEntity.plugInLinks)) menuItems.addAll(listEntity.plugInLinks);
							MenuPluginCommonEntity featureEntity = getMenuEntity("17");
							// Appended last on purpose: addAdItem then places the text ad just
							// before this entry.
							menuItems.add(featureEntity);
							PrefUtils.put("key_my_refresh_lasttime", new Date().getTime());
							// The load time and raw JSON are cached in preferences under fixed
							// keys.
							PrefUtils.put("key_my_menu_data", response.toString());
						}
					}

					loadingLayout.setVisibility(View.GONE);
					mainLayout.setVisibility(View.VISIBLE);

					// Because menuItems was cleared above, each response inserts at most one text
					// ad and ads don't pile up across reloads.
					addAdItem(AdManager.getInstance().getPostProxy().loadAd(AdConfig.Area.my_text)); // 获取文字广告

					// Re-adds the footer after a refresh removed it, so a later scroll can fill
					// it.
					if (adPending && !nativeAdView.isAttached()) {
						listView.addFooterView(nativeAdView);
						nativeAdView.setAttached(true);
					}
					notifyAdapterChanged();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					loadingLayout.setVisibility(View.GONE);
					mainLayout.setVisibility(View.VISIBLE);
					pullToRefreshListView.onRefreshComplete();
					// On error the menu rows are emptied, and a text ad is added only if the
					// fragment is still attached.
					menuItems.clear();
					menuAdapter.notifyDataSetChanged();

					if (getActivity() != null) addAdItem(AdManager.getInstance().getPostProxy().loadAd(AdConfig.Area.my_text)); // 获取文字广告
				}
			}, context);
		}
	}

	/**
	 * Returns the activity when attached, else the application context.
	 */
	private Context getSafeContext() {
		FragmentActivity activity = getActivity();
		if (activity != null) return activity;
		return JcnApplication.getAppContext();
	}

	/** 更新头部 */
	public void updateAccount(Account account) {
		this.account = account;
		// A null account or user id 0 shows the logged-out header with an empty portrait.
		if (this.account == null || this.account.getUId() == 0) {
			usernameView.setText("请登录");
			loginPlaceView.setText("请登录体验更多功能");
			loginPlaceView.setVisibility(View.VISIBLE);
			userDescLayout.setVisibility(View.GONE);
			ImageLoader.loadImage(userHeadImage, "");
		}
		else {
			separatorView.setVisibility(View.VISIBLE);
			usernameView.setText(TextUtils.isEmpty(this.account.getName()) ? "暂无姓名" : this.account.getName());
			// Login origin is matched case-insensitively; an unknown origin clears the icon and
			// hides the separator next to it.
			if (Account.ORIGIN_QQ.equalsIgnoreCase(this.account.getOrigin())) {
				this.loginOriginIcon.setImageResource(R.drawable.ltj_qqdenglu);
			}
			else if (Account.ORIGIN_WEIBO.equalsIgnoreCase(this.account.getOrigin())) {
				this.loginOriginIcon.setImageResource(R.drawable.ltj_weibodenglu);
			}
			else if (Account.ORIGIN_WX.equalsIgnoreCase(this.account.getOrigin())) {
				this.loginOriginIcon.setImageResource(R.drawable.ltj_weixindenglu);
			}
			else {
				this.loginOriginIcon.setImageResource(0);
				separatorView.setVisibility(View.GONE);
			}
			loginPlaceView.setVisibility(View.GONE);
			userDescLayout.setVisibility(View.VISIBLE);

			userHeadImage.setHierarchy(ImageLoader.buildUserHeadHierarchy(getActivity()));
			ImageLoader.loadImage(userHeadImage, this.account.getPortrait());
			labelLayout.setVisibility(View.VISIBLE);
			// Label icons are rebuilt on each call; with no labels the method returns leaving the
			// layout visible but empty.
			labelLayout.removeAllViews();
			if (StringFormatUtils.isListEmpty(account.getLables())) return;

			for (User.UserLabel label : account.getLables()) {
				// Each label icon is labelIconSize (14 dp) tall with wrap-content width and a 6 dp
				// right margin.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(labelIconSize));
				SimpleDraweeView iconView = new SimpleDraweeView(getActivity());
				params.setMargins(0, 0, ScreenUtils.dpToPx(6.0F), 0);
				iconView.setLayoutParams(params);
				ImageLoader.loadImageScaleHeight(label.picUrl, iconView, params);
				labelLayout.addView(iconView);
			}
		}
	}

	private void putMenuEntity(String key, MenuPluginCommonEntity entity) {
		if (menuEntityMap == null) menuEntityMap = new HashMap<>();

		// Null entities are stored too, so a later lookup returns null just as for a missing key.
		menuEntityMap.put(key, entity);
	}

	private void putMenuEntities(Map<String, MenuPluginCommonEntity> map) {
		if (menuEntityMap == null) menuEntityMap = new HashMap<>();
		menuEntityMap.putAll(map);
	}

	private MenuPluginCommonEntity getMenuEntity(String key) {
		// Returns null for every code until the first menu response has been stored.
		if (menuEntityMap == null) return null;
		return menuEntityMap.get(key);
	}
}
