package com.apptimize;

/** Keeps whether settings reports (ReportSender) are on; a reset of its state switches them off. */
class StateManager {
    void setReporting(boolean enabled) {
        ReportSender.setEnabled(enabled);
    }
}
