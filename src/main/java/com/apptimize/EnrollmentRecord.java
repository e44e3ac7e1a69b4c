/*
 * An immutable triple of experiment id, variant id and cycle. EventLog turns each record into a
 * JSON object with the keys experiment, variant and cycle.
 */
package com.apptimize;

/** An enrollment record for the event log: experiment, variant and cycle (-1 when unknown). */
final class EnrollmentRecord {
    final long experimentId;
    final long variantId;
    final long cycle;

    EnrollmentRecord(long experimentId, long variantId, long cycle) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.cycle = cycle;
    }

    long experimentId() {
        return experimentId;
    }

    long variantId() {
        return variantId;
    }

    long cycle() {
        return cycle;
    }
}
