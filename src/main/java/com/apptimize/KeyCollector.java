/*
 * Adds an alteration's key to a set only when the session filter is targeted and the id filter has
 * both the experiment and the variant in, and returns true only then.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys of every alteration the session's targeted (and forced-into) experiments could serve. */
class KeyCollector extends AlterationCollector {
    /**
     * Duplicates collapse, so each key appears once however many alterations share it.
     */
    final Set<String> keys = new HashSet<String>();
    /**
     * Both filters must be assigned before collect runs, because they are read on every call.
     */
    IdFilter idFilter;
    SessionFilter sessionFilter;

    @Override
    boolean collect(VariantInfo alteration) {
        if (!sessionFilter.isTargeted() || !idFilter.isExperimentIn() || !idFilter.isVariantIn()) {
            return false;
        }
        keys.add(alteration.getKey());
        return true;
    }
}
