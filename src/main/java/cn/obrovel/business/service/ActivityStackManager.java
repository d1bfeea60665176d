/*
 * Tracks every activity of the app in creation order and tells whether the app is in the
 * foreground, using one set of lifecycle callbacks registered on the Application. Creation appends
 * to a shared static list, trims it to a maximum size and keeps the activity whose simple name is
 * "MainActivity" at the bottom; destruction removes the entry. Start and stop events drive a
 * shared counter whose moves between zero and one send an app-foregrounded or app-backgrounded
 * broadcast and touch the clipboard. init must run before getInstance, or getInstance throws.
 */
package cn.obrovel.business.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.j.guang.library.Library;
import cn.j.guang.library.util.ClipboardHelper;
import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.model.common.SimpleConfig;

import java.util.LinkedList;

/**
 * Manage activity by stack
 */
public class ActivityStackManager {

    private static ActivityStackManager instance;
    /**
     * Oldest activity at the head and newest at the tail; entries are added in onActivityCreated
     * and removed in onActivityDestroyed or finishAll.
     */
    private final static LinkedList<Activity> activityStack = new LinkedList<>();
    /**
     * Number of activities started but not yet stopped; zero means no activity is visible, which
     * isInBackground reports as background.
     */
    private static int startedActivityCount;
    /**
     * SystemClock.elapsedRealtime at the last move to background; it is not reset on return to the
     * foreground, so it keeps the last value.
     */
    private static long backgroundSinceTime;
    private String tag = getClass().getSimpleName();

    /**
     * Each init call builds a new instance and registers another set of callbacks on the
     * Application, while the list and counter stay shared because they are static.
     */
    public static ActivityStackManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("ActivityStackManager was not initialized!");
        }
        return instance;
    }

    public static void init(Application application) {
        // Uses a stack limit of 15 activities when none is given.
        init(application, 15);
    }

    public static void init(Application application, int maxSize) {
        instance = new ActivityStackManager(application, maxSize);
    }

    private ActivityStackManager(Application application, int maxSize) {
        registerCallbacks(application, maxSize);
    }

    public Activity getTopActivity() {
        return activityStack.peekLast();
    }

    public Activity getMainActivity() {
        return findActivityByName("MainActivity");
    }

    /**
     * Matches on the simple class name and returns the oldest match, or null when none is in the
     * list.
     */
    public Activity findActivityByName(String name) {
        for (Activity activity : activityStack) {
            if (activity.getClass().getSimpleName().equals(name)) {
                return activity;
            }
        }
        return null;
    }

    public boolean isInBackground() {
        return startedActivityCount == 0;
    }

    public long getBackgroundTime() {
        return backgroundSinceTime;
    }

    public int getActivityCount() {
        return activityStack.size();
    }

    /**
     * 结束所有activity
     */
    public void finishAll() {
        // Removes from the head, so the oldest is finished first; when onActivityDestroyed later
        // runs for these, remove finds nothing because they are already gone.
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.poll();
            if (activity != null) {
                activity.finish();
            }
        }
        System.gc();
    }

    private void registerCallbacks(Application application, final int maxSize) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.logInfo(tag, "onActivityCreated:" + activity.getClass().getSimpleName()
                        + "@" + activity.getTaskId());
                activityStack.offer(activity);

                // trim the stack to maxSize, keeping MainActivity at the bottom
                Activity mainActivity = null;
                // Trimming runs after the new activity is appended, so with maxSize 15 a 16th
                // creation removes exactly one entry from the bottom.
                while (activityStack.size() > maxSize) {
                    Activity bottomActivity = activityStack.poll();
                    if (bottomActivity != null) {
                        if (!bottomActivity.getClass().getSimpleName().equals("MainActivity")) {
                            bottomActivity.finish();
                        } else {
                            // When the bottom entry is MainActivity, the entry above it is also
                            // removed and finished and MainActivity is held back; with 16 entries
                            // this leaves 14, so the loop stops and re-adding MainActivity gives
                            // 15.
                            Activity secondMainActivity = activityStack.poll();
                            if (secondMainActivity != null) {
                                secondMainActivity.finish();
                            }
                            mainActivity = bottomActivity;
                        }
                    }
                }

                if (mainActivity != null) {
                    // Re-inserted at the head so MainActivity stays the bottom entry after
                    // trimming.
                    activityStack.offerFirst(mainActivity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The check comes before the increment so the foreground work runs only on the 0
                // to 1 move, including the first start after launch.
                if (startedActivityCount == 0) {
                    onAppForegrounded();
                }
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reaching zero means the last visible activity stopped, so the time is recorded
                // before the background work runs.
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    backgroundSinceTime = SystemClock.elapsedRealtime();
                    onAppBackgrounded();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityStack.remove(activity);
            }
        });
    }

    private void onAppBackgrounded() {
        Intent intent = new Intent();
        intent.setAction("action_app_backgrounded");
        try {
            // Broadcasts first, then copies the configured value to the clipboard only when that
            // config exists and its value is non-empty; any exception is only printed.
            Library.getContext().sendBroadcast(intent);
            SimpleConfig appScreenStartInfoConfig = ConfigManager.getInstance().getConfig("SHEAR_PLATE");
            if(appScreenStartInfoConfig != null && !TextUtils.isEmpty(appScreenStartInfoConfig.value)){
                ClipboardHelper.copyToClipboard(Library.getContext(),appScreenStartInfoConfig.value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onAppForegrounded() {
        Intent intent = new Intent();
        intent.setAction("action_app_foregrounded");
        try {
            Library.getContext().sendBroadcast(intent);
            // Sends the foreground broadcast, then asks the clipboard helper to clear its
            // clipboard; exceptions are only printed.
            ClipboardHelper.clearSecretClipboard(Library.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
