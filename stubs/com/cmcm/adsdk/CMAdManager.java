// Stand-in for the Cheetah Mobile (cmcm) ad SDK: keeps the app context; no ad network is contacted.
package com.cmcm.adsdk;

import android.content.Context;

public class CMAdManager {
    private static Context context;

    public static void applicationInit(Context ctx, String appId, String channelId) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
