/*
 * Serializes a JSON object to its compact text form and encodes that text as UTF-8 bytes, with no
 * instances needed.
 */
package com.apptimize;

import java.nio.charset.Charset;

import org.json.JSONObject;

/** The bytes of a JSON object (UTF-8 text). */
class JsonEncoder {
    private JsonEncoder() {
    }

    static byte[] encode(JSONObject json) {
        return json.toString().getBytes(Charset.forName("UTF-8"));
    }
}
