/*
 * Runs one setup pass. It sets up or clears a performance console, logs whether setup runs in the
 * background, and hands a SetupRunnable to TaskScheduler in the way the scheduler's mode selects.
 * It then may wait for the metadata phase, and records setup duration, the metadata timeout, and
 * the first-install and version-change status.
 */
package com.apptimize;

import android.content.Context;

final class SetupTask extends Task {
    final ApptimizeOptions options;
    final Context context;
    final String appKey;

    private static final String logTag = "".intern();

    SetupTask(ApptimizeOptions options, Context context, String appKey) {
        this.options = options;
        this.context = context;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        int flowFlag = Apptimize.flowFlag;

        // Uses the monotonic clock, so changes to the wall clock don't affect the measured
        // duration.
        long start = Apptimize.config.getClock().monotonicMillis();
        // The console exists only when performance logging is enabled by option or forced in
        // Settings; otherwise it is reset to null.
        if (this.options.isPerformanceLoggingEnabled() || Settings.forcePerformanceLogging) {
            Console.instance = Console.create(this.context);
            if (flowFlag != 0) {
                Task.flowToggle = !Task.flowToggle;
                Console.instance = null;
            }
        } else {
            Console.instance = null;
        }

        TaskScheduler.setLoggingEnabled(this.options.isSetupInBackground());
        Console.log(logTag + this.options.isSetupInBackground());

        SetupRunnable setupRunnable = new SetupRunnable(this);
        execution: {

            scheduling: {
                // SYNC mode runs the runnable directly and ASYNC posts it; any other mode posts it
                // with a timeout of 3, in units defined by TaskScheduler.
                if (TaskScheduler.logLevel == ThreadMode.SYNC) {
                    TaskScheduler.execute(setupRunnable);
                    if (flowFlag == 0) {
                        break scheduling;
                    }
                }

                if (TaskScheduler.logLevel == ThreadMode.ASYNC) {
                    TaskScheduler.postAsync(setupRunnable);
                    if (flowFlag == 0) {
                        break execution;
                    }

                    TaskScheduler.postWithTimeout(setupRunnable, 3);
                    break execution;
                }

                TaskScheduler.postWithTimeout(setupRunnable, 3);
            }
        }

        // Waits for the metadata-timeout phase only when a timeout is configured; the timeout,
        // possibly null, is still recorded below.
        if (this.options.getUpdateMetaDataTimeout() != null) {
            Apptimize.awaitSetupPhase(this.options, SetupPhase.METADATA_TIMEOUT);
        }

        // The elapsed time includes any wait above, so it covers the whole run call.
        Apptimize.setupMetrics.recordSetup(Apptimize.config.getClock().monotonicMillis() - start, this.options.getUpdateMetaDataTimeout(),
                AppEnvironment.isFirstInstall(context, Apptimize.config), AppEnvironment.isVersionChanged(context, Apptimize.config));
    }
}
