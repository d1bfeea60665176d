/*
 * Routes register, post and unregister to the default greenrobot EventBus. register prints and
 * drops any exception, unregister ignores null, and post lets exceptions through.
 */
package cn.j.hers.business.util;

public class EventBus {

    public static void register(Object object) {
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void post(Object object) {
        org.greenrobot.eventbus.EventBus.getDefault().post(object);
    }

    public static void unregister(Object object) {

        if (object != null) {

            org.greenrobot.eventbus.EventBus.getDefault().unregister(object);
        }
    }

};
