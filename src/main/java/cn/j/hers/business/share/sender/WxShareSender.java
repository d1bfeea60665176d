/*
 * canHandle stores the callback and sends an auth request, returning 0 once the request is sent
 * and 2 when it cannot be. onResult later turns the code and state into JSON for that callback.
 * Because the callback is kept in a field, each canHandle replaces the previous one, and onResult
 * always reports to the one stored last.
 */
package cn.j.hers.business.share.sender;

import cn.obrovel.business.service.AuthCallback;
import cn.j.hers.business.share.result.ShareSender;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat sign-in: canHandle sends the auth request, and WXEntryActivity hands the code back
 * through onResult, which passes it on as the token of the auth result.
 */
public class WxShareSender implements ShareSender {

    private final IWXAPI wxApi;
    private AuthCallback callback;

    public WxShareSender(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    @Override
    public int canHandle(AuthCallback result) {
        // Stored before the checks, so even a failed start leaves this callback in place for a
        // later onResult.
        this.callback = result;
        // A missing API and an app that is not installed both give 2, unlike WeChatShare, which
        // returns 1 for the latter.
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            if (result != null) {
                result.onError(3, 0);
            }
            return 2;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // "login" followed by the current ms, for example "login12345", sent so it can come back
        // as the state passed to onResult.
        req.state = "login" + System.currentTimeMillis();
        // A request WeChat did not accept is reported the same way as a missing app.
        if (!wxApi.sendReq(req)) {
            if (result != null) {
                result.onError(3, 0);
            }
            return 2;
        }
        return 0;
    }

    @Override
    public void onResult(String code, String state) {
        // Does nothing if canHandle was never called.
        if (callback == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // The auth code goes under "token", matching the key the other senders use; for
            // example {"token":"c1","state":"login12345"}.
            json.put("token", code);
            json.put("state", state);
            callback.onResult(0, json.toString());
        } catch (JSONException e) {
            callback.onError(3, 0);
        }
    }
}
