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

    private final Executor l;
    private final MetaDataStore v;
    final i6 z;
    private final SyncManager C;
    final o0 x;
    private final ri n;
    private final gj a;
    private final mq k;
    private final FeatureFlagManager y;
    private final DataManager F;
    private final n4 E;
    final boolean G;
    private final boolean g;
    private final String u;
    private String D;
    private final SessionConfig b;
    private final Context j;
    private final v3 o;
    private Config A;
    private Apptimize.OnExperimentRunListener H;
    private Apptimize.OnTestRunListener e;
    private Apptimize.OnTestEnrollmentChangedListener q;
    private ProxyResult t;

    // Pending count adjusted in a(Integer)
    private int r;

    // Set by t(); most public entry points return early afterwards
    volatile boolean f_2;
    List<EventCallback> c;

    private List<Apptimize.OnExperimentsProcessedListener> I;

    private List<i4> B;

    private final Set<Long> i;
    private final Set<Long> h;

    // Looked up reflectively in x()
    private Method s;
    private Method m;

    private ConfigStore p;

    private Map<String, ApptimizeTestInfo> d;

    private static final String[] J;

    public Store(
            MetaDataStore sessionStorage,
            o0 eventStore,
            ri attributeProvider,
            gj statsTracker,
            mq attributeStore,
            FeatureFlagManager featureFlags,
            DataManager groupHelper,
            n4 sessionStore,
            Apptimize.OnExperimentRunListener runListener,
            Apptimize.OnTestRunListener testRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            SessionConfig config,
            String session, String userId, String customerUserId,
            Map<String, Object> initialAttributes,
            Map<String, Object> initialFeatures,
            DatabaseHolder pool,
            DatabaseHolder callbackPool,
            ImageLoadListener imageLoadListener,
            i6 dispatcher,
            Context applicationContext,
            Config settings,
            ConfigStore snapshotHolder,
            boolean eagerLoad,
            boolean reflectionEnabled) {

        r = 0;

        f_2 = false;

        c = new CopyOnWriteArrayList<>();
        I = new CopyOnWriteArrayList<>();
        B = new CopyOnWriteArrayList<>();

        i = new HashSet<>();

        s = null;
        m = null;

        d = null;

        l = settings.getExecutor();
        v = sessionStorage;
        x = eventStore;
        n = attributeProvider;
        a = statsTracker;
        k = attributeStore;
        y = featureFlags;
        F = groupHelper;
        E = sessionStore;

        b = config;

        u = userId;
        D = customerUserId;

        z = dispatcher;

        j = applicationContext;

        A = settings;
        H = runListener;
        if (processedListeners != null) {
            I.addAll(processedListeners);
        }

        e = testRunListener;
        q = enrollmentChangedListener;

        G = eagerLoad;
        p = snapshotHolder;

        g = reflectionEnabled;

        o = new v3(ThreadPools.singleExecutor);

        x();
        try {
            t = new ProxyFactory(this).registerMethod(J[2], Store.class.getDeclaredMethod("", Integer.class)).createProxy(settings.getSettings());
        } catch (NoSuchMethodException ex) {
            Logger.errorForcedWithThrowable(TAG, J[1], ex);
        }

        groupHelper.holder.set(this);
        groupHelper.setListener(new ob(this));
        List listeners = new ArrayList<>();
        listeners.add(new mv(snapshotHolder));
        listeners.add(groupHelper.getPreprocessor());
        listeners.add(imageLoadListener);

        C = new SyncManager(sessionStorage, pool, callbackPool, listeners, this, snapshotHolder, featureFlags, userId, customerUserId, session, settings, groupHelper.getIdentityProvider());

        dispatcher.a(this);

        C.addListener(new pf(this));

        ConfigSource enrollments = sessionStorage.get();

        Set<Long> forcedTests;
        if (enrollments != null) {
            forcedTests = enrollments.getForcedVariants();
            Logger.info(TAG, J[0] + forcedTests.toString());
            if (BuildFlags.flag) {
                Task.flowToggle = !Task.flowToggle;
                forcedTests = new HashSet<>();
            }
        } else {
            forcedTests = new HashSet<>();
        }
        h = forcedTests;

        reevaluate(initialAttributes, initialFeatures);
    }

    private void a(ExperimentSnapshot experimentState) {
        if (experimentState == null) {
            return;
        }
        for (AbVariant variant : experimentState.findExperiments(experimentState.getEnrolledIds())) {
            notifyUnenrolled(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (BuildFlags.flag) break;
        }
    }

    void reconcile(ExperimentSnapshot oldState, ExperimentSnapshot newState) {
        ExperimentSnapshot.reconcileEnrollments(oldState, newState, new EnrollmentForwarder(this));
    }

    synchronized void reevaluate(Map<String, Object> initialAttributes, Map<String, Object> initialFeatures) {
        a(initialAttributes, initialFeatures, new cl(this));
    }

    private synchronized void a(Map<String, Object> initialAttributes, Map<String, Object> initialFeatures, Task callback) {
        boolean attributesChanged = k.a(AttributeScope.DEFAULT, initialAttributes) |
                k.a(AttributeScope.FEATURES, initialFeatures);

        ResultsV3 results = a.h();

        C.applyPendingState(results, h, getSessionState(), new ResultsApplyTask(this, attributesChanged, results, callback));
    }

    synchronized void persistState(boolean modified, ResultsV3 results) {
        Logger.debug(TAG, J[32]);

        ExperimentSnapshot state = y();
        if (state != null) {
            E.a(state);
        }

        if (modified) {
            List<gb> enrollments = new LinkedList<>();
            for (Long id : a()) {
                enrollments.add(e(id.longValue()));
                if (BuildFlags.flag) break;
            }
            x.a(a(), enrollments);
        }

        if (results.getSequence() > a.f() || x.h()) {
            z.flush();
        }
    }

    synchronized void trackEvent(ExperimentAssignment config, String eventName, String algorithm, boolean trace) {
        if (f_2) return;
        C.updateState(config, eventName, algorithm, trace, a.h(), h, getSessionState(), null);
    }

    public void apply(ExperimentAssignment config, String eventName, String algorithm, boolean trace) {
        o.a(new ReloadTask(this, config, eventName, algorithm, trace));
    }

    public synchronized void newMetaData(ExperimentAssignment config, String eventName, String algorithm, Task callback) {
        if (f_2) return;
        C.sendEvent(config, eventName, algorithm, a.h(), h, getSessionState(), callback);
    }

    public synchronized void recordEvent(ExperimentAssignment config) {
        if (f_2) return;
        C.replaceConfig(config);
    }

    public synchronized void flushEvents() {
        if (f_2) return;
        C.rollbackState();
    }

    synchronized void onResultsPublished(boolean changed, ResultsV3 results) {
        i.clear();

        List<gb> enrollments = new LinkedList<>();
        for (Long enrollment : a()) {
            enrollments.add(e(enrollment.longValue()));
            if (BuildFlags.flag) break;
        }

        if (changed) {
            x.a(-1, a(), enrollments);
        }
        if (!changed || BuildFlags.flag) {
            int version = d().getNode().getGeneration();
            x.a(version, a(), enrollments);
        }

        E.a(y());

        a.a(results.getEntries(), results.getValues());

        Map<String, Object> attributes;
        try {
            attributes = b.getAttributes();
        } catch (RuntimeException ex) {
            Logger.warningWithThrowable(TAG, J[5], ex);
            attributes = new HashMap<>();
        }
        if (k.a(AttributeScope.SESSION, attributes)) {
            x.a(a(), enrollments);
        }

        z.b();
        r();

        notifyExperimentsProcessed();
    }

    final synchronized void r() {
        ThreadPools.threadPool.submit(new DeferredRegistrationTask(this));
    }

    final void notifyExperimentsProcessed() {
        LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            Logger.verbose(TAG, J[3]);
            d = null;
            listeners = new LinkedList<>(I);
        }

        // Copy the listeners under the lock and notify them outside of it
        TaskScheduler.addDeferred(new ProcessedListenersNotifyTask(this, listeners));
    }

    void notifyUnenrolled(AbVariant variant, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger.verbose(TAG, J[40]);
            d = null;
            listener = q;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = c(variant);
            TaskScheduler.addDeferred(new UnenrollNotifyTask(this, listener, testInfo, reason));
        }
    }

    void notifyEnrolled(AbVariant variant) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger.verbose(TAG, J[17]);
            d = null;
            listener = q;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = c(variant);
            TaskScheduler.addDeferred(new EnrollNotifyTask(this, listener, testInfo));
        }
    }

    final synchronized SessionState getSessionState() {
        int version = 0;
        if (d() != null) {
            version = d().getNode().getGeneration();
        }

        return new SessionState(
                b,
                getSessionAttributes(),
                getMetadata(),
                getFlags(),
                getRecords(),
                getTags(),
                p.getState(), version);
    }

    /** The session state as meta data of this revision (ConfigNode.getSessionKey) is evaluated with. */
    final SessionState getSessionState(int revision) {
        return getSessionState().withRevision(revision);
    }

    public void b(Long experiment) {
        if (f_2) return;
        synchronized (this) {
            h.add(experiment);
        }
        reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        p();
    }

    public void a(Long experiment) {
        if (f_2) return;
        synchronized (this) {
            h.remove(experiment);
        }
        reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        p();
    }

    public void w() {
        if (f_2) return;
        synchronized (this) {
            h.clear();
        }
        reevaluate(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        p();
    }

    /** Hands the applied snapshots to a listener, e.g. the visual side. */
    void addListener(Listener listener) {
        C.addListener(listener);
    }

    public synchronized void addListener(EventCallback handler) {
        c.add(handler);
    }

    public synchronized void a(i4 listener) {
        B.add(listener);
    }

    public synchronized void p() {
        if (f_2) return;
        ConfigSource source = v.get();
        if (source == null) {
            Logger.warning(TAG, J[33]);
            return;
        }

        ConfigSource copy = source.withForcedVariants(h);
        v.set(copy);
    }

    public synchronized void h() {
        if (f_2) return;
        ConfigSource source = v.get();
        if (source == null) {
            Logger.warning(TAG, J[29]);
            return;
        }
        ConfigSource copy = source.withTime(l.currentTime());
        v.set(copy);
    }

    public synchronized Long i() {
        ConfigSource state = v.get();
        if (state != null) return state.getTime();
        return null;
    }

    // Adjusts the pending count; C.onFailure() runs once it is back to zero
    void adjustPendingCount(Integer value) {
        Logger.debug(TAG, J[37] + value);
        if (!A.getSettings().isEnabled()) {
            t.put(J[38], value);
            if (!BuildFlags.flag) return;
        }

        r += value.intValue();
        Logger.debug(TAG, J[39] + r);
        if (r == 0) {
            synchronized (this) {
                C.onFailure();
            }
        }
    }

    public void a(sx registry) {
        registry.a(new f2(this));
    }

    public void c(List<f6> conditions) {
        if (f_2) return;
        x.b(conditions);
    }

    public void b(List<f6> conditions) {
        if (f_2) return;
        x.a(conditions);
    }

    public VariantInfo getValue(String name) {
        if (f_2) return null;

        Long experiment = null;

        try {
            synchronized (this) {
                ExperimentSnapshot state = y();
                if (state == null) {
                    return null;
                }
                experiment = (Long) state.getExperimentIds().get(name);
                VariantInfo stored = (VariantInfo) state.getExperiments().get(name);
                if (stored != null) {
                    return stored;
                }
                VariantInfo value = (VariantInfo) state.getVariants().get(name);
                if (value != null) {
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
            if (experiment != null) {
                b(experiment.longValue());
            }
        }
    }

    private void b(long id) {
        for (i4 listener : B) {
            listener.a(id);
            if (BuildFlags.flag) break;
        }
    }

    private void b(String name, ExperimentKey type, Map<String, Object> metadata) {
        for (i4 listener : B) {
            listener.a(name, type, metadata);
            if (BuildFlags.flag) break;
        }
    }

    private void a(Long experimentId, boolean enrolled) {
        Apptimize.OnExperimentRunListener listener;
        Apptimize.OnTestRunListener testListener;
        AbVariant variant;

        synchronized (this) {
            ExperimentSnapshot snapshot = y();
            if (snapshot == null) {
                return;
            }

            listener = H;
            testListener = e;
            ConfigNode rawConfig = snapshot.getSource().getNode();
            if (rawConfig instanceof ExperimentAssignment) {
                variant = ((ExperimentAssignment) rawConfig).findVariant(experimentId.longValue());
                if (enrolled) {
                    a(variant);
                }
                if (BuildFlags.flag) {
                    variant = null;
                }
            } else {
                variant = null;
            }
        }

        if (variant == null) {
            return;
        }

        Console.log(J[69] + enrolled + J[70] + (listener != null ? J[72] : J[71]) +
                " " + variant.getExperimentId() + "" + variant.getExperimentName() + "" + variant.getVariantName());

        if (listener != null) {
            TaskScheduler.addDeferred(new ExperimentRunNotifyTask(this, listener, variant, enrolled));
        }
        if (testListener != null) {
            ApptimizeTestInfo testInfo = c(variant);
            TaskScheduler.addDeferred(new TestRunNotifyTask(this, testListener, testInfo, enrolled));
        }
    }

    public synchronized void unenrollTest(String testName) {
        if (f_2) return;
        Logger.verbose(TAG, J[35]);
        d = null;

        ExperimentSnapshot currentState = y();
        if (currentState == null) {
            return;
        }

        Long experimentId = (Long) currentState.getExperimentIds().get(testName);
        if (experimentId == null) {
            return;
        }
        AbVariant currentEnrollment = c(experimentId.longValue());
        if (currentEnrollment == null) {
            return;
        }

        if (currentState.getExperiments().containsKey(testName)) {
            boolean isFirstParticipation = E.a(experimentId.longValue(), currentEnrollment.getCycle());
            a(experimentId, isFirstParticipation);
            if (!i.add(experimentId)) return;
            if (Console.instance != null) {
                Console.log(J[36] + experimentId + "" + currentEnrollment.getExperimentName() + "" + currentEnrollment.getVariantName());
            }

            a.a(experimentId.longValue());
            x.a(e(experimentId.longValue()));
            d(experimentId.longValue());

            z.b();
        }
    }

    private AbVariant c(long experimentId) {
        ConfigSource state = C.currentState();
        if (state == null) {
            state = y().getSource();
            if (state == null) {
                return null;
            }
        }

        ConfigNode rawConfig = state.getNode();
        if (!(rawConfig instanceof ExperimentAssignment)) {
            return null;
        }

        return ((ExperimentAssignment) rawConfig).findVariant(experimentId);
    }

    private gb e(long experimentId) {
        AbVariant variant = c(experimentId);
        if (variant == null) {
            return new gb(experimentId, -1L, -1L);
        }
        return new gb(variant.getExperimentId(), variant.getVariantId(), variant.getCycle());
    }

    private void d(long experimentId) {
        AbVariant variant = c(experimentId);
        if (variant == null) {
            return;
        }

        if (variant.getCycle() != -1) {
            String experimentAttribute = "" + experimentId + "" + variant.getVariantId();
            String solvedAttribute = "" + variant.getExperimentType() + "" + variant.getVariantId();

            if (k.a(AttributeScope.PARTICIPATION, experimentAttribute) != null &&
                    k.a(AttributeScope.PARTICIPATION, solvedAttribute) != null) {
                Logger.debug(TAG, J[21]);
                return;
            }

            Logger.debug(TAG, J[19] + experimentAttribute + J[20] +
                    solvedAttribute + J[18] +
                    String.valueOf(variant.getCycle()));

            setAttribute(AttributeScope.PARTICIPATION, experimentAttribute, new Integer(variant.getCycle()));
            setAttribute(AttributeScope.PARTICIPATION, solvedAttribute, new Integer(variant.getCycle()));
            if (BuildFlags.flag) {
                Logger.debug(TAG, J[21]);
            }
        }
    }

    public void a(long experimentId) {
        if (f_2) {
            FileLogger.logMessage(J[73] + experimentId);
            return;
        }

        FileLogger.logMessage(J[74] + experimentId);

        synchronized (this) {
            if (!i.add(experimentId)) {
                FileLogger.logValue(J[76], Long.valueOf(experimentId));
                if (a().contains(experimentId)) {
                    FileLogger.logValue(J[75], Long.valueOf(experimentId));
                    a(Long.valueOf(experimentId), false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                a.a(experimentId);
                if (a().contains(experimentId)) {
                    FileLogger.logValue(J[77], Long.valueOf(experimentId));

                    x.a(e(experimentId));
                    AbVariant current = c(experimentId);

                    boolean isInitialRun = false;
                    if (current != null) {
                        isInitialRun = E.a(experimentId, current.getCycle());
                    }
                    a(Long.valueOf(experimentId), isInitialRun);
                    d(experimentId);
                }

                z.b();
            }
        } finally {
            b(experimentId);
        }
    }

    public void recordNumericEvent(String metricName, double metricValue) {
        if (f_2) return;

        synchronized (this) {
            a.b(metricName, metricValue);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(J[28], metricValue);
            x.a(metricName, ExperimentKey.EVENT, metadata);
            b(metricName, ExperimentKey.EVENT, metadata);
            z.b();
        }
    }

    public void trackSimpleEvent(String eventName) {
        if (f_2) return;

        synchronized (this) {
            a.b(eventName, 1.0);
            Map<String, Object> metadata = new HashMap<>();
            x.a(eventName, ExperimentKey.EVENT, metadata);
            b(eventName, ExperimentKey.EVENT, metadata);
            z.b();
        }
    }

    public void trackCustomEvent(String customType, ExperimentKey eventType, Map<String, Object> eventData) {
        if (f_2) return;

        if (Console.instance != null) {
            Console.log(J[46] + eventType + J[47] + (customType != null ? customType : J[48]) + "");
        }

        if (customType == null) {
            throw new NullPointerException(J[45]);
        }

        b(customType, eventType, eventData);

        synchronized (this) {
            if (eventType != ExperimentKey.INTERNAL &&
                    eventType != ExperimentKey.SESSION) {
                a.b(eventType.getV3Prefix() + a(customType, eventType, eventData), 1.0);
            }
            x.a(customType, eventType, eventData);
            z.b();
        }
    }

    private static String a(String customType, ExperimentKey eventType, Map<String, Object> eventData) {
        if (eventType != ExperimentKey.VIEW && eventType != ExperimentKey.ACTION) {
            return customType;
        }

        String data = "";

        if (eventData.containsKey(J[56])) {
            data = data + eventData.get(J[62]);
        }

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

        if (!eventData.containsKey(J[63])) {
            return data;
        }
        if (data.length() > 0) {
            data = data + J[49] + eventData.get(J[58]) + "";
            if (!BuildFlags.flag) {
                return data;
            }
        }
        data = data + eventData.get(J[50]);
        return data;
    }

    public void a(String type, Map<String, Object> value) {
        if (f_2) return;

        synchronized (this) {
            x.a(type, value);
            z.b();
        }
    }

    public void f(String eventName) {
        if (f_2) return;

        Map<String, Object> metadata = new HashMap<>();
        b(eventName, ExperimentKey.EVENT, metadata);

        synchronized (this) {
            a.b(eventName, 1.0);
            x.a(eventName, ExperimentKey.EVENT, metadata);
            z.b();
        }
    }

    public void recordMetric(String eventName, double metricValue) {
        if (f_2) return;

        synchronized (this) {
            a.a(eventName, metricValue);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(J[34], metricValue);
            x.a(eventName, ExperimentKey.EVENT, metadata);
            b(eventName, ExperimentKey.EVENT, metadata);
            z.b();
        }
    }

    public void uploadResults() {
        if (f_2) return;

        ConfigSource state;
        ResultsV3 results;
        Map attributes;
        Map deviceAttributes;
        long version;
        List events;
        List actions;
        synchronized (this) {
            state = C.currentState();
            if (state == null) {
                Logger.warning(TAG, J[31]);
                return;
            }
            results = a.h();
            attributes = k.a();
            deviceAttributes = k.g();
            version = a.f();
            events = x.a();
            actions = state.getNode().getUploadTargets();
            if (actions == null || actions.size() == 0) {
                Logger.warning(TAG, J[30]);
                return;
            }
        }

        HttpURLConnection result = z.a(actions, state, results, attributes, deviceAttributes, version, events, y());
        if (result != null) {
            a.a(results);
            x.a(events, result);
        }
    }

    public synchronized void shutdown() {
        f_2 = true;
        x.d();
        a.a();
        z.stop();
    }

    public synchronized List<ActionList> f() {
        if (f_2) return new ArrayList<>();

        ExperimentSnapshot snapshot = C.getSnapshot();
        if (snapshot == null) return new ArrayList<>();

        return snapshot.getEntries();
    }

    public synchronized ConfigSource d() {
        return C.currentState();
    }

    public synchronized void setUserAttributes(Map<String, Object> attributes) {
        setAttributesForType(AttributeScope.DEFAULT, attributes);
    }

    public synchronized Object getAttribute(AttributeScope type, String name) {
        return k.a(type, name);
    }

    public synchronized void setAttribute(AttributeScope type, String name, Object value) {
        setAttributesForType(type, new rb(this, name, value));
    }

    public synchronized void setAttributesForType(AttributeScope type, Map<String, Object> attributes) {
        if (f_2) return;

        boolean refresh = k.a(type, attributes);
        if (!refresh || type == AttributeScope.PARTICIPATION) return;

        c(J[16]);
    }

    public synchronized void clearAttribute(AttributeScope type) {
        a(Arrays.asList(new AttributeScope[]{type}));
    }

    public synchronized void a(List<AttributeScope> types) {
        if (f_2) return;

        for (AttributeScope type : types) {
            k.a(type);
            if (BuildFlags.flag) break;
        }

        c(J[4]);
    }

    private synchronized void c(String key) {
        ConfigSource state = C.currentState();
        if (state == null) return;
        if (!(state.getNode() instanceof ExperimentAssignment)) return;

        a(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new cm(this, key));
    }

    private synchronized void x() {
        try {
            Class<?> targetClass = Class.forName(J[11]);
            s = targetClass.getDeclaredMethod(J[6], String.class, Map.class);

            m = targetClass.getDeclaredMethod(J[7], String.class, String[].class);

            Logger.info(TAG, J[9]);
        } catch (ClassNotFoundException ex) {
            Logger.info(TAG, J[10]);
        } catch (NoSuchMethodException ex) {
            Logger.error(TAG, J[8]);
        }
    }

    // Passes the variant and the participated tests to the methods found in x()
    public synchronized void a(AbVariant result) {
        if (s == null || m == null || !g) {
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
            s.invoke(null, key, callMap);

            Map<String, ApptimizeTestInfo> tests = getTestInfo();

            ArrayList<String> testNames = new ArrayList<>();

            for (String name : tests.keySet()) {
                ApptimizeTestInfo info = tests.get(name);
                if (info.userHasParticipated()) {
                    testNames.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
                if (BuildFlags.flag) break;
            }

            m.invoke(null, key, testNames.toArray(new String[testNames.size()]));
        } catch (IllegalAccessException ex) {
            Logger.error(TAG, J[24]);
        } catch (InvocationTargetException ex) {
            Logger.error(TAG, J[23]);
        }
    }

    private ApptimizeTestInfo c(AbVariant result) {
        Long experiment = result.getExperimentId();

        Date enrollmentDate = null;
        if (result.getEnrollmentTime() != null) {
            enrollmentDate = new Date(result.getEnrollmentTime().longValue());
        }

        Map recordedDates = E.a();
        Date firstEnrollment = null;
        if (recordedDates.containsKey(experiment)) {
            firstEnrollment = new Date(((Long) recordedDates.get(experiment)).longValue());
        }

        String key = "" + experiment + "" + result.getVariantId();
        Integer participations = (Integer) k.a(AttributeScope.PARTICIPATION, key);
        if (participations == null) {
            participations = 0;
        }

        return new ApptimizeTestInfo(result.getExperimentName(), result.getExperimentType(), result.getVariantType(),
                result.getVariantName(), experiment, enrollmentDate,
                firstEnrollment, E.a(experiment.longValue()), result.getVariantId(), result.getCycle(), participations,
                getCustomerUserId(), getUserId());
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        if (d != null) {
            Logger.verbose(TAG, J[44]);
            return d;
        }

        Map<String, ApptimizeTestInfo> results = new HashMap<>();

        ConfigSource state = C.currentState();
        if (state == null) return Collections.unmodifiableMap(results);
        ConfigNode rawConfig = state.getNode();
        if (!(rawConfig instanceof ExperimentAssignment)) return Collections.unmodifiableMap(results);
        ExperimentAssignment config = (ExperimentAssignment) rawConfig;

        for (Long experiment : a()) {
            AbVariant enrollment = config.findVariant(experiment.longValue());
            if (enrollment == null) {
                Logger.error(TAG, J[43] + experiment + J[42]);
                if (!BuildFlags.flag) continue;
            }
            ApptimizeTestInfo testInfo = c(enrollment);
            results.put(enrollment.getExperimentName(), testInfo);
            if (BuildFlags.flag) break;
        }
        Logger.verbose(TAG, J[41]);

        d = Collections.unmodifiableMap(results);
        return d;
    }

    public synchronized Map<Long, Map<String, Object>> getVariantsByExperiment() {
        Map<Long, Map<String, Object>> experimentMap = new HashMap<>();
        ConfigSource state = C.currentState();
        if (state == null) return Collections.unmodifiableMap(experimentMap);
        ConfigNode rawConfig = state.getNode();
        if (!(rawConfig instanceof ExperimentAssignment)) return Collections.unmodifiableMap(experimentMap);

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
        if (!ValueComparator2.safeEquals(D, userIdentifier)) {
            a(C.getSnapshot());
            D = userIdentifier;
            x.a(userIdentifier);
            C.setUserId(userIdentifier);
            a(Arrays.asList(new AttributeScope[]{AttributeScope.DEFAULT, AttributeScope.CUSTOM, AttributeScope.PREDEFINED, AttributeScope.EXTERNAL, AttributeScope.SEGMENT}));
            reconcile(null, C.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return D;
    }

    public String getUserId() {
        return u;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        H = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        e = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        q = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        I.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        I.remove(listener);
    }

    final synchronized Set<Long> a() {
        return C.getKnownKeys();
    }

    public synchronized SessionConfig getSessionConfig() {
        return b;
    }

    public synchronized ExperimentSnapshot y() {
        return C.getSnapshot();
    }

    public synchronized Map<String, Object> getSessionAttributes() {
        return Collections.unmodifiableMap(k.g());
    }

    public synchronized Map<String, Object> getMetadata() {
        return k.f();
    }

    public synchronized Map<String, Object> keysFor(KeySelection key) {
        return k.a(key);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeScope type) {
        return k.b(type);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(y.getFlags());
    }

    public synchronized Map<String, Set<String>> getTags() {
        return Collections.unmodifiableMap(F.getIdentity());
    }

    public synchronized List<Map<String, Object>> getRecords() {
        return Collections.unmodifiableList(n.a());
    }

    public static Map<String, Object> a(mq attributeStore, AttributeScope type) {
        return attributeStore.b(type);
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
        for (int index = 0; index < stringTable.length; index++) {
            char[] chars = stringTable[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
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
        J = stringTable;
    }
}
