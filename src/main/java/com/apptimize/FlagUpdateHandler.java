/*
 * Runs manager.sync() whenever the task runs.
 */
package com.apptimize;

/** The UPDATE handler of a FeatureFlagManager: brings the other processes up to date with its flags. */
class FlagUpdateHandler extends Task {
    private final FeatureFlagManager manager;

    FlagUpdateHandler(FeatureFlagManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.sync();
    }
}
