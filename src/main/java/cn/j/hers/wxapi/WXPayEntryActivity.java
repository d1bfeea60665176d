/*
 * Shows the pay_result layout and hands incoming intents to a WeChat API instance that it creates
 * itself. It closes once a payment response arrives.
 */
package cn.j.hers.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.obrovel.core.R;

import com.sensetime.stmobile.utils.StLogger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay_result);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Calling setIntent keeps later getIntent calls in step with the newest callback.
		setIntent(intent);
		// The instance from onCreate is reused when a callback reaches an activity that already
		// exists.
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		StLogger.log("WXPay", resp.getType() + "",new Object[]{});
		// Only pay responses finish the screen; other types are logged and leave it open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			finish();
		}
	}
}
