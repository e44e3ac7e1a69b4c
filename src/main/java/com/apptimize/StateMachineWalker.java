/*
 * Tracks the experiment definition a FilterWalker pass is inside and hashes user ids to variants.
 * Visiting an assignment clears the tracked definition and visiting a definition sets it, each
 * before delegating to the superclass.
 */
package com.apptimize;

import java.util.List;
import java.util.zip.CRC32;

/**
 * The evaluation walk: keeps the experiment definition the walk is in, and places the user (app key and user id)
 * in a stable bucket of each experiment for the ImpressionFilter.
 */
class StateMachineWalker extends FilterWalker {
    private final String userId;
    private final String customerUserId;
    private ExperimentDefinition experiment;

    StateMachineWalker(String userId, String customerUserId, AcceptFilter delegate) {
        super(delegate);
        this.userId = userId;
        this.customerUserId = customerUserId;
    }

    @Override
    public boolean accept(ExperimentAssignment experimentAssignment) {
        experiment = null;
        return super.accept(experimentAssignment);
    }

    @Override
    public boolean accept(ExperimentDefinition experimentDefinition) {
        experiment = experimentDefinition;
        return super.accept(experimentDefinition);
    }

    /** The experiment definition the walk is in; null at the top of the tree. */
    ExperimentDefinition getExperiment() {
        return experiment;
    }

    /** The user's variant among the experiment's: the same one on every apply for this app key and user. */
    AbVariant pick(List<AbVariant> variants) {
        if (variants.isEmpty()) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update((userId + ":" + customerUserId + ":" + variants.get(0).getExperimentId()).getBytes());
        // getValue lies in 0..2^32-1, so the long remainder is already below size and the int cast
        // keeps it; a checksum of 10 over 3 variants picks index 1.
        return variants.get((int) (crc.getValue() % variants.size()));
    }
}
