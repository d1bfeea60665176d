// Stand-in for the Getui (igexin) push SDK: nothing is registered with a push server; the services the app names and its tags are only
// accepted (setTag answers 0, no result comes back, as there is no server to confirm them).
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        initialize(context, PushService.class);
    }

    public void initialize(Context context, Class<?> serviceClass) {
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
    }

    /** Takes the tags; 0 means accepted. */
    public int setTag(Context context, Tag[] tagList, String sn) {
        return 0;
    }
}
