/*
 * Forwards the reporting switch straight to ReportSender's static enabled setting.
 */
package com.apptimize;

/** Keeps whether settings reports (ReportSender) are on. */
class StateManager {
    void setReporting(boolean enabled) {
        ReportSender.setEnabled(enabled);
    }
}
