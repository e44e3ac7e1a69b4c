/*
 * Static helpers that read facts about the host app, the device and the current thread. Literal
 * strings come from the strings table, filled once by the static block before any other static
 * use. Results that don't change during a run are cached in static fields: the version check, the
 * debuggable check and the CPU ABI. Calls that need the main thread either check for it or post
 * through the shared main handler.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    static final String[] strings;
    static {
        // Filled completely in a local array before being published to strings, so the field is
        // never seen half-filled.
        final String[] __strings = new String[54];
        __strings[0] = decode("");
        __strings[1] = decode("");
        __strings[2] = decode("");
        __strings[3] = decode("");
        __strings[4] = decode("");
        __strings[5] = decode("");
        __strings[6] = decode("");
        __strings[7] = decode("");
        __strings[8] = decode("");
        __strings[9] = decode("");
        __strings[10] = decode("");
        __strings[11] = decode("");
        __strings[12] = decode("");
        __strings[13] = decode("");
        __strings[14] = decode("");
        __strings[15] = decode("");
        __strings[16] = decode("");
        __strings[17] = decode("");
        __strings[18] = decode("");
        __strings[19] = decode("");
        __strings[20] = decode("");
        __strings[21] = decode("");
        __strings[22] = decode("");
        __strings[23] = decode("");
        __strings[24] = decode("");
        __strings[25] = decode("");
        __strings[26] = decode("");
        __strings[27] = decode("");
        __strings[28] = decode("");
        __strings[29] = decode("");
        __strings[30] = decode("");
        __strings[31] = decode("");
        __strings[32] = decode("");
        __strings[33] = decode("");
        __strings[34] = decode("");
        __strings[35] = decode("");
        __strings[36] = decode("");
        __strings[37] = decode("");
        __strings[38] = decode("");
        __strings[39] = decode("");
        __strings[40] = decode("");
        __strings[41] = decode("");
        __strings[42] = decode("");
        __strings[43] = decode("");
        __strings[44] = decode("");
        __strings[45] = decode("");
        __strings[46] = decode("");
        __strings[47] = decode("");
        __strings[48] = decode("");
        __strings[49] = decode("");
        __strings[50] = decode("");
        __strings[51] = decode("");
        __strings[52] = decode("");
        __strings[53] = decode("");
        strings = __strings;
    }

    //XORs each char with a repeating 5-value key.
    private static String decode(final String encoded) {
        // Works on a copy of the characters, so the argument is untouched, and interns the result
        // so that equal strings share one instance.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final String TAG = AppEnvironment.class.getSimpleName();
    /**
     * Null until checkVersion runs; from then on both keep their values for the life of the
     * process.
     */
    private static Boolean firstInstall = null;
    private static Boolean versionChanged = null;
    
    public static String readStoredString(final Context context, final Config config) {
        final Context appContext = context.getApplicationContext();
        // The holder lets StoredStringTask fill in the value when the first read finds none.
        final AtomicReference<String> value = new AtomicReference<String>(null);

        value.set(Prefs.getInstance().getString(appContext, strings[13], null));
        if (value.get() == null) {
            Prefs.getInstance().runTask(appContext, new StoredStringTask(value));
        }
        return value.get();
    }


    public static boolean isFirstInstall(final Context context, final Config config) {
        if (firstInstall == null) {
            checkVersion(context, config);
        }
        return firstInstall;
    }

    public static boolean isVersionChanged(final Context context, final Config config) {
        if (versionChanged == null) {
            checkVersion(context, config);
        }
        return versionChanged;
    }

    private static void checkVersion(final Context context, final Config config) {
        // Both are set to false first, so when the package lookup fails they hold false rather
        // than null, and the unboxing in the callers can't throw.
        firstInstall = false;
        versionChanged = false;

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable(TAG, strings[35], e);
            //The app's package doesn't exist?
            return;
        }

        // Version name and code joined by a space, for example "1.2 12"; any change to either
        // counts as a version change.
        final String currentVersion = pInfo.versionName + " " + pInfo.versionCode;

        final String storedVersion = Prefs.getInstance().getString(context, strings[34], null);
        if (storedVersion == null) {
            firstInstall = true;
        }
        if (storedVersion == null || !currentVersion.equals(storedVersion)) {
            versionChanged = true;
            Prefs.getInstance().putString(context, strings[33], currentVersion);
        }
    }

    public static String getStoredAppKey(final Context context) {
        return Prefs.getInstance().getString(context, strings[0], null);
    }


    public static void saveAppKey(final Context context, final String appKey) {
        Prefs.getInstance().runTask(context, new AppKeyTask(appKey));
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(final Context context) {
        final Activity activity = getCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    public static Activity getCurrentActivity(final Context context) {
        // Only one level of ContextWrapper is unwrapped; deeper wrappers fall through to the
        // reflective lookup.
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        // Paired with releaseController in the finally block, so every return and exception path
        // releases it.
        ApptimizeCore.isControllerReady();
        try {
            final Class<?> activityThreadClass = Class.forName(strings[22]);
            final Object activityThread = activityThreadClass.getMethod(strings[14]).invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField(strings[19]);
            activitiesField.setAccessible(true);

            final Object activities = activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            final Map<Object, Object> activitiesMap = (Map<Object, Object>) activities;
            // Returns the activity of the first record, in the map's iteration order, whose
            // strings[26] flag is false; null when there is no map, no record qualifies, or any
            // lookup throws.
            for (final Object activityRecord : activitiesMap.values()) {
                final Class<?> activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField(strings[26]);
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    final Field activityField = activityRecordClass.getDeclaredField(strings[21]);
                    activityField.setAccessible(true);
                    return (Activity)activityField.get(activityRecord);
                }
            }
        } catch (final ClassNotFoundException e) {
            Logger.errorLocalWithThrowable(TAG, strings[15], e);
        } catch (final NoSuchFieldException e) {
            Logger.errorLocalWithThrowable(TAG, strings[16], e);
        } catch (final NoSuchMethodException e) {
            Logger.errorLocalWithThrowable(TAG, strings[20], e);
        } catch (final IllegalAccessException e) {
            Logger.errorLocalWithThrowable(TAG, strings[25], e);
        } catch (final InvocationTargetException e) {
            Logger.errorLocalWithThrowable(TAG, strings[23], e);
        } catch (final ClassCastException e) {
            Logger.errorLocalWithThrowable(TAG, strings[24], e);
        } catch (final NullPointerException e) {
            Logger.errorLocalWithThrowable(TAG, strings[18], e);
        } catch (final Exception e) {
            Logger.errorLocalWithThrowable(TAG, strings[17], e);
        } finally {
            ApptimizeCore.releaseController();
        }

        return null;
    }

    private static Boolean debuggableCache = null;
    /**
     * Synchronized so that concurrent first calls compute the cached result once.
     */
    public static synchronized boolean isDebuggable(final Context context, final Config config) {
        if (debuggableCache == null) {
            debuggableCache = checkDebugSignature(context, config);
        }
        return debuggableCache;
    }

    private static boolean checkDebugSignature(final Context context, final Config config) {
        final PackageInfo info;

        // A debuggable application flag settles the answer before any certificate is read.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        //Check the subject of each signing certificate.
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.warningForcedWithThrowable(TAG, strings[28], e);
            return false;
        }

        final CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance(strings[29]);
        } catch (final CertificateException e) {
            Logger.warningForcedWithThrowable(TAG, strings[30], e);
            return false;
        }
        // Tries each signing certificate in turn; one that fails to parse is logged and skipped,
        // and the others are still checked.
        for (final Signature signature : info.signatures) {
            try {
                final X509Certificate c = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                // Splits the certificate subject's distinguished name into single-character
                // strings and accepts the certificate when that set contains every entry of
                // requiredSignatureChars.
                final Set<String> split = new HashSet<String>(Arrays.asList(c.getSubjectX500Principal().getName().split("")));
                if (split.containsAll(requiredSignatureChars)) {
                    return true;
                }

                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && config != null) {
                    config.getEvents().report(EventType.SIGNING_CERTIFICATE, new CertificateEventData(c));
                }
            } catch (final CertificateException e) {
                Logger.warningWithThrowable(TAG, strings[27], e);
            }
        }
        return false;
    }

    /**
     * Static fields initialize in textual order, so this must stay below the block that fills
     * strings.
     */
    private static final Set<String> requiredSignatureChars =
            new HashSet<String>(Arrays.asList(new String[]{strings[51], strings[52], strings[53]}));

    public static String getDeviceName(final ApptimizeOptions options, final String appKey) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        } else {
            // Without a configured name, the model is followed by the first six characters of the
            // app key, so appKey must be at least six characters long.
            return Build.MODEL + " " + appKey.substring(0, 6);
        }
    }

    public static JSONObject buildDeviceInfo(final Context context, final boolean isDebuggable) throws JSONException {
        final JSONObject deviceInfo = new JSONObject();

        deviceInfo.put(strings[11], strings[8]);
        deviceInfo.put(strings[10], strings[12]);
        deviceInfo.put(strings[9], Build.VERSION.RELEASE);
        deviceInfo.put(strings[6], isDebuggable);
        deviceInfo.put(strings[7], getVersionName(context));

        return deviceInfo;
    }

    public static String getCpuAbi() {
        // The cache isn't synchronized; concurrent first calls compute the same value.
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Below API 21 the single CPU_ABI is used; from 21 on, the first and preferred entry of
        // SUPPORTED_ABIS.
        if (Build.VERSION.SDK_INT < 21) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    public static boolean isArm() {
        final String cpuAbi = getCpuAbi();
        // A matching prefix isn't enough: the exact value strings[31] and anything isX86 accepts
        // are excluded.
        return (cpuAbi.startsWith(strings[32]) && !cpuAbi.equals(strings[31]) && !isX86());
    }

    public static boolean isX86() {
        final String cpuAbi = getCpuAbi();
        return (cpuAbi.equals(strings[49]) || cpuAbi.startsWith(strings[48]));
    }

    public static boolean isArm64() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.endsWith(strings[36]);
    }

    public static boolean isArmV7() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals(strings[5]);
    }

    //No synchronized since it doesn't matter if we run this twice.
    private static String cpuAbi = null;

    private static ClipData getClipData(final Context context) {
        if (isOnMainThread()) {
            try {
                // Read directly on the main thread; a SecurityException is logged and a
                // NullPointerException ignored, and both fall through to return null.
                final ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(strings[44]);
                if (clipboard == null) {
                    Logger.warningForced(TAG, strings[47]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            } catch (final SecurityException ex) {
                Logger.warningForced(TAG, strings[45]);
            } catch (final NullPointerException e) {
                //Treated as no clipboard data.
            }
        } else {
            //Read the clipboard from a helper thread.
            final AtomicReference<ClipData> result = new AtomicReference<ClipData>(null);
            // Off the main thread the read happens on a helper thread, and this thread blocks in
            // join until the helper finishes.
            final Thread helperThread = new ClipboardReadThread(context, result);
            helperThread.start();

            //Wait for that other thread.
            try {
                helperThread.join();
            } catch (final InterruptedException e) {
                Logger.infoForced(TAG, strings[46]);
                //Swallow extra interrupted status
                Thread.interrupted();
                // On interruption the caller gets null, the same as an empty clipboard.
                return null;
            }

            return result.get();
        }
        return null;
    }

    public static String getClipboardText(final Context context) {
        final ClipData clipData = getClipData(context);
        if (clipData == null || clipData.getItemCount() == 0) {
            Logger.verboseForced(TAG, strings[4]);
            return null;
        }

        // Only the first item's text is used; an item without text gives null.
        final CharSequence text = clipData.getItemAt(0).getText();
        return text != null ? text.toString() : null;
    }

    /**
     * return true if the current process is the main package process, not some separate process
     * for an individual activity or service or receiver.
     */
    public static boolean isMainProcess(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A process name of "" from getProcessName doesn't match a named application process,
            // so a failed lookup answers false.
            return packageInfo.applicationInfo.processName.equals(AppEnvironment.getProcessName(context));
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.errorForced(TAG, strings[50]);
            return false;
        }
    }

    /**
     * Return true if app appears to have activities registered in other processes.
     */
    public static boolean hasActivityInOtherProcess(final Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // A null activities array counts as no activities, which gives false.
            for (final ActivityInfo activityInfo : packageInfo.activities != null ? packageInfo.activities : new ActivityInfo[0]) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (final PackageManager.NameNotFoundException e1) {
            Logger.errorForced(TAG, strings[3]);
            return true; //Assume there is.
        }
        return false;
    }

    //Gets the current process name from the running app processes.
    public static String getProcessName(final Context context) {
        // Finds the entry whose pid is this process's pid; "" when the list is null or no entry
        // matches.
        final List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(strings[41])).getRunningAppProcesses();
        if (processes == null) {
            Logger.warningForced(TAG, strings[43]);
            return "";
        }
        for (final ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        Logger.warningForced(TAG, strings[42]);
        return "";
    }

    public static String getServiceProcessName(final Context context, final String serviceName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo serviceInfo : packageInfo.services) {
                    // Matches the service's class name exactly; returns "" when nothing matches or
                    // the package can't be read.
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                }
            }
            Logger.warningForced(TAG, strings[39] + serviceName + strings[37]);
            return "";
        } catch (final PackageManager.NameNotFoundException e1) {
            Logger.errorForced(TAG, strings[38]);
            return "";
        }
    }

    public static String getVersionName(final Context context) {
        try {
            final PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable(TAG, strings[2], e);
            // On a failed lookup a fixed fallback from the table is returned instead of null.
            return strings[1];
        }
    }

    public static String getDeviceManufacturerAndModel() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first letter is capitalized, so "acme" and "X1" give "Acme X1"; an empty
        // manufacturer would throw at charAt(0).
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // The API level as text, for example 30 gives "30".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    //Safe for null activity parameter
    public static boolean isExplicitlyEnabled(final Activity activity) {
        // Looks for the annotation on the activity's runtime class.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    //Posts to the main thread, or to the thread pool when there is no main looper.
    private static final Handler mainHandler = (Looper.getMainLooper() != null) ? new Handler(Looper.getMainLooper()) : null;

    public static void runOnMainThread(final MainThreadTask runnable) {
        // Both the handler path and the pool path run the task wrapped in CatchingRunnable.
        final Runnable catchExceptionRunnable = new CatchingRunnable(runnable);

        if (mainHandler != null) {
            mainHandler.post(catchExceptionRunnable);
        } else {
            ThreadPools.threadPool.submit(catchExceptionRunnable);
        }
    }

    public static File getStorageFile() {
        //Suppress direct disk access warning
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(Environment.getExternalStorageDirectory(), strings[40]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    //Tags the current thread's traffic with its id, shifted out of the range -256..-1.
    public static void tagThreadTraffic() {
        int tag = (int) Thread.currentThread().getId();
        // Steps up by 100 until the tag leaves -256..-1: -256 becomes -156, then -56, then 44;
        // values outside the range are used as they are.
        while (tag >= -256 && tag <= -1) {
            tag += 100;
        }
        TrafficStats.setThreadStatsTag(tag);
    }
}
