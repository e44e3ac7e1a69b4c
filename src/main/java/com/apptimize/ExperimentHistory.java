/*
 * Keeps three in-memory maps keyed by experiment id, all guarded by the instance lock. Enrollment
 * times come in whole snapshots. Participation times and cycles come one call at a time. Readers
 * get copies or fresh Date objects, never the live maps.
 */
package com.apptimize;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Per-experiment history of this user: when each experiment first enrolled, and participations by cycle. */
final class ExperimentHistory {
    /**
     * Only the first time is ever stored; later enrollments of the same id leave it unchanged.
     */
    private final Map<Long, Long> firstEnrolled = new HashMap<Long, Long>();
    private final Map<Long, Long> firstParticipation = new HashMap<Long, Long>();
    /**
     * The cycle most recently passed to recordParticipation for each experiment.
     */
    private final Map<Long, Integer> lastCycle = new HashMap<Long, Integer>();

    /** Records the first enrollment time of every experiment the snapshot enrolls. */
    synchronized void recordEnrollments(ExperimentSnapshot snapshot) {
        if (snapshot == null) {
            // A null snapshot records nothing.
            return;
        }
        // All ids enrolled by one snapshot share a single timestamp.
        long now = System.currentTimeMillis();
        for (Long id : snapshot.getEnrolledIds()) {
            if (!firstEnrolled.containsKey(id)) {
                firstEnrolled.put(id, now);
            }
        }
    }

    /** Records a participation; true when it is the first one in this cycle of the experiment. */
    synchronized boolean recordParticipation(long experimentId, int cycle) {
        if (!firstParticipation.containsKey(experimentId)) {
            firstParticipation.put(experimentId, System.currentTimeMillis());
        }
        // Map.put returns the cycle stored before. For example, recordParticipation(7, 2) returns
        // true the first time, false when repeated with 2, and true again with 3.
        Integer previous = lastCycle.put(experimentId, cycle);
        return previous == null || previous.intValue() != cycle;
    }

    /** Experiment id to the time (ms) it first enrolled. */
    synchronized Map<Long, Long> firstEnrollmentTimes() {
        // A copy, so callers can iterate it without holding this lock while enrollments keep
        // arriving.
        return new HashMap<Long, Long>(firstEnrolled);
    }

    /** When the user first took part in the experiment, or null. */
    synchronized Date firstParticipation(long experimentId) {
        Long time = firstParticipation.get(experimentId);
        return time == null ? null : new Date(time);
    }
}
