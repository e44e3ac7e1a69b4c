/*
 * Reports one experiment run to a run listener. It passes the experiment and variant names read
 * from the variant and whether this was the first run.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends Task {

    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final AbVariant abVariant;
    final boolean firstRun;
    final Store store;

    ExperimentRunNotifyTask(Store store, Apptimize.OnExperimentRunListener onExperimentRunListenerCopy, AbVariant abVariant, boolean firstRun) {
        this.store = store;
        this.onExperimentRunListenerCopy = onExperimentRunListenerCopy;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // The names are read from the variant when run executes, not when the task is created.
        onExperimentRunListenerCopy.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}
