/*
 * Turns report sending on through a static setter. The controller is stored but run never reads
 * it.
 */
package com.apptimize;

class ReportEnableTask extends Task {

    final ReportController controller;

    ReportEnableTask(ReportController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ReportSender.setEnabled(true);
    }

}
