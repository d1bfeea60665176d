/*
 * On click, this tracker opens its click url in a web view through the model's callback and skips
 * the base click handling.
 */
package cn.j.hers.business.ad.tracker.macro;

import android.text.TextUtils;
import android.view.View;

import cn.j.hers.business.ad.action.BaseAdTracker;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.network.HttpRequestQueue;

public class WebViewClickTracker extends BaseAdTracker {

	public WebViewClickTracker(BaseAdModel model, int flag, String url, String triggerType) {
		super(model, flag, url, triggerType);
	}

	@Override
	public boolean onClick(View view) {
		// A missing model or callback falls through to super.onClick. An empty click url returns
		// false without calling it.
		if (getModel() != null) {
			if (TextUtils.isEmpty(getClickUrl())) {
				return false;
			}
			String ip = HttpRequestQueue.getInstance().getIp();
			if (!TextUtils.isEmpty(ip)) {
				// The IP placeholder is replaced and stored back, so later clicks reuse the
				// substituted url.
				setClickUrl(getClickUrl().replace(BaseAdTracker.AdMacro.IP.getPlaceholder(), ip));
			}
			AdModel.AdClickCallback adCallback = getModel().getAdClickCallback();
			if (adCallback != null) {
				adCallback.openWebView(view, getModel().getTitle(), getClickUrl(), null, getModel().getAdSeat());
				return true;
			}
		}
		return super.onClick(view);
	}

	@Override
	protected String finishUrl(String url) {
		return url;
	}

	@Override
	protected String replaceMacros(String url) {
		return url;
	}
}
