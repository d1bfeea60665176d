// Stand-in for the Sina Weibo SDK: makes the Weibo API.
package com.sina.weibo.sdk.d;

import android.content.Context;

public class b_2 {
    public static a_2 a(Context context) {
        return new a_2();
    }
}
