/*
 * Application subclass of Library that exposes a shared four-thread pool and lazily builds one
 * ShareHelper, kept until clearComponent drops it.
 */
package cn.talrolor.hers.business;

import android.app.Activity;

import cn.j.guang.library.Library;
import cn.j.hers.business.share.ShareHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JcnBizApplication extends Library {
    private static ExecutorService executor;

    public static ExecutorService getExecutor() {
        if (executor == null) {
            // Created on the first request and reused afterwards; tasks beyond four running at
            // once wait in the pool's queue.
            executor = Executors.newFixedThreadPool(4);
        }

        return executor;
    }

    public static JcnBizApplication getInstance() {
        // The cast holds only when the running Library instance is this class.
        return (JcnBizApplication) Library.getInstance();
    }

    public static String currentUrl;

    protected ShareHelper component;

    public ShareHelper getComponent() {
        return component;
    }

    public void clearComponent() {
        component = null;
    }

    public ShareHelper initComponent(Activity activity) {
        // Built from the first activity passed in; later calls return it whatever activity they
        // pass, until clearComponent resets it.
        if (component == null) {
            component = ShareHelper.newInstance().init(activity).createHandlers();
        }
        return component;
    }


}
