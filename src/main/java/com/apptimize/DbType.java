/*
 * Each constant carries the file name that DatabaseHelper passes to SQLiteOpenHelper, so the two
 * kinds never share a database file.
 */
package com.apptimize;

/** The SDK's databases on the device, each in a file of its own. */
enum DbType {
    /** The meta data fetched from the server. */
    META_DATA("meta_data.db"),
    /** Meta data set locally (the dashboard's preview), which overrides the server's. */
    LOCAL_META_DATA("local_meta_data.db");

    private final String fileName;

    DbType(String fileName) {
        this.fileName = fileName;
    }

    String getFileName() {
        return fileName;
    }
}
