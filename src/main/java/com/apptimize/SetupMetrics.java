package com.apptimize;

/** Timing of the SDK's setup, with the state of the install it ran on. */
final class SetupMetrics {
    private long elapsedMs = -1;
    private Long metaDataTimeout;
    private boolean firstInstall;
    private boolean versionChanged;

    synchronized void recordSetup(long elapsedMs, Long metaDataTimeout, boolean firstInstall, boolean versionChanged) {
        this.elapsedMs = elapsedMs;
        this.metaDataTimeout = metaDataTimeout;
        this.firstInstall = firstInstall;
        this.versionChanged = versionChanged;
        String line = "setup took " + elapsedMs + " ms (meta data timeout " + metaDataTimeout
                + ", first install " + firstInstall + ", version changed " + versionChanged + ")";
        Logger.debug(Apptimize.TAG, line);
        Console.log(line);
    }

    /** Ms the last setup took, -1 before any. */
    synchronized long getElapsedMs() {
        return elapsedMs;
    }
}
