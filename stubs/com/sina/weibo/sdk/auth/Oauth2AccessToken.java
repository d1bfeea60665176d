// Stand-in for the Sina Weibo SDK: the user id and token of a sign-in.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String uid;
    private final String accessToken;

    public Oauth2AccessToken(String uid, String accessToken) {
        this.uid = uid;
        this.accessToken = accessToken;
    }

    public String getUid() { return uid; }

    public String getAccessToken() { return accessToken; }
}
