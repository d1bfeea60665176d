/*
 * Lazily creates one shared reporter that owns a started ReportQueue. Each AdReportInfo it
 * receives becomes an AdReportTask, which is handled on the queue's dispatcher thread.
 */
package cn.j.hers.business.ad.report;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.model.AdReportInfo;

import java.util.List;

public class AdReporter {
    private static AdReporter instance;
    private ReportQueue queue;

    public static AdReporter getInstance() {
        if (instance == null) {
            instance = new AdReporter();
        }
        return instance;
    }

    private AdReporter() {
        // The queue's dispatcher thread starts here, so reports added right after getInstance are
        // processed without any further call.
        queue = createQueue();
    }

    private ReportQueue createQueue() {
        ReportQueue queue = new ReportQueue();
        queue.start();
        return queue;
    }

    /**
     * 请求来源
     */
    public void report(AdReportInfo info, String source) {
        // Null info is dropped here instead of being queued.
        if (info == null) {
            return;
        }
        queue.add(new AdReportTask(info, source));
    }

    public void reportAll(List<AdReportInfo> infos, String source) {
        if (ListUtils.isEmpty(infos)) {
            return;
        }
        // Each info is queued separately in list order, so the assigned sequence numbers keep that
        // order; null entries are skipped by report.
        for (AdReportInfo info : infos) {
            report(info, source);
        }
    }
}
