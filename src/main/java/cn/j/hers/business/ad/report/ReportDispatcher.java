package cn.j.hers.business.ad.report;

import android.os.Process;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.ad.model.AdReportInfo;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.TextRequest;
import cn.obrovel.business.service.StatsRecorder;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.BlockingQueue;

/**
 * Request 分发器
 *
 */
public class ReportDispatcher extends Thread {
    /**
     * The queue of requests to service.
     */
    private final BlockingQueue<PrioritizedRequest> queue;

    /**
     * Used for telling us to die.
     */
    private volatile boolean quitting = false;

    /**
     * Creates a new dispatcher around the given queue. The caller is
     * responsible for calling start() to start threads.
     */
    public ReportDispatcher(BlockingQueue<PrioritizedRequest> queue) {
        this.queue = queue;
    }

    /**
     * Forces this dispatcher to quit immediately. If any requests are still in
     * the queue, they are not guaranteed to be processed.
     */
    public void requestQuit() {
        quitting = true;
        // Wake the thread if it is blocked waiting on the queue.
        interrupt();
    }

    /**
     * Runs until requestQuit(). Tasks come out in sequence order. Cancelled ones are finished
     * without work, and AdReportTask entries are sent after their delay.
     */
    @Override
    public void run() {
        // 优先度设置为后台优先度，不影响UI线程
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            PrioritizedRequest request;
            try {
                // Take a request from the queue.
                request = queue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quitting) {
                    return;
                }
                // An interrupt while quitting is not set is ignored, and the thread goes back to
                // waiting on the queue.
                continue;
            }

            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                continue;
            }

            if (request instanceof AdReportTask) {
                AdReportTask task = (AdReportTask) request;
                AdReportInfo info = task.getInfo();
                if (info == null) {
                    // A task with no info is skipped, so nothing is sent or recorded.
                    request.finish("ad-report-no-info");
                    continue;
                }

                long delay = info.getDelayMs();
                // The delay runs on this dispatcher thread, so every task behind it waits too.
                // With the default single thread, a 2000 ms delay holds back all later reports by
                // 2000 ms.
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                report(info, task.getSource());
            }
            request.finish("ad-report-done");
        }
    }

    /**
     * Fires the report without looking at the result. The stats event is recorded right after
     * enqueueing, whether or not the request later succeeds.
     */
    private void report(AdReportInfo info, String source) {
        // 直接Volley请求
        TextRequest request = new TextRequest(
            info.getTargetUrl(),
            info.getRequestHeaders(),
            true,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
        );
        HttpClient.enqueueRequest(request, this);

        StatsRecorder.recordStats(JcnBizApplication.getAppContext(), "show", "adReport", "",
            String.valueOf(info.getId()), source);
    }
}
