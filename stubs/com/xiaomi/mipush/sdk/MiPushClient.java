// Stand-in for the Xiaomi MiPush SDK: nothing is registered with a push server (registerPush brings no reg id); alias and
// topic changes are only accepted: no result comes back, as there is no server to confirm them, and no alias is registered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";

    /**
     * Empty here, while the SDK registers and later sends the register result to the app's
     * PushMessageReceiver; that result never arrives.
     */
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void unsubscribe(Context context, String topic, String category) {
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>();
    }
}
