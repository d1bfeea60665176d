/*
 * Lazily builds one executor that posts each Runnable to a Handler, and exposes it as an RxJava
 * Scheduler.
 */
package cn.j.hers.business.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private static MainThreadExecutor instance;
    private final Handler handler;
    private final io.reactivex.Scheduler scheduler;

    private MainThreadExecutor() {

        // Bound to the looper of whichever thread first calls getScheduler, so that first call
        // must come from the main thread for tasks to run there.
        handler = new Handler(Looper.myLooper());
        scheduler = io.reactivex.schedulers.Schedulers.from(this);
    }

    public synchronized static io.reactivex.Scheduler getScheduler() {

        if (instance == null) {

            instance = new MainThreadExecutor();
        }
        return instance.scheduler;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {

        handler.post(runnable);
    }
};
