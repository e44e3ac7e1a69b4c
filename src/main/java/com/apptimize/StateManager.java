package com.apptimize;

/** Keeps whether settings reports (ReportSender) are on; a reset of its state switches them off. */
class StateManager {
    private final ResetHandler resetHandler = new StateResetListener(this, null);

    void setReporting(boolean enabled) {
        ReportSender.setEnabled(enabled);
    }

    void reset() {
        resetHandler.onReset();
    }
}
