/*
 * Carries one AdReportInfo and its source label through the report queue, where the dispatcher
 * reads both to send the report.
 */
package cn.j.hers.business.ad.report;

import cn.j.hers.business.ad.model.AdReportInfo;

public class AdReportTask extends PrioritizedRequest {

    private AdReportInfo info;
    private String source;

    public AdReportTask() {
    }

    public AdReportTask(AdReportInfo info, String source) {
        this.info = info;
        this.source = source;
    }

    public AdReportInfo getInfo() {
        return info;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getTag() {
        // With an empty prefix, the tags generated for tasks differ only by timestamp and counter.
        return "";
    }
}
