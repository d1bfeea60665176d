// Stand-in for the Tencent GDT ad SDK: takes the app id; nothing is contacted.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    public static void init(Context context, String id) {
    }
}
