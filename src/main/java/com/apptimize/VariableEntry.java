/*
 * Builds, in its constructor, a JSON object holding the variable's name, its type and the given
 * value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One dynamic variable in the variable-values message to the dashboard: its name, type and value. */
class VariableEntry extends JSONObject {
    VariableEntry(Tracker tracker, ApptimizeVar var, String name, Object value) throws JSONException {
        put("name", name);
        put("type", VariableHelper.getType(var));
        // A plain null would drop the key, so JSONObject.NULL keeps "value" present.
        put("value", value == null ? JSONObject.NULL : value);
    }
}
