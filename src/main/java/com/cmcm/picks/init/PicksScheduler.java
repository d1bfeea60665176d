/*
 * A process-wide singleton counts bound clients and holds a running flag. After every unbind or
 * setRunning it checks whether both are idle; if so, it runs every registered callback once and
 * then forgets them. Neither bind nor registerCallback triggers the check, so a callback
 * registered while already idle waits for the next unbind or setRunning call.
 */
package com.cmcm.picks.init;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks who uses the download service (bound clients, running downloads) and tells the
 * registered callbacks when nobody does any more.
 */
public class PicksScheduler {

    public interface ScheduleCallback {
        void onFinish();
    }

    private static final PicksScheduler INSTANCE = new PicksScheduler();
    private final List<ScheduleCallback> callbacks = new ArrayList<>();
    private int bound;
    private boolean running;

    public static PicksScheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void bind() {
        bound++;
    }

    public void unbind() {
        synchronized (this) {
            // The count is clamped at 0, so extra unbind calls cannot make a later bind look idle.
            bound = Math.max(0, bound - 1);
        }
        finishIfIdle();
    }

    public void setRunning(boolean running) {
        synchronized (this) {
            this.running = running;
        }
        finishIfIdle();
    }

    public synchronized void registerCallback(ScheduleCallback callback, Context context) {
        callbacks.add(callback);
    }

    private void finishIfIdle() {
        List<ScheduleCallback> toRun;
        synchronized (this) {
            if (bound > 0 || running) {
                return;
            }
            // The callbacks are copied and cleared under the lock and run outside it. A callback
            // may therefore register again or call into this scheduler without deadlocking, and
            // each callback runs at most once.
            toRun = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (ScheduleCallback callback : toRun) {
            callback.onFinish();
        }
    }
}
