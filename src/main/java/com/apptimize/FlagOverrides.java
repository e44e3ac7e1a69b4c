/*
 * Holds a read-only map of kept flag values.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The sticky flag values that hold over later evaluations (flag name to value). */
class FlagOverrides {
    private final Map<String, Boolean> values;

    FlagOverrides() {
        // Starts with no kept values.
        this(Collections.<String, Boolean>emptyMap());
    }

    FlagOverrides(Map<String, Boolean> values) {
        // Copied, then wrapped: later changes to the caller's map do not show here, and toMap
        // callers cannot change it.
        this.values = Collections.unmodifiableMap(new HashMap<String, Boolean>(values));
    }

    Map<String, Boolean> toMap() {
        return values;
    }
}
