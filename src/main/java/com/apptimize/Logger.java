/*
 * Static logging front end. Every public method fixes a level and two switches, forced and
 * local-only, and passes them to log or logWithThrowable. Unless DebugFlags.debugBuild is set,
 * only forced calls go through, with the caller's tag replaced by a fixed one. Non-local calls are
 * recorded with AnalyticsTracker. A line reaches android.util.Log only if debugBuild is set or its
 * level's ordinal is at least minLevel's. Each level has its own message prefix from STRINGS.
 */
package com.apptimize;

import android.util.Log;

public class Logger {

    /**
     * Threshold used only when debugBuild is false, compared by enum ordinal. It starts at VERBOSE
     * until setMinLevel changes it.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;

    /**
     * Built once at class load. Indices 0 to 5 serve log's prefixes and tag, and indices 6 to 11
     * serve logWithThrowable's.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // XOR each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 124;
                    break;
            }
            // Both operands fit in 16 bits, so the result is a valid char, and applying decode
            // twice returns the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public static void setMinLevel(ApptimizeOptions.LogLevel newLevel) {
        // Has an effect only when DebugFlags.debugBuild is false, because both log paths skip the
        // level check otherwise.
        minLevel = newLevel;
    }

    /**
     * Copies the throwable and its causes, keeping only the top stack frame of each.
     */
    private static Throwable copyThrowable(Throwable t) {
        // Follows getCause down the chain, so a chain of three throwables yields three new ones.
        if (t == null) {
            return null;
        }
        // The copy keeps the message only. Its type becomes plain Throwable and suppressed
        // exceptions are not carried over.
        Throwable newT = new Throwable(t.getMessage(), copyThrowable(t.getCause()));
        if (t.getStackTrace().length == 0) {
            newT.setStackTrace(new StackTraceElement[]{});
        } else {
            // For example, a 40-frame trace becomes a one-element trace holding frame 0, the place
            // where it was thrown.
            newT.setStackTrace(new StackTraceElement[]{ t.getStackTrace()[0] });
        }

        return newT;
    }

    public static String stackTraceToString(final Throwable t) {
        // Returns android.util.Log's text of the full stack trace, causes included.
        return Log.getStackTraceString(t);
    }

    /**
     * The plain methods are neither forced nor local-only, so they do nothing unless debugBuild is
     * set.
     */
    public static void debug(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg);
    }
    /**
     * The WithThrowable forms also pass the throwable on, and without debugBuild it is trimmed
     * first.
     */
    public static void debugWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg, throwable);
    }
    public static void error(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg);
    }
    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg, throwable);
    }
    public static void info(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg);
    }
    public static void infoWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg, throwable);
    }
    public static void verbose(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, msg);
    }
    public static void warning(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg);
    }
    public static void warningWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg, throwable);
    }

    /**
     * Forced variants still log when debugBuild is false, but under the fixed tag instead of the
     * caller's.
     */
    public static void debugForced(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, msg);
    }
    public static void errorForced(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg);
    }
    public static void errorForcedWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg, throwable);
    }
    public static void infoForced(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg);
    }
    public static void infoForcedWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg, throwable);
    }
    public static void verboseForced(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, msg);
    }
    public static void warningForced(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg);
    }
    public static void warningForcedWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg, throwable);
    }

    /**
     * Local variants are never recorded with AnalyticsTracker, and without debugBuild they are
     * dropped because they are not forced.
     */
    public static void debugLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg);
    }
    public static void debugLocalWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg, throwable);
    }
    public static void errorLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg);
    }
    public static void errorLocalWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg, throwable);
    }
    public static void infoLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg);
    }
    public static void infoLocalWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg, throwable);
    }
    public static void warningLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg);
    }
    public static void warningLocalWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg, throwable);
    }

    //force + local
    public static void debugForcedLocal(String tag, String msg) {
        // Both switches set: kept when debugBuild is false, yet never recorded with
        // AnalyticsTracker.
        log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, msg);
    }
    public static void errorForcedLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg);
    }
    public static void errorForcedLocalWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg, throwable);
    }
    public static void infoForcedLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg);
    }
    public static void verboseForcedLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, msg);
    }
    public static void warningForcedLocal(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg);
    }
    public static void warningForcedLocalWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg, throwable);
    }

    public static int sequence = 0;
    // Obfuscator flag read by FileLogger's loops; it stays 0.
    static int loopGuard = 0;

    private static void log(ApptimizeOptions.LogLevel level, boolean forceTag, boolean isLocalOnly, String tag, String msg) {

        //forceTag keeps the log in release builds
        //isLocalOnly means the log is not passed to the analytics tracker

        if (DebugFlags.debugBuild) { /*do nothing*/ }
        else {
            //if we need to display the log in a release build
            if (forceTag) {
                // Every forced line then carries the same tag, so the caller's tag is lost in both
                // the tracker and Logcat.
                tag = STRINGS[3];
            } else {
                //we are in a release build. if the force tag is not set then do not record the log.
                return;
            }
        }

        if (!isLocalOnly) {
            // Recording comes before the level check, so a forced line below minLevel still
            // reaches AnalyticsTracker even though it is never printed.
            AnalyticsTracker.record(level.getTag(), tag, msg, null);
        }

        //release builds: log if the level is sufficient
        if (DebugFlags.debugBuild || minLevel.ordinal() <= level.ordinal() ) { /*do nothing*/ }
        else {
            //bailing out for release builds because the min log level is insufficient
            return;
        }

        // Each level puts its own STRINGS prefix before the message, and a level not listed falls
        // to default and prints nothing.
        switch (level) {
            case VERBOSE:
                Log.v(tag, STRINGS[1] + msg);
                break;
            case DEBUG:
                Log.d(tag, STRINGS[5] + msg);
                break;
            case INFO:
                Log.i(tag, STRINGS[4] + msg);
                break;
            case WARNING:
                Log.w(tag, STRINGS[2] + msg);
                break;
            case ERROR:
                Log.e(tag, STRINGS[0] + msg);
                break;
            default:
                break;
        }
    }

    private static void logWithThrowable(ApptimizeOptions.LogLevel level, boolean forceTag, boolean isLocalOnly, String tag, String msg, Throwable t) {

        //forceTag keeps the log in release builds
        //isLocalOnly means the log is not passed to the analytics tracker

        if (DebugFlags.debugBuild) { /*do nothing*/ }
        else {
            //if we need to display the log in a release build
            if (forceTag) {
                // Same fixed-tag rule as log, but from its own STRINGS entry.
                tag = STRINGS[8];
            } else {
                //we are in a release build. if the force tag is not set then do not record the log.
                return;
            }
        }

        // Without debugBuild, each throwable in the chain is cut to its top frame before it
        // reaches either the tracker or Logcat. A null throwable stays null.
        if (!DebugFlags.debugBuild) {
            //this is a release build, so we copy the throwable
            t = copyThrowable(t);
        }

        if (!isLocalOnly) {
            AnalyticsTracker.record(level.getTag(), tag, msg, t);
        }

        //release builds: log if the level is sufficient
        if (DebugFlags.debugBuild || minLevel.ordinal() <= level.ordinal() ) { /*do nothing*/ }
        else {
            //bailing out for release builds because the min log level is insufficient
            return;
        }

        // The throwable goes to Log as the third argument, so Logcat prints its trace after the
        // message.
        switch (level) {
            case VERBOSE:
                Log.v(tag, STRINGS[10] + msg, t);
                break;
            case DEBUG:
                Log.d(tag, STRINGS[7] + msg, t);
                break;
            case INFO:
                Log.i(tag, STRINGS[6] + msg, t);
                break;
            case WARNING:
                Log.w(tag, STRINGS[9] + msg, t);
                break;
            case ERROR:
                Log.e(tag, STRINGS[11] + msg, t);
                break;
            default:
                break;
        }
    }
}
