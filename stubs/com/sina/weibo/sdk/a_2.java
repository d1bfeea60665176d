// Stand-in for the Sina Weibo SDK: the SDK's readiness check; the stand-in is ready at once.
package com.sina.weibo.sdk;

public class a_2 {
    /** Returns when the SDK is ready, throws while it is not. */
    public static void a() {
    }
}
