/*
 * Acts as a walk delegate that only takes nodes while the session filter reports a targeted
 * session and the initial marker reports a decided experiment or winner. Taken visual changes are
 * appended as payloads to the shared actions list. Taken alterations are stored through putFirst
 * into the shared features and impressions maps.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects what targeted sessions get from decided experiments without an enrollment: the winning variants'
 * alterations under their keys (the snapshot's features, with their experiment) and those experiments' visual
 * changes.
 */
class FilterCollector extends AlterationCollector {
    private final Map<String, VariantInfo> features;
    private final Map<String, Long> impressions;
    private final List<ActionList> actions;
    private final Config config;
    /**
     * Set by the caller before the walk. Both are read on every accept and collect, so they must
     * not be null by then.
     */
    InitialMarker initialMarker;
    SessionFilter sessionFilter;

    FilterCollector(Map<String, VariantInfo> features, Map<String, Long> impressions, List<ActionList> actions,
                    Config config) {
        this.features = features;
        this.impressions = impressions;
        this.actions = actions;
        this.config = config;
    }

    @Override
    public boolean accept(VisualChange visualChange) {
        // Untargeted sessions and undecided experiments get no visual changes.
        if (!sessionFilter.isTargeted() || !initialMarker.isDecided()) {
            return false;
        }
        actions.add(visualChange.toPayload());
        return true;
    }

    @Override
    boolean collect(VariantInfo alteration) {
        AbVariant winner = initialMarker.getWinner();
        if (!sessionFilter.isTargeted() || winner == null) {
            return false;
        }
        // Without a winner at the current variant nothing is stored; otherwise putFirst, inherited
        // from AlterationCollector, decides and stores.
        return putFirst(features, impressions, alteration, winner, config);
    }
}
