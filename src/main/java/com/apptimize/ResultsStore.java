/*
 * Every change runs under the object's lock and raises a sequence counter, while uploaded keeps
 * the highest sequence a finished upload carried, so comparing current().getSequence() with
 * getUploadedSequence() shows whether anything changed since. current() hands out a ResultsV3
 * snapshot and markUploaded takes one back after its upload. After stop(), participate, add and
 * set do nothing, while update and markUploaded still work.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Store's results store: the results of the current experiments (each tracked value is added to every one of
 * them), the finished ones still to upload, and the sequence numbers that tell whether an upload is due.
 */
final class ResultsStore {
    /**
     * Replaced wholesale by update and changed in place by participate, add and set.
     */
    private Map<Long, ExperimentResult> entries = new HashMap<Long, ExperimentResult>();
    /**
     * Replaced by update and shrunk only by markUploaded.
     */
    private List<ExperimentResult> values = new ArrayList<ExperimentResult>();
    /**
     * Only ever incremented, by update and by every tracking call that gets past its checks.
     */
    private long sequence = 0;
    private long uploaded = 0;
    private boolean stopped = false;

    /** The results as they stand, with the current sequence number. */
    synchronized ResultsV3 current() {
        return new ResultsV3(entries, values, sequence);
    }

    /** Sequence number of the last uploaded results. */
    synchronized long getUploadedSequence() {
        return uploaded;
    }

    /** Takes the results of a new evaluation: the current experiments' and the finished ones to keep. */
    synchronized void update(Map<Long, ExperimentResult> current, Collection<ExperimentResult> finished) {
        // Copies the containers (the ExperimentResult objects themselves stay shared), so later
        // changes to the caller's map or collection do not reach this store.
        entries = new HashMap<Long, ExperimentResult>(current);
        values = new ArrayList<ExperimentResult>(finished);
        sequence++;
    }

    /** Counts a participation in the experiment. */
    synchronized void participate(long experimentId) {
        ExperimentResult result = entries.get(experimentId);
        // An unknown experiment id or a call after stop() changes nothing and leaves the sequence
        // as it is.
        if (stopped || result == null) {
            return;
        }
        result.participate();
        sequence++;
    }

    /** Adds the value to the named total of every current experiment. */
    synchronized void add(String name, double value) {
        if (stopped) {
            return;
        }
        for (ExperimentResult result : entries.values()) {
            result.add(name, value);
        }
        sequence++;
    }

    /** Sets the named value in every current experiment. */
    synchronized void set(String name, double value) {
        if (stopped) {
            return;
        }
        for (ExperimentResult result : entries.values()) {
            result.set(name, value);
        }
        sequence++;
    }

    /** Marks results as uploaded: the finished ones among them need not be sent again. */
    synchronized void markUploaded(ResultsV3 sent) {
        // Drops only the finished results that went out in that snapshot; those added by a later
        // update stay to be sent next time.
        values.removeAll(sent.getValues());
        // max keeps the mark from moving back when uploads finish out of order: marking sequence 5
        // after 7 leaves 7.
        uploaded = Math.max(uploaded, sent.getSequence());
    }

    synchronized void stop() {
        stopped = true;
    }
}
