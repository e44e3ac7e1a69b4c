/*
 * Holds a read-only view of one configuration state: its source, two variant maps, experiment ids,
 * enrolled ids, a key set and action lists, each copied when the object is built. The static
 * reconcileEnrollments compares two such snapshots and reports unenrollments, with reasons, and
 * enrollments to a listener. Experiment data is reached through getExperimentStore, which gives a
 * store only when the source's node is an ExperimentAssignment. findExperiments and
 * collectMatchingKeys build on that store and return empty results when there is none.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentSnapshot {
    public static final String simpleName;
    private final ConfigSource source;
    private final Map<String, VariantInfo> experiments;
    private final Map<String, VariantInfo> variants;
    private final Map<String, Long> experimentIds;
    private final List<ActionList> entries;
    private final Set<Long> enrolledIds;
    private final Set<String> keys;
    private static final String[] names;

    /**
     * Each collection is copied into a new HashMap, HashSet or ArrayList and wrapped read-only, so
     * later changes to the caller's collections do not show here. A null collection argument
     * already throws NullPointerException from the copy constructor, before the explicit check
     * below is reached. A null source passes the copying and is rejected by that check.
     */
    public ExperimentSnapshot(ConfigSource source, Map<String, VariantInfo> experiments2, Map<String, VariantInfo> variants2, Map<String, Long> experimentIds2, Set<Long> enrolledIds2, Set<String> keys2, List<ActionList> entries2) {
        boolean b = ControlFlags.flag;
        this.source = source;
        this.experiments = Collections.unmodifiableMap(new HashMap(experiments2));
        this.variants = Collections.unmodifiableMap(new HashMap(variants2));
        this.experimentIds = Collections.unmodifiableMap(new HashMap(experimentIds2));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet(enrolledIds2));
        this.keys = Collections.unmodifiableSet(new HashSet(keys2));
        this.entries = Collections.unmodifiableList(new ArrayList(entries2));
        FileLogger.logItems(names[1], this.entries);
        if (source == null || experiments2 == null || variants2 == null || experimentIds2 == null || enrolledIds2 == null || keys2 == null) {
            throw new NullPointerException();
        }
        if (Task.flag) {
            ControlFlags.flag = !b;
        }
    }

    /**
     * A message is logged on every call, not just the first.
     */
    public List<ActionList> getEntries() {
        FileLogger.logMessage(names[0]);
        return this.entries;
    }

    public ConfigSource getSource() {
        return this.source;
    }

    public Map<String, VariantInfo> getExperiments() {
        return this.experiments;
    }

    public Map<String, VariantInfo> getVariants() {
        return this.variants;
    }

    public Set<String> getKeys() {
        return this.keys;
    }

    public Map<String, Long> getExperimentIds() {
        return this.experimentIds;
    }

    public Set<Long> getEnrolledIds() {
        return this.enrolledIds;
    }

    // Compares the previous and the current snapshot and reports every unenrollment (with its reason) and enrollment.
    public static void reconcileEnrollments(ExperimentSnapshot latest, ExperimentSnapshot current, EnrollmentListener delegate) {
        boolean b = ControlFlags.flag;
        if (delegate == null) {
            return;
        }
        // A null latest snapshot leaves oldList empty, so no unenrollment is sent and every
        // current enrollment is reported as new.
        Set<Long> oldIds = new HashSet();
        if (latest != null) {
            oldIds.addAll(latest.getEnrolledIds());
        }
        Set<Long> newIds = new HashSet();
        Set<Long> stoppedIds = new HashSet();
        Set<Long> deletedIds = new HashSet();
        // A null current snapshot leaves these sets empty, so every earlier variant falls through
        // to EXPERIMENT_STOPPED below.
        if (current != null) {
            newIds.addAll(current.getEnrolledIds());
            ExperimentAssignment store = current.getExperimentStore();
            if (store != null) {
                // deletedIds gathers the experiment id of every variant the current store holds,
                // enrolled or not. An old variant whose experiment is absent from this set is
                // treated as stopped.
                Iterator it = store.getAllVariants().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    deletedIds.add(((AbVariant) it.next()).getExperimentId());
                    if (b) {
                        break;
                    }
                }
            }
        }
        List<AbVariant> oldList = latest != null ? latest.findExperiments(oldIds) : new ArrayList<>();
        Set<String> matchingKeys = current != null ? current.collectMatchingKeys() : new HashSet<>();
        List<AbVariant> newList = current != null ? current.findExperiments(newIds) : new ArrayList<>();
        Set<Long> newVariantIds = new HashSet<>();
        // stoppedIds collects the experiment ids enrolled now, and newVariantIds collects the
        // exact variant ids enrolled now.
        for (AbVariant variant : newList) {
            stoppedIds.add(variant.getExperimentId());
            newVariantIds.add(variant.getVariantId());
            if (b) {
                break;
            }
        }
        Set<Long> changedIds = new HashSet<>();
        Set<Long> stayingIds = new HashSet<>();
        // The checks run in a fixed order and the first that applies decides the callback: winner
        // selected, then experiment gone from the current store, then the same experiment with
        // another variant. A variant still enrolled under the same id gets no callback, and any
        // other case gets OTHER. Example: old variant 11 and new variant 12 both belong to
        // experiment 1 and there is no winner; experiment 1 is in both sets, 11 is not in
        // newVariantIds, so VARIANT_CHANGED is sent and 1 goes into changedIds.
        for (AbVariant oldVariant : oldList) {
            handled:
            {
                stayingIds.add(oldVariant.getExperimentId());
                if (matchingKeys.contains(oldVariant.getExperimentName())) {
                    delegate.onUnenrolled(oldVariant, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                    if (!b) {
                        break handled;
                    }
                }
                if (!deletedIds.contains(oldVariant.getExperimentId())) {
                    delegate.onUnenrolled(oldVariant, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                    if (!b) {
                        break handled;
                    }
                }
                if (stoppedIds.contains(oldVariant.getExperimentId())) {
                    if (newVariantIds.contains(oldVariant.getVariantId())) {
                        break handled;
                    }
                    delegate.onUnenrolled(oldVariant, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    changedIds.add(oldVariant.getExperimentId());
                    if (!b) {
                        break handled;
                    }
                }
                delegate.onUnenrolled(oldVariant, Apptimize.UnenrollmentReason.OTHER);
            }
            if (b) {
                break;
            }
        }
        // oldIds2 holds the experiment ids that had an earlier variant resolved in the latest
        // store.
        Set<Long> oldIds2 = new HashSet<>();
        for (AbVariant variant2 : oldList) {
            oldIds2.add(variant2.getExperimentId());
            if (b) {
                break;
            }
        }
        for (AbVariant variant3 : newList) {
            // A new variant is reported when its experiment had no earlier variant or its variant
            // changed. In the example above, variant 12 is reported because changedIds holds 1.
            if (!oldIds2.contains(variant3.getExperimentId()) || changedIds.contains(variant3.getExperimentId())) {
                delegate.onEnrolled(variant3);
            }
            if (b) {
                break;
            }
        }
    }

    /**
     * Returns null when there is no source or its node is some other ConfigNode type.
     */
    public ExperimentAssignment getExperimentStore() {
        ConfigSource source2 = getSource();
        if (source2 == null) {
            return null;
        }
        ConfigNode cfg = source2.getNode();
        if (cfg instanceof ExperimentAssignment) {
            return (ExperimentAssignment) cfg;
        }
        return null;
    }

    /**
     * Ids the store cannot resolve are dropped, so the list can be shorter than the set. Its order
     * follows the set's iteration order.
     */
    public List<AbVariant> findExperiments(Set<Long> ids) {
        boolean b = ControlFlags.flag;
        List<AbVariant> rv = new ArrayList<>();
        if (ids == null) {
            return rv;
        }
        ExperimentAssignment store = getExperimentStore();
        if (store == null) {
            return rv;
        }
        for (Long id : ids) {
            AbVariant x = store.findVariant(id.longValue());
            if (x != null) {
                rv.add(x);
            }
            if (b) {
                break;
            }
        }
        return rv;
    }

    public Set<String> collectMatchingKeys() {
        boolean b = ControlFlags.flag;
        Set<String> rv = new HashSet<>();
        ExperimentAssignment store = getExperimentStore();
        if (store == null) {
            return rv;
        }
        // Collection.contains calls winner.equals on each element, so a match depends on how
        // WinnerReference compares itself with VariantInfo values.
        Collection<VariantInfo> matches = getVariants().values();
        for (WinnerGroup group : store.getWinnerGroups()) {
            // Groups without a winning-variant list are skipped.
            if (group.getWinningVariants() == null && !b) {
                continue;
            }
            for (WinnerReference winner : group.getWinningVariants()) {
                if (matches.contains(winner)) {
                    // One match is enough to add the group's experiment name, so the inner loop
                    // stops there.
                    rv.add(group.getExperimentName());
                    break;
                }
                if (b) {
                    break;
                }
            }
            if (b) {
                break;
            }
        }
        return rv;
    }

    static {
        // The constants are unmasked once, when the class loads, and simpleName holds the
        // unqualified class name.
        names = new String[]{decode(""), decode("")};
        simpleName = ExperimentSnapshot.class.getSimpleName();
    }

    // Reverses the XOR masking of the string constants; every position is unmasked, starting at index 0.
    private static String decode(String value) {
        // It works on the array copy from toCharArray, so the argument string is not changed. It
        // interns the result so that equal constants share one instance.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters: for example, index 7 takes the case 2 key,
            // since 7 % 5 is 2.
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
