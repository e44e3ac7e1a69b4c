/*
 * Reports a test run to a listener, turning the boolean first-run flag into the listener's YES or
 * NO value.
 */
package com.apptimize;

class TestRunNotifyTask extends Task {

    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;
    final Store store;

    TestRunNotifyTask(Store store, Apptimize.OnTestRunListener onTestRunListenerCopy, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.store = store;
        this.onTestRunListenerCopy = onTestRunListenerCopy;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // true maps to YES and false maps to NO. The store field is not read here.
        onTestRunListenerCopy.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }

}
