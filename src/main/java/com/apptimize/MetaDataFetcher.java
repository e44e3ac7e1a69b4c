/*
 * Polls the server for the app's meta data on the shared scheduled executor. Each request sends
 * the last ETag as If-None-Match, so an unchanged resource costs only a 304. A new body is parsed
 * into an ExperimentAssignment and passed to Store.newMetaData with a hash of the URL and the new
 * ETag. Network and parse failures are logged and reported as events and leave the held ETag
 * unchanged.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Downloads the app's meta data from the server (again only when its ETag changed) and hands it to the Store. */
class MetaDataFetcher {
    static final String TAG = MetaDataFetcher.class.getSimpleName();
    static final long INTERVAL_MINUTES = 15;

    private final Store store;
    private final Config config;
    private final String appKey;
    /**
     * Held only in memory and updated only after a body parses, so a new instance starts with a
     * full download.
     */
    private String etag;

    MetaDataFetcher(Store store, Config config, String appKey) {
        this.store = store;
        this.config = config;
        this.appKey = appKey;
    }

    /** Fetches now, then every INTERVAL_MINUTES, on the SDK's scheduled executor. */
    void start() {
        // With a fixed delay, the next fetch starts INTERVAL_MINUTES after the previous one ends,
        // so runs never overlap, and calling start twice schedules two separate polls.
        ThreadPools.scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // An exception escaping a scheduleWithFixedDelay task cancels all its later runs,
                // and each run goes through Scheduler.runSafely under the class tag.
                Scheduler.runSafely(TAG, new Task() {
                    @Override
                    public void run() {
                        fetch();
                    }
                });
            }
        }, 0, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /** One request: new meta data goes to the Store; a 304 or a failure leaves everything as it is. */
    void fetch() {
        String url = config.getRequest().urlFor("meta_data/" + appKey);
        // A null URL means no server address is set, so this round is skipped and tried again at
        // the next interval.
        if (url == null) {
            Logger.warning(TAG, "no server address set");
            return;
        }
        byte[] body;
        String newEtag;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The first request has no ETag and so always gets a full body.
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                // A 304 returns before anything is read, and the finally block still disconnects.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Logger.debug(TAG, "meta data not modified");
                    return;
                }
                body = config.getResponse().read(connection);
                // The ETag header may be missing, which leaves newEtag null.
                newEtag = connection.getHeaderField("ETag");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.warningWithThrowable(TAG, "fetching the meta data failed", e);
            config.getEvents().report(EventType.ERROR, e);
            return;
        }
        // A null body from the response reader ends the fetch without touching the held ETag.
        if (body == null) {
            return;
        }
        ExperimentAssignment assignment;
        try {
            assignment = ExperimentAssignment.fromJson(new JSONObject(new String(body, StandardCharsets.UTF_8)), config);
        } catch (JSONException | ApiException e) {
            Logger.warningWithThrowable(TAG, "the meta data cannot be parsed", e);
            config.getEvents().report(EventType.PARSE_ERROR, e);
            return;
        }
        // The ETag is stored only after parsing succeeds, so a body that failed to parse is
        // requested in full next time.
        etag = newEtag;
        // urlHash is the URL's String.hashCode in hex, so a hash of 255 gives "ff" and -1 gives
        // "ffffffff". A missing ETag is passed as "" while the field keeps null.
        deliver(assignment, Integer.toHexString(url.hashCode()), newEtag == null ? "" : newEtag);
    }

    /**
     * From this class the fourth argument is always null.
     */
    void deliver(ExperimentAssignment assignment, String urlHash, String etag) {
        store.newMetaData(assignment, urlHash, etag, null);
    }
}
