/*
 * Runs uploads on a single-thread scheduled executor that exists only between start() and stop();
 * requests made while stopped are dropped. At most one upload is pending: a request for an earlier
 * time replaces it, a later one is ignored. The upload task calls the Store's uploadResults;
 * upload() clears the shared failed flag before that call and post() clears it again only after
 * the response reader returns a result, so a retry is booked only when a post during the call did
 * not succeed. handleEvent adds a built entry to the EntryStore, persists it and books a delayed
 * upload.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Store's uploader: the upload channel of the entry pipeline. New data schedules an upload (the Store's
 * uploadResults, which hands back here the results, attributes and logged entries to POST to the server); a
 * refused upload is tried again later, with everything it carried.
 */
final class ResultsUploader implements UploadChannel {
    static final String TAG = ResultsUploader.class.getSimpleName();
    /** New data waits this long, so that what is tracked together goes up in one upload. */
    static final long DELAY_MS = 2000;
    /** After a failed upload, the next try comes this much later. */
    static final long RETRY_MS = 60000;

    private final Config config;
    /**
     * Volatile because setStore writes it on one thread and upload() reads it on the executor
     * thread.
     */
    private volatile Store store;
    /**
     * Path given to the request config's urlFor; "results" until setEndpoint changes it.
     */
    private volatile String endpoint = "results";
    /**
     * Null while stopped; start creates it and stop discards it, both under the lock.
     */
    private ScheduledExecutorService executor;
    /**
     * The one pending upload, or null when none is booked.
     */
    private ScheduledFuture<?> scheduled;
    /**
     * Written by post and read by upload(), possibly from different threads, hence volatile.
     */
    private volatile boolean failed;

    ResultsUploader(Config config) {
        this.config = config;
    }

    /** The Store whose results this uploads. */
    void setStore(Store store) {
        this.store = store;
    }

    /** Data changed: upload soon. */
    void scheduleUpload() {
        schedule(DELAY_MS);
    }

    /** Upload now. */
    @Override
    public void flush() {
        schedule(0);
    }

    private synchronized void schedule(long delay) {
        // Stopped: the request is dropped, not kept for the next start.
        if (executor == null) {
            return;
        }
        if (scheduled != null) {
            // A pending upload due no later than asked already serves the request; e.g. with 1500
            // ms left, scheduleUpload (2000) keeps it, while flush (0) cancels it and books one at
            // once.
            if (scheduled.getDelay(TimeUnit.MILLISECONDS) <= delay) {
                return;
            }
            // false: a task that is already running is not interrupted.
            scheduled.cancel(false);
        }
        scheduled = executor.schedule(new Task() {
            @Override
            public void run() {
                upload();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void upload() {
        // Cleared first, under the lock, so the retry booked below is not turned away by this very
        // task's own future, whose delay is already at or below zero.
        synchronized (this) {
            scheduled = null;
        }
        Store target = store;
        if (target == null) {
            return;
        }
        // Reset before each attempt so that only a failed post during this call leads to a retry.
        failed = false;
        target.uploadResults();
        if (failed) {
            // The retry waits RETRY_MS unless a sooner upload is asked for meanwhile, which
            // replaces it.
            schedule(RETRY_MS);
        }
    }

    @Override
    public synchronized void start() {
        if (executor == null) {
            // One thread, so uploads never overlap; calling start again while running keeps the
            // existing executor.
            executor = Executors.newSingleThreadScheduledExecutor(new PoolThreadFactory());
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return executor != null;
    }

    /** The server path the uploads go to. */
    @Override
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow attempts to interrupt a running upload and drops pending ones; both
            // fields are reset so a later start() begins fresh.
            executor.shutdownNow();
            executor = null;
            scheduled = null;
        }
    }

    /** A new entry: into the store (and to disk), and an upload soon. */
    @Override
    public void handleEvent(AbstractEventBuilder<?, ?> eventBuilder, EntryStore entryStore) {
        try {
            entryStore.add(eventBuilder.build().value());
        } catch (JSONException e) {
            // An entry that cannot be built is logged locally and dropped, with nothing persisted
            // or scheduled.
            Logger.errorLocalWithThrowable(TAG, eventBuilder.getName(), e);
            return;
        }
        // Runs the PersisterFlushTask on the caller's thread, before the upload is booked.
        new PersisterFlushTask(config, entryStore).run();
        scheduleUpload();
    }

    /** Writes the batch as the body of the request. */
    @Override
    public void sendBatch(List<JSONObject> events, HttpURLConnection connection) {
        try {
            OutputStream out = connection.getOutputStream();
            try {
                // The whole batch goes as one JSON array in UTF-8, the charset named in the
                // Content-Type that post sets.
                out.write(new JSONArray(events).toString().getBytes("UTF-8"));
            } finally {
                // Closed in finally, so the stream is released even when the write throws.
                out.close();
            }
        } catch (IOException e) {
            // Write failures are reported as ERROR events and not rethrown, so post carries on to
            // read the response.
            config.getEvents().report(EventType.ERROR, e);
        }
    }

    /**
     * POSTs the results, the attributes and the waiting entries to the server; the connection when the server
     * took them, null when it did not (nothing is lost: the caller keeps what it sent).
     */
    HttpURLConnection post(List actions, ConfigSource state, ResultsV3 results, Map attributes,
                           Map<String, Object> deviceAttributes, long version, List events, ExperimentSnapshot snapshot) {
        // Counted as failed until a response is read, so every early return and every exception
        // leaves failed true.
        failed = true;
        String url = config.getRequest().urlFor(endpoint);
        // No URL for the endpoint: nothing is sent, failed stays true, and upload() books a retry.
        if (url == null) {
            Logger.debugLocal(TAG, endpoint);
            return null;
        }
        try {
            // The batch's first element is a header object holding the results and attributes; the
            // logged entries follow it in their given order.
            JSONObject head = new JSONObject();
            head.put("kind", "results");
            head.put("version", version);
            head.put("targets", new JSONArray(actions));
            head.put("results", results.toJson());
            head.put("attributes", new JSONObject(attributes));
            head.put("deviceAttributes", new JSONObject(deviceAttributes));
            // The enrolled ids are included only when a snapshot is given.
            if (snapshot != null) {
                head.put("enrolled", new JSONArray(snapshot.getEnrolledIds()));
            }
            List<JSONObject> batch = new ArrayList<JSONObject>();
            batch.add(head);
            batch.addAll(events);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both limits apply to the single upload thread, which a stalled server would
            // otherwise hold with no time limit.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            sendBatch(batch, connection);
            // A null from the response reader counts as refused: null is returned and failed stays
            // true.
            if (config.getResponse().read(connection) == null) {
                return null;
            }
            failed = false;
            return connection;
        } catch (IOException | JSONException e) {
            config.getEvents().report(EventType.ERROR, e);
            return null;
        }
    }
}
