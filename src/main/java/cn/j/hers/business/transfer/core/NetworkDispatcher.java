/*
 * Runs a background worker thread that drains a shared blocking queue of requests until told to
 * quit. A cancelled request is finished at once with a discard label. An ImageUploadItem is marked
 * with state 2 and handed to UploadManager, whose callback forwards progress, failure and success
 * to the item's PartListener. Requests of any other type are taken off the queue and not acted on.
 * The queue is passed in, so several dispatchers can share one.
 */
package cn.j.hers.business.transfer.core;

import android.os.Handler;
import android.os.Looper;

import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;

import java.util.concurrent.BlockingQueue;

/**
 * Responsible for network communication thread class
 */
public class NetworkDispatcher extends Thread {
    private final BlockingQueue<Request> requestQueue;

    /**
     * Volatile so that the flag written by quit on another thread is seen by this thread when it
     * wakes from the interrupt.
     */
    private volatile boolean quitting = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetworkDispatcher(BlockingQueue<Request> queue) {
        this.requestQueue = queue;
    }

    /**
     * The flag is set before interrupting because the interrupted take checks it straight away; an
     * interrupt without the flag only makes the loop wait again.
     */
    public void quit() {
        quitting = true;
        interrupt();
    }

    @Override
    public void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            Request request;
            try {
                request = requestQueue.take();
            } catch (InterruptedException e) {
                // An interrupt that arrives while this thread is inside executePart stays pending,
                // so the next take throws at once and lands here.
                if (quitting) return;
                continue;
            }
            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                continue;
            }

            if(request instanceof ImageUploadItem ) {
                executePart((ImageUploadItem) request);
            }
        }
    }

    public void executePart(final ImageUploadItem item) {
        // State 2 is not 0, 6 or 7, so from here the item counts as active and removeFromGroup
        // will not detach it from its group.
        item.setState(2);
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onStart(int taskType, Object item) {
                partStarted(taskType, (String) item);
            }

            @Override
            public void onSucceed(int taskType, Object rs) {
                partSucceed(taskType, (String) rs);
            }

            @Override
            public void onProgress(int taskType, Object item, float percent) {
                partProgress(taskType, (String) item, percent);
            }

            @Override
            public void onFailed(int taskType, Object item, String msg) {
                partFailed(taskType, (String) item, msg);
            }
            public void partProgress(final int taskType, final String path, final float percent){
                if (item.getListener() != null) {
                    item.getListener().onPartProgress(item, percent);
                }
            }

            public void partStarted(final int taskType, final String path){
            }

            public void partFailed(final int taskType, final String path, final String msg){
                if (item.getListener() != null) {
                    // Failures always reach the PartListener with error number 1, whatever the
                    // upload layer reported.
                    item.getListener().onPartFailed(item, 1, msg);
                }
            }

            public void partSucceed(final int taskType, final String rs){
                // notify listener
                if (item.getListener() != null) {
                    item.getListener().onPartSucceed(item, rs);
                }
            }
        };

        // Passes task type 0 and the item's key, which for an ImageUploadItem is its file path;
        // results come back only through the callback above.
        UploadManager.getInstance().createFileRequest(0, item.getKey(), callback);

    }

}
