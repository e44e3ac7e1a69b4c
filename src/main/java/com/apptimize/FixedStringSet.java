/*
 * A HashSet of strings that starts out holding the two constants unmasked when the class loads; if
 * both unmask to the same text, it holds just one element.
 */
package com.apptimize;

import java.util.HashSet;

final class FixedStringSet extends HashSet<String> {
    private static final String[] names;

    static {
        names = new String[]{decode(""), decode("")};
    }

    // Reverses the XOR masking of the string constants; every position is unmasked, starting at index 0.
    private static String decode(String value) {
        // It works on a copy of the characters and interns the result, so equal constants share
        // one instance.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with the index modulo 5, so indexes 0, 5 and 10 all use the case 0
            // key.
            switch (index % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * The entries are added per instance, so each new set starts with both constants and can then
     * be changed like any HashSet.
     */
    FixedStringSet() {
        add(names[0]);
        add(names[1]);
    }
}
