/*
 * Contract for components kept consistent across processes: report a checksum, pause, resume and
 * re-publish their state.
 */
package com.apptimize;

/** A component whose state the app's processes keep alike: its checksum, pause/resume, and re-publishing its state. */
interface SyncComponent {
    long checksum();

    void onPause();

    void onResume();

    void sync();
}
