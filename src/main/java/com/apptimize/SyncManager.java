/*
 * Holds the active experiment configuration for a session and the ExperimentSnapshot derived from
 * it, and switches between a base MetaDataStore and a local override store. New assignments enter
 * through newMetaData and updateState, go through preprocessing tasks built from the filters list,
 * and are evaluated in computeAndApply, where targeting rules and several visitor pipelines build
 * the experiments, features, impressions, enrolled ids, keys and actions. Each new snapshot is
 * stored, announced on the shared thread pool and, when the bridge exists, sent through it with a
 * checksum; loadSnapshot rebuilds a snapshot from plain collections and marks the change as coming
 * from another process. Shared state is guarded by the instance monitor, but replaceConfig and
 * rollbackState call Store.apply after releasing it.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Of the SyncComponent methods, only checksum does work; onResume, onPause and sync are empty.
 */
public class SyncManager implements SyncComponent {
    static final String TAG = SyncManager.class.getSimpleName();
    /**
     * Copy-on-write, so the list can be iterated without holding the monitor while addListener
     * appends to it.
     */
    List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Wrapped by Preprocessors.of on every primary and fallback run, so changes to this list
     * affect the next run.
     */
    private final List<ImageLoadListener> filters;
    /**
     * Latest built or received snapshot; null until the first save, load or reload. checksum,
     * getKnownKeys and getSnapshot all handle the null case.
     */
    private ExperimentSnapshot snapshot;
    private final String sessionId;
    /**
     * Stays null when a handler method cannot be found during construction; every call site checks
     * for null before calling it.
     */
    private ProxyInstance bridge;
    /**
     * Read only by applyPendingState, which rebuilds the snapshot from its contents.
     */
    private DatabaseHolder configSource;
    private final ConfigStore configStore;
    private final FeatureFlagManager featureFlags;
    private final Store store;
    private final Config sdk;
    private final String userId;
    private String customerUserId;
    private IdentityProvider identityProvider;

    /**
     * The active store, either baseState or localState; isOverridden compares it to baseState by
     * reference.
     */
    MetaDataStore stateHolder;
    /**
     * The store passed to the constructor; newMetaData writes here while an override is active so
     * rollbackState can restore it.
     */
    private final MetaDataStore baseState;
    /**
     * Override store built over the `first` holder; replaceConfig makes it active.
     */
    private final MetaDataStore localState;

    /**
     * Counts onFailure calls while an override is active; replaceConfig resets it to zero.
     */
    private int retryCount = 0;

    /**
     * Filled once by the static initializer with 18 entries, used as log messages and bridge
     * method names.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded string table
    static {
        // Fills the table slot by slot: the first pass (nextCase -1) reaches the default branch
        // and writes index 0, then each case k writes its index and queues case k+1, until case 16
        // writes index 17 and publishes the array.
        String[] decoded = new String[18];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        decode:
        while (true) {
            int caseId = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input goes straight to the transform state; any other length first
            // checks in state 1 whether the input is already finished.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                // State 0 transforms a single character in place, then returns to state 1 for the
                // end-of-input check.
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The XOR key depends on the character's position modulo 5, so five fixed
                        // values repeat along the string.
                        switch (pos % 5) {
                            case 0:
                                key = 44;
                                break;
                            case 1:
                                key = 19;
                                break;
                            case 2:
                                key = 122;
                                break;
                            case 3:
                                key = 16;
                                break;
                            default:
                                key = 70;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // limit is nonzero whenever this state is reached, so the inner loop exits
                        // after one character.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once every position has been processed, the buffer becomes an interned string
                // and the switch stores it.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (caseId) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            nextCase = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            nextCase = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            nextCase = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            nextCase = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            nextCase = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                // Input remains, so control goes back to state 0 for the next character.
                state = 0;
            }
        }
    }

    public SyncManager(MetaDataStore metaDataStore,
                       DatabaseHolder databaseHolder,
                       DatabaseHolder first,
                       List<ImageLoadListener> filters,
                       Store store,
                       ConfigStore configStore,
                       FeatureFlagManager featureFlagManager,
                       String userId,
                       String customerUserId,
                       String sessionId,
                       Config config,
                       IdentityProvider identityProvider) {

        // stateHolder and baseState start as the same store, so isOverridden is false unless the
        // local store below already holds data.
        stateHolder = metaDataStore;
        baseState = metaDataStore;
        configSource = databaseHolder;
        this.filters = filters;
        this.store = store;
        this.configStore = configStore;
        this.featureFlags = featureFlagManager;
        this.userId = userId;
        this.sessionId = sessionId;
        this.sdk = config;
        this.identityProvider = identityProvider;
        setCustomerUserId(customerUserId);

        Logger.info(TAG, strings[8]);
        // The override store is created over the second holder, with true as its third constructor
        // argument.
        localState = new MetaDataStore(first, config, true);
        // If the local store already holds a ConfigSource from earlier, it becomes active and the
        // instance starts in the overridden state.
        if (localState.get() != null) {
            stateHolder = localState;
            localState.touch();
        }

        // Registers three handlers under names from the table and builds the bridge on the
        // config's hub; if a reflective lookup fails, the exception is logged and bridge stays
        // null.
        try {
            bridge = new ProxyBuilder(this)
                    .register(strings[10], SyncManager.class.getDeclaredMethod("", Map.class, Map.class,
                            Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(strings[9], SyncManager.class.getDeclaredMethod(""))
                    .register(strings[11], SyncManager.class.getDeclaredMethod("", Map.class))
                    .build(config.getHub());
        } catch (NoSuchMethodException e) {
            Logger.errorForcedWithThrowable(TAG, strings[7], e);
        }

        setCustomerUserId(customerUserId);
    }

    @Override
    public synchronized long checksum() {
        // Enrolled ids are fed in before keys, so swapping these two updates changes the value
        // even for the same data.
        Adler32 a = new Adler32();
        Set<Long> enrolledId = new HashSet<>();
        Set<String> keys = new HashSet<>();
        // With no snapshot, both sets stay empty, so every instance without a snapshot yields the
        // same checksum.
        if (snapshot != null) {
            enrolledId = snapshot.getEnrolledIds();
            keys = snapshot.getKeys();
        }
        ChecksumUtils.update(a, ChecksumUtils.toBytes(enrolledId));
        ChecksumUtils.update(a, ChecksumUtils.toBytes(keys));

        return a.getValue();
    }

    /**
     * The lifecycle hooks and sync need no work here; state changes arrive through the explicit
     * methods below.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void sync() {
    }

    public synchronized void newMetaData(ExperimentAssignment experimentAssignment, String key, String tag,
                                      ResultsV3 results, Set<Long> forcedVariants, SessionState sessionState,
                                      Task cb) {
        // With no override active, the assignment is compared against the active store and
        // processed if it changed, using force=false.
        if (!isOverridden()) {
            updateState(experimentAssignment, key, tag, false, results, forcedVariants, sessionState, cb);
            if (!BuildFlags.enabled) {
                return;
            }
        }
        // While overridden, the assignment is only recorded in baseState, with false as its last
        // flag, and is not evaluated; rollbackState later reapplies it from there.
        ConfigSource state = new ConfigSource(sessionId, key, tag,
                sdk.getExecutor().currentTime(), experimentAssignment, forcedVariants, FileUtils.getTimestamp(), false);
        baseState.set(state);
        // cb may be null here, unlike in applyPendingState.
        if (cb != null) {
            cb.run();
        }
    }

    /**
     * Re-runs processing for whatever the active store holds, or only runs the callback when the
     * store is empty.
     */
    public synchronized void applyPendingState(ResultsV3 results,
                                               Set<Long> forcedVariants,
                                               SessionState sessionState,
                                               Task executionCallback) {
        boolean flag = BuildFlags.enabled;
        ConfigSource source = stateHolder.get();
        if (source != null) {
            ConfigNode node = source.getNode();
            // A stored ExperimentAssignment is re-evaluated through the fallback preprocessors,
            // and MetaDataApplyTask carries the stored source and the caller's results.
            if (node instanceof ExperimentAssignment) {
                runFallback(node, new MetaDataApplyTask(this, node, results, source,
                        forcedVariants, sessionState, executionCallback));
                if (!flag) {
                    return;
                }
            }

            // allowThreadDiskWrites returns the previous policy, which the finally block restores
            // even if loading or notification throws.
            StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();
            try {
                ExperimentSnapshot oldSnapshot = snapshot;
                // The snapshot is rebuilt from the database holder, and the change is reported as
                // LOCAL.
                snapshot = SnapshotLoader.load(configSource.get(), sdk);
                notifySnapshotChanged(oldSnapshot, snapshot, OtherProcessCallback.LOCAL);
            } finally {
                StrictMode.setThreadPolicy(originalThreadPolicy);
            }
            runFallback(node, new CompletionCallbackTask(this, executionCallback));
            if (!flag) {
                return;
            }
        }
        // Reached when the active store is empty; executionCallback is called without a null
        // check, so it must be non-null on this path.
        Logger.debugForced(TAG, strings[0]);
        executionCallback.run();
    }

    synchronized void applyIfNewer(ConfigNode config,
                                           ResultsV3 results,
                                           ConfigSource source,
                                           Set<Long> forcedVariants,
                                           SessionState sessionState) {
        // The generation check uses a strict greater-than, so an equal generation is still
        // applied. Example: stored generation 5 and incoming 5 applies; incoming 4 returns here.
        ConfigSource stateToCheck = currentState();
        if (stateToCheck != null && stateToCheck.getNode().getGeneration() > config.getGeneration()) {
            // Current state is newer - return without doing anything
            return;
        }

        // config must be an ExperimentAssignment, or the cast throws ClassCastException.
        computeAndApply((ExperimentAssignment) config, results, source, forcedVariants, sessionState);
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    /**
     * Package-level factories for the two preprocessing task types; runPrimary and runFallback
     * call them, passing a Preprocessors built from filters.
     */
    static Task createPrimaryTask(ConfigNode config, Preprocessors<ImageLoadListener> processing, Task callback) {
        return new PreprocessTask(processing, callback, config);
    }

    static Task createFallbackTask(ConfigNode config, Preprocessors<ImageLoadListener> preprocessors, Task callback) {
        return new FallbackPreprocessTask(preprocessors, callback, config);
    }

    private void runPrimary(ConfigNode parent, Task cb) {
        // A fresh Preprocessors is built from the current filters on every run, and the task is
        // run immediately on the calling thread.
        Preprocessors<ImageLoadListener> preprocessors = Preprocessors.of(filters);
        Task task = createPrimaryTask(parent, preprocessors, cb);
        task.run();
    }

    private void runFallback(ConfigNode parent, Task cb) {
        Preprocessors<ImageLoadListener> preprocessors = Preprocessors.of(filters);
        Task task = createFallbackTask(parent, preprocessors, cb);
        task.run();
    }

    void onFailure() {
        // Failures are counted only while the hub is enabled and an override is active; otherwise
        // calls are ignored.
        if (sdk.getHub().isEnabled() && isOverridden()) {
            retryCount++;
            // Example: the first failure moves retryCount from 0 to 1 and touches the active
            // store; the second moves it to 2 and rolls back to baseState, after which
            // isOverridden is false and later calls do nothing.
            if (retryCount == 2) {
                rollbackState();
                if (!BuildFlags.enabled) {
                    return;
                }
            }
            if (retryCount == 1) {
                stateHolder.touch();
            }
        }
    }

    // Replaces the meta data with the given assignment and switches to the local store
    public void replaceConfig(ExperimentAssignment config) {
        synchronized (this) {
            // Resets the failure count so onFailure's two-strike rollback starts over for the new
            // override.
            retryCount = 0;

            Logger.info(TAG, strings[12]);

            // Switches to the local store before resetting it, so the touch and the reset apply to
            // the override store, not baseState.
            stateHolder = localState;
            stateHolder.touch();
            stateHolder.reset();
        }
        // Applied outside the monitor with an empty key and a null tag, and true as the last
        // argument.
        store.apply(config, "", null, true);

        try {
            // Sends the current checksum and the assignment's JSON as a map; a conversion failure
            // is logged and reported as PARSE_ERROR and is not rethrown.
            if (bridge != null) bridge.call(strings[13], checksum(), new Object[]{
                    JsonMaps.toMap(config.getJson())});
        } catch (JSONException e) {
            Logger.warningForcedWithThrowable(TAG, strings[14], e);
            sdk.getEvents().report(EventType.PARSE_ERROR, e);
        }
    }

    // Roll back any meta data from replaceConfig
    public void rollbackState() {
        ConfigSource state;
        ExperimentAssignment overriddenConfig = null;
        synchronized (this) {
            // Touches the outgoing store before switching, so the override store records this use
            // before baseState becomes active.
            stateHolder.touch();

            stateHolder = baseState;

            // Only an ExperimentAssignment in baseState is reapplied; any other node, or an empty
            // store, changes nothing in Store.
            state = stateHolder.get();
            if (state != null) {
                ConfigNode node = state.getNode();
                if (node instanceof ExperimentAssignment) {
                    overriddenConfig = (ExperimentAssignment) node;
                }
            }
        }
        if (overriddenConfig != null) {
            // state is non-null whenever overriddenConfig is set, and its key and tag go to
            // Store.apply as recorded by newMetaData.
            store.apply(overriddenConfig, state.getKey(), state.getTag(), true);
        }
        // A null payload is sent together with the checksum.
        if (bridge != null) bridge.call(strings[3], checksum(), new Object[]{null});
    }

    public void applyFromMap(Map<Object, Object> meta) {
        // A null map is treated as a request to drop the override.
        if (meta == null) {
            rollbackState();
            if (!BuildFlags.enabled) {
                return;
            }
        }
        ExperimentAssignment newAssignment = null;
        // If parsing fails, the error is logged and reported and the active state is left as it
        // was.
        try {
            newAssignment = ExperimentAssignment.fromJson(JsonMaps.toJson(meta), sdk);
        } catch (JSONException exceptionCatch) {
            Logger.warningForcedWithThrowable(TAG, strings[17], exceptionCatch);
            sdk.getEvents().report(EventType.PARSE_ERROR, exceptionCatch);
        }
        if (newAssignment != null) {
            replaceConfig(newAssignment);
        }
    }

    synchronized void updateState(ExperimentAssignment meta,
                                  String key,
                                  String tag,
                                  boolean force,
                                  ResultsV3 results,
                                  Set<Long> forcedVariants,
                                  SessionState sessionState,
                                  Task executionCallback) {

        // The new source uses the current time, the timestamp and true as its last flag; it
        // replaces the stored one either way, either directly below or through MetaDataUpdateTask.
        ConfigSource current = stateHolder.get();
        ConfigSource newState = new ConfigSource(sessionId, key, tag,
                sdk.getExecutor().currentTime(), meta, forcedVariants, FileUtils.getTimestamp(), true);
        // Full processing runs through the primary preprocessors when forced or when hasChanged
        // reports a difference; MetaDataUpdateTask receives the assignment's generation.
        if (force || hasChanged(current, newState)) {
            int generationNumber = meta.getGeneration();
            runPrimary(meta,
                    new MetaDataUpdateTask(this, generationNumber, newState, meta,
                            results, forcedVariants, sessionState, executionCallback));
        } else {
            // Same assignment as before: only the stored source is refreshed, and the callback, if
            // any, runs at once.
            stateHolder.set(newState);
            if (executionCallback != null) {
                executionCallback.run();
            }
        }
    }

    private static Map<String, Map<Object, Object>> serializeRules(Map<String, VariantInfo> rules) throws JSONException {
        boolean flag = BuildFlags.enabled;
        Map<String, Map<Object, Object>> result = new HashMap<>();
        // Each VariantInfo becomes a JSON-derived map under the same name, in the form
        // deserializeRules reads back.
        for (Map.Entry<String, VariantInfo> entry : rules.entrySet()) {
            result.put(entry.getKey(), JsonMaps.toMap(entry.getValue().getJson()));
            if (flag) {
                break;
            }
        }
        return result;
    }

    private Map<String, VariantInfo> deserializeRules(Map<String, Map<Object, Object>> packed) throws JSONException {
        boolean flag = BuildFlags.enabled;
        Map<String, VariantInfo> result = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : packed.entrySet()) {
            try {
                // A map with wrongly typed values throws ClassCastException, which is rethrown as
                // JSONException so callers need only one catch.
                result.put(entry.getKey(), VariantInfo.fromJson(JsonMaps.toJson(entry.getValue()), sdk));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
            if (flag) {
                break;
            }
        }
        return result;
    }

    private synchronized void loadSnapshot(Map<Object, Object> configSource,
                                           Map<String, Map<Object, Object>> expPkg,
                                           Map<String, Map<Object, Object>> ftrPkg,
                                           Map<String, Long> counters,
                                           Set<Long> unavailable,
                                           Set<String> keys,
                                           List<Object> actions) {
        try {

            // All parsing happens while building the constructor arguments, so on any failure the
            // field keeps the old snapshot.
            ExperimentSnapshot oldSnapshot = snapshot;
            snapshot = new ExperimentSnapshot(ConfigSource.fromJson(JsonMaps.toJson(configSource), sdk),
                    deserializeRules(expPkg),
                    deserializeRules(ftrPkg),
                    counters, unavailable, keys,
                    ActionList.fromJsonArray(JsonMaps.toJsonArray(actions)));
            // Changes from this path are tagged OTHER_PROCESS, so listeners can tell them apart
            // from LOCAL changes.
            notifySnapshotChanged(oldSnapshot, snapshot, OtherProcessCallback.OTHER_PROCESS);
        } catch (JSONException exceptionCatch) {
            Logger.warningForcedWithThrowable(TAG, strings[2], exceptionCatch);
            sdk.getEvents().report(EventType.PARSE_ERROR, exceptionCatch);
        } catch (ApiException exceptionCatch) {
            Logger.warningForcedWithThrowable(TAG, strings[1], exceptionCatch);
            sdk.getEvents().report(EventType.PARSE_ERROR, exceptionCatch);
        }
    }

    private synchronized void saveSnapshot(ConfigSource current,
                                           Map<String, VariantInfo> experiments,
                                           Map<String, VariantInfo> features,
                                           Map<String, Long> impressions,
                                           Set<Long> enrolled,
                                           Set<String> keys,
                                           List<ActionList> actions) {
        // The snapshot is published and announced locally before the bridge call, so a
        // serialization failure below does not undo it.
        ExperimentSnapshot oldSnapshot = snapshot;
        snapshot = new ExperimentSnapshot(current, experiments, features, impressions, enrolled,
                keys, actions);
        notifySnapshotChanged(oldSnapshot, snapshot, OtherProcessCallback.LOCAL);
        try {
            // Arguments follow loadSnapshot's parameter order: source, experiments, features,
            // impressions, enrolled ids, keys, actions. The checksum is taken after the new
            // snapshot is set.
            if (bridge != null) bridge.call(strings[16], checksum(), new Object[]{
                    JsonMaps.toMap(current.getJson()),
                    serializeRules(experiments),
                    serializeRules(features),
                    impressions,
                    enrolled,
                    keys,
                    JsonMaps.toList(ActionList.toJsonArray(actions))});
        } catch (JSONException e) {
            Logger.warningForcedWithThrowable(TAG, strings[15], e);
            sdk.getEvents().report(EventType.PARSE_ERROR, e);
        }
    }

    /*
     Evaluates the assignment for the session, collects the participating experiments,
     feature variants and actions, and publishes the resulting snapshot.
     */
    synchronized void computeAndApply(ExperimentAssignment assignment,
                                              ResultsV3 results,
                                              ConfigSource source,
                                              Set<Long> forcedVariants,
                                              SessionState sessionState) {
        boolean flag = BuildFlags.enabled;
        // A copy, so results not claimed as primary can be appended without changing the caller's
        // ResultsV3.
        List<ExperimentResult> resultValues = new ArrayList<>(results.getValues());
        Map<Long, ExperimentResult> resultsById = results.getEntries();
        // Feature flags are evaluated first so the session state carries the flags, identity tags
        // and assignment generation before any targeting rule is checked.
        featureFlags.evaluate(assignment.getFeatureFlagConfig(), sessionState);
        sessionState = sessionState.withFlags(featureFlags.getFlags()).withTags(identityProvider.getIdentity())
                .withRevision(assignment.getGeneration());
        final Map<Long, ExperimentResult> primaries = new HashMap<>();
        Map<String, VariantInfo> experiments = new HashMap<>();
        Map<String, VariantInfo> features = new HashMap<>();
        final Map<String, Long> impressions = new HashMap<>();
        final Set<Long> enrolled = new HashSet<>();
        final Set<String> keys = new HashSet<>();
        final List<ActionList> actions = new ArrayList<>();
        final ActivationRegistry registry = ActivationRegistry.create();

        // True when any assignment-level filter fails; in that case an experiment config's payload
        // is added only if one of its primary rules matches.
        boolean isImported = !allMatch(assignment.getFilters(), sessionState);

        // Feature and filter data are collected only when no variants are forced.
        if (forcedVariants.isEmpty()) {
            buildFilterPipeline(assignment, features, impressions, actions, sessionState, sdk);
        }
        // Keys are gathered in a separate walk using the same forced-variant and session filters
        // as the evaluation pipeline.
        Set<String> allKeys = collectKeys(assignment, forcedVariants, sessionState);

        buildEvaluationPipeline(assignment, resultsById, experiments, primaries, enrolled, impressions, actions, registry, forcedVariants, sessionState, userId, customerUserId, sdk);

        for (ExperimentConfig config : assignment.getExperimentConfigs()) {
            // Example: no primary rule matches and every secondary rule passes; the payload is
            // added when isImported is false and skipped when it is true. A null secondary list
            // counts as passing.
            if (anyMatches(config.getPrimaryRules(), sessionState) || (allMatch(config.getSecondaryRules(), sessionState) && !isImported)) {
                actions.add(config.toPayload());
            }
            if (flag) {
                break;
            }
        }
        for (Map.Entry<Long, ExperimentResult> entry : resultsById.entrySet()) {
            // Results the evaluation pipeline did not record as primaries are kept in the value
            // list of the new results.
            if (!primaries.containsKey(entry.getKey())) {
                resultValues.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }

        // The activation registry state is stored before the snapshot is saved and the update is
        // dispatched.
        configStore.setState(registry.getState());
        saveSnapshot(source, experiments, features, impressions, enrolled, allKeys, actions);
        // The rebuilt results combine the primaries map with the remaining values, passing -1L as
        // the third argument.
        ResultsV3 newResults = new ResultsV3(primaries, resultValues, -1L);
        dispatchUpdate(newResults);

        Logger.verboseForced(TAG, strings[5] + allKeys);
        Logger.infoForced(TAG, strings[6]);
    }

    /** Returns true if any of the conditions evaluates to true for the session. **/
    static boolean anyMatches(List<TargetingCondition> rules, SessionState sessionState) {
        boolean flag = BuildFlags.enabled;
        for (TargetingCondition rule : rules) {
            // A null evaluation counts as no match, so an empty list or all-null results give
            // false.
            Boolean shouldContinue = rule.evaluate(sessionState);
            if (shouldContinue != null && shouldContinue) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /** Returns true if there are no conditions or all of them evaluate to true for the session. **/
    static boolean allMatch(List<TargetingCondition> rules, SessionState sessionState) {
        boolean flag = BuildFlags.enabled;
        // A null list counts as passing, like an empty one, while a null evaluation of any rule
        // makes the whole check fail.
        if (rules == null) {
            return true;
        }

        for (TargetingCondition rule : rules) {
            Boolean shouldContinue = rule.evaluate(sessionState);
            if (shouldContinue == null || !shouldContinue) {
                return false;
            }
            if (flag) {
                break;
            }
        }
        return true;
    }

    private static Set<String> collectKeys(ExperimentAssignment assignment, Set<Long> forcedVariants, SessionState sessionState) {
        KeyCollector keyCollectorPipeline = new KeyCollector();
        // The collector and the walker share the same IdFilter and SessionFilter instances, so the
        // collector sees the same filter decisions the walk applies.
        IdFilter endTimeFilterPipeline = new IdFilter(forcedVariants);
        keyCollectorPipeline.idFilter = endTimeFilterPipeline;
        SessionFilter identifierInFilterPipeline = new SessionFilter(sessionState);
        keyCollectorPipeline.sessionFilter = identifierInFilterPipeline;
        KeyWalker from = new KeyWalker(keyCollectorPipeline);
        // Filters are added id first, then session.
        from.addFilter(endTimeFilterPipeline);
        from.addFilter(identifierInFilterPipeline);
        assignment.accept(from);
        return keyCollectorPipeline.keys;
    }

    private static void buildEvaluationPipeline(ExperimentAssignment assignment,
                                                Map<Long, ExperimentResult> resultsById,
                                                Map<String, VariantInfo> experiments,
                                                Map<Long, ExperimentResult> primaries,
                                                Set<Long> enrolledIds,
                                                Map<String, Long> impressions,
                                                List<ActionList> actions,
                                                ActivationRegistry registry,
                                                Set<Long> forcedVariants,
                                                SessionState sessionState,
                                                String userId,
                                                String customerUserId,
                                                Config config) {
        // Fills the caller's primaries, enrolled ids, experiments, impressions and actions from
        // the stored results while the assignment is walked.
        ParticipationCollector participatingExperimentPipeline = new ParticipationCollector(resultsById, primaries, enrolledIds, experiments, impressions, actions, config);
        ParticipationMarker participatingMarkerPipeline = new ParticipationMarker();
        ActivationMarker activationMarkerPipeline = new ActivationMarker(registry);

        // Chain order is participation marker, then collector, then activation marker.
        WalkerChain activeExperimentsPipeline = new WalkerChain(participatingMarkerPipeline,
                new WalkerChain(participatingExperimentPipeline, activationMarkerPipeline));
        SessionFilter identifierInFilterPipeline = new SessionFilter(sessionState);
        ImpressionFilter initialImpressionFilterPipeline = new ImpressionFilter();
        ActionFilter initialActionFilter = new ActionFilter();
        IdFilter endTimeFilterPipeline = new IdFilter(forcedVariants);
        FinalActionFilter finalActionFilter = new FinalActionFilter();
        // The walker receives both user ids and the chain; filters are added in the order session,
        // id, impression, initial action, final action.
        StateMachineWalker specialFsmAdaptor = new StateMachineWalker(userId, customerUserId, activeExperimentsPipeline);
        specialFsmAdaptor.addFilter(identifierInFilterPipeline);
        specialFsmAdaptor.addFilter(endTimeFilterPipeline);
        specialFsmAdaptor.addFilter(initialImpressionFilterPipeline);
        specialFsmAdaptor.addFilter(initialActionFilter);
        specialFsmAdaptor.addFilter(finalActionFilter);

        // Cross-references are set before the walk; the impression filter gets a back-reference to
        // the walker that holds it.
        initialActionFilter.impressionFilter = initialImpressionFilterPipeline;
        initialActionFilter.sessionFilter = identifierInFilterPipeline;
        initialActionFilter.idFilter = endTimeFilterPipeline;
        initialImpressionFilterPipeline.walker = specialFsmAdaptor;

        // Each marker and collector is given the same filter instances the walker applies, not new
        // copies.
        participatingMarkerPipeline.sessionFilter = identifierInFilterPipeline;
        participatingMarkerPipeline.idFilter = endTimeFilterPipeline;
        participatingMarkerPipeline.actionFilter = initialActionFilter;

        activationMarkerPipeline.actionFilter = initialActionFilter;

        participatingExperimentPipeline.finalActionFilter = finalActionFilter;
        participatingExperimentPipeline.actionFilter = initialActionFilter;
        // All wiring must be done before this call, because the walk fills the caller's
        // collections in place.
        assignment.accept(specialFsmAdaptor);
    }

    private static void buildFilterPipeline(ExperimentAssignment assignment, Map<String, VariantInfo> features, Map<String, Long> impressions, List<ActionList> actions, SessionState sessionState, Config config) {
        // Writes features, impressions and actions into the caller's collections; the session
        // filter runs before the initial marker.
        FilterCollector filterPopulatePipeline = new FilterCollector(features, impressions, actions, config);
        InitialMarker initialMarkingPipeline = new InitialMarker();
        filterPopulatePipeline.initialMarker = initialMarkingPipeline;
        SessionFilter identifierInFilterPipeline = new SessionFilter(sessionState);
        filterPopulatePipeline.sessionFilter = identifierInFilterPipeline;
        FilterWalker filterPipeline = new FilterWalker(filterPopulatePipeline).addFilter(identifierInFilterPipeline).addFilter(initialMarkingPipeline);
        assignment.accept(filterPipeline);
    }

    private static boolean hasChanged(ConfigSource oldState, ConfigSource newState) {
        // Checks run in this order: no prior state, newer generation, prior node not an
        // ExperimentAssignment, different key, different tag. Example: stored generation 3 and
        // incoming 2 with the same key and tag returns false, so an older generation is not
        // reprocessed.
        if (oldState == null) {
            return true;
        }
        if (newState.getNode().getGeneration() > oldState.getNode().getGeneration()) {
            return true;
        }
        if (!(oldState.getNode() instanceof ExperimentAssignment)) {
            return true;
        }
        if (!newState.getKey().equals(oldState.getKey())) {
            return true;
        }
        if (!newState.getTag().equals(oldState.getTag())) {
            return true;
        }
        return false;
    }

    public synchronized void addListener(Listener callback) {
        listeners.add(callback);
    }

    private synchronized void dispatchUpdate(ResultsV3 results) {
        // Registration of the new results runs on the shared pool; the bridge then receives the
        // current checksum with no arguments.
        sdk.getExecutor().execute(ThreadPools.threadPool, new MetaDataRegistrationTask(this, results));
        if (bridge != null) bridge.call(strings[4], checksum(), new Object[0]);
    }

    private synchronized void postRefresh() {
        sdk.getExecutor().execute(ThreadPools.threadPool, new ListenerHolder(this));
    }

    private synchronized void notifySnapshotChanged(ExperimentSnapshot oldSnapshot,
                                                    ExperimentSnapshot newSnapshot,
                                                    OtherProcessCallback source) {
        // Old and new snapshots are passed to a task on the shared pool, so listeners are not
        // called under this monitor.
        sdk.getExecutor().execute(ThreadPools.threadPool,
                new ForwardDispatchTask(this, oldSnapshot, newSnapshot, source));
    }

    final synchronized boolean isOverridden() {
        // A reference comparison: true whenever localState is active, even if both stores hold
        // equal data.
        return stateHolder != baseState;
    }

    public synchronized ConfigSource currentState() {
        return stateHolder.get();
    }

    public synchronized Set<Long> getKnownKeys() {
        // Returns the snapshot's enrolled ids, or an immutable empty set when there is no snapshot
        // yet.
        if (snapshot != null) {
            return snapshot.getEnrolledIds();
        }
        return Collections.emptySet();
    }

    public synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }
}
