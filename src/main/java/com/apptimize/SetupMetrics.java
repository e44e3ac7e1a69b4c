/*
 * recordSetup builds one line from its arguments and sends it both to the debug log and to the
 * console; a null timeout prints as the word null.
 */
package com.apptimize;

/** Timing of the SDK's setup, with the state of the install it ran on. */
final class SetupMetrics {
    synchronized void recordSetup(long elapsedMs, Long metaDataTimeout, boolean firstInstall, boolean versionChanged) {
        String line = "setup took " + elapsedMs + " ms (meta data timeout " + metaDataTimeout
                + ", first install " + firstInstall + ", version changed " + versionChanged + ")";
        Logger.debug(Apptimize.TAG, line);
        Console.log(line);
    }
}
