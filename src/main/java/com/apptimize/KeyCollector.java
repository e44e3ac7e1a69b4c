package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys of every alteration the session's targeted (and forced-into) experiments could serve. */
class KeyCollector extends NoneMatchingVisitor {
    final Set<String> keys = new HashSet<String>();
    IdFilter idFilter;
    SessionFilter sessionFilter;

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

    private boolean collect(VariantInfo alteration) {
        if (!sessionFilter.isTargeted() || !idFilter.isExperimentIn() || !idFilter.isVariantIn()) {
            return false;
        }
        keys.add(alteration.getKey());
        return true;
    }
}
