package com.apptimize;

/** Switches settings reports (ReportSender) on, through a ReportEnableTask on the SDK's pool. */
class ReportController {
    void enableReports() {
        ThreadPools.threadPool.execute(new ReportEnableTask(this));
    }
}
