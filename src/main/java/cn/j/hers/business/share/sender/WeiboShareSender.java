/*
 * Starts a Weibo authorization through weiboApi for the activity given to init, and reports the
 * outcome to the AuthCallback passed to canHandle. canHandle returns 2 at once when weiboApi or
 * the activity is missing, and otherwise returns 0 after starting. The real result arrives later
 * through the listener: onResult(0, json) on success, onError with code 3 on failure and code 2 on
 * cancel. init must be called before canHandle.
 */
package cn.j.hers.business.share.sender;

import android.app.Activity;

import cn.obrovel.business.service.AuthCallback;
import cn.j.hers.business.share.result.ShareSender;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weibo sign-in through the Weibo SDK; the uid and access token of a completed authorization are
 * handed on as the auth result.
 */
public class WeiboShareSender implements ShareSender {

    private final com.sina.weibo.sdk.d.a_2 weiboApi;
    /**
     * Set only by init; until then canHandle fails with 2.
     */
    private Activity activity;

    public WeiboShareSender(com.sina.weibo.sdk.d.a_2 weiboApi) {
        this.weiboApi = weiboApi;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int canHandle(final AuthCallback result) {
        if (weiboApi == null || activity == null) {
            if (result != null) {
                result.onError(3, 0);
            }
            return 2;
        }
        weiboApi.authorize(activity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken token) {
                // A null callback still lets the authorization run; its result is simply dropped.
                if (result == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    // The uid and access token fill "id" and "token", the same JSON shape as the
                    // QQ sender, so callers read both senders alike.
                    json.put("id", token.getUid());
                    json.put("token", token.getAccessToken());
                    result.onResult(0, json.toString());
                } catch (JSONException e) {
                    result.onError(3, 0);
                }
            }

            @Override
            public void onError(UiError error) {
                if (result != null) {
                    // The SDK's error code goes in the second value, or 0 when the error object is
                    // null.
                    result.onError(3, error == null ? 0 : error.errorCode);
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
        // 0 means the authorization was started, not that it succeeded.
        return 0;
    }

    /**
     * Weibo answers through the SDK listener above, so nothing comes in this way.
     */
    @Override
    public void onResult(String from, String msg) {
    }
}
