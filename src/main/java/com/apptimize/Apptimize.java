package com.apptimize;

import android.content.Context;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's facade: the app's one start, the listener types it hands in, and the state the SDK's parts share. */
public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    /** Flow guard of the SDK's control flow; it stays 0. */
    static int flowFlag = 0;

    static volatile Config config;
    static volatile ApptimizeImpl manager;
    /** The call guard: says when a public call must be ignored; also the SDK's forced logger. */
    static volatile CacheManager callGuard;
    static final SetupMetrics setupMetrics = new SetupMetrics();
    static final Map<ApptimizeVar, Object> dynamicVariables = new ConcurrentHashMap<ApptimizeVar, Object>();

    private static final long METADATA_POLL_MS = 50;

    private Apptimize() {
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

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
        if (options == null) {
            options = new ApptimizeOptions();
        }
        Properties properties = options.getProperties();
        if (properties != null) {
            ApptimizeImpl.validateProperties(properties);
        }
        synchronized (Apptimize.class) {
            if (manager != null) {
                Logger.warningForced(TAG, "setup was already called");
                return;
            }
            config = new ConfigProvider().get();
        }
        TaskScheduler.execute(new SetupTask(options, context.getApplicationContext(), appKey));
    }

    /** Waits, up to the options' meta-data timeout, until the setup's Store holds meta data. */
    static void awaitSetupPhase(ApptimizeOptions options, SetupPhase phase) {
        long deadline = System.currentTimeMillis() + options.getUpdateMetaDataTimeout();
        while (System.currentTimeMillis() < deadline) {
            ApptimizeImpl impl = manager;
            if (impl != null && impl.getStore().d() != null) {
                return;
            }
            try {
                Thread.sleep(METADATA_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Logger.infoForced(TAG, phase + " passed without meta data");
    }

    /** Disables the SDK in this process: the Store stops and public calls are ignored from now on. */
    static void disable() {
        ApptimizeImpl impl;
        synchronized (Apptimize.class) {
            impl = manager;
            manager = null;
        }
        if (impl != null) {
            impl.getStore().shutdown();
        }
    }
}
