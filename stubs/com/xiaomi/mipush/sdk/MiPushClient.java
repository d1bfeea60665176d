// Stand-in for the Xiaomi MiPush SDK: nothing is registered with a push server (registerPush brings no reg id); aliases and topics are kept
// in this process and each change is confirmed (code 0) to the app's PushMessageReceiver by a broadcast.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";

    private static final Set<String> ALIASES = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> TOPICS = Collections.synchronizedSet(new LinkedHashSet<>());

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void setAlias(Context context, String alias, String category) {
        ALIASES.add(alias);
        confirm(context, COMMAND_SET_ALIAS, alias);
    }

    public static void subscribe(Context context, String topic, String category) {
        TOPICS.add(topic);
        confirm(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        TOPICS.remove(topic);
        confirm(context, COMMAND_UNSUBSCRIBE_TOPIC, topic);
    }

    public static List<String> getAllAlias(Context context) {
        synchronized (ALIASES) {
            return new ArrayList<>(ALIASES);
        }
    }

    private static void confirm(Context context, String command, String argument) {
        List<String> args = new ArrayList<>();
        args.add(argument);
        Intent intent = new Intent(PushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_COMMAND)
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, new MiPushCommandMessage(command, 0, args));
        context.sendBroadcast(intent);
    }
}
