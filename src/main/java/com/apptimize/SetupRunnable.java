/*
 * Work in two stages: the constructor runs on the calling thread and sets up Activity tracking
 * (the monitor only in the main process, the started counter whenever the application context is
 * an Application), and run() then configures logging, caches and services, builds the databases,
 * uploader, event log and Store, then the Tracker and the implementation object, publishes that
 * object in a static field and starts it. Objects built once, such as the uploader, the session id
 * and the shared executor, are handed to several of these parts so they share state.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** The setup's real work: builds the Store, Tracker and ApptimizeImpl on Apptimize.config and starts the SDK. */
final class SetupRunnable extends Task {
    /**
     * Handed to the Tracker inside its ServerConfig.
     */
    static final int CONNECT_TIMEOUT_MS = 10000;

    final SetupTask task;
    // Made and registered on the caller's thread, before the setup may go to the background, so that an Activity
    // started before the setup ends is bound and counted as one started after
    private final boolean mainProcess;
    /**
     * One instance shared by the monitor, window hooks, feature flags, image cache and command
     * handler.
     */
    private final TaskExecutor mainThread = new TaskExecutor();
    private final Initializer.StartedCount started = new Initializer.StartedCount();
    /**
     * Stays null outside the main process; run() reads it only under the same mainProcess check.
     */
    private ActivityMonitor monitor;

    SetupRunnable(SetupTask task) {
        this.task = task;
        // Computed once here so the constructor and run() agree on the process role.
        mainProcess = AppEnvironment.isMainProcess(task.context);
        Context app = task.context.getApplicationContext();
        if (mainProcess) {
            monitor = new ActivityMonitor(new BindingFactory(new PropertyReader(), mainThread),
                    new WindowDismissHooks(mainThread, Apptimize.config));
            // Requires the application context to be an Application in the main process; otherwise
            // this cast throws ClassCastException, unlike the checked registration below.
            monitor.start((Application) app);
        }
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(started);
        }
    }

    @Override
    public void run() {
        Context context = task.context;
        ApptimizeOptions options = task.options;
        Config config = Apptimize.config;
        // Missing properties become an empty set, so the readers below always get an object.
        Properties properties = options.getProperties() != null ? options.getProperties() : new Properties();

        // Logging is set up first, so the later steps log at the chosen level and, when asked, to
        // the file.
        Logger.setMinLevel(options.getLogLevel());
        Settings.fileLogging = options.isFileLoggingEnabled();
        if (Settings.fileLogging) {
            FileLogger.init(config, context);
            FileLogger.enable();
        }
        config.getRequest().setServerUrl(options.getServerUrl());
        Apptimize.callGuard = new CacheManager(context, config, false, mainProcess);
        Apptimize.callGuard.flush(config);
        CacheManager.cleanOldFiles(context, config);
        // The hub is on only in the main process, and the service start below gets the same flag.
        config.getHub().setEnabled(mainProcess);
        ApptimizeService.start(config.getHub(), context, config.getEvents(), mainProcess);

        // Both are lazy providers on the shared thread pool; the meta data one goes both into the
        // MetaDataStore and to the Store itself.
        DatabaseHolder metaData = new LazyDatabaseProvider(context, DbType.META_DATA, ThreadPools.threadPool);
        DatabaseHolder localMetaData = new LazyDatabaseProvider(context, DbType.LOCAL_META_DATA, ThreadPools.threadPool);
        // The same uploader serves as the EventLog's upload channel and as the Store's uploader.
        ResultsUploader uploader = new ResultsUploader(config);
        EventLog events = new EventLog(config, context, uploader);
        new CrashReporter(events).install();
        ConfigStore configStore = new ConfigStore(config, task.appKey);
        // A fresh random id on every setup, given to both the Store and the Tracker.
        String sessionId = UUID.randomUUID().toString();
        String userId = AppEnvironment.readStoredString(context, config);
        // Rollout is initialized before the Store is built, enabled and not forced.
        RolloutManager.initialize(context, userId, new RolloutCriteria(true, false));

        Store store = new Store(new MetaDataStore(metaData, config, false), events,
                new AttributeRecords(Collections.<Map<String, Object>>emptyList()), new ResultsStore(), new AttributeStore(),
                new FeatureFlagManager(mainThread, config), new DataManager(config), new ExperimentHistory(),
                null, null, null, null,
                new SessionConfig(sessionAttributes(context, task.appKey)),
                sessionId, userId,
                AppEnvironment.getStoredAppKey(context),
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                metaData, localMetaData,
                new ImageCache(context, mainThread, ThreadPools.threadPool, new ImageOptions(false), config), uploader, context, config, configStore,
                false, true);

        // A key found in the properties takes the app key's place for the Tracker only; the device
        // name and the implementation still get the app key.
        String apiKey = ApptimizeImpl.readApiKey(properties);
        Tracker tracker = new Tracker(sessionId, AppEnvironment.getDeviceName(options, task.appKey),
                apiKey != null ? apiKey : task.appKey, options.getDashboardUrl(), new ServerConfig(CONNECT_TIMEOUT_MS),
                store, new ReportSender(configStore), config, true);
        // Links the Tracker to the counter registered in the constructor before the SDK is
        // started.
        started.follow(tracker);
        // Visual editing is wired only where the monitor exists; elsewhere the Tracker gets no
        // command handler here and the Store no monitor listener.
        if (mainProcess) {
            tracker.setCommandHandler(new VisualCommandHandler(monitor, tracker, mainThread));
            store.addListener(monitor);
        }

        ApptimizeImpl impl = new ApptimizeImpl(store, tracker, config, context, task.appKey,
                config.getExecutor(), new Executor(Apptimize.TAG, config.getClock()), options, properties,
                ApptimizeImpl.readDebugFlag(properties));
        // Published before startSdk, so code reading the static field during start already sees
        // this object.
        Apptimize.manager = impl;
        impl.startSdk();
    }

    /** The session's fixed attributes that targeting reads: app, device and SDK. */
    private static Map<String, Object> sessionAttributes(Context context, String appKey) {
        // A plain map; SessionConfig copies it, so this one is not kept.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("app_key", appKey);
        attributes.put("app_version", AppEnvironment.getVersionName(context));
        attributes.put("device_model", AppEnvironment.getDeviceManufacturerAndModel());
        attributes.put("sdk_version", AppEnvironment.getSdkVersion());
        return attributes;
    }
}
