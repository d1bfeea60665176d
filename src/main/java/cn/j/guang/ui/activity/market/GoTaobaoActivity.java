/*
 * Resolves a shop item from a scheme intent and routes the user to it, showing a looping loading
 * animation while it waits. onPrepareGetIntent pulls itemId and sessionData from the scheme's
 * request URI and asks ShopLinkPresenter for the item link. The presenter answers through
 * showShopLink or showShopLinkError, and both finish this activity. On success the item opens
 * either through AppUtils.openUrl or in BuyActivity, depending on DailyNew.openItemDirectly.
 */
package cn.j.guang.ui.activity.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.ScrollOffset;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.j.hers.business.presenter.shop.view.ShopLinkView;
import cn.j.hers.business.presenter.shop.ShopLinkPresenter;
import cn.obrovel.business.service.StatsRecorder;

public class GoTaobaoActivity extends BaseActivity implements ShopLinkView {

	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	/**
	 * The presenter is created when the activity object is constructed, with this activity as its
	 * view, so it exists before onPrepareGetIntent calls requestDetail.
	 */
	private ShopLinkPresenter presenter = new ShopLinkPresenter(this);

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_gotaobao);
	}

	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		super.onPrepareGetIntent(intent);
		Bundle bundle = intent.getBundleExtra("tb");
		// With no "tb" bundle, no request is made here and true is returned.
		if (null == bundle) {
			return true;
		}

		SchemeInfoEntity schemeIntent = (SchemeInfoEntity) bundle.getSerializable("scheme-intent");
		// A bundle without a scheme entity is treated as sold out: a toast is shown, the activity
		// finishes, and false is returned.
		if (schemeIntent == null) {
			showToast(R.string.gotaobao_alert_soldout);
			finish();
			return false;
		}

		String itemId = getIntentTitle(schemeIntent.requestUri, "itemId");
		String sessionData = getIntentTitle(schemeIntent.requestUri, "sessionData");
		// A missing sessionData becomes an empty string, while itemId is passed on exactly as
		// returned, including null.
		if (null == sessionData) {
			sessionData = "";
		}
		// Requests from this screen are always tagged with ActionFrom.Stream.
		requestDetail(itemId, sessionData, ActionFrom.Stream.toString());
		return true;
	}

	@Override
	protected void onPrepareViews() {
		loadingImage = (ImageView) findViewById(R.id.gotaobao_img_loading);
		loadingImage.setImageResource(R.drawable.gotaobao_loading);
		loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
		loadingAnimation.start();

		showTitle(getString(R.string.app_name));
		showLeftBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopLoadingAnimation();
	}

	private void stopLoadingAnimation() {
		if (loadingAnimation != null && loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
	}

	/**
	 * 请求单品详情
	 * 
	 */
	private void requestDetail(String itemId, String sessionData, String actionFrom) {
		// When offline, no request is sent; the error path finishes the activity and shows the
		// unknown-error toast.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showShopLinkError(getString(R.string.common_alert_unknownerror));
			return;
		}

		if (TextUtils.isEmpty(actionFrom)) {
			actionFrom = ActionFrom.Unknown.toString();
		}

		this.presenter.loadShopLink(actionFrom, itemId, sessionData);
	}

	private void openTaobaoPage(String numId) {
		// numId is passed as the URL argument, and a fade-in/fade-out transition is registered
		// through ScrollOffset.
		AppUtils.openUrl(this, numId);
		ScrollOffset.setOffset(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * 打开购买Activity
	 */
	private void openBuyActivity(String buyUrl, String openType, String bidUrl, String itemId) {
		Intent intent = new Intent(this.getApplicationContext(), BuyActivity.class);
		intent.putExtra("buy-url", buyUrl);
		// If either openType or bidUrl is empty, only the URL is sent, and BuyActivity then takes
		// its plain load path.
		if (!TextUtils.isEmpty(openType) && !TextUtils.isEmpty(bidUrl)) {
			intent.putExtra("buy-openType", openType);
			intent.putExtra("buy-bidUrl", bidUrl);
			intent.putExtra("itemId", itemId);
		}
		startActivity(intent);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void showShopLink(DetailEntity detail) {
		stopLoadingAnimation();
		// The activity is finished before the next screen opens, so this loading screen is not
		// left in the back stack behind it.
		this.finish();
		if (null == detail) {
			showShopLinkError(getString(R.string.common_alert_unknownerror));
			return;
		}

		// A result with an empty itemId is reported as sold out.
		if (TextUtils.isEmpty(detail.itemId)) {
			showShopLinkError(getString(R.string.gotaobao_alert_soldout));
			return;
		}

		if (DailyNew.openItemDirectly) {
			openTaobaoPage(detail.numId);
			// The direct path records the click here, because only BuyActivity.openPage records it
			// on the other path.
			StatsRecorder.recordItemClick(this, detail.bidUrl, detail.itemId, ActionFrom.Stream);
		} else {
			openBuyActivity(detail.buyUrl, detail.openType, detail.bidUrl, detail.itemId);
		}
	}

	@Override
	public void showShopLinkError(String errorMsg) {
		this.finish();
		showToast(errorMsg);
	}

}
