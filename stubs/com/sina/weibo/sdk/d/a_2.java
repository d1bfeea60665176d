// Stand-in for the Sina Weibo SDK: the Weibo API; there is no Weibo here, so no one is signed in, a sign-in ends in onError and a share is refused.
package com.sina.weibo.sdk.d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

public class a_2 {
    /** Code for "Weibo is not available on this device". */
    public static final int ERROR_UNAVAILABLE = -1;

    a_2() {
    }

    /** Registers the app. */
    public void a(Context context, AuthInfo info) {
    }

    /** Hands an activity result to the SDK; none ever belongs to it. */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** Shares a message (with or without the Weibo client); there is no Weibo to take it, so the share is not done. */
    public void a(com.sina.weibo.sdk.api.a_2 message, boolean clientOnly) {
        // This throws here, while the Weibo SDK reports how a share ended through its share
        // callback, not an exception.
        throw new IllegalStateException("Weibo is not available, the share is not done");
    }

    public void authorize(Activity activity, WbAuthListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_UNAVAILABLE, "Weibo is not available", null));
        }
    }
}
