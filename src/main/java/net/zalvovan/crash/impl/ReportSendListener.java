package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Answer of one report upload: a sent dump is deleted and the next queued one is sent. A failed
 * upload leaves the dump queued for the next sendPendingReports.
 */
class ReportSendListener implements ResponseCallback {

    private final CrashReporterImpl owner;
    private final String name;

    ReportSendListener(CrashReporterImpl owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onResult(RequestResult result, Map headers, String body) {
        if (!result.isSuccess()) {
            CrashLog.error("Crash Report send fail : " + name + " " + result);
            return;
        }
        CrashLog.info("Crash Report sent : " + name);
        DumpStore.deleteDump(owner.context, "/dump_current", name);
        owner.sendPendingReports();
    }
}
