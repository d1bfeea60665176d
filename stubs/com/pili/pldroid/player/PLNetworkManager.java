// Stand-in for the Pili (Qiniu) PLDroid player: the DNS cache service; the stand-in resolves names through the platform, so there is nothing to start.
package com.pili.pldroid.player;

import android.content.Context;

public class PLNetworkManager {
    private static final PLNetworkManager INSTANCE = new PLNetworkManager();

    public static PLNetworkManager getInstance() {
        return INSTANCE;
    }

    public void startDnsCacheService(Context context) {
    }
}
