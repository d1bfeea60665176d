// Stand-in for the Getui (igexin) push SDK: nothing is registered with a push server; it keeps which services the app named, and tags are only
// accepted locally (setTag answers 0, no result comes back, as there is no server to confirm them).
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Class<?> pushService;
    private Class<? extends GTIntentService> intentService;
    private Tag[] tags = new Tag[0];

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        initialize(context, PushService.class);
    }

    public void initialize(Context context, Class<?> serviceClass) {
        pushService = serviceClass;
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        intentService = serviceClass;
    }

    /** The intent service the app registered, where callbacks go; null before registration. */
    public Class<? extends GTIntentService> getPushIntentService() {
        return intentService;
    }

    /** Keeps the tags; 0 means accepted. */
    public int setTag(Context context, Tag[] tagList, String sn) {
        tags = tagList == null ? new Tag[0] : tagList.clone();
        return 0;
    }
}
