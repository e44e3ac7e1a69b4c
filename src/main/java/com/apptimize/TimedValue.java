/*
 * Holds a timestamp and a detail string, both set once in the constructor; the getters return the
 * stored objects as they are.
 */
package com.apptimize;

import java.util.Date;

/** A marker file's record: when it was written and what it says. */
final class TimedValue {
    private final Date date;
    private final String details;

    TimedValue(Date date, String details) {
        this.date = date;
        this.details = details;
    }

    Date getDate() {
        return date;
    }

    String getDetails() {
        return details;
    }
}
