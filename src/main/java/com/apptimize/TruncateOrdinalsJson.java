/*
 * A JSONObject filled at construction with five integer entries. Four are the ordinals of
 * TextUtils.TruncateAt START, MIDDLE, END and MARQUEE, and one is Integer.MAX_VALUE, each under a
 * key taken from the static strings array. A JSONException while filling is logged under
 * TextLayoutSupport.TAG rather than thrown, so the object keeps only the entries put before the
 * failure.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ordinals of the TextUtils.TruncateAt values.
 */
final class TruncateOrdinalsJson extends JSONObject {
    /**
     * Six slots: indices 0, 2, 3, 4 and 5 are the entry keys, and index 1 is the warning logged on
     * failure.
     */
    private static final String[] strings;

    static {
        // Slots are filled in order: the first pass fills slot 0, steps 0 to 3 fill slots 1 to 4,
        // and step 4 fills slot 5 and assigns the array to strings.
        String[] decoded = new String[6];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        outer: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The mask is picked by position modulo 5, and each character is XORed
                        // with it.
                        switch (pos % 5) {
                            case 0:
                                mask = 114;
                                break;
                            case 1:
                                mask = 55;
                                break;
                            case 2:
                                mask = 109;
                                break;
                            case 3:
                                mask = 93;
                                break;
                            default:
                                mask = 11;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // The finished buffer becomes an interned string for the current slot.
                    String text = new String(buffer).intern();
                    int at = limit;
                    switch (step) {
                        case 0:
                            target[slot] = text;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue outer;
                        case 1:
                            target[slot] = text;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue outer;
                        case 2:
                            target[slot] = text;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue outer;
                        case 3:
                            target[slot] = text;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            nextStep = 4;
                            continue outer;
                        case 4:
                            target[slot] = text;
                            strings = decoded;
                            break outer;
                        default:
                            target[slot] = text;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * The values are ordinals, so they follow the declaration order of the platform's TruncateAt
     * enum rather than fixed numbers.
     */
    TruncateOrdinalsJson() {
        try {
            // The Integer.MAX_VALUE entry is put first, before any ordinal.
            put(strings[4], Integer.MAX_VALUE);
            put(strings[0], TextUtils.TruncateAt.START.ordinal());
            put(strings[5], TextUtils.TruncateAt.MIDDLE.ordinal());
            put(strings[2], TextUtils.TruncateAt.END.ordinal());
            put(strings[3], TextUtils.TruncateAt.MARQUEE.ordinal());
        } catch (JSONException e) {
            // The exception is logged and swallowed, so construction always completes.
            Logger.warningForcedWithThrowable(TextLayoutSupport.TAG, strings[1], e);
        }
    }
}
