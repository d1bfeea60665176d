package cn.j.hers.business.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private static MainThreadExecutor instance;
    private final Handler handler;
    private final d.a.f_2 scheduler;

    private MainThreadExecutor() {

        // Uses the looper of whichever thread first calls getScheduler, so that thread must
        // already have a looper.
        handler = new Handler(Looper.myLooper());
        scheduler = d.a.g.a_2.a(this);
    }

    /**
     * Synchronized lazy init keeps this to a single instance.
     */
    public synchronized static d.a.f_2 getScheduler() {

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
