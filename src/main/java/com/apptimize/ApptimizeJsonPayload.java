/*
 * Turns an event payload builder into a JSON object holding its source value, content and extras
 * under keys taken from a static table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ApptimizeJsonPayload extends JSONObject {

    final EventPayloadBuilder builder;

    /**
     * Decoded during class initialization, before any constructor runs; the constructor reads
     * entries 2, 1 and 0.
     */
    private static final String[] KEYS = {
            decode(""), decode(""), decode("")
    };

    // XOR each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal keys share one string instance.
        return new String(chars).intern();
    }

    /**
     * A JSONException thrown by put propagates to the caller.
     */
    ApptimizeJsonPayload(EventPayloadBuilder builder) throws JSONException {
        this.builder = builder;

        put(KEYS[2], builder.source.value());
        put(KEYS[1], builder.content);
        put(KEYS[0], builder.extras);
    }


}
