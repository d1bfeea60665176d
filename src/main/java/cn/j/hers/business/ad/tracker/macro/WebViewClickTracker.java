package cn.j.hers.business.ad.tracker.macro;

import android.text.TextUtils;
import android.view.View;

import cn.j.hers.business.ad.tracker.BaseAdTracker;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.net.HttpRequestQueue;

public class WebViewClickTracker extends BaseAdTracker {

	public WebViewClickTracker(BaseAdModel model, int flag, String url, String triggerType) {
		super(model, flag, url, triggerType);
	}

	@Override
	public boolean onClick(View view) {
		if (getModel() != null) {
			if (TextUtils.isEmpty(getUrl())) {
				return false;
			}
			String ip = HttpRequestQueue.getInstance().getIp();
			if (!TextUtils.isEmpty(ip)) {
				setUrl(getUrl().replace(BaseAdTracker.MacroType.IP.getMacro(), ip));
			}
			AdModel.AdClickCallback adCallback = getModel().getAdClickCallback();
			// When a click callback is set, the url opens in the web view and the base click
			// handling is skipped. Without one, it falls back to super.
			if (adCallback != null) {
				adCallback.openWebView(view, getModel().getTitle(), getUrl(), null, getModel().getAdSeat());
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
