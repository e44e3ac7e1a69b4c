/*
 * Turns an HttpURLConnection's answer into bytes, reporting failures to the event sink instead of
 * throwing.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/** Reads the server's answers; a failed request is reported to the event sink. */
final class ConfigResponse {
    final HttpConfig events;

    ConfigResponse(HttpConfig events) {
        this.events = events;
    }

    /** The body of a successful answer, or null after reporting the failure. */
    byte[] read(HttpURLConnection connection) {
        try {
            int status = connection.getResponseCode();
            // Only 2xx counts as success. For example, a 304 or 404 is reported as ERROR with the
            // URL and status, and null is returned without reading the body.
            if (status < 200 || status >= 300) {
                events.report(EventType.ERROR, connection.getURL() + " " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads to end of stream in 8 KB chunks. The finally closes the stream even if a
                // read fails.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An I/O failure from the status call or from a read is reported with its exception
            // and yields null.
            events.report(EventType.ERROR, e);
            return null;
        }
    }
}
