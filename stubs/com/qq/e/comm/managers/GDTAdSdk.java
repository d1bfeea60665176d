// Stand-in for the Tencent GDT ad SDK: keeps the app id; nothing is contacted.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    private static String appId;

    public static void init(Context context, String id) {
        appId = id;
    }
}
