/*
 * Coordinates experiment state, participation, events and results around a SyncManager that
 * applies assignment updates and produces snapshots. Participation, events and metrics are routed
 * into ResultsStore, EventLog and the ResultsUploader. Most public methods synchronize on the
 * Store and return early once shutDown is set. Listener callbacks are read under the lock and then
 * queued with TaskScheduler.addDeferred, so they run outside it. Attribute changes and
 * forced-variant edits lead to evaluate, which hands the current results, the forced variants and
 * a freshly built SessionState to SyncManager.applyPendingState. Log text and map keys come by
 * index from the static table J, which is filled when the class is initialized.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {

    static final String TAG = Store.class.getSimpleName();

    /**
     * Taken from sdkConfig in the constructor; saveTime reads currentTime() from it.
     */
    private final Executor executor;
    private final MetaDataStore metaDataStore;
    /**
     * Gets a back-reference through setStore(this) during construction; scheduleUpload, flush and
     * post are called on it from the event and publication paths.
     */
    final ResultsUploader uploader;
    private final SyncManager syncManager;
    final EventLog eventLog;
    private final AttributeRecords attributeRecords;
    private final ResultsStore resultsStore;
    private final AttributeStore attributeStore;
    private final FeatureFlagManager featureFlags;
    private final DataManager dataManager;
    private final ExperimentHistory history;
    final boolean eagerLoad;
    private final boolean reflectionEnabled;
    private final String userId;
    /**
     * The only non-final id. setUserId replaces it and pushes the new value to eventLog and
     * syncManager in the same call.
     */
    private String customerUserId;
    private final SessionConfig sessionConfig;
    private final Context context;
    /**
     * Backs apply(). ReloadTask is enqueued here, on ThreadPools.singleExecutor, rather than run
     * on the caller's thread.
     */
    private final SerialQueue queue;
    private Config sdkConfig;
    private Apptimize.OnExperimentRunListener runListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Stays null when the constructor's reflective method lookup throws NoSuchMethodException;
     * adjustPendingCount writes to it only while the hub is disabled.
     */
    private ProxyResult proxy;

    // Pending count adjusted in adjustPendingCount(Integer)
    private int pendingCount;

    // Set by shutdown(); most public entry points return early afterwards
    volatile boolean shutDown;
    /**
     * Copy-on-write, so iteration can proceed while addListener appends.
     */
    List<EventCallback> eventCallbacks;

    /**
     * notifyExperimentsProcessed copies this into a LinkedList under the lock; add and remove go
     * through synchronized methods.
     */
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners;

    /**
     * notifyParticipation and notifyEvent iterate this, sometimes without the Store lock;
     * copy-on-write lets addObserver run during that iteration.
     */
    private List<StoreObserver> observers;

    /**
     * Experiment ids already counted since the last onResultsPublished, which clears it.
     * participate and unenrollTest treat a false add() as a repeat and skip the counting steps.
     */
    private final Set<Long> participated;
    /**
     * Restored from the stored ConfigSource at construction and changed under the lock by the
     * forced-variant methods. saveForcedVariants writes it back, and every evaluation hands it to
     * syncManager.
     */
    private final Set<Long> forcedVariants;

    // Looked up reflectively in findReflectedMethods()
    private Method mapMethod;
    /**
     * Both stay null unless findReflectedMethods finds the class and both methods; forwardVariant
     * does nothing unless both are set.
     */
    private Method arrayMethod;

    private ConfigStore configStore;

    /**
     * Null means stale. getTestInfo rebuilds it lazily, and the notify methods and unenrollTest
     * reset it to null under the lock.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache;

    /**
     * Filled once by the static initializer; most log text and map keys in this class are read
     * from it by index.
     */
    private static final String[] J;

    /**
     * Construction runs in a fixed order. Fields and listener lists are set first, then the
     * reflective lookups and the proxy. Next dataManager is wired to this Store, the SyncManager
     * is built with three listeners and the forced variants are restored. The first evaluation
     * runs last.
     */
    public Store(
            MetaDataStore metaDataStore,
            EventLog eventLog,
            AttributeRecords attributeRecords,
            ResultsStore resultsStore,
            AttributeStore attributeStore,
            FeatureFlagManager featureFlags,
            DataManager dataManager,
            ExperimentHistory history,
            Apptimize.OnExperimentRunListener runListener,
            Apptimize.OnTestRunListener testRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            SessionConfig sessionConfig,
            String session, String userId, String customerUserId,
            Map<String, Object> initialAttributes,
            Map<String, Object> initialFeatures,
            DatabaseHolder pool,
            DatabaseHolder callbackPool,
            ImageLoadListener imageLoadListener,
            ResultsUploader uploader,
            Context applicationContext,
            Config sdkConfig,
            ConfigStore configStore,
            boolean eagerLoad,
            boolean reflectionEnabled) {

        pendingCount = 0;

        shutDown = false;

        eventCallbacks = new CopyOnWriteArrayList<>();
        this.processedListeners = new CopyOnWriteArrayList<>();
        observers = new CopyOnWriteArrayList<>();

        participated = new HashSet<>();

        mapMethod = null;
        arrayMethod = null;

        testInfoCache = null;

        executor = sdkConfig.getExecutor();
        this.metaDataStore = metaDataStore;
        this.eventLog = eventLog;
        this.attributeRecords = attributeRecords;
        this.resultsStore = resultsStore;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.dataManager = dataManager;
        this.history = history;

        this.sessionConfig = sessionConfig;

        this.userId = userId;
        this.customerUserId = customerUserId;

        this.uploader = uploader;

        context = applicationContext;

        this.sdkConfig = sdkConfig;
        this.runListener = runListener;
        // A null list is allowed. Entries are copied, so later add and remove calls change only
        // the internal list, not the caller's.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        this.testRunListener = testRunListener;
        enrollmentListener = enrollmentChangedListener;

        this.eagerLoad = eagerLoad;
        this.configStore = configStore;

        this.reflectionEnabled = reflectionEnabled;

        queue = new SerialQueue(ThreadPools.singleExecutor);

        // Runs before anything can reach forwardVariant, which needs the methods it looks up.
        findReflectedMethods();
        try {
            // A failed lookup is logged and leaves proxy null; construction continues.
            proxy = new ProxyFactory(this).registerMethod(J[2], Store.class.getDeclaredMethod("", Integer.class)).createProxy(sdkConfig.getHub());
        } catch (NoSuchMethodException ex) {
            Logger.errorForcedWithThrowable(TAG, J[1], ex);
        }

        // dataManager is wired to this Store before its preprocessor and identity provider are
        // handed to SyncManager below.
        dataManager.holder.set(this);
        dataManager.setListener(new DataChangedTask(this));
        // A raw List holds the three differently typed listeners, which are passed to SyncManager
        // in this order.
        List listeners = new ArrayList<>();
        listeners.add(new MetaDataResetPreprocessor(configStore));
        listeners.add(dataManager.getPreprocessor());
        listeners.add(imageLoadListener);

        syncManager = new SyncManager(metaDataStore, pool, callbackPool, listeners, this, configStore, featureFlags, userId, customerUserId, session, sdkConfig, dataManager.getIdentityProvider());

        // The uploader receives this Store before the first evaluation at the end of the
        // constructor.
        uploader.setStore(this);

        // Registered before the first evaluation at the end of the constructor.
        syncManager.addListener(new StoreSyncListener(this));

        // Without a stored ConfigSource the forced set starts empty; otherwise it is the persisted
        // set, logged with J[0].
        ConfigSource stored = metaDataStore.get();

        Set<Long> forcedTests;
        if (stored != null) {
            forcedTests = stored.getForcedVariants();
            Logger.info(TAG, J[0] + forcedTests.toString());
            if (BuildFlags.flag) {
                Task.flowToggle = !Task.flowToggle;
                forcedTests = new HashSet<>();
            }
        } else {
            forcedTests = new HashSet<>();
        }
        forcedVariants = forcedTests;

        // Must stay last: evaluation calls getSessionState and syncManager.applyPendingState,
        // which read the fields assigned above.
        reevaluate(initialAttributes, initialFeatures);
    }

    /**
     * Only setUserId calls this, before the id changes, so testInfoOf still fills in the old
     * customer user id. A null snapshot sends nothing.
     */
    private void notifyAllUnenrolled(ExperimentSnapshot experimentState) {
        if (experimentState == null) {
            return;
        }
        for (AbVariant variant : experimentState.findExperiments(experimentState.getEnrolledIds())) {
            notifyUnenrolled(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (BuildFlags.flag) break;
        }
    }

    /**
     * setUserId passes null as the old state after the customer id changes.
     */
    void reconcile(ExperimentSnapshot oldState, ExperimentSnapshot newState) {
        ExperimentSnapshot.reconcileEnrollments(oldState, newState, new EnrollmentForwarder(this));
    }

    /**
     * Entry point into evaluate, with EvaluationTraceTask as the completion callback.
     */
    synchronized void reevaluate(Map<String, Object> initialAttributes, Map<String, Object> initialFeatures) {
        evaluate(initialAttributes, initialFeatures, new EvaluationTraceTask(this));
    }

    private synchronized void evaluate(Map<String, Object> initialAttributes, Map<String, Object> initialFeatures, Task callback) {
        // Bitwise | evaluates both calls, so features are stored even when the DEFAULT scope
        // already reported a change; || would skip the second write.
        boolean attributesChanged = attributeStore.setAttributes(AttributeScope.DEFAULT, initialAttributes) |
                attributeStore.setAttributes(AttributeScope.FEATURES, initialFeatures);

        ResultsV3 results = resultsStore.current();

        // The session state is built fresh on each call, so it includes the attributes just
        // written above.
        syncManager.applyPendingState(results, forcedVariants, getSessionState(), new ResultsApplyTask(this, attributesChanged, results, callback));
    }

    synchronized void persistState(boolean modified, ResultsV3 results) {
        Logger.debug(TAG, J[32]);

        // History is updated whenever a snapshot exists, even when nothing was modified.
        ExperimentSnapshot state = getSnapshot();
        if (state != null) {
            history.recordEnrollments(state);
        }

        if (modified) {
            // One record per enrolled id. An id whose variant can't be found gets a record with -1
            // as its variant and cycle.
            List<EnrollmentRecord> enrollments = new LinkedList<>();
            for (Long id : enrolledIds()) {
                enrollments.add(enrollmentRecord(id.longValue()));
                if (BuildFlags.flag) break;
            }
            eventLog.logEnrollments(enrolledIds(), enrollments);
        }

        // Flushes only when something is not yet uploaded. Sequence 8 against uploaded sequence 7
        // flushes; 7 against 7 with no pending events does not.
        if (results.getSequence() > resultsStore.getUploadedSequence() || eventLog.hasPending()) {
            uploader.flush();
        }
    }

    synchronized void trackEvent(ExperimentAssignment config, String eventName, String algorithm, boolean trace) {
        if (shutDown) return;
        // The last argument to updateState is null here, where newMetaData and evaluate pass a
        // callback.
        syncManager.updateState(config, eventName, algorithm, trace, resultsStore.current(), forcedVariants, getSessionState(), null);
    }

    public void apply(ExperimentAssignment config, String eventName, String algorithm, boolean trace) {
        // Neither synchronized nor checking shutDown: it only enqueues a ReloadTask on queue.
        queue.enqueue(new ReloadTask(this, config, eventName, algorithm, trace));
    }

    public synchronized void newMetaData(ExperimentAssignment config, String eventName, String algorithm, Task callback) {
        if (shutDown) return;
        syncManager.newMetaData(config, eventName, algorithm, resultsStore.current(), forcedVariants, getSessionState(), callback);
    }

    public synchronized void recordEvent(ExperimentAssignment config) {
        if (shutDown) return;
        syncManager.replaceConfig(config);
    }

    public synchronized void flushEvents() {
        if (shutDown) return;
        syncManager.rollbackState();
    }

    synchronized void onResultsPublished(boolean changed, ResultsV3 results) {
        // Starts a new publication cycle, in which each experiment may again count one
        // participation through participate or unenrollTest.
        participated.clear();

        List<EnrollmentRecord> enrollments = new LinkedList<>();
        for (Long enrollment : enrolledIds()) {
            enrollments.add(enrollmentRecord(enrollment.longValue()));
            if (BuildFlags.flag) break;
        }

        if (changed) {
            // A changed publication logs with -1; an unchanged one logs with the generation of the
            // current ConfigSource node.
            eventLog.logEnrollments(-1, enrolledIds(), enrollments);
        }
        if (!changed || BuildFlags.flag) {
            int version = currentState().getNode().getGeneration();
            eventLog.logEnrollments(version, enrolledIds(), enrollments);
        }

        history.recordEnrollments(getSnapshot());

        resultsStore.update(results.getEntries(), results.getValues());

        Map<String, Object> attributes;
        // If reading the session attributes throws a RuntimeException, it is logged and treated as
        // an empty map, so the rest of the publication still runs.
        try {
            attributes = sessionConfig.getAttributes();
        } catch (RuntimeException ex) {
            Logger.warningWithThrowable(TAG, J[5], ex);
            attributes = new HashMap<>();
        }
        // Enrollments are logged a further time only when the SESSION scope actually changed.
        if (attributeStore.setAttributes(AttributeScope.SESSION, attributes)) {
            eventLog.logEnrollments(enrolledIds(), enrollments);
        }

        // Upload, deferred registration and the processed notification always run last, after
        // results and attributes are updated.
        uploader.scheduleUpload();
        registerDeferred();

        notifyExperimentsProcessed();
    }

    final synchronized void registerDeferred() {
        // Submits DeferredRegistrationTask to the shared thread pool, so the caller does not wait
        // for it.
        ThreadPools.threadPool.submit(new DeferredRegistrationTask(this));
    }

    final void notifyExperimentsProcessed() {
        LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            Logger.verbose(TAG, J[3]);
            // Dropping the cache makes the next getTestInfo rebuild from the new state.
            testInfoCache = null;
            listeners = new LinkedList<>(processedListeners);
        }

        // Copy the listeners under the lock and notify them outside of it
        TaskScheduler.addDeferred(new ProcessedListenersNotifyTask(this, listeners));
    }

    void notifyUnenrolled(AbVariant variant, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        // Only the cache reset and the listener read need the lock; testInfoOf and the deferred
        // notification run after it is released. With no listener set, nothing is built.
        synchronized (this) {
            Logger.verbose(TAG, J[40]);
            testInfoCache = null;
            listener = enrollmentListener;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = testInfoOf(variant);
            TaskScheduler.addDeferred(new UnenrollNotifyTask(this, listener, testInfo, reason));
        }
    }

    void notifyEnrolled(AbVariant variant) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        // Same pattern as notifyUnenrolled, without a reason.
        synchronized (this) {
            Logger.verbose(TAG, J[17]);
            testInfoCache = null;
            listener = enrollmentListener;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = testInfoOf(variant);
            TaskScheduler.addDeferred(new EnrollNotifyTask(this, listener, testInfo));
        }
    }

    final synchronized SessionState getSessionState() {
        // The version is 0 until syncManager has a current ConfigSource; after that it is that
        // node's generation.
        int version = 0;
        if (currentState() != null) {
            version = currentState().getNode().getGeneration();
        }

        // Built anew on each call from the attribute, flag, record and tag getters and
        // configStore's state; Store caches none of it.
        return new SessionState(
                sessionConfig,
                getSessionAttributes(),
                getMetadata(),
                getFlags(),
                getRecords(),
                getTags(),
                configStore.getState(), version);
    }

    /** The session state as meta data of this revision (ConfigNode.getSessionKey) is evaluated with. */
    final SessionState getSessionState(int revision) {
        return getSessionState().withRevision(revision);
    }

    public void addForcedVariant(Long experiment) {
        // The shutDown check sits outside the lock, and the set is changed under it. reevaluate
        // and saveForcedVariants then take the lock on their own. Adding an id that is already
        // present still re-evaluates and saves.
        if (shutDown) return;
        synchronized (this) {
            forcedVariants.add(experiment);
        }
        reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveForcedVariants();
    }

    public void removeForcedVariant(Long experiment) {
        // Same sequence as addForcedVariant; removing an absent id still re-evaluates and saves.
        if (shutDown) return;
        synchronized (this) {
            forcedVariants.remove(experiment);
        }
        reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveForcedVariants();
    }

    public void clearForcedVariants() {
        // Same sequence again; clearing an empty set still triggers an evaluation and a save.
        if (shutDown) return;
        synchronized (this) {
            forcedVariants.clear();
        }
        reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveForcedVariants();
    }

    /** Hands the applied snapshots to a listener, e.g. the visual side. */
    void addListener(Listener listener) {
        syncManager.addListener(listener);
    }

    public synchronized void addListener(EventCallback handler) {
        eventCallbacks.add(handler);
    }

    public synchronized void addObserver(StoreObserver listener) {
        observers.add(listener);
    }

    public synchronized void saveForcedVariants() {
        if (shutDown) return;
        // Forced variants are persisted only into an existing stored ConfigSource. Before one
        // exists, the set lives only in memory and this logs a warning.
        ConfigSource source = metaDataStore.get();
        if (source == null) {
            Logger.warning(TAG, J[33]);
            return;
        }

        ConfigSource copy = source.withForcedVariants(forcedVariants);
        metaDataStore.set(copy);
    }

    public synchronized void saveTime() {
        if (shutDown) return;
        ConfigSource source = metaDataStore.get();
        if (source == null) {
            Logger.warning(TAG, J[29]);
            return;
        }
        // Follows the same rule as saveForcedVariants (persist only into an existing source),
        // stamping executor.currentTime().
        ConfigSource copy = source.withTime(executor.currentTime());
        metaDataStore.set(copy);
    }

    public synchronized Long getTime() {
        ConfigSource state = metaDataStore.get();
        // Null when nothing has been stored yet.
        if (state != null) return state.getTime();
        return null;
    }

    // Adjusts the pending count; syncManager.onFailure() runs once it is back to zero
    void adjustPendingCount(Integer value) {
        Logger.debug(TAG, J[37] + value);
        // While the hub is disabled, the delta goes to proxy under J[38] instead of to the local
        // count.
        if (!sdkConfig.getHub().isEnabled()) {
            proxy.put(J[38], value);
            if (!BuildFlags.flag) return;
        }

        // Deltas accumulate. The sequence +1, +1, -1, -1 reaches zero on the fourth call, the only
        // one of the four that calls syncManager.onFailure().
        pendingCount += value.intValue();
        Logger.debug(TAG, J[39] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                syncManager.onFailure();
            }
        }
    }

    public void registerCounter(CounterRegistry registry) {
        // PendingCounter wraps this Store for the registry.
        registry.register(new PendingCounter(this));
    }

    public void logRecords(List<NamedRecord> conditions) {
        if (shutDown) return;
        eventLog.logRecords(conditions);
    }

    public void addRecords(List<NamedRecord> conditions) {
        if (shutDown) return;
        eventLog.addRecords(conditions);
    }

    public VariantInfo getValue(String name) {
        // Returns null after shutdown, when there is no snapshot, or when the name is in neither
        // map.
        if (shutDown) return null;

        Long experiment = null;

        try {
            synchronized (this) {
                ExperimentSnapshot state = getSnapshot();
                if (state == null) {
                    return null;
                }
                // The id is read before any return. So a name known to getExperimentIds triggers
                // notifyParticipation in the finally block whatever value comes back, even null.
                experiment = state.getExperimentIds().get(name);
                // Entries in getExperiments win over getVariants for the same name.
                VariantInfo stored = state.getExperiments().get(name);
                if (stored != null) {
                    return stored;
                }
                VariantInfo value = state.getVariants().get(name);
                if (value != null) {
                    // The log line differs by whether the variant value is a VariableValueRecord.
                    if (value instanceof VariableValueRecord) {
                        Logger.info(TAG, J[13] + MessageFormatter.format(name) + J[15]);
                    }
                    if (!(value instanceof VariableValueRecord) || BuildFlags.flag) {
                        Logger.info(TAG, J[14] + MessageFormatter.format(name) + J[12]);
                    }
                }
                return value;
            }
        }

        // Just outside of the synchronized block!
        finally {
            // A null id, from an unknown name or a missing snapshot, skips the observers.
            if (experiment != null) {
                notifyParticipation(experiment.longValue());
            }
        }
    }

    private void notifyParticipation(long id) {
        // Runs observers synchronously on the caller's thread; when called from getValue and
        // participate, it runs without the Store lock.
        for (StoreObserver listener : observers) {
            listener.onParticipation(id);
            if (BuildFlags.flag) break;
        }
    }

    private void notifyEvent(String name, ExperimentKey type, Map<String, Object> metadata) {
        // Also synchronous. recordNumericEvent, trackSimpleEvent and recordMetric call it while
        // holding the Store lock; trackCustomEvent and trackObservedEvent call it before taking
        // the lock.
        for (StoreObserver listener : observers) {
            listener.onEvent(name, type, metadata);
            if (BuildFlags.flag) break;
        }
    }

    private void notifyRun(Long experimentId, boolean enrolled) {
        Apptimize.OnExperimentRunListener listener;
        Apptimize.OnTestRunListener testListener;
        AbVariant variant;

        // Listeners and the variant are read under the lock; the console line and the deferred
        // notifications follow after it is released.
        synchronized (this) {
            ExperimentSnapshot snapshot = getSnapshot();
            if (snapshot == null) {
                return;
            }

            listener = runListener;
            testListener = testRunListener;
            ConfigNode rawConfig = snapshot.getSource().getNode();
            if (rawConfig instanceof ExperimentAssignment) {
                variant = ((ExperimentAssignment) rawConfig).findVariant(experimentId.longValue());
                // forwardVariant is synchronized too. The monitor is reentrant, so calling it here
                // while holding the lock does not block.
                if (enrolled) {
                    forwardVariant(variant);
                }
                if (BuildFlags.flag) {
                    variant = null;
                }
            } else {
                variant = null;
            }
        }

        // No snapshot, a node other than ExperimentAssignment, or an unknown id all end here
        // without notifying anyone.
        if (variant == null) {
            return;
        }

        Console.log(J[69] + enrolled + J[70] + (listener != null ? J[72] : J[71]) +
                " " + variant.getExperimentId() + "" + variant.getExperimentName() + "" + variant.getVariantName());

        if (listener != null) {
            TaskScheduler.addDeferred(new ExperimentRunNotifyTask(this, listener, variant, enrolled));
        }
        if (testListener != null) {
            // testInfoOf runs on the calling thread; only the listener call itself is deferred.
            ApptimizeTestInfo testInfo = testInfoOf(variant);
            TaskScheduler.addDeferred(new TestRunNotifyTask(this, testListener, testInfo, enrolled));
        }
    }

    public synchronized void unenrollTest(String testName) {
        if (shutDown) return;
        Logger.verbose(TAG, J[35]);
        // The cache is dropped first, even when the name turns out to be unknown.
        testInfoCache = null;

        ExperimentSnapshot currentState = getSnapshot();
        if (currentState == null) {
            return;
        }

        // Three lookups follow, each ending silently on a miss: the name's experiment id, its
        // current variant, and membership in getExperiments.
        Long experimentId = currentState.getExperimentIds().get(testName);
        if (experimentId == null) {
            return;
        }
        AbVariant currentEnrollment = findVariant(experimentId.longValue());
        if (currentEnrollment == null) {
            return;
        }

        if (currentState.getExperiments().containsKey(testName)) {
            // The boolean from history.recordParticipation is passed to notifyRun as its enrolled
            // argument.
            boolean isFirstParticipation = history.recordParticipation(experimentId.longValue(), currentEnrollment.getCycle());
            notifyRun(experimentId, isFirstParticipation);
            // notifyRun above already ran, even for a repeat. A false add stops the counting
            // steps, so an id is counted once until onResultsPublished clears the set.
            if (!participated.add(experimentId)) return;
            if (Console.instance != null) {
                Console.log(J[36] + experimentId + "" + currentEnrollment.getExperimentName() + "" + currentEnrollment.getVariantName());
            }

            // Counting steps: results, event log, participation attributes, then an upload
            // request.
            resultsStore.participate(experimentId.longValue());
            eventLog.logParticipation(enrollmentRecord(experimentId.longValue()));
            recordParticipationAttributes(experimentId.longValue());

            uploader.scheduleUpload();
        }
    }

    private AbVariant findVariant(long experimentId) {
        // syncManager's current state is preferred; the snapshot's source is the fallback.
        ConfigSource state = syncManager.currentState();
        if (state == null) {
            state = getSnapshot().getSource();
            if (state == null) {
                return null;
            }
        }

        ConfigNode rawConfig = state.getNode();
        // Only ExperimentAssignment nodes are searched for variants here; any other node gives
        // null.
        if (!(rawConfig instanceof ExperimentAssignment)) {
            return null;
        }

        return ((ExperimentAssignment) rawConfig).findVariant(experimentId);
    }

    private EnrollmentRecord enrollmentRecord(long experimentId) {
        AbVariant variant = findVariant(experimentId);
        if (variant == null) {
            // Unknown variants still produce a record: experiment 42 with no variant becomes (42,
            // -1, -1).
            return new EnrollmentRecord(experimentId, -1L, -1L);
        }
        return new EnrollmentRecord(variant.getExperimentId(), variant.getVariantId(), variant.getCycle());
    }

    private void recordParticipationAttributes(long experimentId) {
        AbVariant variant = findVariant(experimentId);
        if (variant == null) {
            return;
        }

        // A cycle of -1 records nothing.
        if (variant.getCycle() != -1) {
            // The two keys share the variant id: one is prefixed with the experiment id, the other
            // with the experiment type. testInfoOf reads the first one back as its participation
            // count.
            String experimentAttribute = "" + experimentId + "" + variant.getVariantId();
            String solvedAttribute = "" + variant.getExperimentType() + "" + variant.getVariantId();

            // Nothing is written only when both keys already exist. If either is missing, both are
            // written with the cycle.
            if (attributeStore.get(AttributeScope.PARTICIPATION, experimentAttribute) != null &&
                    attributeStore.get(AttributeScope.PARTICIPATION, solvedAttribute) != null) {
                Logger.debug(TAG, J[21]);
                return;
            }

            Logger.debug(TAG, J[19] + experimentAttribute + J[20] +
                    solvedAttribute + J[18] +
                    String.valueOf(variant.getCycle()));

            // setAttribute goes through setAttributesForType, which never re-evaluates for the
            // PARTICIPATION scope, so these writes don't start an evaluation.
            setAttribute(AttributeScope.PARTICIPATION, experimentAttribute, new Integer(variant.getCycle()));
            setAttribute(AttributeScope.PARTICIPATION, solvedAttribute, new Integer(variant.getCycle()));
            if (BuildFlags.flag) {
                Logger.debug(TAG, J[21]);
            }
        }
    }

    public void participate(long experimentId) {
        // Both outcomes are written to FileLogger before anything else happens.
        if (shutDown) {
            FileLogger.logMessage(J[73] + experimentId);
            return;
        }

        FileLogger.logMessage(J[74] + experimentId);

        synchronized (this) {
            // A repeat since the last onResultsPublished only re-notifies run listeners with
            // enrolled=false, and only if the id is enrolled. It returns before the try, so
            // observers get no onParticipation for repeats.
            if (!participated.add(experimentId)) {
                FileLogger.logValue(J[76], Long.valueOf(experimentId));
                if (enrolledIds().contains(experimentId)) {
                    FileLogger.logValue(J[75], Long.valueOf(experimentId));
                    notifyRun(Long.valueOf(experimentId), false);
                }
                return;
            }
        }

        // resultsStore.participate runs for every first participation. The event log, history, run
        // notification and attributes are updated only for enrolled ids.
        try {
            synchronized (this) {
                resultsStore.participate(experimentId);
                if (enrolledIds().contains(experimentId)) {
                    FileLogger.logValue(J[77], Long.valueOf(experimentId));

                    eventLog.logParticipation(enrollmentRecord(experimentId));
                    AbVariant current = findVariant(experimentId);

                    boolean isInitialRun = false;
                    if (current != null) {
                        // With no current variant, the run is reported as not initial.
                        isInitialRun = history.recordParticipation(experimentId, current.getCycle());
                    }
                    notifyRun(Long.valueOf(experimentId), isInitialRun);
                    recordParticipationAttributes(experimentId);
                }

                uploader.scheduleUpload();
            }
        } finally {
            // Observers are told after the lock is released, even if a step above throws.
            notifyParticipation(experimentId);
        }
    }

    public void recordNumericEvent(String metricName, double metricValue) {
        if (shutDown) return;

        synchronized (this) {
            // Uses resultsStore.add where recordMetric uses set; the metadata carries the value
            // under J[28].
            resultsStore.add(metricName, metricValue);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(J[28], metricValue);
            eventLog.logEvent(metricName, ExperimentKey.EVENT, metadata);
            notifyEvent(metricName, ExperimentKey.EVENT, metadata);
            uploader.scheduleUpload();
        }
    }

    public void trackSimpleEvent(String eventName) {
        if (shutDown) return;

        synchronized (this) {
            // Counts the event as 1.0 with empty metadata.
            resultsStore.add(eventName, 1.0);
            Map<String, Object> metadata = new HashMap<>();
            eventLog.logEvent(eventName, ExperimentKey.EVENT, metadata);
            notifyEvent(eventName, ExperimentKey.EVENT, metadata);
            uploader.scheduleUpload();
        }
    }

    public void trackCustomEvent(String customType, ExperimentKey eventType, Map<String, Object> eventData) {
        if (shutDown) return;

        // The console line handles a null customType before the null check below throws.
        if (Console.instance != null) {
            Console.log(J[46] + eventType + J[47] + (customType != null ? customType : J[48]) + "");
        }

        if (customType == null) {
            // Thrown after the console log but before observers, results or the event log see
            // anything.
            throw new NullPointerException(J[45]);
        }

        // Observers are notified outside the lock and before the results update.
        notifyEvent(customType, eventType, eventData);

        synchronized (this) {
            // INTERNAL and SESSION events go only to the event log. Other types also add 1.0 under
            // eventType's V3 prefix followed by resultName.
            if (eventType != ExperimentKey.INTERNAL &&
                    eventType != ExperimentKey.SESSION) {
                resultsStore.add(eventType.getV3Prefix() + resultName(customType, eventType, eventData), 1.0);
            }
            eventLog.logEvent(customType, eventType, eventData);
            uploader.scheduleUpload();
        }
    }

    private static String resultName(String customType, ExperimentKey eventType, Map<String, Object> eventData) {
        // Only VIEW and ACTION events get a composed name; every other type keeps customType
        // unchanged.
        if (eventType != ExperimentKey.VIEW && eventType != ExperimentKey.ACTION) {
            return customType;
        }

        // data is built from up to three eventData values, each joined with a separator from J
        // when something precedes it.
        String data = "";

        // The first part, present when eventData has the J[56] key.
        if (eventData.containsKey(J[56])) {
            data = data + eventData.get(J[62]);
        }

        // The labeled block lets either detail branch leave early. When the first comparison
        // matches, the second is never tried, even if the J[61] key is missing.
        details:
        {
            if (J[59].equals(eventData.get(J[60]))) {
                if (!eventData.containsKey(J[61])) {
                    break details;
                }
                if (data.length() > 0) {
                    data = data + J[53];
                }
                data = data + eventData.get(J[52]);
                if (!BuildFlags.flag) {
                    break details;
                }
            }
            if (J[54].equals(eventData.get(J[57])) && eventData.containsKey(J[64])) {
                if (data.length() > 0) {
                    data = data + J[51];
                }
                data = data + eventData.get(J[55]);
            }
        }

        // Without the J[63] key, the composed parts are returned as they are, possibly empty.
        if (!eventData.containsKey(J[63])) {
            return data;
        }
        // The last value follows separator J[49] when earlier parts exist; with nothing before it,
        // it is appended alone.
        if (data.length() > 0) {
            data = data + J[49] + eventData.get(J[58]) + "";
            if (!BuildFlags.flag) {
                return data;
            }
        }
        data = data + eventData.get(J[50]);
        return data;
    }

    public void trackValue(String type, Map<String, Object> value) {
        if (shutDown) return;

        synchronized (this) {
            // Logs the value and schedules an upload; results are not touched.
            eventLog.logValue(type, value);
            uploader.scheduleUpload();
        }
    }

    public void trackObservedEvent(String eventName) {
        if (shutDown) return;

        // Same result and log steps as trackSimpleEvent, but observers are notified before the
        // lock is taken.
        Map<String, Object> metadata = new HashMap<>();
        notifyEvent(eventName, ExperimentKey.EVENT, metadata);

        synchronized (this) {
            resultsStore.add(eventName, 1.0);
            eventLog.logEvent(eventName, ExperimentKey.EVENT, metadata);
            uploader.scheduleUpload();
        }
    }

    public void recordMetric(String eventName, double metricValue) {
        if (shutDown) return;

        synchronized (this) {
            // Uses set instead of add, with the value in metadata under J[34].
            resultsStore.set(eventName, metricValue);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(J[34], metricValue);
            eventLog.logEvent(eventName, ExperimentKey.EVENT, metadata);
            notifyEvent(eventName, ExperimentKey.EVENT, metadata);
            uploader.scheduleUpload();
        }
    }

    public void uploadResults() {
        if (shutDown) return;

        ConfigSource state;
        ResultsV3 results;
        Map attributes;
        Map deviceAttributes;
        long version;
        List events;
        List actions;
        // Everything that is sent is captured under the lock, so the post below works on one
        // consistent set of inputs.
        synchronized (this) {
            state = syncManager.currentState();
            // With no current ConfigSource, or with no upload targets, the upload ends with a
            // warning.
            if (state == null) {
                Logger.warning(TAG, J[31]);
                return;
            }
            results = resultsStore.current();
            attributes = attributeStore.byScope();
            deviceAttributes = attributeStore.targetingAttributes();
            version = resultsStore.getUploadedSequence();
            events = eventLog.takePending();
            actions = state.getNode().getUploadTargets();
            if (actions == null || actions.size() == 0) {
                Logger.warning(TAG, J[30]);
                return;
            }
        }

        // The post runs without the Store lock; getSnapshot takes it briefly on its own. A null
        // connection leaves results unmarked and events unacknowledged. A non-null one marks
        // exactly the results captured above.
        HttpURLConnection result = uploader.post(actions, state, results, attributes, deviceAttributes, version, events, getSnapshot());
        if (result != null) {
            resultsStore.markUploaded(results);
            eventLog.acknowledge(events, result);
        }
    }

    public synchronized void shutdown() {
        // Set before the stores are closed. The flag is volatile, so entry points that check it
        // without the lock see the write.
        shutDown = true;
        eventLog.close();
        resultsStore.stop();
        uploader.stop();
    }

    public synchronized List<ActionList> getActionLists() {
        // Returns a new empty list after shutdown or before any snapshot exists; otherwise returns
        // the snapshot's own entries list.
        if (shutDown) return new ArrayList<>();

        ExperimentSnapshot snapshot = syncManager.getSnapshot();
        if (snapshot == null) return new ArrayList<>();

        return snapshot.getEntries();
    }

    public synchronized ConfigSource currentState() {
        return syncManager.currentState();
    }

    public synchronized void setUserAttributes(Map<String, Object> attributes) {
        setAttributesForType(AttributeScope.DEFAULT, attributes);
    }

    public synchronized Object getAttribute(AttributeScope type, String name) {
        return attributeStore.get(type, name);
    }

    public synchronized void setAttribute(AttributeScope type, String name, Object value) {
        // Wraps the single pair in a SingleAttributeMap, so it follows the same change and
        // re-evaluation rules as a bulk update.
        setAttributesForType(type, new SingleAttributeMap(this, name, value));
    }

    public synchronized void setAttributesForType(AttributeScope type, Map<String, Object> attributes) {
        if (shutDown) return;

        // Re-evaluates only when setAttributes reports a change and the scope isn't PARTICIPATION.
        boolean refresh = attributeStore.setAttributes(type, attributes);
        if (!refresh || type == AttributeScope.PARTICIPATION) return;

        reevaluateFor(J[16]);
    }

    public synchronized void clearAttribute(AttributeScope type) {
        clearAttributes(Arrays.asList(new AttributeScope[]{type}));
    }

    public synchronized void clearAttributes(List<AttributeScope> types) {
        if (shutDown) return;

        // Every listed scope is cleared, then one evaluation runs whether or not anything was
        // cleared; an empty list still re-evaluates.
        for (AttributeScope type : types) {
            attributeStore.clear(type);
            if (BuildFlags.flag) break;
        }

        reevaluateFor(J[4]);
    }

    private synchronized void reevaluateFor(String key) {
        // Nothing happens until syncManager has a current ConfigSource whose node is an
        // ExperimentAssignment. The key is passed to ReevaluationTraceTask.
        ConfigSource state = syncManager.currentState();
        if (state == null) return;
        if (!(state.getNode() instanceof ExperimentAssignment)) return;

        evaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new ReevaluationTraceTask(this, key));
    }

    private synchronized void findReflectedMethods() {
        try {
            // The class named by J[11] is optional. When it is absent, an info line is logged and
            // both methods stay null.
            Class<?> targetClass = Class.forName(J[11]);
            mapMethod = targetClass.getDeclaredMethod(J[6], String.class, Map.class);

            // The two methods take (String, Map) and (String, String[]) and are later invoked with
            // a null receiver. If the first is found but the second isn't, mapMethod stays set and
            // arrayMethod stays null.
            arrayMethod = targetClass.getDeclaredMethod(J[7], String.class, String[].class);

            Logger.info(TAG, J[9]);
        } catch (ClassNotFoundException ex) {
            Logger.info(TAG, J[10]);
        } catch (NoSuchMethodException ex) {
            Logger.error(TAG, J[8]);
        }
    }

    // Passes the variant and the participated tests to the methods found in findReflectedMethods()
    public synchronized void forwardVariant(AbVariant result) {
        // Requires both methods and reflectionEnabled; otherwise the variant is not forwarded.
        if (mapMethod == null || arrayMethod == null || !reflectionEnabled) {
            return;
        }

        try {
            String key = J[26];
            String testName = result.getExperimentName();
            String variantName = result.getVariantName();
            Map<String, Object> callMap = new HashMap<>();
            callMap.put(J[22], result.getExperimentName());
            callMap.put(J[27], result.getVariantName());
            callMap.put(J[25], testName + "" + variantName);
            // The first call receives the variant's experiment and variant names in a map, under
            // key J[26].
            mapMethod.invoke(null, key, callMap);

            // getTestInfo is synchronized as well; reentrant locking lets it run here, and it may
            // rebuild testInfoCache.
            Map<String, ApptimizeTestInfo> tests = getTestInfo();

            ArrayList<String> testNames = new ArrayList<>();

            for (String name : tests.keySet()) {
                ApptimizeTestInfo info = tests.get(name);
                // Only tests the user has participated in go into the array for the second call.
                if (info.userHasParticipated()) {
                    testNames.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
                if (BuildFlags.flag) break;
            }

            arrayMethod.invoke(null, key, testNames.toArray(new String[testNames.size()]));
        } catch (IllegalAccessException ex) {
            Logger.error(TAG, J[24]);
        } catch (InvocationTargetException ex) {
            Logger.error(TAG, J[23]);
        }
    }

    private ApptimizeTestInfo testInfoOf(AbVariant result) {
        Long experiment = result.getExperimentId();

        Date enrollmentDate = null;
        // A null enrollment time gives a null enrollment date.
        if (result.getEnrollmentTime() != null) {
            enrollmentDate = new Date(result.getEnrollmentTime().longValue());
        }

        Map recordedDates = history.firstEnrollmentTimes();
        Date firstEnrollment = null;
        // History times are keyed by the boxed experiment id. A hit yields the first enrollment
        // date; a miss leaves it null.
        if (recordedDates.containsKey(experiment)) {
            firstEnrollment = new Date(((Long) recordedDates.get(experiment)).longValue());
        }

        // Same key shape as experimentAttribute in recordParticipationAttributes; no stored value
        // reads as 0.
        String key = "" + experiment + "" + result.getVariantId();
        Integer participations = (Integer) attributeStore.get(AttributeScope.PARTICIPATION, key);
        if (participations == null) {
            participations = 0;
        }

        // Uses the current customer user id, which lets notifyAllUnenrolled report the old one
        // before setUserId swaps it.
        return new ApptimizeTestInfo(result.getExperimentName(), result.getExperimentType(), result.getVariantType(),
                result.getVariantName(), experiment, enrollmentDate,
                firstEnrollment, history.firstParticipation(experiment.longValue()), result.getVariantId(), result.getCycle(), participations,
                getCustomerUserId(), getUserId());
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        // Served from the cache until a notify method or unenrollTest nulls it.
        if (testInfoCache != null) {
            Logger.verbose(TAG, J[44]);
            return testInfoCache;
        }

        Map<String, ApptimizeTestInfo> results = new HashMap<>();

        ConfigSource state = syncManager.currentState();
        // With no usable state, a fresh empty map is returned and not cached, so the next call
        // checks again.
        if (state == null) return Collections.unmodifiableMap(results);
        ConfigNode rawConfig = state.getNode();
        if (!(rawConfig instanceof ExperimentAssignment)) return Collections.unmodifiableMap(results);
        ExperimentAssignment config = (ExperimentAssignment) rawConfig;

        for (Long experiment : enrolledIds()) {
            AbVariant enrollment = config.findVariant(experiment.longValue());
            // An enrolled id that the assignment doesn't know is logged and left out.
            if (enrollment == null) {
                Logger.error(TAG, J[43] + experiment + J[42]);
                if (!BuildFlags.flag) continue;
            }
            ApptimizeTestInfo testInfo = testInfoOf(enrollment);
            // Keyed by experiment name; two enrollments with the same name keep the later one.
            results.put(enrollment.getExperimentName(), testInfo);
            if (BuildFlags.flag) break;
        }
        Logger.verbose(TAG, J[41]);

        // The cached map is unmodifiable, so every caller shares it without being able to change
        // it.
        testInfoCache = Collections.unmodifiableMap(results);
        return testInfoCache;
    }

    public synchronized Map<Long, Map<String, Object>> getVariantsByExperiment() {
        Map<Long, Map<String, Object>> experimentMap = new HashMap<>();
        ConfigSource state = syncManager.currentState();
        if (state == null) return Collections.unmodifiableMap(experimentMap);
        ConfigNode rawConfig = state.getNode();
        if (!(rawConfig instanceof ExperimentAssignment)) return Collections.unmodifiableMap(experimentMap);

        // Covers every variant of the assignment, not only enrolled ones, and is rebuilt on every
        // call; a repeated experiment id keeps the last variant.
        for (AbVariant enrollment : ((ExperimentAssignment) rawConfig).getAllVariants()) {
            Map<String, Object> variantMap = new HashMap<>();
            variantMap.put(J[66], enrollment.getExperimentId());
            variantMap.put(J[65], enrollment.getVariantName());
            variantMap.put(J[67], enrollment.getExperimentType());
            variantMap.put(J[68], enrollment.getExperimentName());
            experimentMap.put(enrollment.getExperimentId(), Collections.unmodifiableMap(variantMap));
            if (BuildFlags.flag) break;
        }

        return Collections.unmodifiableMap(experimentMap);
    }

    public synchronized void setUserId(String userIdentifier) {
        // Nothing happens when the id is unchanged.
        if (!ValueComparator.safeEquals(customerUserId, userIdentifier)) {
            // The order matters. Unenrollment notices go out with the old snapshot and old id.
            // Then the id is swapped and logged, attributes from five scopes are cleared (which
            // re-evaluates), and reconcile runs from no old state to the resulting snapshot.
            notifyAllUnenrolled(syncManager.getSnapshot());
            customerUserId = userIdentifier;
            eventLog.logCustomerUserId(userIdentifier);
            syncManager.setCustomerUserId(userIdentifier);
            clearAttributes(Arrays.asList(new AttributeScope[]{AttributeScope.DEFAULT, AttributeScope.CUSTOM, AttributeScope.PREDEFINED, AttributeScope.EXTERNAL, AttributeScope.SEGMENT}));
            reconcile(null, syncManager.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        runListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    final synchronized Set<Long> enrolledIds() {
        // Enrolled ids are SyncManager's known keys; persistState, onResultsPublished, participate
        // and getTestInfo all read them.
        return syncManager.getKnownKeys();
    }

    public synchronized SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public synchronized ExperimentSnapshot getSnapshot() {
        return syncManager.getSnapshot();
    }

    public synchronized Map<String, Object> getSessionAttributes() {
        // Wrapped read-only here; getMetadata below returns attributeStore's map unwrapped.
        return Collections.unmodifiableMap(attributeStore.targetingAttributes());
    }

    public synchronized Map<String, Object> getMetadata() {
        return attributeStore.sessionAttributes();
    }

    public synchronized Map<String, Object> keysFor(KeySelection key) {
        return attributeStore.select(key);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeScope type) {
        return attributeStore.getScope(type);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTags() {
        return Collections.unmodifiableMap(dataManager.getIdentity());
    }

    public synchronized List<Map<String, Object>> getRecords() {
        return Collections.unmodifiableList(attributeRecords.getRecords());
    }

    public static Map<String, Object> scopeOf(AttributeStore attributeStore, AttributeScope type) {
        // Static helper that reads a scope from any AttributeStore, not just this Store's.
        return attributeStore.getScope(type);
    }

    // String table, decoded with a repeating five-value XOR key
    static {
        String[] stringTable = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Each entry is transformed character by character and replaced by its interned result at
        // the same index.
        for (int index = 0; index < stringTable.length; index++) {
            char[] chars = stringTable[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key cycles with the position: position 7 takes the same key as position 2,
                // and position 5 the same as position 0.
                switch (position % 5) {
                    case 0:
                        key = 45;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            stringTable[index] = new String(chars).intern();
        }
        // J is assigned only after every entry is transformed.
        J = stringTable;
    }
}
