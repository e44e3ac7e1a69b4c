/*
 * Supplies a targeting value stored under one fixed key in the session's configuration. getValue
 * fetches it through TargetingCondition.lookupValue, hasValue checks for the key with contains,
 * writeTo puts the key into a JSON body, and logDescription logs the key between two entries of
 * the class's string table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Criterion that looks up a value by key in the configuration. */
class AttributeCriterion extends ValueSource {
    private String key;

    public AttributeCriterion(String key) {
        super(null);
        // The key is the only state kept here, so each getValue call reads the session's current
        // config rather than a value captured at construction.
        this.key = key;
    }

    @Override
    public Object getValue(SessionState state) {
        SessionConfig config = state.getConfig();
        return TargetingCondition.lookupValue(key, config);
    }

    @Override
    public void writeTo(JSONObject body) throws JSONException {
        body.put(strings[0], key);
    }

    @Override
    public boolean hasValue(SessionState state) {
        // Presence is checked on the config directly, separately from the lookup path getValue
        // uses.
        return state.getConfig().contains(key);
    }

    @Override
    public void logDescription() {
        Logger.info(TargetingCondition.TAG, strings[1] + key + strings[2]);
    }

    private static final String[] strings;
    static {
        String[] encoded = { "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask repeats every five characters: index 0 and index 5 both use 107, index
                // 1 uses 66, and so on. XOR with the same mask reverses itself.
                switch (i % 5) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[i] ^= mask;
            }
            // Interning makes equal table entries share one String instance.
            strings[n] = new String(chars).intern();
        }
    }
}
