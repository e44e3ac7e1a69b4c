/*
 * A map that carries a crash code and a stack trace under two keys from the class's string table,
 * and also keeps both, plus the reporter that made it, as fields. The table is built once when the
 * class loads by decoding each entry character by character, so the keys exist before any
 * constructor runs.
 */
package com.apptimize;

import java.util.HashMap;

class CrashPayload extends HashMap<String, Object> {
    final CrashReporter owner;
    final String code;
    final String stackTrace;

    CrashPayload(final CrashReporter owner, final String code, final String stackTrace) {
        super();
        this.owner = owner;
        this.code = code;
        this.stackTrace = stackTrace;
        // Index 1 keys the code and index 0 the stack trace; a null argument is stored as a null
        // value, which HashMap allows.
        put(strings[1], code);
        put(strings[0], stackTrace);
    }

    private static final String[] strings;
    static{
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // each character is XORed with a repeating five-value key
            while (index < chars.length) {
                int key;
                // The key depends only on the character's position modulo 5, so the character at
                // position 7 takes the case 2 value.
                switch (index % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            // Interning makes equal decoded entries share one instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
