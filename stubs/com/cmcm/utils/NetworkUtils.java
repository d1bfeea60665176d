// Stand-in for the Cheetah Mobile (cmcm) SDK utilities: network state, read through the download module's NetWorkUtil.
package com.cmcm.utils;

import android.content.Context;

import com.cmcm.picks.down.util.NetWorkUtil;

public class NetworkUtils {
    /** One of the NetWorkUtil.NETWORK_TYPE_ values. */
    public static int getNetworkType(Context context) {
        return NetWorkUtil.getNetworkState(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetWorkUtil.isNetworkAvailable(context);
    }
}
