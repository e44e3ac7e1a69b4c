/*
 * Holds static helpers with no instances.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Small file helpers. */
final class FileIo {
    private FileIo() {
    }

    /** The file's text (UTF-8, trimmed), or null when it is absent or can't be read. */
    static String readString(File file) {
        // A missing path or a directory gives null without trying to open it.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 4096-byte chunks until read returns -1, so a file of any size is read
                // whole.
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The trim drops surrounding whitespace such as a trailing newline.
                return out.toString("UTF-8").trim();
            } finally {
                // The stream is closed on success and on failure alike.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
