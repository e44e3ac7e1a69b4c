/*
 * Holds one parsed experiment definition: an ItemList of targeting entries, two rule collections,
 * a list of AbVariant actions, a list of VisualChange extras and an optional DefaultSettings
 * schedule. fromJson builds every part from one JSONObject, and toJson writes them back into a new
 * one, leaving out empty lists and a null schedule. The two rule collections back getPrimaryRules
 * and getSecondaryRules, while getChildren and accept let node visitors reach the actions and
 * extras. The constructor is private, so fromJson is the only way to create an instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentDefinition implements Evaluable, Node {
    // keys used in the json representation
    private static final String[] keys = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    private final ItemList targeting;
    private final RuleSet trackingRules;
    /**
     * Built by Metadata.fromJson and returned through getPrimaryRules; trackingRules likewise
     * backs getSecondaryRules.
     */
    private final Metadata filters;
    private final List<AbVariant> actions;
    private final List<VisualChange> extras;
    /**
     * Null when the input has no schedule object, so callers of getSchedule must handle null.
     */
    private final DefaultSettings schedule;

    private ExperimentDefinition(ItemList targeting, RuleSet trackingRules, Metadata filters,
            List<AbVariant> actions, List<VisualChange> extras, DefaultSettings schedule) {
        this.targeting = targeting;
        this.trackingRules = trackingRules;
        this.filters = filters;
        this.actions = actions;
        this.extras = extras;
        this.schedule = schedule;
    }

    public static ExperimentDefinition fromJson(JSONObject input, Config config) throws JSONException {
        int mode = RuntimeFlags.mode;
        // Starts empty because optJSONArray returns null for an absent or non-array member, and
        // the result must still be a usable ItemList.
        ItemList targeting = ItemList.empty();
        JSONArray targetingArray = input.optJSONArray(keys[4]);
        if (targetingArray != null) {
            targeting = ItemList.fromJson(targetingArray);
        }
        // Both rule collections are parsed from the whole input object rather than from a nested
        // member, with config passed through.
        RuleSet trackingRules = RuleSet.fromJson(input, config);
        Metadata filters = Metadata.fromJson(input, config);
        List<AbVariant> actions = new ArrayList<AbVariant>();
        JSONArray actionsArray = input.optJSONArray(keys[7]);
        if (actionsArray != null) {
            // getJSONObject throws JSONException when an element is not an object, which aborts
            // the whole parse; when RuntimeFlags.mode is nonzero, only the first element is read
            // here and in the extras loop.
            for (int i = 0; i != actionsArray.length(); i++) {
                AbVariant action = AbVariant.fromJson(actionsArray.getJSONObject(i), config);
                actions.add(action);
                if (mode != 0) {
                    break;
                }
            }
        }
        List<VisualChange> extras = new ArrayList<VisualChange>();
        JSONArray extrasArray = input.optJSONArray(keys[5]);
        if (extrasArray != null) {
            for (int i = 0;i != extrasArray.length(); i++) {
                VisualChange extra = VisualChange.fromJson(extrasArray.getJSONObject(i), config);
                extras.add(extra);
                if (mode != 0) {
                    break;
                }
            }
        }
        DefaultSettings schedule = null;
        JSONObject scheduleObject = input.optJSONObject(keys[6]);
        if (scheduleObject != null) {
            schedule = DefaultSettings.fromJson(scheduleObject);
        }
        return new ExperimentDefinition(targeting, trackingRules, filters, actions, extras, schedule);
    }

    public JSONObject toJson() throws JSONException {
        int mode = RuntimeFlags.mode;
        JSONObject result = new JSONObject();
        // Targeting, actions and extras are written only when non-empty, so an empty array in the
        // input is dropped on output.
        if (!targeting.getItems().isEmpty()) {
            JSONArray targetingJson = targeting.toJson();
            result.put(keys[0], targetingJson);
        }
        // The rule collections put their own members straight into result instead of returning a
        // value.
        trackingRules.toJson(result);
        filters.toJson(result);
        if (!actions.isEmpty()) {
            JSONArray actionsArray = new JSONArray();
            for (AbVariant action : actions) {
                actionsArray.put(action.toJson());
                if (mode != 0) {
                    break;
                }
            }
            result.put(keys[1], actionsArray);
        }
        if (!extras.isEmpty()) {
            JSONArray extrasArray = new JSONArray();
            for (VisualChange extra : extras) {
                extrasArray.put(extra.toJson());
                if (mode != 0) {
                    break;
                }
            }
            result.put(keys[3], extrasArray);
        }
        if (schedule != null) {
            result.put(keys[2], schedule.toJson());
        }
        return result;
    }

    @Override
    public List<TargetingCondition> getSecondaryRules() {
        return trackingRules.getAll();
    }

    @Override
    public List<TargetingCondition> getPrimaryRules() {
        return filters.getAll();
    }

    public ItemList getTargeting() {
        return targeting;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in getChildren and
     * toJson.
     */
    public List<AbVariant> getActions() {
        return actions;
    }

    public List<VisualChange> getExtras() {
        return extras;
    }

    public DefaultSettings getSchedule() {
        return schedule;
    }

    @Override
    public boolean accept(AcceptFilter filter) {
        // Double dispatch: the filter receives this definition and decides the result.
        return filter.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // Actions come before extras; only the list is wrapped unmodifiable, and the elements are
        // the same objects.
        List<Node> children = new ArrayList<Node>();
        children.addAll(getActions());
        children.addAll(getExtras());
        return Collections.unmodifiableList(children);
    }

    // each char is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
