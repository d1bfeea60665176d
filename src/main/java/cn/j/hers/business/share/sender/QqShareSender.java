/*
 * Starts a QQ login for the activity given to init and reports the outcome to the AuthCallback
 * passed to canHandle. canHandle returns 2 at once when the SDK object or the activity is missing,
 * and otherwise returns 0 after starting the login. The real result comes later through the
 * listener: onResult(0, json) on success, onError with code 3 on failure and code 2 on cancel.
 * init must be called before canHandle.
 */
package cn.j.hers.business.share.sender;

import android.app.Activity;

import cn.obrovel.business.service.AuthCallback;
import cn.j.hers.business.share.result.ShareSender;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ sign-in through the Tencent SDK; the open id and access token of a completed login are handed
 * on as the auth result.
 */
public class QqShareSender implements ShareSender {

    private final Tencent tencent;
    /**
     * Set only by init; until then canHandle fails with 2.
     */
    private Activity activity;

    public QqShareSender(Tencent tencent) {
        this.tencent = tencent;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int canHandle(final AuthCallback result) {
        if (tencent == null || activity == null) {
            if (result != null) {
                // The callback hears of the failure as well as the caller, so either can react.
                result.onError(3, 0);
            }
            return 2;
        }
        tencent.login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // A null callback still lets the login run; its result is simply dropped.
                if (result == null) {
                    return;
                }
                try {
                    // The response must be a JSONObject holding openid and access_token; any other
                    // type, a null response or a missing key ends in onError(3, 0).
                    JSONObject auth = (JSONObject) response;
                    JSONObject json = new JSONObject();
                    json.put("id", auth.getString("openid"));
                    json.put("token", auth.getString("access_token"));
                    // Sends, for example, {"id":"A1","token":"T1"}, the same shape that the Weibo
                    // sender produces.
                    result.onResult(0, json.toString());
                } catch (JSONException | ClassCastException | NullPointerException e) {
                    result.onError(3, 0);
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (result != null) {
                    // The SDK's error code goes in the second value, or 0 when the error object is
                    // null.
                    result.onError(3, uiError == null ? 0 : uiError.errorCode);
                }
            }

            @Override
            public void onCancel() {
                if (result != null) {
                    // 2 marks a cancel, kept apart from the failure code 3.
                    result.onError(2, 0);
                }
            }
        });
        // 0 means the login was started, not that it succeeded.
        return 0;
    }

    /**
     * QQ answers through the SDK listener above, so nothing comes in this way.
     */
    @Override
    public void onResult(String from, String msg) {
    }
}
