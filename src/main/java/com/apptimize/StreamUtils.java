/*
 * Static utility that drains an InputStream into a byte array in 8 KB chunks.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
final class StreamUtils {
    private StreamUtils() {
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readStream(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream, and the finally closes input even when a read
            // throws, so callers must not reuse the stream afterwards.
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            input.close();
        }
    }
}
