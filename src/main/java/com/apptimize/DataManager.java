/*
 * Keeps downloaded targeting data in a concurrent map from URL to member set. resolveDependencies
 * collects every URL that the assignment's filters, the rules of definitions and configs, and the
 * feature-flag conditions ask for in a session. markPending then trims the cache to that set, and
 * getIdentity hands out a snapshot.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Targeting data downloaded from URLs (URL to its set of members): BatchFetcher, its preprocessor, downloads what
 * a config's URL conditions need before it applies; as IdentityProvider it gives the sets to the session's tags.
 */
class DataManager implements IdentityProvider {
    static final String TAG = DataManager.class.getSimpleName();

    final Map<String, Set<String>> cache = new ConcurrentHashMap<String, Set<String>>();
    final ExecutorService executor = ThreadPools.threadPool;
    /** The Store whose session state the URLs are made for. */
    final AtomicReference<Store> holder = new AtomicReference<Store>();
    private final BatchFetcher fetcher = new BatchFetcher(this, null);
    /** Run when a download's data reaches the cache (LoadTask): the Store's DataChangedTask. */
    Task listener;

    DataManager(Config config) {
    }

    /** The URLs whose data the conditions of the assignment need for the session. */
    static Set<String> resolveDependencies(ExperimentAssignment assignment, SessionState state) throws ApiException {
        // A set, so a URL named by several conditions appears only once.
        Set<String> uris = new HashSet<String>();
        // With no session state, an empty set is returned and no condition is asked.
        if (state == null) {
            return uris;
        }
        addKeys(uris, assignment.getFilters(), state);
        for (ExperimentDefinition definition : assignment.getExperimentDefinitions()) {
            addKeys(uris, definition.getPrimaryRules(), state);
            addKeys(uris, definition.getSecondaryRules(), state);
        }
        for (ExperimentConfig config : assignment.getExperimentConfigs()) {
            addKeys(uris, config.getPrimaryRules(), state);
            addKeys(uris, config.getSecondaryRules(), state);
        }
        for (FeatureFlag flag : assignment.getFeatureFlagConfig()) {
            addKeys(uris, flag.getConditions(), state);
        }
        return uris;
    }

    private static void addKeys(Set<String> uris, List<TargetingCondition> conditions, SessionState state) {
        for (TargetingCondition condition : conditions) {
            uris.addAll(condition.keys(state));
        }
    }

    /** Notes the URLs the current meta data needs; data no longer needed is dropped. */
    void markPending(Set<String> uris) {
        // retainAll on the key view removes entries from the map itself, and URLs not yet cached
        // are not added. For example, a cache holding {a, b} given {b, c} keeps only b.
        cache.keySet().retainAll(uris);
    }

    void setListener(Task listener) {
        this.listener = listener;
    }

    ImageLoadListener getPreprocessor() {
        return fetcher;
    }

    IdentityProvider getIdentityProvider() {
        return this;
    }

    @Override
    public Map<String, Set<String>> getIdentity() {
        // Copied and then wrapped, so callers get a snapshot that later downloads or trims don't
        // change. The member sets themselves are not copied.
        return Collections.unmodifiableMap(new HashMap<String, Set<String>>(cache));
    }
}
