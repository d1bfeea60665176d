/*
 * Shows a list of settings rows, one MenuLinkEntity per row, and decides what tapping each row
 * does. getView reuses row views through a ViewHolder kept in the view tag. On each bind it first
 * resets every optional widget, then shows the widgets that match the entity's show_style. A row
 * tap is routed by comparing entity.title against hard-coded literals and string resources.
 * Depending on the match, the tap opens an activity, asks for login first, or calls the Listener.
 * Titles that match nothing are passed to openLink, which acts on the entity's open type and URL.
 */
package cn.j.guang.ui.adapter.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.mine.setting.BansUserListActivity;
import cn.j.guang.ui.activity.mine.setting.BlackUserActivity;
import cn.j.guang.ui.activity.mine.setting.ClearAccountActivity;
import cn.j.guang.ui.activity.mine.setting.MyBindPhoneActivity;
import cn.j.guang.ui.activity.mine.setting.MyChangePWDActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.j.guang.ui.activity.mine.setting.NotiSettingActivity;
import cn.j.guang.ui.activity.mine.setting.VerifyPhoneActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.model.my.MenuLinkEntity;

import com.zcw.togglebutton.ToggleButton;

import java.net.URLEncoder;
import java.util.List;

public class MenuLinkAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself, not a copy, so later changes to it appear after the adapter
	 * is notified.
	 */
	private List<MenuLinkEntity> entities;
	private Context context;
	/**
	 * May be null; every call site checks it before use.
	 */
	private Listener listener;
	
	public MenuLinkAdapter(Context context, List<MenuLinkEntity> entities, Listener listener){
		this.context=context;
		this.entities=entities;
		this.listener=listener;
	}

	@Override
	public int getCount() {
		// No null check here, so entities must be non-null.
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_mysetting_item, null);
			holder = new ViewHolder();
			holder.rightArrow = (ImageView) convertView.findViewById(R.id.adapter_setting_item_imgright);
			holder.newVersionTip = (ImageView) convertView.findViewById(R.id.adapter_setting_item_imgnewversiontip);
			holder.title = (TextView) convertView.findViewById(R.id.adapter_setting_item_tv);
			holder.desc = (TextView) convertView.findViewById(R.id.desc_content_tv);
			holder.newVersionText = (TextView) convertView.findViewById(R.id.adapter_setting_item_tvnewversion);
			holder.aboveLayout = (RelativeLayout) convertView.findViewById(R.id.layout_adapter_setting_item_above);
			holder.bottomLine = (LinearLayout) convertView.findViewById(R.id.bottom_line);
			holder.bottomView = (LinearLayout) convertView.findViewById(R.id.bottom_view);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.adapter_setting_item_progressbar);
			holder.toggle = (ToggleButton) convertView.findViewById(R.id.togglebtn);
			holder.warn = (TextView) convertView.findViewById(R.id.adapter_setting_item_warn);
			// Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MenuLinkEntity entity = entities.get(position);

		holder.title.setText(entity.title);
		// A recycled view may still carry widgets shown for a different style, so every optional
		// widget is reset to its default before the style branches run.
		holder.rightArrow.setVisibility(View.VISIBLE);
		holder.newVersionText.setVisibility(View.GONE);
		holder.newVersionTip.setVisibility(View.GONE);
		holder.warn.setVisibility(View.GONE);
		holder.toggle.setVisibility(View.GONE);
		holder.desc.setVisibility(View.GONE);
		// progressBar
		holder.progress.setVisibility(View.GONE);
		// Only one branch applies per row; STYLE_RIGHT_GO keeps the defaults, with only the arrow
		// visible.
		if (entity.show_style == MenuLinkEntity.STYLE_RIGHT_GO) {
			// plain row, nothing extra to show
		} else if (entity.show_style == MenuLinkEntity.STYLE_TOGGLE_BTN
				|| entity.show_style == MenuLinkEntity.OPEN_RECOMMEND_AD) {
			holder.toggle.setVisibility(View.VISIBLE);
			holder.rightArrow.setVisibility(View.GONE);
			// A value of exactly 1 selects b(); any other value, including 0 or 2, selects c().
			if (entity.isToggonOn == 1) {
				holder.toggle.b();
			} else {
				holder.toggle.c();
			}
			// The click handler reads the entity back from the tag instead of capturing it, so it
			// always gets the entity most recently bound to this recycled button.
			holder.toggle.setTag(entity);
			holder.toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuLinkEntity entity = (MenuLinkEntity) v.getTag();

					if (listener != null) {
						listener.onToggle(entity, (ToggleButton) v);
					}

				}
			});

			if (entity.show_style == MenuLinkEntity.OPEN_RECOMMEND_AD) {
				holder.desc.setVisibility(View.VISIBLE);
				// Only the personalised-ad title gets the ad description; any other
				// OPEN_RECOMMEND_AD row gets the content description.
				if (entity.title.equals(context.getString(R.string.personalise_ad))) {
					holder.desc.setText(context.getString(R.string.personalise_ad_desc));
				}else {
					holder.desc.setText(context.getString(R.string.personalise_content_desc));
				}
			}
		} else if (entity.show_style == MenuLinkEntity.STYLE_GREY_DESCPTI0ON) {
			holder.rightArrow.setVisibility(View.GONE);
			// Only two grey-description titles get extra widgets; any other row of this style just
			// loses its arrow.
			if (entity.title.equals("当前版本")) {
				holder.newVersionText.setVisibility(View.VISIBLE);
				holder.newVersionText.setText("V" + ScreenUtils.getAppVersionName());
				if (DailyNew.showNewVersionTip) {
					holder.newVersionTip.setVisibility(View.VISIBLE);
				} else {
					holder.newVersionTip.setVisibility(View.GONE);
				}
			} else if (entity.title.equals("清除缓存")) {
				holder.newVersionTip.setVisibility(View.GONE);
				// While the cache size is still being computed, a spinner shows instead of the
				// size; once computed, an empty size is shown as "0 KB".
				if (entity.cacheCaled) {
					holder.progress.setVisibility(View.GONE);
					holder.newVersionText.setVisibility(View.VISIBLE);
					holder.newVersionText.setText(TextUtils.isEmpty(entity.cacheSize) ? "0 KB" : entity.cacheSize);
				} else {
					holder.newVersionText.setVisibility(View.GONE);
					holder.progress.setVisibility(View.VISIBLE);
				}
			}
		}else if (entity.show_style == MenuLinkEntity.STYLE_BIND_MOBILE) {
			// The warning appears only while the stored bind flag is false; its text depends on
			// whether this is the account-security row.
			if (PrefUtils.getBoolean("my_has_bind_mobile", false)) {
				holder.warn.setVisibility(View.GONE);
			}else {
				holder.warn.setVisibility(View.VISIBLE);
			}
			if (entity.title.equals(context.getString(R.string.profile_set_account))) {
				holder.warn.setText(context.getString(R.string.account_has_risk));
			}else {
				holder.warn.setText(context.getString(R.string.account_not_bind));
			}
		}
		if (entity.isGroupLast) {
			holder.bottomView.setVisibility(View.VISIBLE);
			holder.bottomLine.setVisibility(View.GONE);
		} else {
			holder.bottomView.setVisibility(View.GONE);
			holder.bottomLine.setVisibility(View.VISIBLE);
		}
		// This check overrides the bottomLine visibility set just above, so only bottomView
		// follows isGroupLast. For example, with 5 entries, position 4 hides the line and
		// positions 0 to 3 show it.
		if (position == entities.size()-1) {
			holder.bottomLine.setVisibility(View.GONE);
		}else {
			holder.bottomLine.setVisibility(View.VISIBLE);
		}
		
		// A new listener is set on every bind so it captures this position's entity.
		holder.aboveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle rows react only through the toggle button. OPEN_RECOMMEND_AD rows are not
				// stopped here and go on to title matching.
				if (entity.show_style == MenuLinkEntity.STYLE_TOGGLE_BTN) {
					return;
				}
				if (context == null) {
					return;
				}

				Intent intent = new Intent();
				if (ActivityUtils.getString(context, R.string.setting_notify).equals(entity.title)) {// 推送消息
					// When logged out, the target activity opens only from the login success
					// callback, and the early return keeps the intent from starting now. A failed
					// login does nothing.
					if (!UserSession.isLoggedIn()) {
						MineNavigator.getInstance().openLogin(context, new LoginCallback() {
							@Override
							public void onLoginSuccess() {
								Intent intent = new Intent(context, NotiSettingActivity.class);
								context.startActivity(intent);
							}
							@Override
							public void onLoginFail() {
							}
						});
						return;
					}else {
						intent.setClass(context, NotiSettingActivity.class);
					}
				} else if ("隐私设置".equals(entity.title)) {
					if (!UserSession.isLoggedIn()) {
						MineNavigator.getInstance().openLogin(context, new LoginCallback() {
							@Override
							public void onLoginSuccess() {
								Intent intent = new Intent(context, MySettingActivity.class);
								intent.putExtra("show_type", 1);
								context.startActivity(intent);
							}
							@Override
							public void onLoginFail() {
							}
						});
						return;
					}else {
						intent.setClass(context, MySettingActivity.class);
						// The show_type extra tells MySettingActivity which screen to show: 1
						// here, 2 for the account-security row.
						intent.putExtra("show_type", 1);
					}
				} else if ("修改密码".equals(entity.title)) {// 修改密码
					if (!UserSession.isLoggedIn()) {
						MineNavigator.getInstance().openLogin(context, new LoginCallback() {
							@Override
							public void onLoginSuccess() {
								Intent intent = new Intent(context, MyChangePWDActivity.class);
								context.startActivity(intent);
							}
							@Override
							public void onLoginFail() {
							}
						});
						return;
					}else{
						intent.setClass(context, MyChangePWDActivity.class);
					}
				} else if ("修改昵称".equals(entity.title)) {// 修改昵称
					if (listener!=null) {
						listener.onNickNameChange();
					}
					return;
				} else if ("不让她看我的动态".equals(entity.title)) {// 黑名单设置
					intent.setClass(context, BlackUserActivity.class);
				} else if ("当前版本".equals(entity.title)) {// 当前版本
					return;
				} else if ("清除缓存".equals(entity.title)) {// 清除缓存
					// Cache clearing is offered only after a size has been computed, that is, once
					// cacheSize is non-empty.
					if (listener!=null&&!TextUtils.isEmpty(entity.cacheSize)) {
						listener.onCacheClear();
					}
					return;
				} else if ("屏蔽用户列表".equals(entity.title)) {// 屏蔽用户列表
					intent.setClass(context, BansUserListActivity.class);
				} else if (context.getString(R.string.profile_set_account).equals(entity.title)) {// 账号安全
					intent.setClass(context, MySettingActivity.class);
					intent.putExtra("show_type", 2);
					((Activity)context).startActivityForResult(intent, 101);
					return;
				}else if(context.getString(R.string.title_binding_phone).equals(entity.title)){//绑定手机
					// Users without a bound phone go to verification; users with one go to the
					// bind-phone screen.
					if (!PrefUtils.getBoolean("my_has_bind_mobile", false)) {
						intent.setClass(context, VerifyPhoneActivity.class);
					}else {
						intent.setClass(context, MyBindPhoneActivity.class);
					}
				}else if(context.getString(R.string.clear_account_title).equals(entity.title)){//clear account
					// Clearing the account needs a bound phone. Without one, the user sees a toast
					// and is sent to phone verification instead.
					if (PrefUtils.getBoolean("my_has_bind_mobile", false)) {
						intent.setClass(context, ClearAccountActivity.class);
						((Activity)context).startActivityForResult(intent,100);
						return;
					}else {
						ToastUtils.showToast(context, context.getString(R.string.bind_before_clear));
						intent.setClass(context, VerifyPhoneActivity.class);
					}
				} else {
					// The boolean result is ignored, so a link that cannot be opened does nothing,
					// apart from the toast in the Schema branch.
					openLink(context, entity);
					return;
				}
				// Reached only by branches that set a target class on the intent without
				// returning.
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Implemented by the hosting screen for actions the adapter cannot finish itself.
	 */
	public interface Listener {

		void onToggle(MenuLinkEntity entity, ToggleButton button);

		void onCacheClear();
		
		void onNickNameChange();
	}

	static class ViewHolder {
		ImageView rightArrow, newVersionTip;
		RelativeLayout aboveLayout;
		LinearLayout bottomLine, bottomView;
		TextView title, newVersionText, warn,desc;
		ToggleButton toggle;
		ProgressBar progress;
	}

	
	/**
	 * Returns true only when a screen was actually started. It returns false for null arguments,
	 * an empty open type or URL, an unrecognised open type (matched case-sensitively), a Webview
	 * link whose URL fails isHttpUrl, or a Schema link that fails to start.
	 */
	public boolean openLink(Context context, MenuLinkEntity linkEntity){
		if(linkEntity == null || context == null){
			return false;
		}
		if(TextUtils.isEmpty(linkEntity.getOpenType()) || TextUtils.isEmpty(linkEntity.getUrl())){
			return false;
		}

		switch(linkEntity.getOpenType()){
			case "Webview":
				if(UrlSigner.isHttpUrl(linkEntity.getUrl())){
					MineNavigator.getInstance().openWebViewWithType(context, 11, linkEntity.getTitle(), linkEntity.getUrl());
					return true;
				}
				break;
			case "Schema":
				Intent intentSchema = new Intent(Intent.ACTION_VIEW, Uri.parse(linkEntity.getUrl()));
				intentSchema.putExtra("request_from", "");
				// The single-argument URLEncoder.encode uses the platform default charset. A null
				// sessionData is passed on as a null extra.
				intentSchema.putExtra("sessionData", linkEntity.getSessionData() == null ? null : URLEncoder.encode(linkEntity.getSessionData()));
				try{
					context.startActivity(intentSchema);
					return true;
				}catch (Exception e){
					ToastUtils.showToast(context, context.getString(R.string.common_alert_parse));
				}
				break;
		}
		return false;
	}
	
	
	
}
