/*
 * Parses one meta-data JSON document into immutable lists and keeps a private copy of the
 * document. fromJson reads each optional array with its element type's own fromJson, so a bad
 * element throws and no object is made; only generation is required. The getters return the same
 * unmodifiable lists, while getActionLists, getAllVariants and getRecords build fresh lists on
 * each call. As a Node it offers variants, definitions and configs as children and lets a filter
 * accept it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meta data the server serves for the app: its generation, the user's variants, the experiment definitions
 * and action-list configs with their targeting, the feature flags, global filters and selected winners.
 */
public class ExperimentAssignment extends ConfigNode implements Node {
    private final JSONObject json;
    private final int generation;
    private final List<String> uploadTargets;
    private final List<TargetingCondition> filters;
    private final List<ExperimentDefinition> definitions;
    private final List<ExperimentConfig> configs;
    private final List<AbVariant> variants;
    private final List<FeatureFlag> flags;
    private final List<WinnerGroup> winnerGroups;

    private ExperimentAssignment(JSONObject json, int generation, List<String> uploadTargets,
                                 List<TargetingCondition> filters, List<ExperimentDefinition> definitions,
                                 List<ExperimentConfig> configs, List<AbVariant> variants, List<FeatureFlag> flags,
                                 List<WinnerGroup> winnerGroups) {
        this.json = json;
        this.generation = generation;
        // The lists are wrapped, not copied; only fromJson in this class builds them, so the
        // wrappers are the only way to reach them.
        this.uploadTargets = Collections.unmodifiableList(uploadTargets);
        this.filters = Collections.unmodifiableList(filters);
        this.definitions = Collections.unmodifiableList(definitions);
        this.configs = Collections.unmodifiableList(configs);
        this.variants = Collections.unmodifiableList(variants);
        this.flags = Collections.unmodifiableList(flags);
        this.winnerGroups = Collections.unmodifiableList(winnerGroups);
    }

    /** Reads the meta-data document; every list is optional. */
    public static ExperimentAssignment fromJson(JSONObject json, Config config) throws JSONException {
        // Parsing a serialised copy detaches this object from the caller's JSONObject, so later
        // edits to the argument change nothing here.
        JSONObject copy = new JSONObject(json.toString());
        List<String> uploadTargets = new ArrayList<String>();
        JSONArray array = copy.optJSONArray("uploadUrls");
        // A missing array leaves its list empty, because the null check in the loop condition
        // stops the loop before any element is read.
        for (int i = 0; array != null && i < array.length(); i++) {
            uploadTargets.add(array.getString(i));
        }
        List<TargetingCondition> filters = new ArrayList<TargetingCondition>();
        array = copy.optJSONArray("filters");
        for (int i = 0; array != null && i < array.length(); i++) {
            filters.add(TargetingCondition.fromJson(array.getJSONObject(i), config));
        }
        List<ExperimentDefinition> definitions = new ArrayList<ExperimentDefinition>();
        array = copy.optJSONArray("experiments");
        for (int i = 0; array != null && i < array.length(); i++) {
            definitions.add(ExperimentDefinition.fromJson(array.getJSONObject(i), config));
        }
        List<ExperimentConfig> configs = new ArrayList<ExperimentConfig>();
        array = copy.optJSONArray("configs");
        for (int i = 0; array != null && i < array.length(); i++) {
            configs.add(ExperimentConfig.fromJson(array.getJSONObject(i), config));
        }
        List<AbVariant> variants = new ArrayList<AbVariant>();
        array = copy.optJSONArray("variants");
        for (int i = 0; array != null && i < array.length(); i++) {
            variants.add(AbVariant.fromJson(array.getJSONObject(i), config));
        }
        List<FeatureFlag> flags = new ArrayList<FeatureFlag>();
        array = copy.optJSONArray("flags");
        for (int i = 0; array != null && i < array.length(); i++) {
            flags.add(FeatureFlag.fromJson(array.getJSONObject(i), config));
        }
        List<WinnerGroup> winnerGroups = new ArrayList<WinnerGroup>();
        array = copy.optJSONArray("winners");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Unlike the other element types, WinnerGroup.fromJson takes no Config.
            winnerGroups.add(WinnerGroup.fromJson(array.getJSONObject(i)));
        }
        // generation is read with getInt after all lists are parsed, so a document without it
        // still throws JSONException and yields no object.
        return new ExperimentAssignment(copy, copy.getInt("generation"), uploadTargets, filters, definitions, configs, variants, flags, winnerGroups);
    }

    /** The document this meta data was read from. */
    public JSONObject getJson() throws JSONException {
        // Returns a fresh copy on each call, so callers cannot alter the stored document.
        return new JSONObject(json.toString());
    }

    @Override
    public int getGeneration() {
        return generation;
    }

    @Override
    public List<String> getUploadTargets() {
        return uploadTargets;
    }

    @Override
    public List<ActionList> getActionLists() {
        // Configs come first, then each definition's extras in definition order. A new list is
        // built on every call.
        List<ActionList> lists = new ArrayList<ActionList>();
        for (ExperimentConfig config : configs) {
            lists.add(config.toPayload());
        }
        for (ExperimentDefinition definition : definitions) {
            for (VisualChange change : definition.getExtras()) {
                lists.add(change.toPayload());
            }
        }
        return lists;
    }

    /** Rules every session must meet for the experiment configs' secondary rules to count. */
    public List<TargetingCondition> getFilters() {
        return filters;
    }

    public List<ExperimentDefinition> getExperimentDefinitions() {
        return definitions;
    }

    public List<ExperimentConfig> getExperimentConfigs() {
        return configs;
    }

    public List<FeatureFlag> getFeatureFlagConfig() {
        return flags;
    }

    public Iterable<WinnerGroup> getWinnerGroups() {
        return winnerGroups;
    }

    /** The user's variants: those of the document and those of its experiment definitions. */
    public List<AbVariant> getAllVariants() {
        // Top-level variants come first, then each definition's actions, so findVariant returns
        // the top-level variant when both belong to the same experiment.
        List<AbVariant> all = new ArrayList<AbVariant>(variants);
        for (ExperimentDefinition definition : definitions) {
            all.addAll(definition.getActions());
        }
        return all;
    }

    /** The user's variant of the experiment, or null. */
    public AbVariant findVariant(long experimentId) {
        // A linear search over a list rebuilt on every call. The first match wins, and null means
        // no variant for that id.
        for (AbVariant variant : getAllVariants()) {
            if (variant.getExperimentId() == experimentId) {
                return variant;
            }
        }
        return null;
    }

    /** One record per experiment of the user's variants. */
    public List<ExperimentRecord> getRecords() {
        List<ExperimentRecord> records = new ArrayList<ExperimentRecord>();
        for (AbVariant variant : getAllVariants()) {
            // There is no de-duplication, so two variants of one experiment give two records.
            records.add(new ExperimentRecord(variant.getExperimentId(), variant.getExperimentName()));
        }
        return records;
    }

    @Override
    public boolean accept(AcceptFilter filter) {
        // Double dispatch: the filter makes the decision and receives this object.
        return filter.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // Children are the top-level variants, then the definitions, then the configs. Filters,
        // flags and winner groups are not children.
        List<Node> children = new ArrayList<Node>(variants);
        children.addAll(definitions);
        children.addAll(configs);
        return Collections.unmodifiableList(children);
    }
}
