// Stand-in for the Cheetah Mobile (cmcm) SDK utilities: runs the SDK's background work on one worker thread.
package com.cmcm.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapCache {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cmcm-worker");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
