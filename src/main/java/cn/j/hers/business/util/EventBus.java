package cn.j.hers.business.util;

public class EventBus {

    public static void register(Object object) {
        try {
            org.greenrobot.eventbus.c_2.a().a(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike register, post does not catch exceptions; they reach the caller.
     */
    public static void post(Object object) {
        org.greenrobot.eventbus.c_2.a().c(object);
    }

    public static void unregister(Object object) {

        // A null object is ignored here.
        if (object != null) {

            org.greenrobot.eventbus.c_2.a().d(object);
        }
    }

};
