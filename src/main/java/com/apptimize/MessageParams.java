/*
 * Bundles one provider action call, with its handler, provider and action names, arguments and two
 * checksums, both as final fields and as entries of this string-keyed map. The entry keys come
 * from a static table that is filled once, when the class initializes.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class MessageParams extends HashMap<String, Object> {

    final ProcessSyncHandler handler;
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;

    private static final String[] keyNames;

    MessageParams(ProcessSyncHandler handler, String providerName, String actionName, Object[] args, long msgChecksum, long checksum) {
        this.handler = handler;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = checksum;
        // Each key is picked from keyNames by index, and this first entry's value is also taken
        // from the table rather than from an argument.
        put(keyNames[3], keyNames[5]);
        put(keyNames[6], providerName);
        put(keyNames[4], actionName);
        // The arguments go in as one Arrays.toString string, so a null array is stored as the text
        // null.
        put(keyNames[1], Arrays.toString(args));
        put(keyNames[0], msgChecksum);
        put(keyNames[2], checksum);
    }

    /**
     * Reverses the XOR masking applied to string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles by character position, so index 7 gives 7 % 5 = 2 and mask 30.
            switch (i % 5) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 118;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // Static initialization runs before any constructor, so indexes 0 to 6 are filled before
        // they are read.
        keyNames = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

}
