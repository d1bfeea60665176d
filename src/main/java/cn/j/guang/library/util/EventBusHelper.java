/*
 * Keeps one lazily created instance holding the activities registered with it, so they can all be
 * finished together. addActivity and removeActivity are meant to be paired with activity creation
 * and destruction. finishAll calls finish on each registered activity and then requests garbage
 * collection.
 */
package cn.j.guang.library.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class EventBusHelper {

    private static EventBusHelper instance;

    private List<Activity> activities;

    private EventBusHelper() {
        activities = new LinkedList<Activity>();
    }

    public static EventBusHelper getInstance() {

        if (instance == null) {

            instance = new EventBusHelper();

        }

        return instance;

    }

    /**
     * 向链表添加元素（Activity），在用于Activity创建时
     */

    public void addActivity(Activity activity) {
        int sum = 0;
        // Entries are compared by reference, so the same activity is stored only once and repeated
        // adds are ignored.
        for (Activity oldActivity : activities) {
            if (oldActivity == activity) {
                sum++;
            }
        }

        if (sum == 0) {
            activities.add(activity);
        }
    }

    /**
     * 删除链表的元素（Activity）在Activity的销毁时调用
     */
    public void removeActivity(Activity activity) {
        int sum = 0;
        for (Activity oldActivity : activities) {
            if (oldActivity == activity) {
                sum = sum + 1;
            }
        }

        if (sum > 0) {
            // Runs only when the activity is present; entries leave the list solely through this
            // method, since finishAll does not remove them.
            activities.remove(activity);
        }
    }

    /**
     * 遍历所有Activity并finish
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();

        }
        forceGc();
    }

    public void forceGc() {
        System.gc();
    }

}
