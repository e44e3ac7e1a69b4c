package com.apptimize;

import java.util.Map;

/**
 * Maps keys to their replacements and builds prefixed keys.
 */
class KeyPrefixMapper {

    private static final String basePrefix;
    private static final Map<String, String> replacements;
    private static final String prefix;

    /**
     * Get the key with the prefix applied.
     * @return a key with the prefix applied
     */
    private static String withPrefix(String key) {
        return prefix + key;
    }

    /**
     * Get the replacement for a key, or the key itself if there is no replacement.
     * @param key key to replace
     * @return the replacement, or the key itself if there is no replacement
     */
    public static String replace(String key) {
        String result = replacements.get(key);
        if (result == null) {
            result = key;
        }
        return result;
    }

    /**
     * Reverses the XOR masking applied to string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        prefix = decode("");
        basePrefix = withPrefix(decode(""));
        replacements = new StringMapImpl();
    }

}
