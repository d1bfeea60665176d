/*
 * Keeps the device's MiPush topic subscriptions in step with the user's tag list, which is stored
 * in preferences. updateUserTags stores the wanted list under "userTagsNew" and starts push
 * registration. Once registration succeeds, the receiver calls syncTags, which diffs "userTagsNew"
 * against the last applied list in "userTags", records the new list as applied, and subscribes or
 * unsubscribes the difference. PushSyncLock blocks a second sync while commands are outstanding:
 * each command sent acquires a count and each command result releases one. addLocalTag and
 * removeLocalTag correct "userTags" when a command fails.
 */
package cn.jalrevik.guang.app.content;

import android.content.Context;
import android.util.Log;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 小米推送的用户tag同步
 */
public class PushTagManager {
    /**
     * Created once, on the first registration, and kept for the life of the process.
     */
    private static XiaoMiPushMessageReceiver.PushMessageHandler pushHandler = null;

    public static void updateUserTags(java.util.List<String> tags, Context context) {
        if (tags != null) {
            // Stored in the list's toString form; every reader parses it back with Gson as
            // List<String>. A null list leaves the pending value unchanged, but registration still
            // starts.
            PrefUtils.putPref( "userTagsNew", tags.toString());
        }
        PushTagManager.initPush(context);
    }

    /**
     * Type token for List<String>, shared by every reader of the two tag preferences.
     */
    public static Type tagListType() {
        return new TypeToken<java.util.List<String>>() {
        }.getType();
    }

    public static java.util.List<String> readUserTags(Gson gson, Type tagType) {
        // With the empty default, Gson returns null, which syncTags treats as the first run.
        String rawTags = PrefUtils.getPref("userTags", "");
        return (java.util.List<String>) gson.fromJson(rawTags, tagType);
    }

    /**
     * 把 `userTagsNew` 与 `userTags` 做 diff，然后增删推送的tag
     *
     * @param sync_request_from_app 未使用
     * @param context
     */
    public static void syncTags(boolean sync_request_from_app,Context context) {
        // Returns at once while a sync is in progress; otherwise it takes the lock, which also
        // zeroes the command count.
        if (PushSyncLock.isLocked()) return;

        PushSyncLock.lock();
        Type tagType = tagListType();
        Gson gson = new Gson();
        String userTagsnew_raw = PrefUtils.getPref("userTagsNew", "");
        java.util.List<String> userTagsNew = (java.util.List<String>) gson.fromJson(userTagsnew_raw, tagType);
        // Nothing is pending (the previous sync clears the value), so the lock is released and
        // nothing is sent.
        if (userTagsNew == null) {
            PushSyncLock.reset();
            return;
        }

        java.util.List<String> userTags = readUserTags(gson, tagType);
        if (userTags == null) {// 首次执行
            // On the first run, the list returned by MiPushClient.getAllAlias is recorded and
            // passed to applyTags as the base to diff against.
            java.util.List<String> filter = MiPushClient.getAllAlias(context);
            PrefUtils.putPref("userTags", filter.toString());
            PushTagManager.applyTags(filter);
            return;
        }
        // The new list is recorded as applied and the pending value cleared before any command
        // goes out. Failed commands are patched afterwards through addLocalTag and removeLocalTag.
        PrefUtils.putPref("userTags", userTagsnew_raw);
        PrefUtils.putPref("userTagsNew", "");
        // diffTags changes both lists in place, turning them into the add set and the remove set
        // that pushTagChanges then sends.
        diffTags(userTagsNew, userTags);
        pushTagChanges(userTagsNew, userTags);
    }

    /**
     * Same steps as the second half of syncTags, with the supplied list as the old state; null
     * counts as an empty old list, so every new tag is added.
     */
    public static void applyTags(java.util.List<String> filterNeedRemoveTags) {// 首次执行


        Type tagType = tagListType();
        Gson gson = new Gson();
        String userTagsnew_raw = PrefUtils.getPref("userTagsNew", "");
        java.util.List<String> userTagsNew = (java.util.List<String>) gson.fromJson(userTagsnew_raw, tagType);
        if (userTagsNew == null) {
            PushSyncLock.reset();
            return;
        }
        java.util.List<String> userTags = filterNeedRemoveTags;
        if (userTags == null) {
            userTags = new ArrayList<>();
        }
        PrefUtils.putPref("userTags", userTagsnew_raw);
        PrefUtils.putPref("userTagsNew", "");
        diffTags(userTagsNew, userTags);
        pushTagChanges(userTagsNew, userTags);
    }

    /**
     * Example: new [a,b,c] and old [b,d] become [a,c] (to add) and [d] (to remove). The copy is
     * needed because the first removeAll has already changed userTagsNew before the second one
     * runs.
     */
    public static void diffTags(java.util.List<String> userTagsNew, java.util.List<String> userTags) {
        java.util.List<String> userTagsNew_raw_copy = new ArrayList<String>();
        userTagsNew_raw_copy.addAll(userTagsNew);// 浅拷贝
        if (userTags != null) {
            userTagsNew.removeAll(userTags);
            userTags.removeAll(userTagsNew_raw_copy);
        }
    }

    public static void pushTagChanges(java.util.List<String> need_to_add_tags, java.util.List<String> need_to_remove_tags) {
        // With nothing to add or remove, no command result will arrive to release the lock, so it
        // is reset here.
        if (need_to_add_tags.size() == 0 && need_to_remove_tags.size() == 0) {
            PushSyncLock.reset();
        }
        Logger.logVerbose("Push", "del:" + need_to_remove_tags.toString() + " add:" + need_to_add_tags.toString());
        // Commands are sent only on devices that ScreenUtils identifies as Xiaomi, removals before
        // additions; each tag sent acquires one lock count in the receiver.
        if (ScreenUtils.isXiaomi()) {
            XiaoMiPushMessageReceiver.deleteTags(need_to_remove_tags);
            XiaoMiPushMessageReceiver.setTags(need_to_add_tags);
        }
    }

    /**
     * Serialises the read-modify-write of "userTags" between addLocalTag and removeLocalTag.
     */
    private static Object LOCK = new Object();

    /**
     * Appends without checking whether the tag is already there, so the list can hold duplicates.
     */
    public static void addLocalTag(String restTag) {
        synchronized (LOCK) {
            String delTagLocalFromAddlist = PrefUtils.getPref("userTags", "");
            Logger.logVerbose("delTagLocalFromAddlist", "tag queue before:" + delTagLocalFromAddlist);
            Gson gson = new Gson();
            java.util.List<String> userTags = (java.util.List<String>) gson.fromJson(delTagLocalFromAddlist, PushTagManager.tagListType());
            if (userTags == null) {
                userTags = new ArrayList<String>();
            }
            userTags.add(restTag);
            PrefUtils.putPref("userTags", userTags.toString());
        }
    }

    /**
     * Removes only the first occurrence, and writes only if the tag was found.
     */
    public static void removeLocalTag(String restTag) {
        synchronized (LOCK) {
            String delTagLocalFromAddlist = PrefUtils.getPref("userTags", "");
            Gson gson = new Gson();
            java.util.List<String> userTags = (java.util.List<String>) gson.fromJson(delTagLocalFromAddlist, PushTagManager.tagListType());
            if (userTags == null) {
                return;
            }
            if (userTags.contains(restTag)) {
                userTags.remove(restTag);
                PrefUtils.putPref("userTags", userTags.toString());
            }
        }
    }

    public static void initPush(Context context) {
        if (ScreenUtils.isXiaomi()) {
            Log.d("MiPush", "initialize MiPush");
            registerPush(context);
        }
    }

    /**
     * The registration result arrives asynchronously in
     * XiaoMiPushMessageReceiver.onReceiveRegisterResult, which is where syncTags is started.
     */
    private static void registerPush(Context context) {
        if (null == pushHandler) {
            pushHandler = new XiaoMiPushMessageReceiver.PushMessageHandler(context);
        }
        // 注册push服务，注册成功后会向XiaoMiPushMessageReceiver发送广播, 用来接收返回消息和命令执行结果.
        MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    /**
     * tag增删时占用的推送同步锁
     */
    public static class PushSyncLock {// 正常的时候，count为零
        /**
         * locked marks a sync in progress; count is the number of subscribe/unsubscribe results
         * still expected. Example: lock, then two acquires give count 2; the second release brings
         * it to 0 and unlocks.
         */
        private static boolean locked = false;
        private static int count = 0;

        public static void reset() {
            count = 0;
            locked = false;
        }

        public static void lock() {
            // Zeroing here discards any results still counted from an earlier sync.
            count = 0;
            locked = true;
        }

        public static boolean isLocked() {
            return locked;
        }

        /**
         * Unlocks only when no results are outstanding; acquire alone never unlocks.
         */
        public static void unlockIfIdle() {
            if (count == 0) {
                Logger.logVerbose("lock ", "open");
                locked = false;
            }
        }

        public static void acquire() {
            count++;
        }

        public static void release() {
            count--;
            unlockIfIdle();
        }

    }
}
