/*
 * Turns enrollments, participations, tracked events, records, user-id changes and crashes into
 * builders, and submits them through a BuilderOwner into one EntryStore. takePending adds a
 * diagnostics entry, places a hold through the EntryStoreManager and returns a copy of the waiting
 * entries. acknowledge then removes those entries, schedules a flush and releases the hold. The
 * constructor loads what a former process flushed, so waiting entries survive restarts.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Store's event log: what the app tracks, enrollments and participations become entries that wait in an
 * EntryStore (on disk) until an upload hands them to the server and the server acknowledges them.
 */
final class EventLog {
    static final String TAG = EventLog.class.getSimpleName();

    private final Config config;
    final BuilderOwner owner;
    final EntryStore store;
    private final AttributeReporter attributeReporter;

    EventLog(Config config, Context context, UploadChannel channel) {
        this.config = config;
        this.owner = new BuilderOwner(config, channel);
        // A fixed file name in the app's files directory, so a new process finds what the last one
        // flushed.
        this.store = new EntryStore(new File(context.getFilesDir(), "event_log.json"));
        this.attributeReporter = new AttributeReporter(config.getEvents());
        // Loading in the constructor puts old entries ahead of any logged from now on.
        store.load();
    }

    /** Records the experiments the user is enrolled in. */
    void logEnrollments(Set<Long> enrolledIds, List<EnrollmentRecord> enrollments) {
        enrollment(enrolledIds, enrollments, null);
    }

    /** Records the enrollments as of the given meta-data generation (-1: changed by the user's data). */
    void logEnrollments(int version, Set<Long> enrolledIds, List<EnrollmentRecord> enrollments) {
        enrollment(enrolledIds, enrollments, version);
    }

    private void enrollment(Set<Long> enrolledIds, List<EnrollmentRecord> enrollments, Integer version) {
        JSONArray variants = new JSONArray();
        for (EnrollmentRecord enrollment : enrollments) {
            variants.put(json(enrollment));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("variants", variants);
        // The one-argument overload passes null, so its entries carry no version key; -1 is
        // written like any other number.
        if (version != null) {
            params.put("version", version);
        }
        // The ids are copied into a new set, so later changes to the caller's set do not reach the
        // entry.
        owner.submit(owner.newExperiments("enrollment").setIds(new HashSet<Long>(enrolledIds)).setParams(params), store);
    }

    /** Whether entries wait for upload. */
    boolean hasPending() {
        return !store.isEmpty();
    }

    /** Records a participation in an experiment. */
    void logParticipation(EnrollmentRecord participation) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("variant", json(participation));
        // Only this one experiment's id goes into ids; the variant detail sits under
        // params.variant.
        owner.submit(owner.newExperiments("participation")
                .setIds(Collections.singleton(participation.experimentId())).setParams(params), store);
    }

    /** Records an event the app tracked. */
    void logEvent(String name, ExperimentKey type, Map<String, Object> data) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type.getKey());
        params.put("data", data);
        owner.submit(owner.newEvent(name).setParams(params), store);
    }

    /** Records a value of the given type. */
    void logValue(String type, Map<String, Object> value) {
        // singletonMap wraps the caller's map under data without copying it.
        owner.submit(owner.newEvent(type).setParams(Collections.<String, Object>singletonMap("data", value)), store);
    }

    /** Records a batch of named records. */
    void logRecords(List<NamedRecord> records) {
        for (NamedRecord record : records) {
            logValue(record.name, record.data);
        }
    }

    /** Records a batch of named records (the same as logRecords). */
    void addRecords(List<NamedRecord> records) {
        logRecords(records);
    }

    /** Records a change of the customer's user id and reports it as a user attribute. */
    void logCustomerUserId(String customerUserId) {
        owner.submit(owner.newEvent("customer_user_id")
                .setParams(Collections.<String, Object>singletonMap("id", customerUserId)), store);
        // A null id is still logged as an event but is never sent as an attribute.
        if (customerUserId != null) {
            attributeReporter.sendAttribute("customer_user_id", customerUserId);
        }
    }

    /** Records a crash report at once and writes the log to disk: the process is about to die. */
    void report(Map<String, Object> crash) {
        // Runs the add task on the calling thread rather than through an executor and flushes
        // straight after, so the crash reaches disk before the process ends.
        new EntryAddTask(owner.manager, owner.newReport("crash").setParams(crash), store).run();
        store.flush();
    }

    /**
     * The entries to upload now, with the SDK's diagnostics (the event sink's events and the log lines) as one
     * more entry; new entries wait until this batch is acknowledged.
     */
    List takePending() {
        List<JSONObject> events = config.getEvents().drainEvents();
        List<JSONObject> lines = AnalyticsTracker.drain();
        // The diagnostics entry is added only when either source has content. A JSONException is
        // logged and the upload goes on without that entry.
        if (!events.isEmpty() || !lines.isEmpty()) {
            try {
                store.add(new EventPayloadBuilder(owner.newEvent("diagnostics").build(),
                        new JSONArray(events), new JSONArray(lines)).build());
            } catch (JSONException e) {
                Logger.errorLocalWithThrowable(TAG, e.getMessage(), e);
            }
        }
        // The hold is placed before the copy is taken, so the returned list and the hold start at
        // the same moment; acknowledge is what releases it.
        owner.manager.hold();
        return store.pending();
    }

    /** The server acknowledged these entries: they leave the log. */
    void acknowledge(List events, HttpURLConnection response) {
        Logger.debugLocal(TAG, events.size() + " -> " + response.getURL());
        // Removes only the acknowledged objects, so entries added during the upload stay for the
        // next batch.
        store.remove(events);
        // Writes the removal to disk; without this, a restart would load the acknowledged entries
        // again and send them twice.
        owner.execute(new PersisterFlushTask(config, store));
        owner.manager.release();
    }

    /** Stops the log: what waits is kept on disk for the next start. */
    void close() {
        // Only writes the file. close neither waits for an upload nor releases a hold.
        store.flush();
    }

    private static JSONObject json(EnrollmentRecord enrollment) {
        JSONObject json = new JSONObject();
        // A JSON error is logged and the partly filled object is still returned, so the entry goes
        // out with whichever keys were put.
        try {
            json.put("experiment", enrollment.experimentId());
            json.put("variant", enrollment.variantId());
            json.put("cycle", enrollment.cycle());
        } catch (JSONException e) {
            Logger.errorLocalWithThrowable(TAG, e.getMessage(), e);
        }
        return json;
    }
}
