/*
 * Keeps a process-wide map from a variable name to the variables registered under it, with both
 * methods guarded by the class lock. Registration keeps the first instance for each name and type
 * pair.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The dynamic variables the app declared, by name; one registered instance per name and type. */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    /** Returns the registered variable of the same name and type, registering this one if there is none. */
    static synchronized ApptimizeVar resolve(ApptimizeVar var) {
        // Example: registering a string "color" and then an int "color" stores both; a later
        // string "color" gets the first instance back.
        List<ApptimizeVar> named = variables.get(var.name);
        if (named == null) {
            named = new ArrayList<ApptimizeVar>();
            variables.put(var.name, named);
        }
        for (ApptimizeVar registered : named) {
            if (registered.type.equals(var.type)) {
                return registered;
            }
        }
        named.add(var);
        return var;
    }

    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        // Copies the map and each list so callers can iterate without the lock; the variables
        // themselves are shared.
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
