/*
 * A HashMap that is filled at construction with two entries: one constant value under one constant
 * key, and, under another key, the text the given StringBuilder holds at that moment.
 */
package com.apptimize;

import java.util.HashMap;

final class ParamMap extends HashMap<String, Object> {
    final StringBuilder builder;
    private static final String[] names;

    static {
        names = new String[]{decode(""), decode(""), decode("")};
    }

    // Reverses the XOR masking of the string constants; every position is unmasked, starting at index 0.
    private static String decode(String value) {
        // It works on a copy of the characters and interns the result, so equal constants share
        // one instance.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with the index modulo 5; index 6, for example, uses the case 1 key.
            switch (index % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 115;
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

    ParamMap(StringBuilder builder2) {
        this.builder = builder2;
        // The builder is read only once, through toString, so later appends to the kept builder do
        // not change the stored value. A null builder throws NullPointerException here. If the two
        // keys unmask to equal text, the second put replaces the first.
        put(names[2], names[0]);
        put(names[1], this.builder.toString());
    }
}
