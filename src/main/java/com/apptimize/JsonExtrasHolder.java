/*
 * Contract for values that carry a JsonExtras: setExtras stores it and writeExtras puts it back
 * into a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/** A value converted from JSON that keeps the JSON's extra fields and writes them back. */
interface JsonExtrasHolder {
    void writeExtras(JSONObject json);

    void setExtras(JsonExtras extras);
}
