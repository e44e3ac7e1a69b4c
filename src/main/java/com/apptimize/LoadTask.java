/*
 * Fetches one URL with 15-second connect and read timeouts, splits the UTF-8 body into trimmed
 * non-blank lines and stores that set in the fetcher's data-manager cache under the URL. It then
 * calls onLoaded and the data manager's listener. Any exception, including a status other than
 * 200, goes to onFailed and leaves the cache untouched.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/** Downloads one URL of targeting data (one member per line) into the DataManager's cache. */
class LoadTask extends Task {
    private final BatchFetcher fetcher;
    private final String uri;
    private final LoadResult callback;

    LoadTask(BatchFetcher fetcher, String uri, LoadResult callback) {
        this.fetcher = fetcher;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A set, so duplicate lines collapse and line order is lost.
        Set<String> members = new HashSet<String>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status but 200, such as 204 or 404, becomes an IOException and takes the
                // same path as a network failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1, so the whole body is held in memory.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                // Splitting on "\n" and then trimming also strips the "\r" of CRLF line ends, so
                // "a\r\nb\r\n" yields {"a", "b"}.
                for (String line : out.toString("UTF-8").split("\n")) {
                    if (!line.trim().isEmpty()) {
                        members.add(line.trim());
                    }
                }
            } finally {
                // Disconnect runs on success and on failure alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            callback.onFailed(uri, e);
            return;
        }
        // The cache is written only after a complete, successful read, so a partial body never
        // reaches it.
        fetcher.dataManager.cache.put(uri, members);
        callback.onLoaded(uri);
        // The data changed: the Store evaluates its experiments again. After the callback, which runs the batch's
        // task on its last download, so that the meta data the Store evaluates is the one the data is for.
        fetcher.dataManager.listener.run();
    }
}
