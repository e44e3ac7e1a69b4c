/*
 * Holds the SDK's collaborators (store, tracker, config, context, executors, options and
 * properties) and routes public calls to them: test runs, variable lookups, attribute changes,
 * identity and listener registration go to the store. Test runs look up a record in the store,
 * then invokeTest uses reflection to call the named variation method on the test object, falling
 * back to baseline() when that method cannot be used. Static helpers validate configuration
 * Properties and read typed values from them; validateProperties trims values in place, so readers
 * called afterwards see trimmed text. startSdk starts both thread pools before preferences, the
 * initializer and the cache are set up.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeImpl {
    
    private final Store store;
    private final Tracker tracker;
    private final Config config;
    private final Context context;
    private final String appKey;
    private final Executor primaryExecutor;
    private final Executor secondaryExecutor;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean debugMode;

    /**
     * Message fragments and keys read by index throughout the class; it holds 74 entries and the
     * highest index used here is 73, so inserting or removing an entry shifts the meaning of every
     * later index. Being declared first, it is built before platformName and the static block run.
     */
    private static final String[] STRINGS = {
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf(""))
    };

    /**
     * Whitelist checked by validateProperties; any key outside it makes validation throw. It is
     * filled once in the static block and wrapped as unmodifiable.
     */
    static final Set<String> allowedPropertyKeys;

    /**
     * Each alias map translates a raw property value into its resolved value in resolveMapped; a
     * value that is not a key of the map makes resolution throw.
     */
    static final Map<String, String> environmentAliases;
    static final Map<String, String> apiKeyAliases;
    static final Map<String, String> secretAliases;

    public static String platformName = decode(charsOf(""));

    /**
     * Only stores references; nothing is started or validated here, so startSdk must be called
     * before the executors' thread pools run.
     */
    public ApptimizeImpl(Store store, Tracker tracker, Config config, Context context,
                         String appKey, Executor primaryExecutor, Executor secondaryExecutor,
                         ApptimizeOptions options, Properties properties, boolean debugMode) {
        this.store = store;
        this.tracker = tracker;
        this.config = config;
        this.context = context;
        this.appKey = appKey;
        this.primaryExecutor = primaryExecutor;
        this.secondaryExecutor = secondaryExecutor;
        this.options = options;
        this.properties = properties;
        this.debugMode = debugMode;
    }
    
    public String getAppKey() { return appKey; }

    public Context getContext() {
        return context;
    }

    public Config getConfig() {
        return config;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isDebugMode() { return debugMode; }

    public RuntimeException invokeNamedTest(ApptimizeTest appTest, String testName, String contextName) {
        // The record is built from the given names without consulting the store, so invokeTest
        // treats it as a real record and will also call store.unenrollTest for it.
        TestRecord testRecord = new TestRecord(testName, contextName, false, null, null);
        return invokeTest(appTest, testRecord, testName, store);
    }

    private final static String TAG = ApptimizeImpl.class.getSimpleName();

    /**
     *
     * @return the exception thrown by the test, if any, or null.
     */
    public RuntimeException runTest(String featureName, ApptimizeTest appTest) {
        // Stays null when the store has no value or holds a value of another type, which makes
        // invokeTest run its default method instead of a variation.
        TestRecord testRecord = null;
        try {
            String key = MessageFormatter.format(STRINGS[67], null, featureName);

            VariantInfo value = store.getValue(key);
            if (value == null) {
                Logger.debugForced(TAG, STRINGS[68] + featureName + STRINGS[69]);
            } else if (value instanceof TestRecord) {
                testRecord = (TestRecord) value;
            } else {
                Logger.infoForced(TAG, STRINGS[72] + featureName + STRINGS[71]);
            }
        } catch (Exception exc) {
            // If the lookup itself fails, baseline() runs directly and invokeTest is skipped; a
            // RuntimeException from baseline() is returned to the caller rather than thrown.
            Logger.warningWithThrowable(TAG, STRINGS[70], exc);
            try {
                appTest.baseline();
            } catch (RuntimeException rte) {
                return rte;
            }
            return null;
        }

        return invokeTest(appTest, testRecord, featureName, store);
    }

    /**
     * Invokes the method of appTest that the testRecord names, falling back to baseline()
     * when that method cannot be run.
     *
     * @param appTest   the test object whose method is invoked.
     * @param record    the test record, or <code>null</code> to run the default method.
     * @param featureName  the test Name or Feature Name.
     *
     * @return the exception thrown by the test, if any, or null.
     */
    public static RuntimeException invokeTest(
            ApptimizeTest appTest, TestRecord record, String featureName, Store store) {
        // Default method name, used whenever no record is given.
        String methodName = STRINGS[18];
        try {
            if (record != null) {
                methodName = record.getMethodName();
            }

            // Look up the method, retrying with a rewritten name if it is missing
            String displayMethodName = methodName;
            Method variationMethod = null;
            try {
                variationMethod = appTest.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // retried below
            }
            String retryMethodName = null;
            // At most one rewrite is built, with the first matching condition winning, and it is
            // tried only when the lookup of the original name failed.
            if (methodName.contains(STRINGS[33])) {
                retryMethodName = methodName.replace(STRINGS[32], STRINGS[12]);
            } else if (methodName.contains(STRINGS[35])) {
                retryMethodName = methodName.replace(STRINGS[23], STRINGS[14]);
                displayMethodName = retryMethodName;
            }
            if (retryMethodName != null && variationMethod == null) {
                try {
                    variationMethod = appTest.getClass().getMethod(retryMethodName);
                    // Updated so later log lines name the method that will actually run.
                    methodName = retryMethodName;
                } catch (NoSuchMethodException e) {
                    // next
                }
            }

            // If missing method, report an error and stop here
            if (variationMethod == null) {
                Logger.errorForced(TAG, STRINGS[16] + displayMethodName + STRINGS[38] + featureName + STRINGS[21]);
                // Set before baseline() so that, if baseline() throws, the outer catch logs this
                // name and returns the exception.
                methodName = STRINGS[31];
                appTest.baseline();
                return null;
            }

            if (record != null) {
                Logger.infoForced(TAG, STRINGS[28] + featureName + STRINGS[29] + methodName + STRINGS[19]);
            }

            // Verify it is declared as throwing only runtime exceptions
            Class<?>[] exceptionTypes = variationMethod.getExceptionTypes();
            // Any declared throws type that is not a RuntimeException subtype, checked exceptions
            // and Error types included, sends the call to baseline() without invoking the
            // variation.
            for (Class<?> exceptionType : exceptionTypes) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.errorForced(TAG, STRINGS[40] + methodName + STRINGS[34] + featureName + STRINGS[27]);
                    methodName = STRINGS[39];
                    appTest.baseline();
                    return null;
                }
            }

            // Unenrollment happens before the variation runs, only when both a record and a store
            // are present, so it still occurs even if the invocation then fails.
            if (record != null && store != null){
                store.unenrollTest(MessageFormatter.format(STRINGS[20], null, featureName));
            }

            // Invoke on the app object
            try {
                // getMethod only finds public methods, but the call can still fail with
                // IllegalAccessException, which again falls back to baseline().
                variationMethod.invoke(appTest);
            } catch (IllegalAccessException e) {
                Logger.errorForcedWithThrowable(TAG, STRINGS[36] + methodName + STRINGS[17] + featureName + STRINGS[15], e);
                methodName = STRINGS[37];
                appTest.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A RuntimeException raised inside the variation is unwrapped and returned, not
                // rethrown; any other cause is only logged and the method returns null.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.errorForcedWithThrowable(TAG, STRINGS[41] + methodName + STRINGS[25] + featureName + STRINGS[13], e);
                    return ((RuntimeException) e.getCause());
                } else {
                    Logger.errorForcedWithThrowable(TAG, STRINGS[24] + methodName + STRINGS[26] + featureName + STRINGS[22], e);
                }
            }
            return null;
        } catch (RuntimeException exc) {
            Logger.errorForcedWithThrowable(TAG, STRINGS[10] + methodName + STRINGS[30] + featureName + STRINGS[11], exc);
            return exc;
        }
    }

    public Store getStore() {
        return store;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public ProcessHub getHub() {
        return config.getHub();
    }
        
    public void setUserId(String userId) {
        store.trackSimpleEvent(userId);
    }

    public void putDouble(String name, double value) {
        store.recordNumericEvent(name, value);
    }

    public void putDoubleOverride(String name, double value) {
        store.recordMetric(name, value);
    }

    public void trackEvent(String eventName, ExperimentKey variantKey, Map<String, Object> properties) {
        // The copy keeps later changes to the caller's map from reaching the store; a null map
        // makes the HashMap constructor throw NullPointerException.
        final Map<String, Object> clonedProperties = new HashMap<>(properties);
        store.trackCustomEvent(eventName, variantKey, clonedProperties);
    }

    /**
     * Checks run in order: missing value, type mismatch, then, when the variable has a string
     * default, a record that is not a VariableValueRecord or whose value string differs. The first
     * failure returns the default, and all failures except the missing value also report
     * VARIABLE_ERROR.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        final T defaultValue = VariableHelper.getDefaultValue(var);
        final String key = VariableHelper.getKey(var);
        VariantInfo value = store.getValue(key);
        if (value == null) {
            Logger.debugForced(TAG, STRINGS[44] + MessageFormatter.format(key) + STRINGS[51]);
            return defaultValue;
        }
        if (!(value.getType().equals(VariableHelper.getType(var)))) {
            Logger.errorForced(TAG, STRINGS[47] + MessageFormatter.format(key) +
                    STRINGS[50] + value.getType() + STRINGS[45]);
            config.getEvents().report(EventType.VARIABLE_ERROR);
            return defaultValue;
        }
        String defaultValueString = VariableHelper.getStringDefault(var);
        if (defaultValueString != null) {
            if (!(value instanceof VariableValueRecord)) {
                Logger.errorForced(TAG, STRINGS[46] + MessageFormatter.format(key) + STRINGS[49]);
                config.getEvents().report(EventType.VARIABLE_ERROR);
                return defaultValue;
            } else {
                String remoteValueString = ((VariableValueRecord) value).getValueString();
                if (!defaultValueString.equals(remoteValueString)) {
                    Logger.errorForced(TAG, STRINGS[53] + MessageFormatter.format(key) +
                            STRINGS[48] + remoteValueString + STRINGS[43]);
                    config.getEvents().report(EventType.VARIABLE_ERROR);
                    return defaultValue;
                }
            }
        }
        
        // Reached only when every check passed, so a rejected value never triggers unenrollment.
        store.unenrollTest(key);

        // An overridden value yields the local default; otherwise the stored value is cast
        // unchecked to T, relying on the type check above.
        T finalValue = (value.isOverridden()) ? defaultValue : (T) value.getValue();
        
        Logger.infoForced(TAG, STRINGS[52] + MessageFormatter.format(key) + STRINGS[42] + finalValue);
        return finalValue;
    }
    
    
    /**
     * Each attribute mutator follows its store update with sendKeyList, skipped when no tracker
     * was supplied to the constructor.
     */
    public void applyAttributes(Map<String, Object> userAttributes) {
        store.setUserAttributes(userAttributes);
        Tracker tracker = getTracker();
        if (tracker != null) tracker.sendKeyList();
    }
    
    public void setAttribute(AttributeScope type, String key, Object value) {
        store.setAttribute(type, key, value);
        Tracker tracker = getTracker();
        if (tracker != null) tracker.sendKeyList();
    }
    
    public void setAttributes(AttributeScope type, Map<String, Object> attributes) {
        store.setAttributesForType(type, attributes);
        Tracker tracker = getTracker();
        if (tracker != null) tracker.sendKeyList();
    }
    
    public void clearAttributes(AttributeScope type) {
        store.clearAttribute(type);
        Tracker tracker = getTracker();
        if (tracker != null) tracker.sendKeyList();
    }
    
    public Map<String, Object> getAttributes(AttributeScope type) {
        return store.getAttributesOfType(type);
    }
    
    public Object getAttribute(String key) {
        return getAttributeValue(AttributeScope.DEFAULT, key);
    }
    
    public Object getAttributeValue(AttributeScope type, String key) {
        return store.getAttribute(type, key);
    }
    
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfo();
    }
    
    public Map<Long, Map<String, Object>> getHistory() {
        return store.getVariantsByExperiment();
    }
    
    public void setPushToken(String deviceToken) {
        // A null token is logged using a separate fragment but is still passed on to both calls
        // below.
        Console.print(STRINGS[0] + (deviceToken == null ? STRINGS[1] : deviceToken));
        AppEnvironment.saveAppKey(context, deviceToken);

        store.setUserId(deviceToken);
    }

    public String getDeviceId() {
        return store.getCustomerUserId();
    }

    public String getUserId() {
        return store.getUserId();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        store.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        store.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        store.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.removeExperimentsProcessedListener(listener);
    }

    static {
        // Ten allowed keys are added; a duplicate would simply collapse in the set.
        Set<String> keys = new HashSet<>();
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        keys.add(decode(charsOf("")));
        allowedPropertyKeys = Collections.unmodifiableSet(keys);

        Map<String, String> environmentMap = new HashMap<>();
        environmentMap.put(decode(charsOf("")), decode(charsOf("")));
        environmentMap.put(decode(charsOf("")), decode(charsOf("")));

        environmentAliases = Collections.unmodifiableMap(environmentMap);

        Map<String, String> apiKeyMap = new HashMap<>();
        apiKeyMap.put(decode(charsOf("")), decode(charsOf("")));
        apiKeyMap.put(decode(charsOf("")), decode(charsOf("")));

        apiKeyAliases = Collections.unmodifiableMap(apiKeyMap);

        Map<String, String> secretMap = new HashMap<>();
        secretMap.put(decode(charsOf("")), decode(charsOf("")));
        secretMap.put(decode(charsOf("")), decode(charsOf("")));

        secretAliases = Collections.unmodifiableMap(secretMap);
    }

    /**
     * Makes sure every key of the {@link Properties} object is allowed and has a non-null value.
     * The values are trimmed of leading/trailing spaces.
     *
     * @param properties
     *         - the raw {@link Properties} object
     * @throws ConfigurationException if a key is not allowed or has no value
     */
    public static void validateProperties(Properties properties) {
        // propertyNames includes keys from the defaults, and setProperty writes the trimmed value
        // into the top-level table. Validation stops at the first bad key, leaving keys already
        // visited trimmed.
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedPropertyKeys.contains(key)) {
                throw new ConfigurationException(STRINGS[8] + key);
            }
            properties.setProperty(key, value.trim());
        }
    }

    public static String readEnvironment(Properties properties) {
        // A direct value takes precedence; only when it is absent is the aliased descriptor
        // resolved through environmentAliases. containsKey sees only the top-level table, not
        // defaults.
        if (properties.containsKey(STRINGS[55])) {
            return properties.getProperty(STRINGS[56]);
        } else {
            return resolveMapped(properties, STRINGS[54], environmentAliases);
        }
    }

    public static String readApiKey(Properties properties) {
        // Same precedence as readEnvironment, resolved through apiKeyAliases.
        if (properties.containsKey(STRINGS[64])) {
            return properties.getProperty(STRINGS[65]);
        } else {
            return resolveMapped(properties, STRINGS[66], apiKeyAliases);
        }
    }

    public static String readSecret(Properties properties) {
        // Same precedence as readEnvironment, resolved through secretAliases.
        if (properties.containsKey(STRINGS[60])) {
            return properties.getProperty(STRINGS[61]);
        } else {
            return resolveMapped(properties, STRINGS[62], secretAliases);
        }
    }

    /**
     * Returns null when the descriptor key is absent. When present, its value must be a key of the
     * map: a value found in the map returns its mapped entry, and any other value throws
     * ConfigurationException naming the descriptor and the value.
     */
    private static String resolveMapped(Properties properties, String descriptor, Map<String, String> map) {
        String prop;
        if (properties.containsKey(descriptor)) {
            prop = properties.getProperty(descriptor);
            if (map.containsKey(prop)) {
                return map.get(prop);
            } else {
                throw new ConfigurationException(STRINGS[7] + descriptor + STRINGS[6] + prop);
            }
        }
        return null;
    }

    public static Long readPollingInterval(Properties properties) {
        // Without a resolvable API key there is no interval; readApiKey may itself throw
        // ConfigurationException.
        if (readApiKey(properties) == null) return null;
        String intervalString = properties.getProperty(STRINGS[4]);
        if (intervalString != null) {
            try {
                Long interval = Long.parseLong(intervalString);
                if (interval == null) return null;
                // Values below 3000 are raised to 3000 with a warning: "500" and "-1" both yield
                // 3000, while "5000" yields 5000. Text that is not a whole number throws
                // ConfigurationException.
                if (interval < 3000) {
                    interval = 3000L;
                    Logger.warningForced(TAG, STRINGS[3]);
                }
                return interval;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(STRINGS[5]);
            }
        }
        return null;
    }

    public static Long readRefreshInterval(Properties properties) {
        // Same rules as readPollingInterval, under its own key and messages.
        if (readApiKey(properties) == null) return null;
        String intervalString = properties.getProperty(STRINGS[57]);
        if (intervalString != null) {
            try {
                Long interval = Long.parseLong(intervalString);
                if (interval == null) return null;
                if (interval < 3000) {
                    interval = 3000L;
                    Logger.warningForced(TAG, STRINGS[59]);
                }
                return interval;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(STRINGS[58]);
            }
        }
        return null;
    }

    public static Boolean readOptionalFlag(Properties properties) {
        // Returns null when the key is absent; Boolean.valueOf gives true only for "true" in any
        // letter case, and false for any other text.
        String valueString = properties.getProperty(STRINGS[73]);
        if (valueString != null) {
            return Boolean.valueOf(valueString);
        }
        return null;
    }

    public static String readRawValue(Properties properties) {
        return properties.getProperty(STRINGS[63]);
    }

    public static boolean readDebugFlag(Properties properties) {
        // Absent means false; present values follow Boolean.valueOf, as in readOptionalFlag.
        String valueString = properties.getProperty(STRINGS[9]);
        if (valueString != null) {
            return Boolean.valueOf(valueString);
        }
        return false;
    }

    public static boolean readEnabledFlag(Properties properties) {
        // Same parsing as readDebugFlag, read from a different key.
        String valueString = properties.getProperty(STRINGS[2]);
        if (valueString != null) {
            return Boolean.valueOf(valueString);
        }
        return false;
    }

    public void startSdk() {
        initialize(primaryExecutor, secondaryExecutor, context, config);
    }

    public static void initialize(Executor primaryExecutor, Executor secondaryExecutor, Context context, Config config) {
        // Runs in this order: thread pools, preferences, the initializer, then the cache rooted at
        // the context's cache directory.
        initThreads(primaryExecutor, secondaryExecutor);

        Prefs prefs = Prefs.getInstance();
        prefs.init(context);

        Initializer.start(context, config);

        Cache.setup(ContextInfo.getCacheDir(context));
    }


    public static void initThreads(Executor primaryExecutor, Executor secondaryExecutor) {
        // Disk writes are allowed while the thread pools start, then the old policy is restored
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryExecutor.getThreadPool().start();
            secondaryExecutor.getThreadPool().start();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // Single-character strings carry an extra mask on their only character
    private static char[] charsOf(String s) {
        // toCharArray gives a fresh array, so decode can change it in place. A one-character
        // string is masked twice, first with 7 here and then with 25 at position 0 in decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        // The key depends on the position modulo 5: position 7 gives 7 % 5 = 2, so key 21.
        // intern() makes equal results share one String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
