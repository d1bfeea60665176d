/*
 * Installs itself as the default uncaught-exception handler and keeps the handler it replaced. On
 * a crash it first writes a report file, then either relaunches an activity in a cleared task and
 * kills the process, or passes the crash on to the earlier handler.
 */
package cn.zendador.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * The app's crash handler: writes each uncaught exception with the app version and device to
 * files/crash/, then restarts the given activity in a new task, or, without one, hands the crash to
 * the handler that was installed before.
 */
public class CrashInfoHelper implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Class<? extends Activity> restartActivityClass;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashInfoHelper(Context context, Class<? extends Activity> restartActivityClass,
                            Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.restartActivityClass = restartActivityClass;
        this.previous = previous;
    }

    public static void install(Context context, Class<? extends Activity> restartActivityClass) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling install again does nothing, so the handler never chains to itself.
        if (current instanceof CrashInfoHelper) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashInfoHelper(context, restartActivityClass, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        saveCrashInfo(thread, throwable);
        if (restartActivityClass != null) {
            Intent intent = new Intent(context, restartActivityClass);
            // NEW_TASK is required to start an activity from a non-activity context, and
            // CLEAR_TASK drops the crashed activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            // The process is killed right after the start request, so the activity comes up in a
            // fresh process rather than in the broken state.
            Process.killProcess(Process.myPid());
            System.exit(10);
        } else if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable throwable) {
        // Any error while writing is ignored, so the restart or hand-off still takes place.
        long now = System.currentTimeMillis();
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        // The millisecond timestamp names the file, so each crash gets its own report, and
        // try-with-resources closes it even if writing fails.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + now + ".txt")))) {
            String version = "";
            // A failed version lookup keeps the report, just without a version.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName + " (" + info.versionCode + ")";
            } catch (Exception ignored) {
            }
            out.println("time: " + now);
            out.println("version: " + version);
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        } catch (Exception ignored) {
        }
    }
}
