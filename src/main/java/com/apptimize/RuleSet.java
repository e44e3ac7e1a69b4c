/*
 * An immutable pair of targeting-condition lists, primary and secondary, parsed from and written
 * back to JSON, with a combined view that lists primary conditions first.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSet {

    /**
     * Shared instance with both lists empty, created in the static block after the string table.
     */
    public static final RuleSet EMPTY;

    private final List<TargetingCondition> primaryItems;

    private final List<TargetingCondition> secondaryItems;

    // View of primary + secondary
    private final List<TargetingCondition> allItems;

    /**
     * Copies both inputs, so later changes to the caller's lists never show here. Then it builds
     * the combined list once, so getAll does no work per call.
     */
    private RuleSet(List<TargetingCondition> primaryItems, List<TargetingCondition> secondaryItems) {
        this.primaryItems = Collections.unmodifiableList(new ArrayList<>(primaryItems));
        this.secondaryItems = Collections.unmodifiableList(new ArrayList<>(secondaryItems));
        final List<TargetingCondition> combinedList = new ArrayList<>(this.primaryItems);
        combinedList.addAll(this.secondaryItems);
        this.allItems = Collections.unmodifiableList(combinedList);
    }

    /**
     * Each of the two arrays is optional: a missing key gives an empty list. Elements are parsed
     * in order with the same config. A non-object element makes getJSONObject throw, and the
     * exception propagates. With a nonzero loopGuard, only the first element of each array is
     * read.
     */
    static RuleSet fromJson(JSONObject data, Config config) throws JSONException {
        int loopGuard = VariantInfo.loopGuard;
        final List<TargetingCondition> items = new ArrayList<>();
        final JSONArray array = data.optJSONArray(strings[0]);
        if (array != null) {
            for (int idx = 0; idx < array.length(); ++idx) {
                items.add(TargetingCondition.fromJson(array.getJSONObject(idx), config));
                if (loopGuard != 0) {
                    break;
                }
            }
        }
        // These are the secondary conditions, read from the second key.
        final List<TargetingCondition> previousItems = new ArrayList<>();
        final JSONArray previousArray = data.optJSONArray(strings[1]);
        if (previousArray != null) {
            for (int idx = 0; idx < previousArray.length(); ++idx) {
                previousItems.add(TargetingCondition.fromJson(previousArray.getJSONObject(idx), config));
                if (loopGuard != 0) {
                    break;
                }
            }
        }
        return new RuleSet(items, previousItems);
    }

    /**
     * An empty list writes no key at all, so EMPTY adds nothing to dst; the keys come from table
     * entries 3 and 2.
     */
    void toJson(final JSONObject dst) throws JSONException {
        int loopGuard = VariantInfo.loopGuard;
        if (!primaryItems.isEmpty()) {
            final JSONArray sdk = new JSONArray();
            for (final TargetingCondition item : primaryItems) {
                sdk.put((Object)item.toJson());
                if (loopGuard != 0) {
                    break;
                }
            }
            dst.put(strings[3], (Object)sdk);
        }
        if (!secondaryItems.isEmpty()) {
            final JSONArray sdk = new JSONArray();
            for (final TargetingCondition item : secondaryItems) {
                sdk.put((Object)item.toJson());
                if (loopGuard != 0) {
                    break;
                }
            }
            dst.put(strings[2], (Object)sdk);
        }
    }

    /**
     * Primary conditions come first, then secondary; with two primary and one secondary, the
     * secondary one is at index 2.
     */
    List<TargetingCondition> getAll() {
        return allItems;
    }

    private static final String[] strings;
    static{
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // each character is XORed with a repeating five-value key
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 70;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        EMPTY = new RuleSet(Collections.<TargetingCondition>emptyList(), Collections.<TargetingCondition>emptyList());
    }
}
