/*
 * Builds the attribute-scope selection reported to the dashboard: every AttributeScope except
 * SESSION and PARTICIPATION.
 */
package com.apptimize;

import java.util.EnumSet;

/** Supplies the key selection of the attribute names the dashboard is told about: those describing the user. */
final class AppKeyProvider {
    private AppKeyProvider() {
    }

    /** Every scope but the session's configuration and the SDK's own participation counters. */
    static KeySelection current() {
        // complementOf covers every constant of AttributeScope, so any scope other than these two
        // is selected; each call builds a new set.
        return new KeySelection(EnumSet.complementOf(EnumSet.of(AttributeScope.SESSION, AttributeScope.PARTICIPATION)));
    }
}
