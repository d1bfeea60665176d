// Stand-in for the Sina Weibo SDK: the app's key, redirect URL and scope (handed over, not read: there is no Weibo to sign in to).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
