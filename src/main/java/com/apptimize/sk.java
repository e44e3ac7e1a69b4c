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

public class sk {

    static final String w = sk.class.getSimpleName();

    private final pm l;
    private final ef v;
    final i6 z;
    private final m2 C;
    final o0 x;
    private final ri n;
    private final gj a;
    private final mq k;
    private final ux y;
    private final p1 F;
    private final n4 E;
    final boolean G;
    private final boolean g;
    private final String u;
    private String D;
    private final ro b;
    private final Context j;
    private final v3 o;
    private q0 A;
    private Apptimize.OnExperimentRunListener H;
    private Apptimize.OnTestRunListener e;
    private Apptimize.OnTestEnrollmentChangedListener q;
    private k_ t;

    // Pending count adjusted in a(Integer)
    private int r;

    // Set by t(); most public entry points return early afterwards
    volatile boolean f_2;
    List<k6> c;

    private List<Apptimize.OnExperimentsProcessedListener> I;

    private List<i4> B;

    private final Set<Long> i;
    private final Set<Long> h;

    // Looked up reflectively in x()
    private Method s;
    private Method m;

    private g8 p;

    private Map<String, ApptimizeTestInfo> d;

    private static final String[] J;

    public sk(
            ef sessionStorage,
            o0 eventStore,
            ri attributeProvider,
            gj statsTracker,
            mq attributeStore,
            ux featureFlags,
            p1 groupHelper,
            n4 sessionStore,
            Apptimize.OnExperimentRunListener runListener,
            Apptimize.OnTestRunListener testRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            ro config,
            String session, String userId, String customerUserId,
            Map<String, Object> initialAttributes,
            Map<String, Object> initialFeatures,
            p9 pool,
            p9 callbackPool,
            st imageLoadListener,
            i6 dispatcher,
            Context applicationContext,
            q0 settings,
            g8 snapshotHolder,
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

        l = settings.g();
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

        o = new v3(uj.b);

        x();
        try {
            t = new nb(this).a(J[2], sk.class.getDeclaredMethod("", Integer.class)).a(settings.e());
        } catch (NoSuchMethodException ex) {
            vk.j(w, J[1], ex);
        }

        groupHelper.a(new ob(this));
        List listeners = new ArrayList<>();
        listeners.add(new mv(snapshotHolder));
        listeners.add(groupHelper.a());
        listeners.add(imageLoadListener);

        C = new m2(sessionStorage, pool, callbackPool, listeners, this, snapshotHolder, featureFlags, userId, customerUserId, session, settings, groupHelper.f());

        dispatcher.a(this);

        C.a(new pf(this));

        ss enrollments = sessionStorage.a();

        Set<Long> forcedTests;
        if (enrollments != null) {
            forcedTests = enrollments.h();
            vk.c(w, J[0] + forcedTests.toString());
            if (k1.b) {
                f.a_2 = !f.a_2;
                forcedTests = new HashSet<>();
            }
        } else {
            forcedTests = new HashSet<>();
        }
        h = forcedTests;

        a(initialAttributes, initialFeatures);
    }

    private void a(ne experimentState) {
        if (experimentState == null) {
            return;
        }
        for (ff variant : experimentState.a(experimentState.b())) {
            a(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (k1.b) break;
        }
    }

    private void a(ne oldState, ne newState) {
        ne.a(oldState, newState, new lu(this));
    }

    private synchronized void a(Map<String, Object> initialAttributes, Map<String, Object> initialFeatures) {
        a(initialAttributes, initialFeatures, new cl(this));
    }

    private synchronized void a(Map<String, Object> initialAttributes, Map<String, Object> initialFeatures, f callback) {
        boolean attributesChanged = k.a(k7.k, initialAttributes) ||
                k.a(k7.c, initialFeatures);

        oh results = a.h();

        C.a(results, h, g(), new c2(this, attributesChanged, results, callback));
    }

    private synchronized void a(boolean modified, oh results) {
        vk.q(w, J[32]);

        ne state = y();
        if (state != null) {
            E.a(state);
        }

        if (modified) {
            List<gb> enrollments = new LinkedList<>();
            for (Long id : a()) {
                enrollments.add(e(id.longValue()));
                if (k1.b) break;
            }
            x.a(a(), enrollments);
        }

        if (results.c() > a.f() || x.h()) {
            z.d();
        }
    }

    synchronized void b(lf config, String eventName, String algorithm, boolean trace) {
        if (f_2) return;
        C.a(config, eventName, algorithm, trace, a.h(), h, g(), null);
    }

    void a(lf config, String eventName, String algorithm, boolean trace) {
        o.a(new cc(this, config, eventName, algorithm, trace));
    }

    public synchronized void a(lf config, String eventName, String algorithm, f callback) {
        if (f_2) return;
        C.a(config, eventName, algorithm, a.h(), h, g(), callback);
    }

    public synchronized void a(lf config) {
        if (f_2) return;
        C.a(config);
    }

    public synchronized void k() {
        if (f_2) return;
        C.i();
    }

    private synchronized void b(boolean changed, oh results) {
        i.clear();

        List<gb> enrollments = new LinkedList<>();
        for (Long enrollment : a()) {
            enrollments.add(e(enrollment.longValue()));
            if (k1.b) break;
        }

        if (changed) {
            x.a(-1, a(), enrollments);
        }
        if (!changed || k1.b) {
            int version = d().g().f();
            x.a(version, a(), enrollments);
        }

        E.a(y());

        a.a(results.a(), results.f());

        Map<String, Object> attributes;
        try {
            attributes = b.a();
        } catch (RuntimeException ex) {
            vk.h(w, J[5], ex);
            attributes = new HashMap<>();
        }
        if (k.a(k7.b, attributes)) {
            x.a(a(), enrollments);
        }

        z.b();
        r();

        c();
    }

    final synchronized void r() {
        uj.a.submit(new cf(this));
    }

    final void c() {
        LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            vk.l(w, J[3]);
            d = null;
            listeners = new LinkedList<>(I);
        }

        // Copy the listeners under the lock and notify them outside of it
        v_.a(new c8(this, listeners));
    }

    private void a(ff variant, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            vk.l(w, J[40]);
            d = null;
            listener = q;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = c(variant);
            v_.a(new cb(this, listener, testInfo, reason));
        }
    }

    private void b(ff variant) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            vk.l(w, J[17]);
            d = null;
            listener = q;
        }

        if (listener != null) {
            ApptimizeTestInfo testInfo = c(variant);
            v_.a(new ci(this, listener, testInfo));
        }
    }

    final synchronized e7 g() {
        int version = 0;
        if (d() != null) {
            version = d().g().f();
        }

        return new e7(
                b,
                s(),
                n(),
                q(),
                l(),
                u(),
                p.f(), version);
    }

    public void b(Long experiment) {
        if (f_2) return;
        h.add(experiment);
        a(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        p();
    }

    public void a(Long experiment) {
        if (f_2) return;
        h.remove(experiment);
        a(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        p();
    }

    public void w() {
        if (f_2) return;
        h.clear();
        a(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        p();
    }

    public synchronized void a(k6 handler) {
        c.add(handler);
    }

    public synchronized void a(i4 listener) {
        B.add(listener);
    }

    public synchronized void p() {
        if (f_2) return;
        ss source = v.a();
        if (source == null) {
            vk.m(w, J[33]);
            return;
        }

        ss copy = source.a(h);
        v.a(copy);
    }

    public synchronized void h() {
        if (f_2) return;
        ss source = v.a();
        if (source == null) {
            vk.m(w, J[29]);
            return;
        }
        ss copy = source.a(l.a());
        v.a(copy);
    }

    public synchronized Long i() {
        ss state = v.a();
        if (state != null) return state.i();
        return null;
    }

    // Adjusts the pending count; C.h() runs once it is back to zero
    private void a(Integer value) {
        vk.b(w, J[37] + value);
        if (!A.e().b()) {
            t.a(J[38], value);
            if (!k1.b) return;
        }

        r += value.intValue();
        vk.b(w, J[39] + r);
        if (r == 0) {
            synchronized (this) {
                C.h();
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

    public ru b(String name) {
        if (f_2) return null;

        Long experiment = null;

        try {
            synchronized (this) {
                ne state = y();
                if (state == null) {
                    return null;
                }
                experiment = (Long) state.d().get(name);
                ru stored = (ru) state.a().get(name);
                if (stored != null) {
                    return stored;
                }
                ru value = (ru) state.i().get(name);
                if (value != null) {
                    if (value instanceof r_) {
                        vk.i(w, J[13] + r5.a(name) + J[15]);
                    }
                    if (!(value instanceof r_) || k1.b) {
                        vk.i(w, J[14] + r5.a(name) + J[12]);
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
            if (k1.b) break;
        }
    }

    private void b(String name, s9 type, Map<String, Object> metadata) {
        for (i4 listener : B) {
            listener.a(name, type, metadata);
            if (k1.b) break;
        }
    }

    private void a(Long experimentId, boolean enrolled) {
        Apptimize.OnExperimentRunListener listener;
        Apptimize.OnTestRunListener testListener;
        ff variant;

        synchronized (this) {
            ne snapshot = y();
            if (snapshot == null) {
                return;
            }

            listener = H;
            testListener = e;
            l2 rawConfig = snapshot.g().g();
            if (rawConfig instanceof lf) {
                variant = ((lf) rawConfig).a(experimentId.longValue());
                if (enrolled) {
                    a(variant);
                }
                if (k1.b) {
                    variant = null;
                }
            } else {
                variant = null;
            }
        }

        if (variant == null) {
            return;
        }

        l4.b(J[69] + enrolled + J[70] + (listener != null ? J[72] : J[71]) +
                " " + variant.k() + "" + variant.f() + "" + variant.n());

        if (listener != null) {
            v_.a(new c1(this, listener, variant, enrolled));
        }
        if (testListener != null) {
            ApptimizeTestInfo testInfo = c(variant);
            v_.a(new c9(this, testListener, testInfo, enrolled));
        }
    }

    public synchronized void d(String testName) {
        if (f_2) return;
        vk.l(w, J[35]);
        d = null;

        ne currentState = y();
        if (currentState == null) {
            return;
        }

        Long experimentId = (Long) currentState.d().get(testName);
        if (experimentId == null) {
            return;
        }
        ff currentEnrollment = c(experimentId.longValue());
        if (currentEnrollment == null) {
            return;
        }

        if (currentState.a().containsKey(testName)) {
            boolean isFirstParticipation = E.a(experimentId.longValue(), currentEnrollment.m());
            a(experimentId, isFirstParticipation);
            if (!i.add(experimentId)) return;
            if (l4.l != null) {
                l4.b(J[36] + experimentId + "" + currentEnrollment.f() + "" + currentEnrollment.n());
            }

            a.a(experimentId.longValue());
            x.a(e(experimentId.longValue()));
            d(experimentId.longValue());

            z.b();
        }
    }

    private ff c(long experimentId) {
        ss state = C.a();
        if (state == null) {
            state = y().g();
            if (state == null) {
                return null;
            }
        }

        l2 rawConfig = state.g();
        if (!(rawConfig instanceof lf)) {
            return null;
        }

        return ((lf) rawConfig).a(experimentId);
    }

    private gb e(long experimentId) {
        ff variant = c(experimentId);
        if (variant == null) {
            return new gb(experimentId, -1L, -1L);
        }
        return new gb(variant.k(), variant.i(), variant.m());
    }

    private void d(long experimentId) {
        ff variant = c(experimentId);
        if (variant == null) {
            return;
        }

        if (variant.m() != -1) {
            String experimentAttribute = "" + experimentId + "" + variant.i();
            String solvedAttribute = "" + variant.j() + "" + variant.i();

            if (k.a(k7.i, experimentAttribute) != null &&
                    k.a(k7.i, solvedAttribute) != null) {
                vk.g(w, J[21]);
                return;
            }

            vk.g(w, J[19] + experimentAttribute + J[20] +
                    solvedAttribute + J[18] +
                    String.valueOf(variant.m()));

            a(k7.i, experimentAttribute, new Integer(variant.m()));
            a(k7.i, solvedAttribute, new Integer(variant.m()));
            if (k1.b) {
                vk.g(w, J[21]);
            }
        }
    }

    public void a(long experimentId) {
        if (f_2) {
            ox.a(J[73] + experimentId);
            return;
        }

        ox.a(J[74] + experimentId);

        synchronized (this) {
            if (!i.add(experimentId)) {
                ox.a(J[76], Long.valueOf(experimentId));
                if (a().contains(experimentId)) {
                    ox.a(J[75], Long.valueOf(experimentId));
                    a(Long.valueOf(experimentId), false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                a.a(experimentId);
                if (a().contains(experimentId)) {
                    ox.a(J[77], Long.valueOf(experimentId));

                    x.a(e(experimentId));
                    ff current = c(experimentId);

                    boolean isInitialRun = false;
                    if (current != null) {
                        isInitialRun = E.a(experimentId, current.m());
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

    public void b(String metricName, double metricValue) {
        if (f_2) return;

        synchronized (this) {
            a.b(metricName, metricValue);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(J[28], metricValue);
            x.a(metricName, s9.a, metadata);
            b(metricName, s9.a, metadata);
            z.b();
        }
    }

    public void a(String eventName) {
        if (f_2) return;

        synchronized (this) {
            a.b(eventName, 1.0);
            Map<String, Object> metadata = new HashMap<>();
            x.a(eventName, s9.a, metadata);
            b(eventName, s9.a, metadata);
            z.b();
        }
    }

    public void c(String customType, s9 eventType, Map<String, Object> eventData) {
        if (f_2) return;

        if (l4.l != null) {
            l4.b(J[46] + eventType + J[47] + (customType != null ? customType : J[48]) + "");
        }

        if (customType == null) {
            throw new NullPointerException(J[45]);
        }

        b(customType, eventType, eventData);

        synchronized (this) {
            if (eventType != s9.l &&
                    eventType != s9.g) {
                a.b(eventType.getV3Prefix() + a(customType, eventType, eventData), 1.0);
            }
            x.a(customType, eventType, eventData);
            z.b();
        }
    }

    private static String a(String customType, s9 eventType, Map<String, Object> eventData) {
        if (eventType != s9.f && eventType != s9.j) {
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
                if (!k1.b) {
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
            if (!k1.b) {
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
        b(eventName, s9.a, metadata);

        synchronized (this) {
            a.b(eventName, 1.0);
            x.a(eventName, s9.a, metadata);
            z.b();
        }
    }

    public void a(String eventName, double metricValue) {
        if (f_2) return;

        synchronized (this) {
            a.a(eventName, metricValue);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(J[34], metricValue);
            x.a(eventName, s9.a, metadata);
            b(eventName, s9.a, metadata);
            z.b();
        }
    }

    public void e() {
        if (f_2) return;

        ss state;
        oh results;
        Map attributes;
        Map deviceAttributes;
        long version;
        List events;
        List actions;
        synchronized (this) {
            state = C.a();
            if (state == null) {
                vk.e(w, J[31]);
                return;
            }
            results = a.h();
            attributes = k.a();
            deviceAttributes = k.g();
            version = a.f();
            events = x.a();
            actions = state.g().c();
            if (actions == null || actions.size() == 0) {
                vk.e(w, J[30]);
                return;
            }
        }

        HttpURLConnection result = z.a(actions, state, results, attributes, deviceAttributes, version, events, y());
        if (result != null) {
            a.a(results);
            x.a(events, result);
        }
    }

    public synchronized void t() {
        f_2 = true;
        x.d();
        a.a();
        z.a();
    }

    public synchronized List<ih> f() {
        if (f_2) return new ArrayList<>();

        ne snapshot = C.f();
        if (snapshot == null) return new ArrayList<>();

        return snapshot.f();
    }

    public synchronized ss d() {
        return C.a();
    }

    public synchronized void a(Map<String, Object> attributes) {
        a(k7.k, attributes);
    }

    public synchronized Object a(k7 type, String name) {
        return k.a(type, name);
    }

    public synchronized void a(k7 type, String name, Object value) {
        a(type, new rb(this, name, value));
    }

    public synchronized void a(k7 type, Map<String, Object> attributes) {
        if (f_2) return;

        boolean refresh = k.a(type, attributes);
        if (!refresh || type == k7.i) return;

        c(J[16]);
    }

    public synchronized void b(k7 type) {
        a(Arrays.asList(new k7[]{type}));
    }

    public synchronized void a(List<k7> types) {
        if (f_2) return;

        for (k7 type : types) {
            k.a(type);
            if (k1.b) break;
        }

        c(J[4]);
    }

    private synchronized void c(String key) {
        ss state = C.a();
        if (state == null) return;
        if (!(state.g() instanceof lf)) return;

        a(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new cm(this, key));
    }

    private synchronized void x() {
        try {
            Class<?> targetClass = Class.forName(J[11]);
            s = targetClass.getDeclaredMethod(J[6], String.class, Map.class);

            m = targetClass.getDeclaredMethod(J[7], String.class, String[].class);

            vk.c(w, J[9]);
        } catch (ClassNotFoundException ex) {
            vk.c(w, J[10]);
        } catch (NoSuchMethodException ex) {
            vk.n(w, J[8]);
        }
    }

    // Passes the variant and the participated tests to the methods found in x()
    public synchronized void a(ff result) {
        if (s == null || m == null || !g) {
            return;
        }

        try {
            String key = J[26];
            String testName = result.f();
            String variantName = result.n();
            Map<String, Object> callMap = new HashMap<>();
            callMap.put(J[22], result.f());
            callMap.put(J[27], result.n());
            callMap.put(J[25], testName + "" + variantName);
            s.invoke(null, key, callMap);

            Map<String, ApptimizeTestInfo> tests = b();

            ArrayList<String> testNames = new ArrayList<>();

            for (String name : tests.keySet()) {
                ApptimizeTestInfo info = tests.get(name);
                if (info.userHasParticipated()) {
                    testNames.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
                if (k1.b) break;
            }

            m.invoke(null, key, testNames.toArray(new String[testNames.size()]));
        } catch (IllegalAccessException ex) {
            vk.n(w, J[24]);
        } catch (InvocationTargetException ex) {
            vk.n(w, J[23]);
        }
    }

    private ApptimizeTestInfo c(ff result) {
        Long experiment = result.k();

        Date enrollmentDate = null;
        if (result.h() != null) {
            enrollmentDate = new Date(result.h().longValue());
        }

        Map recordedDates = E.a();
        Date firstEnrollment = null;
        if (recordedDates.containsKey(experiment)) {
            firstEnrollment = new Date(((Long) recordedDates.get(experiment)).longValue());
        }

        String key = "" + experiment + "" + result.i();
        Integer participations = (Integer) k.a(k7.i, key);
        if (participations == null) {
            participations = 0;
        }

        return new ApptimizeTestInfo(result.f(), result.j(), result.e(),
                result.n(), experiment, enrollmentDate,
                firstEnrollment, E.a(experiment.longValue()), result.i(), result.m(), participations,
                j(), m());
    }

    public synchronized Map<String, ApptimizeTestInfo> b() {
        if (d != null) {
            vk.l(w, J[44]);
            return d;
        }

        Map<String, ApptimizeTestInfo> results = new HashMap<>();

        ss state = C.a();
        if (state == null) return Collections.unmodifiableMap(results);
        l2 rawConfig = state.g();
        if (!(rawConfig instanceof lf)) return Collections.unmodifiableMap(results);
        lf config = (lf) rawConfig;

        for (Long experiment : a()) {
            ff enrollment = config.a(experiment.longValue());
            if (enrollment == null) {
                vk.n(w, J[43] + experiment + J[42]);
                if (!k1.b) continue;
            }
            ApptimizeTestInfo testInfo = c(enrollment);
            results.put(enrollment.f(), testInfo);
            if (k1.b) break;
        }
        vk.l(w, J[41]);

        d = Collections.unmodifiableMap(results);
        return d;
    }

    public synchronized Map<Long, Map<String, Object>> v() {
        Map<Long, Map<String, Object>> experimentMap = new HashMap<>();
        ss state = C.a();
        if (state == null) return Collections.unmodifiableMap(experimentMap);
        l2 rawConfig = state.g();
        if (!(rawConfig instanceof lf)) return Collections.unmodifiableMap(experimentMap);

        for (ff enrollment : ((lf) rawConfig).i()) {
            Map<String, Object> variantMap = new HashMap<>();
            variantMap.put(J[66], enrollment.k());
            variantMap.put(J[65], enrollment.n());
            variantMap.put(J[67], enrollment.j());
            variantMap.put(J[68], enrollment.f());
            experimentMap.put(enrollment.k(), Collections.unmodifiableMap(variantMap));
            if (k1.b) break;
        }

        return Collections.unmodifiableMap(experimentMap);
    }

    public synchronized void e(String userIdentifier) {
        if (!ic.a(D, userIdentifier)) {
            a(C.f());
            D = userIdentifier;
            x.a(userIdentifier);
            C.a(userIdentifier);
            a(Arrays.asList(new k7[]{k7.k, k7.a, k7.d, k7.h, k7.j}));
            a(null, C.f());
        }
    }

    public String j() {
        return D;
    }

    public String m() {
        return u;
    }

    public synchronized void a(Apptimize.OnExperimentRunListener listener) {
        H = listener;
    }

    public synchronized void a(Apptimize.OnTestRunListener listener) {
        e = listener;
    }

    public synchronized void a(Apptimize.OnTestEnrollmentChangedListener listener) {
        q = listener;
    }

    public synchronized void a(Apptimize.OnExperimentsProcessedListener listener) {
        I.add(listener);
    }

    public synchronized void b(Apptimize.OnExperimentsProcessedListener listener) {
        I.remove(listener);
    }

    final synchronized Set<Long> a() {
        return C.g();
    }

    public synchronized ro o() {
        return b;
    }

    public synchronized ne y() {
        return C.f();
    }

    public synchronized Map<String, Object> s() {
        return Collections.unmodifiableMap(k.g());
    }

    public synchronized Map<String, Object> n() {
        return k.f();
    }

    public synchronized Map<String, Object> a(qo key) {
        return k.a(key);
    }

    public synchronized Map<String, Object> a(k7 type) {
        return k.b(type);
    }

    public synchronized Map<String, Boolean> q() {
        return Collections.unmodifiableMap(y.a());
    }

    public synchronized Map<String, Set<String>> u() {
        return Collections.unmodifiableMap(F.g());
    }

    public synchronized List<Map<String, Object>> l() {
        return Collections.unmodifiableList(n.a());
    }

    public static Map<String, Object> a(mq attributeStore, k7 type) {
        return attributeStore.b(type);
    }

    static void access$100(sk store, boolean changed, oh results) {
        store.b(changed, results);
    }

    static void access$400(sk store, ne oldState, ne newState) {
        store.a(oldState, newState);
    }

    static void access$500(sk store, ff variant) {
        store.b(variant);
    }

    static void access$600(sk store, ff variant, Apptimize.UnenrollmentReason reason) {
        store.a(variant, reason);
    }

    static void access$700(sk store, boolean modified, oh results) {
        store.a(modified, results);
    }

    static void access$1300(sk store, Integer value) {
        store.a(value);
    }

    static void access$1500(sk store, Map initialAttributes, Map initialFeatures) {
        store.a(initialAttributes, initialFeatures);
    }

    static gb access$1700(sk store, long experimentId) {
        return store.e(experimentId);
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
