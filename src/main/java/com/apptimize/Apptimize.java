/*
 * Static entry point that starts the SDK and routes every public call to the running ApptimizeImpl
 * held in manager. setup validates the options' properties, creates the Config under the class
 * lock and schedules a SetupTask; most other public methods wrap their work in an AppCall and pass
 * it to call, which runs it as a TaskScheduler task. That task first asks callGuard whether to
 * skip the call and then reads manager, so before setup, after disable or when skipped, the caller
 * gets the default it supplied. The static fields are the state the SDK's other parts share, and
 * disable clears manager so that later calls fall back to those defaults.
 */
package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's facade: the app's one start, the listener types it hands in, and the state the SDK's parts share. */
public final class Apptimize {
    /**
     * The class's simple name, "Apptimize", used as the log tag for the facade's messages.
     */
    static final String TAG = Apptimize.class.getSimpleName();

    /** Flow guard of the SDK's control flow; it stays 0. */
    static int flowFlag = 0;

    /**
     * Replaced by a freshly built Config on each setup call that gets past the manager check,
     * while the class lock is held.
     */
    static volatile Config config;
    /**
     * Null until set up and again after disable; each reader copies it into a local once, so one
     * call works on a single instance even if disable runs concurrently.
     */
    static volatile ApptimizeImpl manager;
    /** The call guard: says when a public call must be ignored; also the SDK's forced logger. */
    static volatile CacheManager callGuard;
    static final SetupMetrics setupMetrics = new SetupMetrics();
    /**
     * ConcurrentHashMap so several threads can use it; it rejects null keys and null values.
     */
    static final Map<ApptimizeVar, Object> dynamicVariables = new ConcurrentHashMap<ApptimizeVar, Object>();

    /**
     * Poll interval of awaitSetupPhase: with a 200 ms timeout the Store is checked about four
     * times.
     */
    private static final long METADATA_POLL_MS = 50;

    private Apptimize() {
    }

    /**
     * Reason passed to OnTestEnrollmentChangedListener.onUnenrolledInTest.
     */
    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    /**
     * Passed to OnTestRunListener.onTestRun to say whether this is the user's first run of the
     * test.
     */
    public enum IsFirstTestRun {
        YES,
        NO
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Starts the SDK for the app. Properties in the options are checked first: a key the SDK does not know,
     * or a key without value, throws ConfigurationException.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        // A null options is replaced by a default ApptimizeOptions, so the rest of setup never
        // sees null.
        if (options == null) {
            options = new ApptimizeOptions();
        }
        // Validation happens before the manager check, so invalid properties throw even when setup
        // has already run.
        Properties properties = options.getProperties();
        if (properties != null) {
            ApptimizeImpl.validateProperties(properties);
        }
        // The manager check and the Config creation happen under one lock, so concurrent setup
        // calls don't interleave these two steps.
        synchronized (Apptimize.class) {
            if (manager != null) {
                Logger.warningForced(TAG, "setup was already called");
                return;
            }
            config = new ConfigProvider().get();
        }
        // The application context is used in place of the caller's, and appKey is passed on
        // without any check.
        TaskScheduler.execute(new SetupTask(options, context.getApplicationContext(), appKey));
    }

    /** Runs the variant of the code-block test that the user is enrolled in, or its baseline; rethrows what it threw. */
    public static void runTest(final String testName, final ApptimizeTest test) {
        // impl.runTest hands back the exception thrown by the test rather than letting it escape
        // the task; thrown stays null when nothing was thrown, the call was skipped or the SDK is
        // not set up.
        RuntimeException thrown = call(testName, null, new AppCall<RuntimeException>() {
            @Override public RuntimeException call(ApptimizeImpl impl) { return impl.runTest(testName, test); }
        });
        if (thrown != null) {
            // Rethrown on the caller's thread, so the app sees its own exception.
            throw thrown;
        }
    }

    public static void trackEvent(final String eventName, final ExperimentKey variantKey, final Map<String, Object> properties) {
        // The first argument of call is the subject that callGuard is asked about; methods with no
        // natural subject pass "".
        call(eventName, null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.trackEvent(eventName, variantKey, properties); return null; }
        });
    }

    public static void setUserId(final String userId) {
        call(userId, null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.setUserId(userId); return null; }
        });
    }

    public static void putDouble(final String name, final double value) {
        call(name, null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.putDouble(name, value); return null; }
        });
    }

    public static void putDoubleOverride(final String name, final double value) {
        call(name, null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.putDoubleOverride(name, value); return null; }
        });
    }

    public static void setAttribute(final AttributeScope type, final String key, final Object value) {
        call(key, null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.setAttribute(type, key, value); return null; }
        });
    }

    public static void setAttributes(final AttributeScope type, final Map<String, Object> attributes) {
        // String.valueOf turns a null scope into the subject "null" instead of throwing.
        call(String.valueOf(type), null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.setAttributes(type, attributes); return null; }
        });
    }

    public static void applyAttributes(final Map<String, Object> userAttributes) {
        call("", null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.applyAttributes(userAttributes); return null; }
        });
    }

    public static void clearAttributes(final AttributeScope type) {
        call(String.valueOf(type), null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.clearAttributes(type); return null; }
        });
    }

    public static Map<String, Object> getAttributes(final AttributeScope type) {
        // The default is an immutable empty map, so callers must not add to what they get before
        // setup.
        return call(String.valueOf(type), Collections.<String, Object>emptyMap(), new AppCall<Map<String, Object>>() {
            @Override public Map<String, Object> call(ApptimizeImpl impl) { return impl.getAttributes(type); }
        });
    }

    public static Object getAttribute(final String key) {
        return call(key, null, new AppCall<Object>() {
            @Override public Object call(ApptimizeImpl impl) { return impl.getAttribute(key); }
        });
    }

    public static Map<String, ApptimizeTestInfo> getTestInfos() {
        return call("", Collections.<String, ApptimizeTestInfo>emptyMap(), new AppCall<Map<String, ApptimizeTestInfo>>() {
            @Override public Map<String, ApptimizeTestInfo> call(ApptimizeImpl impl) { return impl.getTestInfos(); }
        });
    }

    public static Map<Long, Map<String, Object>> getHistory() {
        return call("", Collections.<Long, Map<String, Object>>emptyMap(), new AppCall<Map<Long, Map<String, Object>>>() {
            @Override public Map<Long, Map<String, Object>> call(ApptimizeImpl impl) { return impl.getHistory(); }
        });
    }

    public static String getDeviceId() {
        return call("", null, new AppCall<String>() {
            @Override public String call(ApptimizeImpl impl) { return impl.getDeviceId(); }
        });
    }

    public static String getUserId() {
        return call("", null, new AppCall<String>() {
            @Override public String call(ApptimizeImpl impl) { return impl.getUserId(); }
        });
    }

    public static void addExperimentRunListener(final OnExperimentRunListener listener) {
        call("", null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.addExperimentRunListener(listener); return null; }
        });
    }

    public static void addTestRunListener(final OnTestRunListener listener) {
        call("", null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.addTestRunListener(listener); return null; }
        });
    }

    public static void addEnrollmentListener(final OnTestEnrollmentChangedListener listener) {
        call("", null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.addEnrollmentListener(listener); return null; }
        });
    }

    public static void addExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        call("", null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.addExperimentsProcessedListener(listener); return null; }
        });
    }

    public static void removeExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        call("", null, new AppCall<Void>() {
            @Override public Void call(ApptimizeImpl impl) { impl.removeExperimentsProcessedListener(listener); return null; }
        });
    }

    /** Whether the feature flag of this name is on for the user (false before setup or when unknown). */
    public static boolean getFlagValue(String flagName) {
        ApptimizeImpl impl = manager;
        // Options are null before setup; the value is computed by BooleanVariableValue whether or
        // not the SDK is running.
        return new BooleanVariableValue(flagName, impl != null ? impl.getOptions() : null).get();
    }

    /** The served value of the integer dynamic variable of this name, or the default. */
    public static int getIntegerValue(String varName, int defaultValue) {
        ApptimizeImpl impl = manager;
        return new IntegerVariableValue(defaultValue, varName, impl != null ? impl.getOptions() : null).get();
    }

    /** Sets the app's id for the user: enrollments are dropped and computed again for it. */
    public static void setCustomerUserId(String customerUserId) {
        // Scheduled directly rather than through call, so the callGuard check and the manager
        // check in call don't apply.
        TaskScheduler.execute(new SetCustomerUserIdTask(customerUserId));
    }

    /** An app call of the running SDK, made by {@link #call}. */
    private interface AppCall<T> {
        T call(ApptimizeImpl impl);
    }

    /**
     * Makes an app call in a TaskScheduler task, as the facade's tasks do: nothing when the call guard skips it or
     * before setup, and then the app's default is returned.
     */
    private static <T> T call(final String subject, T defaultValue, final AppCall<T> call) {
        // Holds the default until the task replaces it; the returned value is whatever the task
        // had set when execute returned, so an impl result of null is returned as null, not as the
        // default.
        final AtomicReference<T> value = new AtomicReference<T>(defaultValue);
        TaskScheduler.execute(new Task() {
            @Override
            public void run() {
                // Asked with level VERBOSE, the tag and the subject; a skipped call leaves the
                // default in place.
                if (callGuard != null && callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, TAG, subject)) {
                    return;
                }
                ApptimizeImpl impl = manager;
                if (impl != null) {
                    value.set(call.call(impl));
                }
            }
        });
        return value.get();
    }

    /** Waits, up to the options' meta-data timeout, until the setup's Store holds meta data. */
    static void awaitSetupPhase(ApptimizeOptions options, SetupPhase phase) {
        // Deadline = now + timeout; a timeout of zero or less means the loop never runs and the
        // message is logged at once.
        long deadline = System.currentTimeMillis() + options.getUpdateMetaDataTimeout();
        while (System.currentTimeMillis() < deadline) {
            ApptimizeImpl impl = manager;
            // The wait ends as soon as the manager's Store reports a current state.
            if (impl != null && impl.getStore().currentState() != null) {
                return;
            }
            try {
                Thread.sleep(METADATA_POLL_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and waiting stops early.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached on timeout or interrupt, never when the Store gained a state in time.
        Logger.infoForced(TAG, phase + " passed without meta data");
    }

    /** Disables the SDK in this process: the Store stops and public calls are ignored from now on. */
    static void disable() {
        ApptimizeImpl impl;
        synchronized (Apptimize.class) {
            // manager is swapped for null under the lock so only one disable call gets the
            // instance; a second call finds null and does nothing.
            impl = manager;
            manager = null;
        }
        if (impl != null) {
            // The Store is shut down outside the lock, so the class lock isn't held during
            // shutdown.
            impl.getStore().shutdown();
        }
    }
}
