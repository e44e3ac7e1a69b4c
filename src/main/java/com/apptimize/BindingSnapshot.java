/*
 * For one node of the view tree, holds the action lists still being matched and the bindings ready
 * for that node. The root snapshot starts with each list's full condition path, and resolve
 * consumes one path element per tree level to produce a child's snapshot. A list's attributes
 * therefore become bindings at the node where its path runs out. The version passes unchanged from
 * the root to every descendant.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The visual changes that apply at and beneath one node of the view tree. */
class BindingSnapshot {
    /**
     * Lists still matching, each with the part of its path left to match.
     */
    private final List<MatchCandidate> candidates;
    /**
     * Bindings for this node's own view, in the order they apply.
     */
    private final List<Binding> entries;
    private final Integer version;

    private BindingSnapshot(List<MatchCandidate> candidates, List<Binding> entries, Integer version) {
        this.candidates = candidates;
        this.entries = entries;
        this.version = version;
    }

    static BindingSnapshot empty() {
        // No candidates, no entries and no version, so isEmpty is true.
        return new BindingSnapshot(new ArrayList<MatchCandidate>(), new ArrayList<Binding>(), null);
    }

    /** The snapshot of applied action lists, at the root of every view tree. */
    static BindingSnapshot of(List<ActionList> lists, Integer version) {
        List<MatchCandidate> candidates = new ArrayList<MatchCandidate>();
        for (ActionList list : lists) {
            // Each candidate starts with its list's whole path, so a path of three conditions
            // yields entries three levels below the root.
            candidates.add(new MatchCandidate(list.getPath(), list));
        }
        return new BindingSnapshot(candidates, new ArrayList<Binding>(), version);
    }

    boolean isEmpty() {
        return candidates.isEmpty() && entries.isEmpty();
    }

    /** The values to set on this node's view. */
    List<Binding> getEntries() {
        return entries;
    }

    Integer getVersion() {
        return version;
    }

    /**
     * Narrows this snapshot to one more path element: the lists whose next condition matches it. Lists whose
     * path ends there give this node's entries, more specific matches after less specific ones (they win).
     */
    BindingSnapshot resolve(Condition element, ValueProvider values) {
        Map<MatchCandidate, Integer> specificities = new HashMap<MatchCandidate, Integer>();
        List<MatchCandidate> matched = new ArrayList<MatchCandidate>();
        for (MatchCandidate candidate : candidates) {
            // An empty path was used up at an ancestor and can't match any further.
            if (candidate.path.isEmpty()) {
                continue;
            }
            // Only the first remaining condition is tried; -1 drops the candidate, and any other
            // value is how many of its fields matched.
            int specificity = candidate.path.get(0).match(element, values);
            if (specificity >= 0) {
                // The rest path is one element shorter and shares the parent's list; for example,
                // path [A, B] matching A gives rest [B], kept pending for the children.
                MatchCandidate rest = new MatchCandidate(candidate.path.subList(1, candidate.path.size()), candidate.list);
                specificities.put(rest, specificity);
                matched.add(rest);
            }
        }
        // MatchSpecificityComparator orders by the specificities just recorded; that order sets
        // the order of found, and so which binding writes a property last.
        Collections.sort(matched, new MatchSpecificityComparator(this, specificities));
        List<MatchCandidate> pending = new ArrayList<MatchCandidate>();
        List<Binding> found = new ArrayList<Binding>();
        for (MatchCandidate candidate : matched) {
            // Candidates with path left pass to the children; only exhausted paths yield bindings
            // here.
            if (!candidate.path.isEmpty()) {
                pending.add(candidate);
                continue;
            }
            for (Attribute attribute : candidate.list.getAttributes()) {
                // The request is passed only when the provider is a SnapshotRequest; otherwise
                // each Binding gets null and its run does nothing.
                found.add(new Binding(attribute, values instanceof SnapshotRequest ? (SnapshotRequest) values : null));
            }
        }
        // Runs only after found is complete, so the request is given every binding this node will
        // apply.
        if (values instanceof SnapshotRequest) {
            ((SnapshotRequest) values).restoreAllBut(found);
        }
        // Pending candidates keep the sorted order, and the version passes through unchanged.
        return new BindingSnapshot(pending, found, version);
    }
}
