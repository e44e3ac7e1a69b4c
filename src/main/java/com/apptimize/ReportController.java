package com.apptimize;

/** What switches settings reports (ReportSender) on: the owner of a ReportEnableTask. */
class ReportController {
}
