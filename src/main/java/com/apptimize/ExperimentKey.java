/*
 * Names the event kinds and derives the lowercase key and result-entry prefix used when counting
 * each kind.
 */
package com.apptimize;

import java.util.Locale;

/** The kind of a tracked event; it decides how the Store counts the event in the results. */
public enum ExperimentKey {
    /** A plain named event or metric. */
    EVENT,
    /** An event whose counted name is built from its view details. */
    VIEW,
    /** An event whose counted name is built from its action details. */
    ACTION,
    /** A session event: logged, not counted. */
    SESSION,
    /** An SDK-internal event: logged, not counted. */
    INTERNAL;

    public String getKey() {
        // Locale.US keeps the key the same on every device; under a Turkish locale, for instance,
        // "INTERNAL" would not lowercase to "internal".
        return name().toLowerCase(Locale.US);
    }

    /** Prefix of the results entry that counts events of this kind (none for plain events). */
    String getV3Prefix() {
        // For example, VIEW gives "view." and EVENT gives "", so plain event names are counted
        // without a prefix.
        return this == EVENT ? "" : getKey() + ".";
    }
}
