/*
 * Installs the crash reporter through CrashInfoHelper and keeps one static application context for
 * it, either from this Application subclass or from any context passed in.
 */
package cn.j.guang;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.zendador.ui.helper.CrashInfoHelper;

public class AppCrashUtil extends Application {
    /**
     * Set first by the constructor, then replaced with the application context each time
     * initCrashReporter runs.
     */
    private static Context appContext;

    public AppCrashUtil() {
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initCrashReporter(this);
    }

    public static void initCrashReporter(Context context) {
        initCrashReporter(context, null);
    }

    /**
     * An Application is used as it is, and any other context is swapped for its application
     * context so an Activity is never held statically. restartActivityClass may be null.
     */
    public static void initCrashReporter(Context context, Class<? extends Activity> restartActivityClass) {
        if (context instanceof Application) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }
        CrashInfoHelper.install(appContext, restartActivityClass);
    }

}
