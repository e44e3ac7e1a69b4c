/*
 * Abstract view of served meta data that subclasses fill in. Because getSessionKey defaults to the
 * generation, two nodes of the same generation share one session revision unless a subclass
 * overrides it.
 */
package com.apptimize;

import java.util.List;

/** Meta data as the SDK keeps it: a generation-numbered document (ExperimentAssignment is the one kind). */
public abstract class ConfigNode {
    /** The server's generation number of this meta data; a higher one is newer. */
    public abstract int getGeneration();

    /** Where results are uploaded to; empty means no upload. */
    public abstract List<String> getUploadTargets();

    /** Every action list this meta data may apply. */
    public abstract List<ActionList> getActionLists();

    /** The revision of the session state this meta data is evaluated with (SyncManager.computeAndApply). */
    public int getSessionKey() {
        return getGeneration();
    }
}
