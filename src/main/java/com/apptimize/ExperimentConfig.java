/*
 * Represents one experiment configuration: a key string, a value string, a targeting RuleSet,
 * Metadata and a list of Condition items. fromJson reads these from one JSON object, giving the
 * two strings defaults and handing the rule parts to RuleSet and Metadata. The conditions array is
 * required. toJson writes the same parts back, and toPayload repackages key and value as a single
 * Attribute alongside the items in an ActionList. As a Node the config is a leaf handed to an
 * AcceptFilter; as an Evaluable, metadata rules act as primary and targeting rules as secondary.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Evaluable}
 * {@link Node}
 */
public class ExperimentConfig implements Evaluable, Node {
    private final String key;

    private final String value;

    private final RuleSet targeting;

    private final Metadata metadata;

    /**
     * The constructor stores an unmodifiable view of the passed list.
     */
    private final List<Condition> items;

    /**
     * Nine slots hold key names and the error message: fromJson reads slots 0 to 5, and toJson
     * writes under slots 6 to 8.
     */
    private static final String[] strings;

    static {
        // The array is filled in slot order. The first pass (step -1) fills slot 0, each step n
        // from 0 to 6 fills slot n + 1 and moves on, and step 7 fills slot 8 and assigns the array
        // to strings.
        String[] decoded = new String[9];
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
                                mask = 120;
                                break;
                            case 1:
                                mask = 53;
                                break;
                            case 2:
                                mask = 62;
                                break;
                            case 3:
                                mask = 117;
                                break;
                            default:
                                mask = 99;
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
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            nextStep = 5;
                            continue outer;
                        case 5:
                            target[slot] = text;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            nextStep = 6;
                            continue outer;
                        case 6:
                            target[slot] = text;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            nextStep = 7;
                            continue outer;
                        case 7:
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

    ExperimentConfig(String key, String value, RuleSet targeting, Metadata metadata, List<Condition> items) {
        this.key = key;
        this.value = value;
        this.targeting = targeting;
        this.metadata = metadata;
        // Callers can't change the items through this config, although the list passed in is
        // wrapped rather than copied.
        List<Condition> immutableItems = Collections.unmodifiableList(items);
        this.items = immutableItems;
    }

    public static ExperimentConfig fromJson(JSONObject obj, Config apptimizeConfig) throws JSONException {
        // optString returns an empty string when the key is absent, so a missing key and an empty
        // key both fall back to the default in slot 3.
        String key = obj.optString(strings[5]);
        if (key == null || "".equals(key)) {
            key = strings[3];
        }
        String value = obj.optString(strings[2]);
        if (value == null || "".equals(value)) {
            value = strings[1];
        }
        // RuleSet and Metadata read their fields from the same top-level object, not from a nested
        // one.
        RuleSet ruleSet = RuleSet.fromJson(obj, apptimizeConfig);
        Metadata metadata = Metadata.fromJson(obj, apptimizeConfig);
        JSONArray array = obj.optJSONArray(strings[4]);
        // Only the conditions array is mandatory. When it is absent or not an array, parsing stops
        // with an ApiException, while key and value only get defaults.
        if (array == null) {
            throw new ApiException(strings[0]);
        }
        List<Condition> items = Condition.fromJsonArray(array);
        return new ExperimentConfig(key, value, ruleSet, metadata, items);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();

        // Targeting and metadata write their own fields into the shared object before key and
        // value are added.
        targeting.toJson(obj);
        metadata.toJson(obj);
        obj.put(strings[7], key);
        obj.put(strings[8], value);

        if(items != null) {
            JSONArray array = Condition.toJsonArray(items);
            obj.put(strings[6], array);
        }

        return obj;
    }

    /**
     * Creates an ActionList object payload from this config
     */
    public ActionList toPayload() {
        List<Attribute> attrs = new ArrayList<Attribute>();
        // The Attribute is built with value first and key second.
        attrs.add(new Attribute(value, key));
        return new ActionList(attrs, items);
    }

    /**
     * Primary rule nodes, taken from the metadata.
     */
    @Override
    public List<TargetingCondition> getPrimaryRules() {
        return metadata.getAll();
    }

    /**
     * Secondary rule nodes, taken from the targeting rules.
     */
    @Override
    public List<TargetingCondition> getSecondaryRules() {
        return targeting.getAll();
    }

    /**
     * {@link Node}.accept
     */
    @Override
    public boolean accept(AcceptFilter filter) {
        // Double dispatch: the filter, not the config, decides whether the config is accepted.
        return filter.accept(this);
    }

    /**
     * {@link Node}.getChildren
     */
    @Override
    public List<Node> getChildren() {
        // As a leaf the config has no children, and it returns the shared immutable empty list.
        return Collections.emptyList();
    }
}
