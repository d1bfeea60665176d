/*
 * Receives callbacks from WeChat. onCreate hands the launch intent to the IWXAPI kept by the
 * application component, which calls back onReq or onResp on this activity. Requests either close
 * the screen or open the main screen plus a link carried in the message. Responses go to one of
 * three places: login handling for SendAuth, link opening for mini-program launches, or the share
 * callback stored on the component. Every response ends in finish, so the activity lasts only one
 * callback.
 */
package cn.j.hers.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.hers.business.share2.ShareCallback;
import cn.obrovel.business.service.AuthCallback;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 接收微信回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// 拿到保存好的WXAPI
			IWXAPI api = JcnApplication.getApp().getComponent().getWxApi();
			// 接受api,此类还实现了IWXAPIEventHandler接口
			boolean isIntented = api.handleIntent(getIntent(), this);
			// A false result means the intent was not a WeChat callback, so no handler will run
			// and the activity closes at once.
			if (!isIntented) {
				finish();
			}
		} catch (Exception e) {
			// Failures are only printed; the activity is not finished on this path.
			e.printStackTrace();
		}

	}

	@Override
	public void onReq(BaseReq req) {
		if (req == null)
			return;
		// Other request types are ignored and leave the activity open.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			closeActivity();
			break;
		// 微信带过来的消息，打开其中的链接
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			handleShowMessage((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	private void closeActivity() {
		finish();
	}

	private void handleShowMessage(ShowMessageFromWX.Req req) {
		// The media object is cast to WXAppExtendObject, and its extInfo string is used as the
		// link to open.
		WXMediaMessage msg = req.message;
		WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
		String jsonCallbackUrl = obj.extInfo;
		openLink(jsonCallbackUrl);
	}

	/**
	 * 打开主页面，链接不为空时再打开该链接
	 * 
	 * @param jsonCallbackUrl
	 */
	private void openLink(String jsonCallbackUrl) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a second
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// The main screen starts first so the link view opens above it; a null or empty link just
		// shows the main screen.
		if (!TextUtils.isEmpty(jsonCallbackUrl)) {
			Intent intentC = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonCallbackUrl));
			startActivity(intentC);
		}
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Login responses go to handleAuthResp; everything else, including mini-program results,
		// goes to handleResult.
		if (resp instanceof SendAuth.Resp) {
			handleAuthResp((SendAuth.Resp) resp);
		} else {
			handleResult(resp);
		}
		finish();
	}

	/**
	 * 处理分享之后的回调
	 * 
	 * @param resp
	 */
	private void handleResult(BaseResp resp) {
		// 小程序的回调
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			String jsonCallbackUrl = ((WXLaunchMiniProgram.Resp) resp).extMsg;
			openLink(jsonCallbackUrl);
		} else {// 分享等其他回调
			// The callback is read from the component on each response; when it is null, the
			// result is dropped without notice.
			ShareCallback shareCallback = JcnApplication.getApp().getComponent().getCallback();
			if (resp.errCode == 0) {// 成功
				if (null != shareCallback) {
					shareCallback.onSuccess();
				}
			} else if (-2 == resp.errCode) {// 用户取消
				if (null != shareCallback) {
					shareCallback.onCancel();
				}
			} else { // 失败
				if (null != shareCallback) {
					shareCallback.onFailure();
				}
			}
		}
	}

	/**
	 * 处理登录回调
	 * 
	 * @param resp
	 */
	private void handleAuthResp(SendAuth.Resp resp) {
		String code = null;
		AuthCallback authCallback = JcnApplication.getApp().getComponent().getService();
		if (resp.errCode == 0) {// 成功，获取code并交由登录流程处理
			code = resp.code;
			// On success the code and state go to sendWx; the AuthCallback is not called on this
			// path.
			JcnApplication.getApp().getComponent().sendWx(code, resp.state);
		} else if (-2 == resp.errCode) {// 用户取消
			if (null != authCallback) {
				authCallback.onError(2, 0);
			}
		} else { // 失败
			if (null != authCallback) {
				authCallback.onError(3, 0);
			}
		}
	}

}
