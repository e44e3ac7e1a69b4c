/*
 * Builds a JSON object of seven fixed integer entries, one of which reflects
 * RolloutManager.isActive(). It also carries a ConnectionCallback alongside the object. The keys
 * come from a static table that decode fills when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject pre-filled with fixed integer entries.
 */
class ConfigJson extends JSONObject {

    // Obfuscated key table, decoded when the class is loaded.
    private static final String[] keys = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    final ConnectionCallback callback;

    /**
     * Each table entry is put exactly once, in the order 3, 1, 4, 2, 6, 5, 0. The value for
     * keys[1] is 1 or 0 depending on RolloutManager.isActive() at construction time, so later
     * changes are not reflected.
     */
    ConfigJson(ConnectionCallback callback) throws JSONException {
        this.callback = callback;
        put(keys[3], 4);
        put(keys[1], RolloutManager.isActive() ? 1 : 0);
        put(keys[4], 2);
        put(keys[2], 1);
        put(keys[6], 1);
        put(keys[5], 2);
        put(keys[0], 1);
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5. For example, index 7 gives
     * 7 % 5 = 2 and mask 5. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
