/*
 * Routes all three alteration node types into one collect method. putFirst gives subclasses a
 * shared rule for filling key maps: the first alteration seen for a key wins.
 */
package com.apptimize;

import java.util.Map;

/** A visitor that handles every kind of alteration (variant value, code block, dynamic variable) the same way. */
abstract class AlterationCollector extends NoneMatchingVisitor {

    abstract boolean collect(VariantInfo alteration);

    /**
     * Puts the alteration under its key, with the experiment of its variant; when two experiments serve one key,
     * the first keeps it (VARIABLE_ERROR).
     */
    static boolean putFirst(Map<String, VariantInfo> alterations, Map<String, Long> impressions,
                            VariantInfo alteration, AbVariant variant, Config config) {
        // If experiments 1 and 2 both set key "x", the one walked first keeps it, and the second
        // is reported as VARIABLE_ERROR and rejected with false.
        if (alterations.containsKey(alteration.getKey())) {
            config.getEvents().report(EventType.VARIABLE_ERROR, alteration.getKey());
            return false;
        }
        // Both maps get the same key, so each kept alteration has the experiment id of the variant
        // that supplied it.
        alterations.put(alteration.getKey(), alteration);
        impressions.put(alteration.getKey(), variant.getExperimentId());
        return true;
    }

    @Override
    public boolean accept(VariantInfo variantInfo) {
        return collect(variantInfo);
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return collect(testRecord);
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return collect(variableValueRecord);
    }
}
